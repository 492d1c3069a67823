package io.legado.app.utils.viewbindingdelegate

import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

/** The activity's binding, inflated with its layout inflater on first use. */
inline fun <T : ViewBinding> AppCompatActivity.viewBindingActivity(crossinline inflater: (LayoutInflater) -> T) =
    lazy(LazyThreadSafetyMode.NONE) { inflater(layoutInflater) }
