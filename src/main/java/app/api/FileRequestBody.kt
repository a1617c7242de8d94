/*
 * Uploads one file as a Base64 request body, encoding and writing it chunk by chunk. The length
 * pass and writeTo walk the file with identical chunking, so the reported Content-Length matches
 * the bytes written. A missing file or a directory gives length 0 and an empty body.
 */
package app.api

import android.util.Base64
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.FileInputStream

/**
 * 用于上传单个文件
 */
class FileRequestBody(val file: File) : RequestBody() {

    /**
     * 510 is a multiple of 3, so a full read with no carried bytes encodes without padding.
     */
    private val blockSize = 510
    override fun contentType(): MediaType? {
        return "application/x-www-form-urlencoded".toMediaTypeOrNull()!!
    }

    // 预先计算文件分块 Base64 编码后的总长度，不足 3 字节的余数留到下一块
    private val contentLengthLazy = lazy {
        var contentLength: Long = 0
        if (file.exists() && !file.isDirectory) {
            var length: Int
            var byteBufferLen = 0
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(blockSize + 2)
                // buffer is two bytes longer so it can hold up to two leftover bytes carried ahead
                // of a full read.
                val readBuffer = ByteArray(blockSize)
                while (fis.read(readBuffer).also { length = it } >= 0) {
                    System.arraycopy(readBuffer, 0, buffer, byteBufferLen, length)
                    length += byteBufferLen
                    // Each chunk is encoded separately with DEFAULT flags, which add line breaks,
                    // so the total is the sum of the chunk sizes and not the size of encoding the
                    // whole file at once.
                    contentLength += Base64.encode(buffer, 0, length / 3 * 3, android.util.Base64.DEFAULT).size
                    // For example, a 200-byte read with no carry encodes 198 bytes and carries 2.
                    // The next read lands after them at offset 2.
                    byteBufferLen = length - length / 3 * 3
                    System.arraycopy(buffer, length / 3 * 3, buffer, 0, byteBufferLen)
                }
                if (byteBufferLen > 0) { // dealing with padding
                    contentLength += Base64.encode(buffer, 0, byteBufferLen, android.util.Base64.DEFAULT).size
                }
            }
        }
        contentLength
    }

    private val contentLength by contentLengthLazy

    override fun contentLength(): Long = contentLength

    override fun writeTo(sink: BufferedSink) {
        var contentLength: Long = 0
        if (file.exists() && !file.isDirectory) {
            var length: Int
            var byteBufferLen = 0
            FileInputStream(file).use { fis  ->
                val outputStream = sink.outputStream()
                val buffer = ByteArray(blockSize + 2)
                val readBuffer = ByteArray(blockSize)
                while (fis.read(readBuffer).also { length = it } >= 0) {
                    System.arraycopy(readBuffer, 0, buffer, byteBufferLen, length)
                    length += byteBufferLen

                    // Each chunk is written as soon as it is encoded, so memory use stays bounded
                    // by the block size whatever the file size.
                    val encoded = Base64.encode(buffer, 0, length / 3 * 3, android.util.Base64.DEFAULT);
                    contentLength += encoded.size
                    outputStream.write(encoded);
                    outputStream.flush()
                    byteBufferLen = length - length / 3 * 3
                    System.arraycopy(buffer, length / 3 * 3, buffer, 0, byteBufferLen)
                }
                if (byteBufferLen > 0) { // dealing with padding
                    val encoded = Base64.encode(buffer, 0, byteBufferLen, android.util.Base64.DEFAULT);
                    contentLength += encoded.size
                    outputStream.write(encoded);
                    outputStream.flush()
                }
            System.out.println(contentLength)
            }
        } else {
            sink.flush()
        }
    }

    /**
     * Unlike the uploaded body, this encodes the whole file in one pass, URL-safe, unpadded and
     * unwrapped. A missing file gives an empty string.
     */
    override fun toString(): String {
        return if(file.exists()) FileInputStream(file).use {
            Base64.encodeToString(it.readBytes(), Base64.NO_PADDING or Base64.NO_WRAP or android.util.Base64.URL_SAFE) } else ""
    }

}
