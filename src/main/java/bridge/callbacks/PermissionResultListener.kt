/*
 * Receives the outcome of a permission request: its request code, permission names and grant
 * results.
 */
package bridge.callbacks

interface PermissionResultListener {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
}
