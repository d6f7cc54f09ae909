package com.example.messapp

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Хелпер для отрисовки иконок значков пользователя.
 *
 * Размер задаётся в dp. Контейнер — LinearLayout.
 *
 * Клиент маппит id значка → drawable. Неизвестные id игнорируются.
 */
object BadgeHelper {

    /** Размер значков по умолчанию, в dp. */
    var baseSizeDp: Int = 22

    /** id значка → drawable-ресурс, либо null для неизвестного id. */
    fun iconFor(badge: String): Int? = when (badge) {
        "verified" -> R.drawable.ic_badge_verified
        "tester"   -> R.drawable.ic_badge_tester
        "admin"    -> R.drawable.ic_badge_admin
        else       -> null
    }

    /**
     * Рисует в контейнере иконки для всех известных id. Старый контейнер очищается.
     * При пустом списке контейнер скрыт (visibility = GONE).
     */
    fun renderBadges(container: LinearLayout, badges: List<String>, sizeDp: Int = baseSizeDp) {
        // Cleared first so a reused container does not keep icons from an earlier user.
        container.removeAllViews()
        // A list holding only unknown ids leaves the container visible but empty.
        if (badges.isEmpty()) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        val ctx = container.context
        val density = ctx.resources.displayMetrics.density
        // toInt truncates. For example, 22dp at density 2.75 gives 60.5, so 60px.
        val sizePx = (sizeDp * density).toInt()
        // The 4dp gap also goes before the first icon.
        val marginPx = (4 * density).toInt()

        badges.forEach { badge ->
            val resId = iconFor(badge) ?: return@forEach
            val iv = ImageView(ctx).apply {
                setImageResource(resId)
                layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                    marginStart = marginPx
                    gravity = Gravity.CENTER_VERTICAL
                }
            }
            container.addView(iv)
        }
    }
}
