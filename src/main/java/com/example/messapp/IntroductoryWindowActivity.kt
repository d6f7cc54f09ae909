/*
 * Entry screen with two buttons that open registration or login. Each one starts a new activity on
 * top without finishing this one, so pressing Back returns here.
 */
package com.example.messapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button

class IntroductoryWindowActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introductory_window)

        val buttonReg = findViewById<Button>(R.id.buttonRegister)
        buttonReg.setOnClickListener {
            startActivity(Intent(this, RegistrationActivity::class.java))
        }

        val buttonLogin = findViewById<Button>(R.id.buttonLogin)
        buttonLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

    }
}
