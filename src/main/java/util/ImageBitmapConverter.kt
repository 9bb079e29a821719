/*
 * Turns a captured RGBA_8888 Image into an ARGB_8888 Bitmap through one tightly packed buffer.
 */
package util

import android.graphics.Bitmap
import android.media.Image
import java.nio.ByteBuffer

object ImageBitmapConverter {
    /**
     * Copies the RGBA_8888 plane of [image] into a Bitmap of the image's size, dropping the
     * padding at the end of each row.
     */
    fun convert(image: Image): Bitmap {
        val plane = image.planes[0]
        val rowBytes = image.width * plane.pixelStride
        val pixels = ByteBuffer.allocate(rowBytes * image.height)
        val row = ByteArray(rowBytes)
        for (y in 0 until image.height) {
            // Seeks each row by rowStride, skipping the padding: width 320 at 4 bytes a pixel with
            // rowStride 1344 skips 64 bytes.
            plane.buffer.position(y * plane.rowStride)
            plane.buffer.get(row)
            pixels.put(row)
        }
        // copyPixelsFromBuffer reads from the position, so rewind first.
        pixels.rewind()
        val bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(pixels)
        return bitmap
    }
}
