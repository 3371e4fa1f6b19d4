// Stand-in for androidx.activity.result.contract.ActivityResultContracts (androidx.activity:activity),
// which is not served here. Only RequestMultiplePermissions, CreateDocument and OpenDocument.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

/**
 * The library class also holds many other contracts, such as StartActivityForResult, GetContent
 * and TakePicture; code that uses them will not compile against this stub.
 */
class ActivityResultContracts private constructor() {

    /** Input: the permissions to ask for. Output: permission to granted, for each one answered. */
    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input)

        override fun getSynchronousResult(
            context: Context,
            input: Array<String>,
        ): SynchronousResult<Map<String, Boolean>>? {
            if (input.isEmpty()) return SynchronousResult(emptyMap())
            val allGranted = input.all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
            return if (allGranted) SynchronousResult(input.associateWith { true }) else null
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
            if (resultCode != Activity.RESULT_OK || intent == null) return emptyMap()
            val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: return emptyMap()
            val grants = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS) ?: return emptyMap()
            val result = LinkedHashMap<String, Boolean>()
            for (i in 0 until minOf(permissions.size, grants.size)) {
                result[permissions[i]] = grants[i] == PackageManager.PERMISSION_GRANTED
            }
            return result
        }

        companion object {
            const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
            const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
            const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
        }
    }

    /** Input: the suggested file name. Output: the created document's Uri, or null if cancelled. */
    open class CreateDocument(private val mimeType: String) : ActivityResultContract<String, Uri?>() {
        override fun createIntent(context: Context, input: String): Intent =
            Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, input)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    /** Input: the accepted mime types. Output: the chosen document's Uri, or null if cancelled. */
    open class OpenDocument : ActivityResultContract<Array<String>, Uri?>() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, input)
                .setType("*/*")

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }
}
