/*
 * Runs Tesseract over a Bitmap and returns the text blocks with their pixel bounds, or saves a
 * frame as a private JPEG. Each recognize call makes its own TessBaseAPI, loads the language data,
 * hands it the pixels as packed bytes and walks the result block by block. The finally block ends
 * the API on every exit, early returns included.
 */
package ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.cylerex.inner.overlay.ocr.Block
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import java.io.File
import java.util.Locale
import org.bytedeco.tesseract.TessBaseAPI
import org.bytedeco.tesseract.global.tesseract.RIL_BLOCK

/**
 * Recognises text with Tesseract, on the language data in `<filesDir>/tessdata`.
 */
class OcrRecognizer(context: Context) {
    private val dataPath = File(context.filesDir, "tessdata").path

    fun saveBitmap(context: Context, bitmap: Bitmap, fileName: String) {
        context.openFileOutput(fileName, Context.MODE_PRIVATE).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
    }

    /**
     * Returns one block per text block found, or null when the language's data is not installed.
     * [language] is a two-letter code; Tesseract names its data by the three-letter one.
     */
    fun recognize(bitmap: Bitmap, language: String): VisionRecognizeResult? {
        val api = TessBaseAPI()
        try {
            // Locale turns "fr" into "fra", the name of the data Init loads.
            if (api.Init(dataPath, Locale(language).isO3Language) != 0) {
                return null
            }
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val bytes = ByteArray(pixels.size * 4)
            // Packs each ARGB int as R, G, B, A bytes: 0xFF102030 gives 10 20 30 FF.
            pixels.forEachIndexed { i, argb ->
                bytes[i * 4] = (argb shr 16).toByte()
                bytes[i * 4 + 1] = (argb shr 8).toByte()
                bytes[i * 4 + 2] = argb.toByte()
                bytes[i * 4 + 3] = (argb ushr 24).toByte()
            }
            // The rows are packed with no padding, so bytesPerLine is width * 4.
            api.SetImage(bytes, bitmap.width, bitmap.height, 4, bitmap.width * 4)
            api.Recognize(null)
            val blocks = ArrayList<Block>()
            val iterator = api.GetIterator() ?: return VisionRecognizeResult(blocks)
            val box = Array(4) { IntArray(1) }
            do {
                // In a do-while, continue goes to the Next test, so a block without text is
                // skipped and the walk goes on.
                val text = iterator.GetUTF8Text(RIL_BLOCK) ?: continue
                iterator.BoundingBox(RIL_BLOCK, box[0], box[1], box[2], box[3])
                // BoundingBox fills the one-element arrays with left, top, right, bottom.
                blocks += Block(text.getString(Charsets.UTF_8).trim(), Rect(box[0][0], box[1][0], box[2][0], box[3][0]))
                text.deallocate()
            } while (iterator.Next(RIL_BLOCK))
            iterator.deallocate()
            return VisionRecognizeResult(blocks)
        } finally {
            api.End()
        }
    }
}
