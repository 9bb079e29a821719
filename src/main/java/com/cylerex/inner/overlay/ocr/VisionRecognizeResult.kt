package com.cylerex.inner.overlay.ocr

import android.graphics.Rect

/**
 * A recognised text block: its text and its bounds in screen pixels.
 */
data class Block(val text: String, val rect: Rect)

/**
 * The text blocks recognised on one frame.
 */
data class VisionRecognizeResult(val blocks: List<Block>)
