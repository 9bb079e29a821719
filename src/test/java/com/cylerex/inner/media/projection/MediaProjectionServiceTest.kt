/*
 * Tests MediaProjectionService under Robolectric from outside: start commands with
 * ScreenCaptureStub's consent, frames drawn into the projected display, binder calls and
 * package-change broadcasts, with a recording TranslateEngine set on GlobalTranslateApi. The
 * top-level helpers build command intents, reach private fields by reflection and advance the
 * service's own looper and then the main one, so each test decides when frames are handled. Since
 * the service reads global state, setUp resets the engine, source language, whitelist and
 * isRecording before each test.
 */
package com.cylerex.inner.media.projection

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewConfiguration
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.overlay.ocr.Block
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.TranslateEngine
import java.io.File
import java.lang.reflect.Field
import java.time.Duration
import ocr.OcrRecognizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ScreenCaptureStub
import whitelist.PackageWhitelistStore

/** The intent the embedding app sends the service. */
fun command(action: String, data: Intent? = null, requestPermission: Boolean = false): Intent =
    Intent(RuntimeEnvironment.getApplication(), MediaProjectionService::class.java).setAction(action)
        .putExtra("result_code", Activity.RESULT_OK).putExtra("isRequestPermission", requestPermission)
        .apply { if (data != null) putExtra("data", data) }

/** A private field of the service, which nothing public hands out. */
fun field(name: String): Field = MediaProjectionService::class.java.getDeclaredField(name).apply { isAccessible = true }

/** The binder the host hands a client that binds the service. */
fun MediaProjectionService.binder() = onBind(Intent()) as MediaProjectionService.MediaProjectionBinder

/** The looper of the service's own thread. */
fun MediaProjectionService.looper() = ((field("handler\$delegate").get(this) as Lazy<*>).value as Handler).looper

/** Lets [millis] pass on the service's thread, then runs what it posted to the main thread. */
fun MediaProjectionService.runFor(millis: Long) {
    // The service thread's looper goes first; idling the main looper first would miss what that
    // thread posts there.
    shadowOf(looper()).idleFor(Duration.ofMillis(millis))
    shadowOf(Looper.getMainLooper()).idle()
}

/** A white screen with one line of large black text. */
fun picture(text: String): Bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888).also {
    // y 100 is the baseline, so the 48 px letters rise above it; the parse test's point (60, 90)
    // and rect ranges depend on this placement.
    Canvas(it).apply { drawColor(Color.WHITE) }.drawText(text, 20f, 100f, Paint().apply { textSize = 48f })
}

/** Puts the English OCR data where the app reads it, as its installer would. */
fun installEnglish(context: Context) {
    // Reads the data of a host Tesseract 5 install, so the OCR tests need it on the machine;
    // copyTo makes the tessdata folder and true overwrites an earlier copy.
    File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").copyTo(File(context.filesDir, "tessdata/eng.traineddata"), true)
}

