/*
 * Stand-in for the system's screen capture, which Robolectric does not have: the consent that
 * makes MediaProjectionManager.getMediaProjection return a working projection, and the screen
 * content that the system composes onto the projected virtual display.
 */
package stubs

import android.content.Intent
import android.graphics.Bitmap
import android.hardware.display.VirtualDisplay
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import com.cylerex.inner.media.projection.MediaProjectionService

object ScreenCaptureStub {
    /**
     * The `data` intent the system returns when the user consents to screen capture.
     */
    fun consent(): Intent = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Projection().asBinder())

    /**
     * Shows [picture] on the screen the service projects, by drawing it into its virtual display.
     */
    fun show(service: MediaProjectionService, picture: Bitmap) {
        val field = MediaProjectionService::class.java.getDeclaredField("virtualDisplay")
        field.isAccessible = true
        val surface = (field.get(service) as VirtualDisplay).surface
        val canvas = surface.lockHardwareCanvas()
        canvas.drawBitmap(picture, 0f, 0f, null)
        surface.unlockCanvasAndPost(canvas)
    }

    /**
     * The system's side of one projection: stop() reports onStop to the app, as the system does.
     */
    private class Projection : IMediaProjection.Default() {
        private val binder = Binder().also { it.attachInterface(this, IMediaProjection.Stub.DESCRIPTOR) }
        private var callback: IMediaProjectionCallback? = null

        override fun asBinder() = binder

        override fun start(callback: IMediaProjectionCallback) {
            this.callback = callback
        }

        override fun stop() {
            callback?.onStop()
        }

        override fun canProjectVideo() = true

        /**
         * Fixed at true in this stub, so every consent stays usable; the system's projection can
         * become invalid, as when its consent was already used or has expired.
         */
        override fun isValid() = true

        override fun applyVirtualDisplayFlags(flags: Int) = flags
    }
}
