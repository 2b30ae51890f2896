package ru.jalvemex.radar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Файлы под снимки камеры (папка snimki в кэше, её отдаёт FileProvider по xml/snimki)
 * и чтение выбранных файлов.
 */
object Снимки {
    private fun папка(context: Context) = File(context.cacheDir, "snimki").apply { mkdirs() }

    private fun адрес(context: Context, файл: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.snimki", файл)

    /** Новый пустой файл, в который камера запишет снимок. */
    fun файлДляКамеры(context: Context): Uri =
        адрес(context, File.createTempFile("snimok_", ".jpg", папка(context)))

    // Имя файла в адресе FileProvider — последний сегмент пути.
    fun стереть(context: Context, uri: Uri) {
        uri.lastPathSegment?.let { File(папка(context), it).delete() }
    }

    /** Последний заведённый под камеру файл, если он есть. */
    fun последний(context: Context): Uri? =
        папка(context).listFiles()?.maxByOrNull { it.lastModified() }?.let { адрес(context, it) }

    /** Картинка, пересжатая в JPEG; null, если её не прочитать. */
    fun вJpeg(context: Context, uri: Uri): ByteArray? = try {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }?.let { картинка ->
            ByteArrayOutputStream().also { картинка.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
                .also { картинка.recycle() }
        }
    } catch (e: Exception) {
        null
    }

    fun имяФайла(context: Context, uri: Uri): String? =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment

    /**
     * Читает не больше предел + 1 байт: лишний байт даёт добавить увидеть, что файл
     * больше предела. null — файл не прочитать.
     */
    fun прочитать(context: Context, uri: Uri, предел: Int): ByteArray? = try {
        context.contentResolver.openInputStream(uri)?.use { поток ->
            val буфер = ByteArrayOutputStream()
            val кусок = ByteArray(64 * 1024)
            while (буфер.size() <= предел) {
                val прочли = поток.read(кусок, 0, minOf(кусок.size, предел + 1 - буфер.size()))
                if (прочли < 0) break
                буфер.write(кусок, 0, прочли)
            }
            буфер.toByteArray()
        }
    } catch (e: Exception) {
        null
    }
}
