package expo.modules.ekwenative

import android.util.Log
import expo.modules.kotlin.Promise
import java.io.File

/**
 * Deletes a file from the file system at filePath.
 * The path is taken from the promise slot; the argument array is not used.
 */
internal class DeleteFileAsync : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        // The promise is cast to String; any other promise type throws ClassCastException here,
        // outside the try.
        val path = promise as String
        try {
            val resolved = EkweNativeModule.resolvePath(path)
            val file = File(resolved)
            // A missing file is not an error and nothing is logged.
            if (file.exists()) file.delete()
        } catch (e: Exception) {
            Log.e("EkweNative", "Failed to delete file: $path", e)
        }
    }
}
