package app.permission

import android.content.pm.PackageManager
import android.util.Log

/**
 * App側で用意しておく権限リクエスト結果受取り用のコールバック
 */
internal class PermissionResultCallback(
    private val requester: PermissionHelper,
    private val resultCallback: (PermissionResult) -> Unit,
    private val allowFineUpgrade: Boolean
) : (IntArray) -> Boolean {

    override operator fun invoke(grantResults: IntArray): Boolean {
        Log.d(requester.tag, "permissionResultCallback: args($grantResults)")

        // Assure permissions were granted.
        val result = when {
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED } -> {
                PermissionResult.GRANTED
            }
            // An empty array is not GRANTED above and falls through to DENIED here,
            // and only the first entry decides the fine upgrade.
            allowFineUpgrade && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED -> {
                PermissionResult.UPGRADE_TO_FINE
            }
            else -> PermissionResult.DENIED
        }

        resultCallback(result)

        return true
    }
}
