/*
 * Hands out image file paths in the app cache and a single shared empty File.
 */
package app.report

import android.content.Context
import java.io.File

object TempFiles {
    fun cacheFile(context: Context):File{
        return newCacheFile(context);
    }

    private val emptyFile=File("")
    fun getEmptyFile(): File {
        return emptyFile;
    }

    private fun newCacheFile(context: Context): File {
        // Falls back to the internal cache when external storage is unavailable. The nanosecond
        // name gives each call a new path but does not create the file.
        val cacheDir = context.externalCacheDir ?: context.cacheDir;
        return File(cacheDir, System.nanoTime().toString() + ".jpg");
    }

}
