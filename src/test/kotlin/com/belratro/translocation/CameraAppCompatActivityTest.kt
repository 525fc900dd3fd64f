/*
 * Drives CameraAppCompatActivity through a test subclass. A granted camera permission starts the
 * image-capture intent with an output URI; the test writes a JPEG there and returns RESULT_OK, and
 * the subclass receives the photo as Base64 text. A second capture checks that the result still
 * arrives after the activity is recreated, and a denied permission only toasts.
 */
package com.belratro.translocation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraAppCompatActivityTest {
    /**
     * Stores the string the base class passes on, so the assertions can read it.
     */
    class PhotoActivity : CameraAppCompatActivity() {
        var encoded: String? = null
        override fun onSuccessfulImageCapture(encoded: String) {
            this.encoded = encoded
        }
    }

    @Test
    fun capturedPhotoArrivesAsBase64Jpeg() {
        val controller = Robolectric.buildActivity(PhotoActivity::class.java).setup()
        val activity = controller.get()
        activity.onRequestPermissionsResult(200, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.belratro.translocation.provider", uri.authority)

        // Writes a 4x4 JPEG at quality 90 to the output URI, as the camera app would.
        val photo = {
            activity.contentResolver.openOutputStream(uri)!!.use {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
        }
        photo()
        // The returned Intent is empty; the photo reaches the activity only through the file at
        // the URI.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        val jpeg = Base64.decode(activity.encoded, Base64.DEFAULT)
        // A JPEG starts with the bytes FF D8. The mask turns Kotlin's signed bytes, -1 and -40,
        // into 255 and 216.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })

        // The screen is recreated (rotation) while the camera app is in front.
        activity.capturePhoto()
        photo()
        val recreated = controller.recreate().get()
        shadowOf(recreated).callOnActivityResult(MY_CAMERA_REQUEST_CODE, Activity.RESULT_OK, Intent())
        // Both photos come from the same bitmap and settings, so equal text shows that the
        // recreated instance read the second file.
        assertEquals(activity.encoded, recreated.encoded)
    }

    @Test
    fun deniedPermissionOnlyToasts() {
        val activity = Robolectric.buildActivity(PhotoActivity::class.java).setup().get()
        // An empty grant array counts as a denial.
        activity.onRequestPermissionsResult(200, arrayOf(Manifest.permission.CAMERA), intArrayOf())
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}
