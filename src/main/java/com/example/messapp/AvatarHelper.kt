package com.example.messapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.imageview.ShapeableImageView
import java.util.Locale

object AvatarHelper {

    private val COLORS = intArrayOf(
        0xFFE57373.toInt(), // red
        0xFFF06292.toInt(), // pink
        0xFFBA68C8.toInt(), // purple
        0xFF9575CD.toInt(), // deep purple
        0xFF7986CB.toInt(), // indigo
        0xFF64B5F6.toInt(), // blue
        0xFF4FC3F7.toInt(), // light blue
        0xFF4DD0E1.toInt(), // cyan
        0xFF4DB6AC.toInt(), // teal
        0xFF81C784.toInt(), // green
        0xFFAED581.toInt(), // light green
        0xFFFFF176.toInt(), // yellow
        0xFFFFD54F.toInt(), // amber
        0xFFFFB74D.toInt(), // orange
        0xFFFF8A65.toInt(), // deep orange
        0xFFA1887F.toInt(), // brown
        0xFF90A4AE.toInt(), // blue grey
    )

    fun colorFor(username: String): Int {
        // All blank names share the first color.
        if (username.isBlank()) return COLORS[0]
        // hashCode can be negative and Kotlin % keeps the sign, so adding size and taking % again
        // gives 0..16. For example, a hash of -20 gives -20 % 17 = -3, then 14. With ROOT
        // lowercasing, "Alice" and "alice" share a color on any device locale.
        val idx = ((username.lowercase(Locale.ROOT).hashCode() % COLORS.size) + COLORS.size) % COLORS.size
        return COLORS[idx]
    }

    /**
     * Returns the display initial for an avatar — first character of displayName
     * uppercased. If displayName is blank, returns the provided fallback
     * (typically the first char of the username).
     */
    fun initialFor(displayName: String, fallback: String = "?"): String {
        val name = displayName.trim()
        if (name.isEmpty()) return fallback
        // Reads a code point, not a char, so a surrogate pair such as an emoji stays whole.
        val first = name.codePointAt(0)
        val firstStr = String(Character.toChars(first))
        // Only letters and digits are uppercased. Symbols pass through as they are.
        return if (Character.isLetterOrDigit(first)) firstStr.uppercase(Locale.ROOT) else firstStr
    }

    /**
     * Render a colored square with the first char of displayName as a bitmap.
     */
    fun generateLetterBitmap(username: String, displayName: String): Bitmap {
        val size = 200
        val color = colorFor(username)
        val fallback = username.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "?"
        val initial = initialFor(displayName, fallback)

        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(color)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            textSize = size * 0.55f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }

        // Ascent is negative, so this centers the glyph box vertically. For example, with ascent
        // -80 and descent 20, y = 100 - (-60 / 2) = 130.
        val y = size / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        canvas.drawText(initial, size / 2f, y, paint)

        return bitmap
    }

    /**
     * Set a letter avatar on an ImageView. Used when there's no server avatar.
     */
    fun setLetterAvatar(view: ShapeableImageView, username: String, displayName: String) {
        val bitmap = generateLetterBitmap(username, displayName)
        val loader = Coil.imageLoader(view.context)
        val request = ImageRequest.Builder(view.context)
            .data(bitmap)
            .target(view)
            .build()
        loader.enqueue(request)
    }

    /**
     * Load a user's avatar from server URL, or fallback to letter avatar if not set.
     * avatarUrl may be a relative path or a full URL.
     */
    fun loadAvatar(view: ShapeableImageView, username: String, displayName: String, avatarUrl: String?) {
        if (avatarUrl.isNullOrBlank()) {
            setLetterAvatar(view, username, displayName)
            return
        }
        // Anything not starting with "http" is appended directly to the server address, so
        // relative paths need a leading "/".
        val full = if (avatarUrl.startsWith("http")) avatarUrl else "${MessagingClient.serverUrl}$avatarUrl"
        val loader = Coil.imageLoader(view.context)
        val request = ImageRequest.Builder(view.context)
            .data(full)
            .target(view)
            .listener(
                onError = { _, _ -> setLetterAvatar(view, username, displayName) }
            )
            .build()
        loader.enqueue(request)
    }

    /**
     * Group avatar — letter based on group name with a stable color from the group id.
     */
    fun setGroupAvatar(view: ShapeableImageView, groupId: Long, groupName: String) {
        // The color comes from the id, so renaming a group keeps its color. With a blank name the
        // initial is "G".
        setLetterAvatar(view, "group_$groupId", groupName)
    }
}
