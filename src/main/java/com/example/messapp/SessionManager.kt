/*
 * Reads and writes the session and a profile cache as plain keys in one private preferences file
 * named session. Each getter reads straight from the file, and each setter writes one key with
 * apply(), so the new value is visible in memory at once while the disk write runs in the
 * background. saveSession fills every profile key from one server reply, and logout wipes the file
 * but puts the theme flag back.
 */
package com.example.messapp

import android.content.Context

/** The logged-in user's session and cached profile, kept in SharedPreferences. */
class SessionManager(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * Without this, the property's JVM getter would be named getToken and clash with the
     * getToken() method below.
     */
    @get:JvmName("token")
    val token: String? get() = getToken()

    fun getToken(): String? = prefs.getString("token", null)
    fun getFcmToken(): String? = prefs.getString("fcm_token", null)
    fun getUsername(): String? = prefs.getString("username", null)
    fun getDisplayName(): String? = prefs.getString("display_name", null)
    fun getProfileColor(): String? = prefs.getString("profile_color", null)
    fun getBio(): String? = prefs.getString("bio", null)
    fun getCreatedAt(): Long = prefs.getLong("created_at", 0L)
    /**
     * Badges are stored comma-joined. Splitting "" gives one blank piece, which the filter drops,
     * so a missing key yields an empty list and "a,,b" yields a and b.
     */
    fun getBadges(): List<String> = prefs.getString("badges", "").orEmpty().split(',').filter { it.isNotBlank() }
    fun getEquippedBadge(): String? = prefs.getString("equipped_badge", null)
    fun isDarkTheme(): Boolean = prefs.getBoolean("dark_theme", false)

    fun setDarkTheme(dark: Boolean) = prefs.edit().putBoolean("dark_theme", dark).apply()
    fun saveUsername(value: String) = prefs.edit().putString("username", value).apply()
    fun saveDisplayName(value: String) = prefs.edit().putString("display_name", value).apply()
    fun saveProfileColor(value: String) = prefs.edit().putString("profile_color", value).apply()
    fun saveBio(value: String) = prefs.edit().putString("bio", value).apply()
    fun saveBadges(value: List<String>) = prefs.edit().putString("badges", value.joinToString(",")).apply()
    /**
     * A null value removes the key, because putString with null acts as remove.
     */
    fun saveEquippedBadge(value: String?) = prefs.edit().putString("equipped_badge", value).apply()
    fun saveShowBadges(value: Boolean) = prefs.edit().putBoolean("show_badges", value).apply()

    /** Stores the token and profile from a successful login or registration reply. */
    fun saveSession(resp: WsMessage) {
        // A missing createdAt is stored as 0 and a missing showBadges as false; null strings
        // remove their keys.
        prefs.edit()
            .putString("token", resp.token)
            .putString("username", resp.username)
            .putString("display_name", resp.displayName)
            .putString("profile_color", resp.profileColor)
            .putString("bio", resp.bio)
            .putString("badges", resp.badges.orEmpty().joinToString(","))
            .putString("equipped_badge", resp.equippedBadge)
            .putLong("created_at", resp.createdAt ?: 0L)
            .putBoolean("show_badges", resp.showBadges == true)
            .apply()
    }

    /** Clears the session; the theme choice stays. */
    fun logout() {
        // The flag must be read before clearing. clear() in the same editor runs before the puts
        // whatever their order in the chain, so the restored theme survives.
        val dark = isDarkTheme()
        prefs.edit().clear().putBoolean("dark_theme", dark).apply()
    }
}
