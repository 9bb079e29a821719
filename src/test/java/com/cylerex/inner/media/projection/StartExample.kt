/*
 * Runs one session end to end and prints each step: an engine that never finishes, a start with
 * consent, two frames on screen, a parse, two text lookups and destroy. It uses the helpers
 * defined beside MediaProjectionServiceTest and needs the English data that installEnglish copies.
 */
package com.cylerex.inner.media.projection

import android.content.Context
import android.graphics.Bitmap
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.TranslateEngine
import ocr.OcrRecognizer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ScreenCaptureStub

/**
 * The README's start example: plays the system and the embedding app around the service.
 * Run on demand with `mvn test -Dtest=StartExample`; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        installEnglish(RuntimeEnvironment.getApplication())
        GlobalTranslateApi.impl = object : TranslateEngine {
            override fun translate(context: Context, bitmap: Bitmap): Int {
                println("engine received a ${bitmap.width}x${bitmap.height} frame")
                // Returning 0 keeps the session open after the first translation, so a later frame
                // is left to parse.
                return 0
            }

            override fun translateDoneState() = println("engine: done")

            override var ocrRecognizer: OcrRecognizer? = null
        }
        val controller = Robolectric.buildService(
            MediaProjectionService::class.java,
            command("action_start_media_projection", ScreenCaptureStub.consent())
        ).create().startCommand(0, 1)
        val service = controller.get()
        service.runFor(0)
        val binder = service.binder()
        // Each frame needs 200 ms on the service thread to be taken; the second leaves "TRY THIS"
        // on screen for the parse.
        repeat(2) {
            ScreenCaptureStub.show(service, picture("TRY THIS"))
            service.runFor(200)
        }
        binder.startScreenshotParse()
        // visionResult is private, so reflection prints the raw result.
        println("OCR found: ${field("visionResult").get(service)}")
        println("text at (60, 90): ${binder.detectText(60, 90)}")
        println("text at (300, 400): ${binder.detectText(300, 400)}")
        // destroy calls onDestroy, after which the printed flag reads false, as
        // destroyReleasesTheProjectionReceiverAndNotification checks.
        controller.destroy()
        println("destroyed, recording: ${MediaProjectionService.isRecording}")
    }
}
