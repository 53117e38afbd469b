/*
 * convert turns an RGBA ImageProxy into an MPImage in three stages: pixels into source, a cropped
 * and rotated draw onto output, then a copy through BitmapFrameBuffer. The source, output and
 * packed buffers persist between calls without locking, so calls must not overlap and close must
 * come last.
 */
package dev.fenbetra.emotion.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF

import androidx.camera.core.ImageProxy

import com.google.mediapipe.framework.image.MPImage

import java.nio.ByteBuffer

// Copies the possibly padded RGBA frame into reusable packed storage,
// honours the ImageProxy crop and rotation, and wraps the resulting Bitmap.
class FrameConverter : AutoCloseable {
    private val frameBuffer = BitmapFrameBuffer()
    private val canvas = Canvas()
    private val destination = RectF()
    private var source: Bitmap? = null
    private var output: Bitmap? = null
    private var packed: ByteBuffer? = null

    fun convert(image: ImageProxy): MPImage {
        val plane = image.planes[0]
        check(plane.pixelStride == 4) { "Camera did not provide RGBA frames" }
        val reusable = source
        // Reallocates only when the frame size changes; packed is recreated with it so its
        // capacity stays width*height*4, e.g. 640x480 gives 1,228,800 bytes.
        if (reusable == null || reusable.width != image.width || reusable.height != image.height) {
            reusable?.recycle()
            source = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            packed = ByteBuffer.allocateDirect(image.width * image.height * 4)
        }
        val input = plane.buffer.duplicate().also { it.rewind() }
        // Unpadded rows copy directly; padded rows are packed first, because copyPixelsFromBuffer
        // expects contiguous rows.
        if (plane.rowStride == image.width * 4) source!!.copyPixelsFromBuffer(input) else {
            val target = packed!!
            target.clear()
            repeat(image.height) {
                // Resetting the limit first lets the position move past the previous row's limit;
                // only width*4 bytes are taken, so a width of 640 with a rowStride of 2624 reads
                // bytes 2624..5183 for row 1, skipping the padding.
                input.limit(plane.buffer.limit())
                input.position(plane.rowStride * it)
                input.limit(plane.rowStride * it + image.width * 4)
                target.put(input)
            }
            target.flip()
            source!!.copyPixelsFromBuffer(target)
        }
        val crop = image.cropRect
        val rotation = image.imageInfo.rotationDegrees
        val swapped = rotation == 90 || rotation == 270
        // A 90 or 270 degree rotation swaps the axes, so a 640x480 crop yields a 480x640 output.
        val width = if (swapped) crop.height() else crop.width()
        val height = if (swapped) crop.width() else crop.height()
        val bitmap = output
        if (bitmap == null || bitmap.width != width || bitmap.height != height) {
            bitmap?.recycle()
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas.setBitmap(output)
        }
        // The canvas is reused, so the transform is saved and restored to keep rotations from
        // accumulating across calls.
        val saved = canvas.save()
        try {
            when (rotation) {
                90 -> {
                    // The translate brings the rotated crop back into view: at 90 degrees the
                    // point (x, y) maps to (width - y, x).
                    canvas.translate(width.toFloat(), 0f)
                    canvas.rotate(90f)
                }

                180 -> {
                    canvas.translate(width.toFloat(), height.toFloat())
                    canvas.rotate(180f)
                }

                270 -> {
                    canvas.translate(0f, height.toFloat())
                    canvas.rotate(270f)
                }
            }
            destination.set(0f, 0f, crop.width().toFloat(), crop.height().toFloat())
            canvas.drawBitmap(source!!, crop, destination, null)
        } finally {
            canvas.restoreToCount(saved)
        }
        // The wrapped image is a copy, so the output bitmap can be overwritten on the next call.
        return frameBuffer.wrap(output!!)
    }

    override fun close() {
        // Detaches the canvas before its bitmap is recycled.
        canvas.setBitmap(null)
        source?.recycle(); output?.recycle(); frameBuffer.close()
        source = null; output = null; packed = null
    }
}
