/*
 * Shows the image from the IMAGE_URL extra full screen, loaded with Coil; tapping the image or the
 * close button finishes the activity.
 */
package com.example.messapp

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import coil.load

class FullscreenImageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_image)
        val image = findViewById<ImageView>(R.id.imageFull)
        image.load(intent.getStringExtra("IMAGE_URL"))
        image.setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.buttonClose).setOnClickListener { finish() }
    }
}
