/*
 * Adds a camera capture flow to activities. capturePhoto creates a fresh cache file and hands its
 * address to the system camera. onActivityResult decodes the written photo, recompresses it as
 * JPEG and passes it Base64-encoded to onSuccessfulImageCapture, which subclasses override. The
 * photo address is the state shared between launch and result, and it is carried across recreation
 * in the saved-state bundle.
 */
package com.belratro.translocation

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

open class CameraAppCompatActivity: AppCompatActivity() {
    private var imageUri: Uri? = null

    fun capturePhoto() {
        // create a file to save the image
        val capturedImage = File(externalCacheDir, "Image.jpg")
        // Handle deleting old
        if (capturedImage.exists()) capturedImage.delete()
        // The file is recreated empty so that each capture writes into a new file rather than
        // reading a previous photo.
        capturedImage.createNewFile()
        imageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            FileProvider.getUriForFile(this, "com.belratro.translocation.provider", capturedImage)
        else
            Uri.fromFile(capturedImage)

        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(this, MY_CAMERA_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 200 starts a capture after a grant; other codes just fall through to
        // the superclass.
        if (requestCode == 200) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                capturePhoto()
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == MY_CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The photo is read back through the saved URI. If the stream cannot be opened or the
            // bitmap cannot be decoded, the chain yields null and no callback fires.
            contentResolver.openInputStream(imageUri!!)?.use { BitmapFactory.decodeStream(it) }
                ?.also { onSuccessfulImageCapture(it.toCompressedBase64()) }
        }
    }

    // The camera app may outlast this activity (rotation, process death), so the photo's address
    // is kept with the saved state.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageUri", imageUri)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        imageUri = savedInstanceState.getParcelable("imageUri")
    }

    /**
     * Re-encodes the bitmap as JPEG at the given quality (0 to 100, default 50) and Base64-encodes
     * the bytes; Base64.DEFAULT wraps the output with line breaks.
     */
    fun Bitmap.toCompressedBase64(quality: Int = 50): String {
        return ByteArrayOutputStream()
            .apply { compress(Bitmap.CompressFormat.JPEG, quality, this) }
            .toByteArray()
            .let { Base64.encodeToString(it, Base64.DEFAULT) }
    }

    /**
     * Empty by default; subclasses override it to receive the encoded photo.
     */
    open fun onSuccessfulImageCapture(encoded: String) {

    }
}
