/*
 * Holds the embedding app's translate engine and the partial-translation source language in
 * process-wide fields. translateDoneState forwards to the engine and does nothing while none is
 * set.
 */
package com.cylerex.open.global

import android.content.Context
import android.graphics.Bitmap
import ocr.OcrRecognizer

/**
 * The translate engine that the embedding app implements and sets on [GlobalTranslateApi.impl].
 */
interface TranslateEngine {
    /**
     * Translates a screen frame. 1 means the translation is finished.
     */
    fun translate(context: Context, bitmap: Bitmap): Int

    fun translateDoneState()

    /**
     * Created once by the service and reused for later parses.
     */
    var ocrRecognizer: OcrRecognizer?
}

/**
 * The open API through which the embedding app plugs in its translate engine.
 */
object GlobalTranslateApi {
    /**
     * Volatile, so a value set on one thread is seen by the others at once.
     */
    @Volatile
    var impl: TranslateEngine? = null

    @Volatile
    var partTranslateSourceLanguage: String? = null

    fun translateDoneState() {
        impl?.translateDoneState()
    }
}
