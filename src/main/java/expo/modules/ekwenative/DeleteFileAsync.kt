package expo.modules.ekwenative

import android.util.Log
import expo.modules.kotlin.Promise
import java.io.File

/**
 * Deletes a file from the file system at filePath, the first argument.
 * The promise gets true when a file was deleted and false when there was none.
 */
internal class DeleteFileAsync : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        val path = args[0] as String
        try {
            val file = File(EkweNativeModule.resolvePath(path))
            // A missing file is not an error and nothing is logged.
            promise.resolve(file.exists() && file.delete())
        } catch (e: Exception) {
            Log.e("EkweNative", "Failed to delete file: $path", e)
            promise.reject("ERR_DELETE_FILE", "deleteFile failed: ${e.message}", e)
        }
    }
}
