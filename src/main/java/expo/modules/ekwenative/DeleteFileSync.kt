package expo.modules.ekwenative

import android.util.Log
import java.io.File

/**
 * Deletes a file from the file system at filePath.
 * Returns false if the operation threw, true otherwise.
 */
internal class DeleteFileSync : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        val path = args[0] as String
        return try {
            val file = File(EkweNativeModule.resolvePath(path))
            // The result of delete is ignored, so a failed delete still returns true.
            if (file.exists()) file.delete()
            true
        } catch (e: Exception) {
            Log.e("EkweNative", "Failed to delete file: $path", e)
            false
        }
    }
}
