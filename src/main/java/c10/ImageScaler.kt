package c10

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import common.result.Result
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Scales pictures down to at most about 1600 px on the longest side, as JPEG. */
object ImageScaler {
    private const val MAX_SIDE = 1600
    private const val QUALITY = 80

    /**
     * The picture of [file] scaled into the picture file of [name]; null when [file] holds no picture,
     * a Failure with the exception when it cannot be scaled.
     */
    suspend fun scale(context: Context, file: File, name: String): Result<Throwable, File>? = withContext(Dispatchers.IO) {
        try {
            val bytes = file.readBytes()
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sampleSize = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_SIDE) sampleSize *= 2
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                ?: return@withContext null
            val out = ImageFileHelper.imageFile(context, name)
            out.parentFile?.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
            bitmap.recycle()
            Result.Success(out)
        } catch (e: Exception) {
            Result.Failure(e)
        }
    }

    /** Deletes the scaled pictures. */
    fun release(context: Context) {
        ImageFileHelper.imageFile(context, "").parentFile?.listFiles()
            ?.filter { it.name.endsWith("${ImageType.SCALED.name}.jpg") }?.forEach { it.delete() }
    }
}
