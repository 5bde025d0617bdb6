/*
 * Starts permission requests whose results go to a listener, and asks whether to show a rationale.
 */
package bridge.callbacks

interface PermissionsHandler {
    fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionResultListener)

    fun shouldShowRequestPermissionRationale(permission: String): Boolean
}
