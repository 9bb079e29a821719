/*
 * Hit tests a point against a rect grown by the touch slop; register must run first, or the slop
 * stays 0.
 */
package util

import android.content.Context
import android.graphics.Rect
import android.view.ViewConfiguration

/**
 * Hit tests text rects with the touch slop around them, so a touch at a block's edge still finds it.
 */
object RectHitTester {
    private var touchSlop = 0

    fun register(context: Context) {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    /**
     * Insets a copy, so the caller's rect is never grown.
     */
    fun hitTest(rect: Rect, x: Int, y: Int): Boolean =
        Rect(rect).apply { inset(-touchSlop, -touchSlop) }.contains(x, y)
}
