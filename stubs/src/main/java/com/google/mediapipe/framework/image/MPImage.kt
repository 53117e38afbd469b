/*
 * Stand-in for MediaPipe's image container (com.google.mediapipe:tasks-vision is served by no
 * registry). It only holds the bitmap that the camera path built, so the app's code can run.
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

open class MPImage internal constructor(internal val bitmap: Bitmap) {
    val width: Int get() = bitmap.width
    val height: Int get() = bitmap.height
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
