package c10

import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import common.result.Result
import java.io.File
import java.io.IOException

/**
 * The files a camera app writes its pictures to: cacheDir/images/<name>.jpg, handed to the camera
 * through the app's FileProvider.
 */
object ImageFileHelper {

    /** The camera intent writing to the file of [fileName], or null when the file cannot be made. */
    fun createIntent(context: Context, fileName: String): Intent? = try {
        val file = imageFile(context, fileName).apply { parentFile?.mkdirs(); createNewFile() }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } catch (e: IOException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * The picture of [fileName]; a picture returned as the result's data (a gallery) is copied into
     * it first. Fails when the file is missing or empty.
     */
    fun captureImage(context: Context, intent: Intent?, fileName: String): Result<Unit, File> {
        val file = imageFile(context, fileName)
        intent?.data?.let { data ->
            context.contentResolver.openInputStream(data)?.use { input ->
                file.parentFile?.mkdirs()
                file.outputStream().use { input.copyTo(it) }
            }
        }
        return if (file.length() > 0) Result.Success(file) else Result.Failure(Unit)
    }

    /** Deletes every picture file. */
    fun clear(context: Context) {
        File(context.cacheDir, DIRECTORY).deleteRecursively()
    }

    internal fun imageFile(context: Context, fileName: String) = File(File(context.cacheDir, DIRECTORY), "$fileName.jpg")

    private const val DIRECTORY = "images"
}
