/*
 * Opens the hand and body tracking labs to check how they handle the camera. The hand lab asks for
 * the camera, and a denial delivered by the test shows its message. With the permission granted,
 * the body lab reports the missing front camera and still offers Recalibrate.
 */
package dev.fenbetra.emotion.ui

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingLabTest {
    @Test
    fun labsAskForTheCameraAndShowWhyTrackingCannotStart() {
        val screen = Screen()
        screen.click("Hand tracking lab")
        // Robolectric records the request without answering it.
        val request = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The denial is delivered directly, as the system would deliver it after the user refuses.
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.settle()
        assertTrue("Camera permission denied" in screen.texts())
        screen.click("Back")

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The permission is already granted, so no new request is made, and Robolectric has no
        // front camera.
        screen.click("Body tracking lab")
        screen.waitFor("the missing camera") { "No front camera found" in screen.texts() }
        assertTrue("Recalibrate" in screen.texts())
    }
}
