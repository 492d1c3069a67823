// Stand-in for a permission helper library that no registry here serves: it checks the
// permissions, asks the user for those missing, and reports the granted and rejected ones.
package com.example.permission

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.core.content.ContextCompat

class PermissionHelper private constructor(private val activity: ComponentActivity) {
    private var permissions: List<String> = emptyList()

    fun permissions(permissions: List<String>) = apply { this.permissions = permissions }

    fun request(callback: IResultCallback) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return report(callback, emptyMap())
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register("permissions", RequestMultiplePermissions()) {
            launcher.unregister()
            report(callback, it)
        }
        launcher.launch(missing.toTypedArray())
    }

    private fun report(callback: IResultCallback, results: Map<String, Boolean>) {
        val (granted, rejected) = permissions.partition { results[it] ?: true }
        callback.onResult(rejected.isEmpty(), granted.toMutableList(), rejected.toMutableList())
    }

    companion object {
        fun with(activity: ComponentActivity) = PermissionHelper(activity)
    }
}
