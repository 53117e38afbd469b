/*
 * Checks that FrameConverter turns CameraX RGBA images into tracker input of the right size. A
 * fake ImageProxy with one padded plane is converted, then passed through a hands-mode
 * NativeTracker on the CPU, and the size and timestamp of the resulting frame are compared. The
 * test also checks that a crop rectangle sets the converted size and that an image with three-byte
 * pixels is refused with IllegalStateException.
 */
package dev.fenbetra.emotion.camera

import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import dev.fenbetra.emotion.tracking.NativeTracker
import dev.fenbetra.emotion.tracking.TrackingMode
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FrameConverterTest {
    /** A camera image of [width]×[height] RGBA pixels whose rows are padded to [rowStride] bytes. */
    private class Frame(private val width: Int, private val height: Int, rowStride: Int, pixelStride: Int, rotation: Int) : ImageProxy {
        private val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = pixelStride
            // Each call allocates a new zero-filled direct buffer of exactly rowStride × height
            // bytes. The converter therefore sees the row padding but no pixel content, and
            // nothing written into one buffer shows up through the next call.
            override fun getBuffer(): ByteBuffer = ByteBuffer.allocateDirect(rowStride * height)
        }
        /**
         * Only the rotation matters here: the tag bundle is empty, the timestamp is 0 and the
         * matrix is the identity.
         */
        private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0L, rotation, Matrix())
        private var crop = Rect(0, 0, width, height)
        override fun close() = Unit
        override fun getCropRect() = crop
        /**
         * A null rectangle restores the full frame, from 0,0 to width,height.
         */
        override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, width, height) }
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getHeight() = height
        override fun getWidth() = width
        override fun getPlanes() = arrayOf(plane)
        override fun getImageInfo(): ImageInfo = info
        override fun getImage() = null
    }

    @Test
    fun paddedRotatedFramesReachTheTrackerUprightAndOtherFormatsAreRefused() {
        val converter = FrameConverter()
        val tracker = NativeTracker(RuntimeEnvironment.getApplication(), TrackingMode.HANDS, useGpu = false, mirrored = true)
        // Rows are 64 × 4 + 32 = 288 bytes, so 32 bytes of padding follow each 256-byte row. The
        // 90-degree rotation means the 64×48 image must arrive 48 wide and 64 tall, and detect
        // must keep the 100 ms timestamp it was given.
        val frame = tracker.detect(converter.convert(Frame(64, 48, 64 * 4 + 32, 4, 90)), 100L, 1f)
        assertEquals(48 to 64, frame.width to frame.height)
        assertEquals(100L, frame.timestampMs)
        val cropped = Frame(64, 48, 64 * 4, 4, 180).apply { setCropRect(Rect(8, 8, 40, 32)) }
        // The crop spans 40 − 8 = 32 by 32 − 8 = 24 pixels, and a 180-degree turn keeps width and
        // height in place, so 32×24 is expected.
        assertEquals(32 to 24, converter.convert(cropped).let { it.width to it.height })
        // The format is still reported as RGBA_8888, but the pixel stride is 3 and the rows are
        // 192 bytes; conversion is expected to throw.
        assertThrows(IllegalStateException::class.java) { converter.convert(Frame(64, 48, 64 * 3, 3, 0)) }
    }
}
