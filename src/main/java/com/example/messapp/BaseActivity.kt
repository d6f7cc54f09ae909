/*
 * Applies the saved light or dark choice as the app-wide night mode and draws content edge to edge
 * behind transparent status and navigation bars. It sets bar colors and icon contrast in onCreate
 * and again in onPostCreate, and updates the icons on configuration changes. Subclasses call
 * applyInsetsToTopBar so their top bar is pushed below the status bar.
 */
package com.example.messapp

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Open base for screens that share theme and system-bar handling; subclasses get it by calling
 * super.onCreate.
 */
open class BaseActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply theme before calling super.onCreate
        val session = SessionManager(this)
        // The choice comes from the stored session preference, not from the system setting.
        val isDarkTheme = session.isDarkTheme()
        // This runs before super.onCreate, so AppCompat applies the chosen mode as the activity is
        // created.
        AppCompatDelegate.setDefaultNightMode(
            if (isDarkTheme) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
        
        // Bar setup needs the window, so it happens after super.onCreate.
        super.onCreate(savedInstanceState)
        
        // Enable Edge-to-Edge
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        // Setup system bars with immediate color application
        setupNavigationBar()
    }
    
    override fun onPostCreate(savedInstanceState: Bundle?) {
        // onPostCreate runs after a subclass's onCreate has finished, so these settings override
        // bar colors or icon styles set there.
        super.onPostCreate(savedInstanceState)
        
        // Apply colors again after onPostCreate
        window.navigationBarColor = Color.TRANSPARENT
        window.statusBarColor = Color.TRANSPARENT
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // These contrast flags exist only from Android Q on; without clearing them the system
            // can draw a scrim behind the transparent bars.
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        
        // Update icons based on current theme
        val currentConfig = resources.configuration
        // Icons follow the configuration's night bit, which matches the mode set in onCreate.
        updateNavigationBarIcons(currentConfig)
    }
    
    /**
     * Does nothing when no view with the given id exists in the current layout.
     */
    protected fun applyInsetsToTopBar(topBarId: Int = R.id.topBar) {
        findViewById<View>(topBarId)?.let { topBar ->
            ViewCompat.setOnApplyWindowInsetsListener(topBar) { view, windowInsets ->
                val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                // The top inset replaces the view's top padding instead of adding to it: with a 24
                // px status bar the padding becomes 24 px, and any padding from the layout is
                // lost.
                view.setPadding(
                    view.paddingLeft,
                    systemBars.top,
                    view.paddingRight,
                    view.paddingBottom
                )
                // Insets are returned unconsumed, so child views and other listeners still receive
                // them.
                windowInsets
            }
        }
    }
    
    /**
     * Called once from onCreate; onPostCreate repeats the same steps.
     */
    private fun setupNavigationBar() {
        // Make navigation bar transparent using Edge-to-Edge
        window.navigationBarColor = Color.TRANSPARENT
        window.statusBarColor = Color.TRANSPARENT
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        
        // Update icons based on theme
        val currentConfig = resources.configuration
        updateNavigationBarIcons(currentConfig)
    }
    
    /**
     * Called only when the activity handles the change itself instead of being recreated, for
     * example a night mode switch it opts into.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateNavigationBarIcons(newConfig)
    }
    
    private fun updateNavigationBarIcons(config: Configuration) {
        // Masks uiMode down to its night bits; any value other than UI_MODE_NIGHT_YES, including
        // undefined, counts as light.
        val isDarkTheme = config.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        
        // "Light" appearance means dark icons, so dark theme gets light icons and light theme gets
        // dark ones.
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        
        // Set navigation bar icons based on theme
        windowInsetsController.isAppearanceLightNavigationBars = !isDarkTheme
        
        // Also set status bar icons
        windowInsetsController.isAppearanceLightStatusBars = !isDarkTheme
    }
}
