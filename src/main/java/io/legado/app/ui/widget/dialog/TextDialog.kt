/*
 * Shows a string in a plain alert dialog with an OK button, passing the text through the
 * fragment's arguments.
 */
package io.legado.app.ui.widget.dialog

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** Shows a text as it is written; a Markdown text (mode 1) too, with no rendering. */
class TextDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?) = AlertDialog.Builder(requireContext())
        .setMessage(arguments?.getString("content"))
        .setPositiveButton(android.R.string.ok, null)
        .create()

    companion object {
        fun show(fragmentManager: FragmentManager, content: String?, mode: Int = 0) {
            TextDialog().apply { arguments = bundleOf("content" to content) }
                .show(fragmentManager, "textDialog")
        }
    }
}
