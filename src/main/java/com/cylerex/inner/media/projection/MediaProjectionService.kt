/*
 * Captures the screen through a user-granted MediaProjection into a one-slot ImageReader, then
 * hands frames either to the global translate implementation or to OCR, whose text blocks can be
 * hit-tested by point. A start command makes the service foreground and posts projection setup to
 * a background handler thread. The first frame after each setup, and each snapshot command, are
 * processed after a delay on that thread. A bound MediaProjectionBinder runs OCR on its caller's
 * thread, sharing the reader under imageLock, and keeps the result for detectText. Projection
 * stops when the system ends it, when a package outside the whitelist is reported, or on destroy.
 */
package com.cylerex.inner.media.projection

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.Keep
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.overlay.ocr.Block
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import com.cylerex.open.global.GlobalTranslateApi
import java.util.Locale
import logging.AppLog
import ocr.OcrRecognizer
import registry.ServiceRegistry
import util.ImageBitmapConverter
import util.RectHitTester
import whitelist.PackageWhitelistStore

@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class MediaProjectionService : Service() {

    companion object {
        private const val TAG = "Service"

        private const val ACTION_MEDIA_PROJECTION = "action_start_media_projection"
        private const val ACTION_REMOVE_OVERLAY = "action_remove_overlay"
        private const val ACTION_CAPTURE_SNAPSHOT = "action_capture_snapshot"
        private const val ACTION_DETECT_TEXT_START = "action_detect_text_start"
        private const val ACTION_DETECT_TEXT_STOP = "action_detect_text_stop"

        private const val BROADCAST_ACTION_PACKAGE_CHANGED =
            "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED"
        private const val EXTRA_PACKAGE_NAME = "extra_package_name"

        private const val CHANNEL_ID = "media_projection_channel_id"
        private const val CHANNEL_NAME = "media_projection_channel_name"

        private const val EXTRA_KEY_RESULT_CODE = "result_code"
        private const val EXTRA_REQUEST_PROJECTION_PERMISSION = "isRequestPermission"
        private const val EXTRA_KEY_DATA = "data"

        /**
         * Set true only by startProjection and cleared by stopMediaProjection, both on the calling
         * thread and in the posted release.
         */
        @JvmField
        @Keep
        var isRecording = false
    }

    private val mediaProjectionManager by lazy {
        getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    /**
     * A single background thread serialises projection setup, teardown, frame callbacks and
     * delayed captures. The fields they touch are therefore changed in order. The binder's parse
     * runs on its caller's thread, so it shares the reader with this thread only under imageLock.
     */
    private val handler by lazy {
        Handler(HandlerThread("MediaProjectionService").apply { start() }.looper)
    }
    /**
     * Used only by scheduleFinish, so finish runs on the main thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * The display, reader and projection are created together in startProjection and released
     * together on the handler thread.
     */
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    /**
     * Guards every acquire and close of imageReader across the handler thread and binder callers.
     */
    private val imageLock = Any()
    private var mediaProjection: MediaProjection? = null
    /**
     * Last OCR result read by detectText; cleared by stop, by cancelScreenshotParse and by
     * ACTION_DETECT_TEXT_STOP.
     */
    private var visionResult: VisionRecognizeResult? = null
    /**
     * Read from the start intent; while true, frames arriving through the listener are skipped.
     */
    private var requestPermission = false

    override fun onBind(intent: Intent): IBinder {
        AppLog.logger.log(TAG, "onBind")
        return MediaProjectionBinder(intent)
    }

    override fun onCreate() {
        super.onCreate()
        // Registered for the service's whole life and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            packageChangeReceiver, IntentFilter(
                BROADCAST_ACTION_PACKAGE_CHANGED
            )
        )
        RectHitTester.register(this)
    }

    private val packageChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            when (intent?.action) {
                BROADCAST_ACTION_PACKAGE_CHANGED -> {
                    val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME)
                    // Any reported package not in the whitelist removes the notification and tears
                    // down the projection.
                    if (!PackageWhitelistStore.packageWhitelist.value.contains(packageName)) {
                        stopForeground(true)
                        stopMediaProjection()
                    }
                }
            }
        }
    }

    /**
     * 有新图像时只安排一次延迟处理
     */
    private val imageListener = ImageReader.OnImageAvailableListener { reader ->
        scheduleImageProcessing(reader)
    }

    /**
     * Set by the first frame and reset only by startProjection, so each projection start yields
     * one listener-driven processing.
     */
    private var captureScheduled = false
    private var captureDelayMillis = 200L

    private val projectionCallback = object : MediaProjection.Callback() {
        // Runs on the handler thread because the callback is registered with that handler.
        override fun onStop() {
            super.onStop()
            GlobalTranslateApi.translateDoneState()
            stopMediaProjection()
        }
    }

    /**
     * elapsedRealtime stamps that startScreenshotParse compares to decide whether a cancel arrived
     * during recognition.
     */
    private var cancelTime: Long = 0L
    private var startTime: Long = 0L

    @SuppressLint("WrongConstant")
    @Suppress("BlockingMethodInNonBlockingContext")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLog.logger.log(
            TAG,
            "onStartCommand, flags:$flags, startId:$startId, action:${intent?.action}"
        )
        when (intent?.action) {
            ACTION_MEDIA_PROJECTION -> {
                val notification =
                    NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                        .setNumber(0).build()
                val channel =
                    NotificationChannelCompat.Builder(
                        CHANNEL_ID,
                        NotificationManagerCompat.IMPORTANCE_NONE
                    ).setName(CHANNEL_NAME)
                        .setDescription("media projection").setShowBadge(false)
                        .setLightsEnabled(false).setVibrationEnabled(false).build()
                val manager = NotificationManagerCompat.from(applicationContext)
                manager.createNotificationChannel(channel)
                // The service goes foreground before setup is posted; id 100 matches the cancel in
                // onDestroy.
                startForeground(100, notification)

                // Setup runs on the handler thread, so it stays ordered with stopMediaProjection's
                // posted release.
                handler.post {
                    startProjection(intent)
                }
            }

            ACTION_REMOVE_OVERLAY -> {
            }

            ACTION_CAPTURE_SNAPSHOT -> {
                // Waits a fixed 200 ms, then processes whatever frame the reader holds.
                handler.postDelayed({ processLatestImage() }, 200)
            }

            ACTION_DETECT_TEXT_START -> {
            }

            ACTION_DETECT_TEXT_STOP -> {
                visionResult = null
            }
        }
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stop posts its release before quitSafely, so the release, already due, still runs;
        // delayed captures not yet due are dropped.
        stopMediaProjection()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(packageChangeReceiver)
        val manager = NotificationManagerCompat.from(applicationContext)
        manager.cancel(100)
        handler.looper.quitSafely()
        super.onDestroy()
    }

    private fun startProjection(intent: Intent) {
        val resultCode = intent.getIntExtra(EXTRA_KEY_RESULT_CODE, Activity.RESULT_CANCELED)
        requestPermission = intent.getBooleanExtra(EXTRA_REQUEST_PROJECTION_PERMISSION, false)

        // Without projection data, setup returns before resetting capture state, though
        // requestPermission is already updated.
        val data = intent.getParcelableExtra<Intent>(EXTRA_KEY_DATA) ?: return
        captureScheduled = false
        captureDelayMillis = 200L

        AppLog.logger.log(TAG, "startProjection:$resultCode")

        mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data)
        mediaProjection?.registerCallback(projectionCallback, handler)
        val displayMetrics = DisplayMetrics()
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(
            displayMetrics
        )
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // With maxImages 1, each acquired Image must be closed, which use does, before another can
        // be acquired.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
        // The virtual display matches the screen's real pixel size, so frame coordinates line up
        // with screen coordinates.
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "record_screen", width, height, Resources.getSystem().displayMetrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
            imageReader?.surface, null, handler
        )
        // The listener is attached on the handler thread, so frame callbacks and delayed
        // processing share that thread.
        imageReader?.setOnImageAvailableListener(imageListener, handler)
        isRecording = true
    }

    /**
     * Releasing is posted to the handler thread so it runs after any startProjection already
     * queued there. isRecording and visionResult are cleared at once on the calling thread, and
     * isRecording again by the release, after a queued startProjection has set it.
     */
    private fun stopMediaProjection() {
        AppLog.logger.log(TAG, "stopMediaProjection.")
        handler.post {
            virtualDisplay?.release()
            mediaProjection?.unregisterCallback(projectionCallback)
            mediaProjection?.stop()
            synchronized(imageLock) { imageReader?.close() }
            virtualDisplay = null
            mediaProjection = null
            imageReader = null
            isRecording = false
        }
        isRecording = false
        visionResult = null
    }

    @Suppress("unused")
    @Keep
    inner class MediaProjectionBinder(val intent: Intent) : Binder() {

        /**
         * 截取当前屏幕并识别文字
         */
        fun startScreenshotParse() {
            startTime = SystemClock.elapsedRealtime()
            AppLog.logger.i("Sky", "screenshot:$startTime")
            // imageLock is held through both acquire and OCR, so frame processing on the handler
            // thread waits until recognition ends.
            val result: VisionRecognizeResult? = synchronized(imageLock) {
                val image: Image? = try {
                    imageReader?.acquireLatestImage()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // use closes the image after recognition and frees the reader's single slot; with
                // no image, the result is null.
                image?.use {
                    recognizeImage(it)
                }
            }
            // 识别期间被取消时丢弃结果
            if (cancelTime > startTime) {
                visionResult = null
            } else {
                visionResult = result
            }
        }

        @Suppress("unused")
        fun cancelScreenshotParse() {
            visionResult = null
            // visionResult is cleared before the stamp, so detectText sees nothing even if an
            // earlier parse is still running.
            cancelTime = SystemClock.elapsedRealtime()
            AppLog.logger.i("Sky", "cancelScreenshot:$cancelTime")
        }

        fun detectText(x: Int, y: Int): Block? {
            AppLog.logger.logDebug(
                "Sky",
                "detectText, text:${visionResult != null} x:$x, y:$y"
            )
            val result = visionResult
            val list: List<Block>? = result?.blocks
            if (result == null || list == null) {
                return null
            }

            // Walks from the end, so later blocks win where they overlap; if blocks 0 and 1 both
            // contain the point, block 1 is returned.
            val iterator = list.listIterator(list.size)
            while (iterator.hasPrevious()) {
                val block = iterator.previous()
                if (RectHitTester.hitTest(block.rect, x, y)) {
                    return block
                }
            }
            return null
        }
    }

    /**
     * Without a frame, the done state is signalled at once, so the caller is not left waiting.
     */
    private fun processLatestImage() = synchronized(imageLock) {
        val image: Image? = imageReader?.acquireLatestImage()
        if (image == null) {
            GlobalTranslateApi.translateDoneState()
        } else {
            processImage(image)
        }
    }

    /**
     * A result of 1, which is also used when no implementation is set, schedules finish; any other
     * value leaves the service registered.
     */
    private fun processImage(image: Image) {
        image.use {
            val impl = GlobalTranslateApi.impl
            val result = if (impl == null) {
                1
            } else {
                impl.translate(applicationContext, ImageBitmapConverter.convert(it))
            }
            if (result == 1) {
                scheduleFinish()
            }
        }
    }

    private fun recognizeImage(image: Image): VisionRecognizeResult? {
        // With no engine, recognition yields null, and startScreenshotParse stores that as the
        // result.
        val engine = GlobalTranslateApi.impl ?: return null
        val bitmap = ImageBitmapConverter.convert(image)
        // The recognizer is created once and kept on the engine, so later parses reuse it.
        var recognizer = engine.ocrRecognizer
        if (recognizer == null) {
            recognizer = OcrRecognizer(applicationContext)
            engine.ocrRecognizer = recognizer
        }
        // The frame is written to a file before recognition.
        recognizer?.saveBitmap(applicationContext, bitmap, "image_last_2.jpg")
        // Falls back to English ("en") when no source language is set.
        val language = GlobalTranslateApi.partTranslateSourceLanguage ?: Locale.ENGLISH.language
        return recognizer?.recognize(bitmap, language)
    }

    private fun scheduleImageProcessing(reader: ImageReader?) {
        // Frames arriving after the first are ignored until startProjection resets the flag.
        if (captureScheduled) {
            return
        }
        captureScheduled = true
        handler.postDelayed({
            processReaderImage(reader)
        }, captureDelayMillis)
    }

    private fun processReaderImage(reader: ImageReader?): Unit = synchronized(imageLock) {
        // Checked inside the lock, so no frame is acquired or translated while permission is being
        // requested.
        if (requestPermission) {
            return
        }
        val image: Image? = try {
            reader?.acquireLatestImage()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (image == null) {
            AppLog.logger.e(TAG, "acquireLatestImage:null")
        } else {
            AppLog.logger.log(TAG, "acquireLatestImage:success")
            processImage(image)
        }
    }

    private fun scheduleFinish() {
        mainHandler.post {
            finish()
        }
    }

    private fun finish() {
        // Removes this service from ServiceRegistry before signalling completion.
        ServiceRegistry.unregister(this)
        GlobalTranslateApi.translateDoneState()
    }
}
