package com.lorrerel.app

import android.net.Uri
import android.os.Bundle

/**
 * Adjust step of the profile photo. Extra image_uri (the picked or downloaded image); it answers
 * RESULT_OK to OperatorEditarFotoActivity once the photo is saved.
 */
class OperatorEditarFotoAjusteActivity : HavokBaseActivity() {

    private var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imageUri = intent.getStringExtra("image_uri")?.let { Uri.parse(it) }
        // Nothing to adjust without an image: back to the picker with RESULT_CANCELED.
        if (imageUri == null) finish()
    }
}
