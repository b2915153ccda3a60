/*
 * Copies a content URI's bytes into a new file in app-specific external storage, creates empty
 * .jpg files there, and checks file names. Both file-creating functions use the same millisecond
 * timestamp prefix inside getExternalFilesDir(environment).
 */
package cz.solledor.mobile.itinerary.util

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class FileUtil {
    companion object {
        @JvmStatic
        fun copyFile(environment: String, uri: Uri?, context: Context): File {
            // The extension comes from the resolver's MIME type; for example, image/png gives png.
            val extension =
                MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver?.getType(uri!!))
            val storageDir = context.getExternalFilesDir(environment)
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(Date())
            val file = File(storageDir, "/_FILE_${timeStamp}.$extension")
            // The use blocks close both streams even if copying throws; a null uri or stream
            // throws NullPointerException through !!.
            context.contentResolver?.openInputStream(uri!!)!!.use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    var read: Int
                    val bytes = ByteArray(4096)
                    // read returns -1 at end of stream, and each pass writes only the bytes
                    // filled, so a final 1000 of 4096 bytes is copied exactly.
                    while (inputStream.read(bytes).also { read = it } != -1) {
                        outputStream.write(bytes, 0, read)
                    }
                    outputStream.flush()
                }
            }
            return file
        }

        @JvmStatic
        @Throws(IOException::class)
        fun createEmptyImageFile(environment: String, context: Context): File {
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.getDefault()).format(Date())
            // createTempFile adds random characters between the prefix and .jpg, so names stay
            // distinct within the same millisecond.
            return File.createTempFile("_FILE_${timeStamp}", ".jpg", context.getExternalFilesDir(environment))
        }

        @JvmStatic
        fun fileNameNoExtension(file: File): String {
            return file.nameWithoutExtension
        }

        @JvmStatic
        fun isImageFile(file: File): Boolean {
            return (file.path.endsWith(".jpg", ignoreCase = true)
                    || file.path.endsWith(".jpeg", ignoreCase = true)
                    || file.path.endsWith(".png", ignoreCase = true))
        }
    }
}
