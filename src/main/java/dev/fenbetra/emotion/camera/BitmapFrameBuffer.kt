/*
 * Wraps a Bitmap as a MediaPipe image by first copying it to an immutable ARGB_8888 bitmap,
 * throwing if the copy is null; close holds nothing to release.
 */
package dev.fenbetra.emotion.camera

import android.graphics.Bitmap

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage

class BitmapFrameBuffer : AutoCloseable {
    fun wrap(bitmap: Bitmap): MPImage = BitmapImageBuilder(checkNotNull(bitmap.copy(Bitmap.Config.ARGB_8888, false))).build()
    // The bitmap passed by FrameConverter may be reused immediately, so the
    // returned image wraps an independent copy.

    override fun close() {}
}
