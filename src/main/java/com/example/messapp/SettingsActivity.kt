/*
 * Shows the settings screen with two actions: the back button finishes this activity, and the
 * privacy button opens PrivacyActivity on top of it.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        applyInsetsToTopBar()
        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.buttonPrivacy).setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
        }
    }
}
