/*
 * Converts text to gzip bytes and back, always as UTF-8.
 */
package dev.fenvomex.antimatter.core.data

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object GzipUtils {
    fun compress(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer; reading out before the close would
        // give incomplete data.
        GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        return out.toByteArray()
    }

    /** Throws on data that is not gzip. */
    fun decompress(bytes: ByteArray): String =
        GZIPInputStream(bytes.inputStream()).use { it.readBytes().toString(Charsets.UTF_8) }
}