@RunWith(RobolectricTestRunner::class)
class MediaProjectionServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    private val frames = ArrayList<Bitmap>()
    /**
     * What translate returns: 1 ends the session after a frame, 0 keeps it running.
     */
    private var translateResult = 1
    /**
     * The tests expect one call when a session ends, whether by a finished translation, a missing
     * projection or the system stopping it.
     */
    private var doneStates = 0
    /**
     * Runs on each read of engine.ocrRecognizer, letting a test act in the middle of a parse.
     */
    private var duringParse = {}

    private val engine = object : TranslateEngine {
        override fun translate(context: Context, bitmap: Bitmap) = translateResult.also { frames += bitmap }

        override fun translateDoneState() {
            doneStates++
        }

        // The service stores the recognizer it creates here, which the parse test checks with
        // assertSame.
        override var ocrRecognizer: OcrRecognizer? = null
            get() = field.also { duringParse() }
    }

    @Before
    fun setUp() {
        GlobalTranslateApi.impl = engine
        GlobalTranslateApi.partTranslateSourceLanguage = null
        PackageWhitelistStore.packageWhitelist.value = emptySet()
        // isRecording belongs to the service class and outlives each instance.
        MediaProjectionService.isRecording = false
    }

    /**
     * runFor(0) runs work the service posted without delay before the test checks anything.
     */
    private fun start(data: Intent? = ScreenCaptureStub.consent(), requestPermission: Boolean = false) =
        Robolectric.buildService(MediaProjectionService::class.java, command("action_start_media_projection", data, requestPermission))
            .create().startCommand(0, 1).get().also { it.runFor(0) }

    /** A session whose first frame is translated without finishing it, then [text] on screen. */
    private fun parsing(text: String): MediaProjectionService {
        installEnglish(context)
        translateResult = 0
        val service = start()
        // The first frame goes to translate; the second leaves the text on screen for the parse.
        repeat(2) {
            ScreenCaptureStub.show(service, picture(text))
            service.runFor(200)
        }
        return service
    }

    @Test
    fun startPostsTheNotificationAndProjectsTheScreen() {
        val service = start()
        // Start must go foreground with id 100 and create the channel before any frame arrives.
        assertEquals(100, shadowOf(service).lastForegroundNotificationId)
        assertNotNull(notifications.getNotificationChannel("media_projection_channel_id"))
        assertTrue(MediaProjectionService.isRecording)
        assertNotNull(field("virtualDisplay").get(service))
    }

    @Test
    fun firstFrameIsTranslatedAndFinishesTheSession() {
        val service = start()
        val shown = picture("HELLO")
        ScreenCaptureStub.show(service, shown)
        // At 199 ms the frame is not yet taken; 1 ms more reaches the 200 ms point.
        service.runFor(199)
        assertEquals(0, frames.size)
        service.runFor(1)
        assertTrue(frames.single().sameAs(shown))
        // translateResult is 1, so the finished translation stops the service and reports done
        // once.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(1, doneStates)

        // With no engine set, the frame cannot be translated, yet the session must still stop.
        GlobalTranslateApi.impl = null
        val withoutEngine = start()
        ScreenCaptureStub.show(withoutEngine, shown)
        withoutEngine.runFor(200)
        assertTrue(shadowOf(withoutEngine).isStoppedBySelf)
    }

    @Test
    fun framesAreSkippedWhilePermissionIsRequested() {
        // While permission is requested, frames are ignored until a snapshot command asks for one.
        val service = start(requestPermission = true)
        ScreenCaptureStub.show(service, picture("HELLO"))
        service.runFor(200)
        assertEquals(0, frames.size)
        service.onStartCommand(command("action_capture_snapshot"), 0, 2)
        service.runFor(200)
        assertEquals(1, frames.size)
    }

    @Test
    fun snapshotTranslatesTheNewestFrameOrReportsDone() {
        // Without consent data there is no projection, yet the service still goes foreground.
        val withoutData = start(data = null)
        assertEquals(100, shadowOf(withoutData).lastForegroundNotificationId)
        assertFalse(MediaProjectionService.isRecording)
        // A snapshot with nothing to capture reports done instead of translating.
        withoutData.onStartCommand(command("action_capture_snapshot"), 0, 2)
        withoutData.runFor(200)
        assertEquals(0, frames.size)
        assertEquals(1, doneStates)

        translateResult = 0
        val service = start()
        ScreenCaptureStub.show(service, picture("HELLO"))
        service.runFor(200)
        assertFalse(shadowOf(service).isStoppedBySelf)
        val next = picture("WORLD")
        ScreenCaptureStub.show(service, next)
        // The snapshot must take WORLD, the newest frame, not HELLO; doneStates stays 1, so a
        // snapshot whose translate returns 0 adds no done call.
        service.onStartCommand(command("action_capture_snapshot"), 0, 2)
        service.runFor(200)
        assertTrue(frames[1].sameAs(next))
        assertEquals(1, doneStates)
    }

    @Test
    fun parseRecognisesTheScreenTextAndDetectsItAtAPoint() {
        val service = parsing("HELLO")
        val binder = service.binder()
        // detectText runs right after this call, so the parse is expected to finish before
        // startScreenshotParse returns.
        binder.startScreenshotParse()
        // (60, 90) lies inside the drawn HELLO; (300, 400) is blank white.
        val block = binder.detectText(60, 90)!!
        assertEquals("HELLO", block.text)
        // Ranges let the OCR box sit a few pixels off the drawn glyphs.
        assertTrue(block.rect.left in 15..30 && block.rect.top in 55..75 && block.rect.bottom in 95..110)
        assertNull(binder.detectText(300, 400))
        assertTrue(File(context.filesDir, "image_last_2.jpg").exists())

        val recognizer = engine.ocrRecognizer!!
        // A second parse must reuse the recognizer the first one set, not build another.
        binder.startScreenshotParse()
        assertSame(recognizer, engine.ocrRecognizer)

        // A snapshot that falls due during a parse waits for the parse instead of failing on the reader.
        duringParse = {
            service.onStartCommand(command("action_capture_snapshot"), 0, 2)
            SystemClock.sleep(200)
            Thread.sleep(100)
        }
        // The hook queues a snapshot while this parse runs; runFor(0) then lets it proceed, and a
        // second translated frame shows it waited instead of failing.
        binder.startScreenshotParse()
        service.runFor(0)
        assertEquals(2, frames.size)
    }

    @Test
    fun detectTextTakesTheLastBlockWithinTheTouchSlop() {
        val service = start()
        val first = Block("first", Rect(0, 0, 100, 100))
        val last = Block("last", Rect(50, 50, 150, 150))
        // Set directly so the rects are exact and no OCR runs.
        field("visionResult").set(service, VisionRecognizeResult(listOf(first, last)))
        val binder = service.binder()
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        // (75, 75) lies in both rects; the later block in the list wins.
        assertSame(last, binder.detectText(75, 75))
        assertSame(first, binder.detectText(25, 25))
        // Rect.contains excludes the right edge, so with the rect grown by the slop the last hit
        // is 150 + slop - 1, for example 157 when the slop is 8.
        assertSame(last, binder.detectText(150 + slop - 1, 100))
        assertNull(binder.detectText(150 + slop, 100))
    }

    @Test
    fun parsedTextIsDroppedOnCancelAndOnDetectStop() {
        val service = start()
        val parsed = VisionRecognizeResult(listOf(Block("text", Rect(0, 0, 100, 100))))
        val binder = service.binder()
        field("visionResult").set(service, parsed)
        // Cancelling must drop an already parsed result, not only a running parse.
        binder.cancelScreenshotParse()
        assertNull(binder.detectText(50, 50))
        field("visionResult").set(service, parsed)
        service.onStartCommand(command("action_detect_text_stop"), 0, 2)
        assertNull(binder.detectText(50, 50))
    }

    @Test
    fun parseCancelledWhileRunningIsDiscarded() {
        val binder = parsing("HELLO").binder()
        // The hook fires when the parse reads the recognizer, so the cancel lands mid-parse and
        // the finished result must be thrown away.
        duringParse = {
            SystemClock.sleep(1)
            binder.cancelScreenshotParse()
        }
        binder.startScreenshotParse()
        assertNull(binder.detectText(60, 90))
    }

    @Test
    fun parseWithoutTheLanguageDataFindsNothing() {
        GlobalTranslateApi.partTranslateSourceLanguage = "fr"
        val binder = parsing("HELLO").binder()
        binder.startScreenshotParse()
        assertNull(binder.detectText(60, 90))
    }

    @Test
    fun onlyAPackageOutsideTheWhitelistStopsTheProjection() {
        PackageWhitelistStore.packageWhitelist.value = setOf("com.allowed")
        val service = start()
        // The allowed package must keep recording; the other must then end it and leave the
        // foreground.
        for (name in listOf("com.allowed", "com.other")) {
            // sendBroadcastSync delivers on this thread before returning; runFor(0) then runs any
            // work that reaches the service thread.
            LocalBroadcastManager.getInstance(context).sendBroadcastSync(
                Intent("com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED").putExtra("extra_package_name", name)
            )
            service.runFor(0)
            assertEquals(name == "com.allowed", MediaProjectionService.isRecording)
            assertEquals(name == "com.other", shadowOf(service).isForegroundStopped)
        }
        assertNull(field("virtualDisplay").get(service))
    }

    @Test
    fun projectionStoppedBySystemReportsDoneAndReleases() {
        val consent = ScreenCaptureStub.consent()
        val service = start(consent)
        // A system-side stop: the ScreenCaptureStub projection calls onStop on the callback the
        // service registered.
        IMediaProjection.Stub.asInterface(consent.getIBinderExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION)).stop()
        service.runFor(0)
        assertEquals(1, doneStates)
        assertFalse(MediaProjectionService.isRecording)
        assertNull(field("virtualDisplay").get(service))
    }

    @Test
    fun destroyReleasesTheProjectionReceiverAndNotification() {
        val service = start()
        assertNotNull(shadowOf(notifications).getNotification(100))
        // join waits up to 1 s for the service thread, which onDestroy is expected to end.
        service.onDestroy()
        service.looper().thread.join(1000)
        assertNull(shadowOf(notifications).getNotification(100))
        assertFalse(MediaProjectionService.isRecording)
        assertNull(field("virtualDisplay").get(service))
        // A package change after destroy must do nothing, which shows the receiver was
        // unregistered.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(
            Intent("com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED").putExtra("extra_package_name", "com.other")
        )
        assertFalse(shadowOf(service).isForegroundStopped)
    }
}
