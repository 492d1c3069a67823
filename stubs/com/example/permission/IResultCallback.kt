// Stand-in for a permission helper library that no registry here serves.
package com.example.permission

interface IResultCallback {
    fun onResult(isAllGrant: Boolean, grantedPermissions: MutableList<String>, rejectedPermissions: MutableList<String>)
}
