/*
 * Runs the profile editing screen. It loads the stored username, display name, bio, profile color,
 * badges and registration date from SessionManager, and lets the user change them, with live
 * previews in the header, color grid and badge row. The current* fields and savedBadge hold the
 * last values known to be stored, while the edit fields, selectedColor and pendingBadge hold the
 * user's unsaved choices; updateSaveButtonState compares the two after every edit. saveProfile
 * sends one MessagingClient request per changed value in a fixed order and stops at the first
 * failure. An avatar is picked, scaled down, encoded as Base64 JPEG and uploaded on its own.
 */
package com.example.messapp

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.android.material.imageview.ShapeableImageView
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileActivity : BaseActivity() {

    private lateinit var topBar: View
    private lateinit var headerGradient: View
    private lateinit var titleText: TextView
    private lateinit var buttonBack: ImageButton

    private lateinit var editTextUsername: EditText
    private lateinit var editTextDisplayName: EditText
    private lateinit var editTextBio: EditText
    private lateinit var buttonSave: Button
    private lateinit var imageAvatar: ShapeableImageView
    private lateinit var colorGrid: GridLayout
    private lateinit var textDisplayNamePreview: TextView
    private lateinit var textUsernamePreview: TextView
    private lateinit var badgeContainer: LinearLayout
    private lateinit var textBadgesCount: TextView
    private lateinit var textBadgesHint: TextView
    private lateinit var profileColorValue: TextView
    private lateinit var textRegisteredAt: TextView
    private lateinit var recyclerViewBadges: RecyclerView
    private lateinit var textNoBadges: TextView

    /**
     * Baseline values compared against the editors. saveProfile updates them only after the server
     * accepts each change. "#B388FF" is also the fallback used by normalizeColor and parseColor.
     */
    private var currentUsername: String = ""
    private var currentDisplayName: String = ""
    private var currentColor: String = "#B388FF"
    private var currentBio: String = ""
    private var allBadges: List<String> = emptyList()
    /**
     * null means no badge is equipped. Blank strings from the session or server are turned into
     * null on load, so comparisons with pendingBadge never treat "" and null as different.
     */
    private var savedBadge: String? = null
    private var pendingBadge: String? = null
    private var selectedColor: String = "#B388FF"
    /**
     * True from the start of saveProfile until its coroutine completes. While set,
     * updateSaveButtonState keeps the button disabled whatever the fields contain.
     */
    private var isSaving = false
    private val usernameRegex = Regex("^[a-z0-9_]{4,50}$")

    /**
     * Twelve swatches laid out by setupColorGrid in 6 columns, giving two rows. A saved color that
     * is not in this list still tints the header, but no cell shows as selected.
     */
    private val profileColors = listOf(
        "#B388FF", // mauve
        "#FF6B6B", // red
        "#4ECDC4", // cyan
        "#FFD93D", // yellow
        "#6BCB77", // green
        "#4D96FF", // blue
        "#FF8C42", // orange
        "#9B59B6", // purple
        "#1ABC9C", // teal
        "#E74C3C", // crimson
        "#3498DB",
        "#F39C12"  // amber
    )

    /**
     * Registered as a field initializer, so registration happens while the activity is being
     * constructed, before it starts, as registerForActivityResult requires. GetContent delivers
     * null when the user backs out of the picker, and then nothing is uploaded.
     */
    private val pickImageLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                uploadAvatar(uri)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        applyInsetsToTopBar()

        topBar = findViewById(R.id.topBar)
        headerGradient = findViewById(R.id.headerGradient)
        titleText = findViewById(R.id.titleText)
        buttonBack = findViewById(R.id.buttonBack)

        // Re-syncs the header height on every top bar layout, because the bar's height is only
        // known after layout and can change once insets are applied.
        topBar.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            syncHeaderGradientHeight()
        }

        // Адаптация под IME (клавиатуру) — поднимаем контент при открытии клавиатуры
        val rootLayout = findViewById<View>(R.id.rootLayout)
        // The bottom padding takes the larger of the navigation bar and keyboard insets. With a
        // 48px bar and an 800px keyboard it becomes 800; when the keyboard closes (ime 0) it drops
        // back to 48. Returning the insets unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            view.setPadding(
                view.paddingLeft,
                view.paddingTop,
                view.paddingRight,
                maxOf(bars.bottom, ime.bottom)
            )
            insets
        }

        // The username is normalized the same way as the editor text, so an unchanged field
        // compares equal to the baseline. A missing display name falls back to the username, and
        // an invalid stored color falls back to the default.
        val session = SessionManager(this)
        currentUsername = normalizeUsername(session.getUsername().orEmpty())
        currentDisplayName = session.getDisplayName() ?: currentUsername
        currentColor = normalizeColor(session.getProfileColor())
        currentBio = session.getBio().orEmpty()
        // Starts equal to the baseline so that no color change is pending on open.
        selectedColor = currentColor
        editTextUsername = findViewById(R.id.editTextUsername)
        editTextDisplayName = findViewById(R.id.editTextDisplayName)
        editTextBio = findViewById(R.id.editTextBio)
        buttonSave = findViewById(R.id.buttonSave)
        imageAvatar = findViewById(R.id.imageAvatar)
        colorGrid = findViewById(R.id.colorGrid)
        textDisplayNamePreview = findViewById(R.id.textDisplayNamePreview)
        textUsernamePreview = findViewById(R.id.textUsernamePreview)
        badgeContainer = findViewById(R.id.badgeContainer)
        textBadgesCount = findViewById(R.id.textBadgesCount)
        textBadgesHint = findViewById(R.id.textBadgesHint)
        profileColorValue = findViewById(R.id.profileColorValue)
        textRegisteredAt = findViewById(R.id.textRegisteredAt)
        recyclerViewBadges = findViewById(R.id.recyclerViewBadges)
        textNoBadges = findViewById(R.id.textNoBadges)

        recyclerViewBadges.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // The texts are set before the TextWatchers are attached further down, so filling the
        // fields does not fire the watcher callbacks.
        editTextUsername.setText(currentUsername)
        editTextDisplayName.setText(currentDisplayName)
        editTextBio.setText(currentBio)
        updatePreview()
        val registeredAt = session.getCreatedAt()
        // Only a positive timestamp counts as known. formatDate applies the same guard on its own.
        textRegisteredAt.text = if (registeredAt > 0L) {
            "В MessApp с ${formatDate(registeredAt)}"
        } else {
            "Дата регистрации неизвестна"
        }
        loadCurrentAvatar()
        // The grid must exist before updateColorPreview runs, because updateColorSelection marks
        // the selected cell by walking the grid's children.
        setupColorGrid()
        updateColorPreview(selectedColor)

        findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            finish()
        }

        findViewById<ImageButton>(R.id.buttonPickPhoto).setOnClickListener {
            pickImageLauncher.launch("image/*")
        }

        // Shows cached badges right away, then refreshes them from the server.
        loadBadgesFromSession()

        editTextUsername.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                updatePreview()
                updateSaveButtonState()
            }
        })

        editTextDisplayName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                updatePreview()
                updateSaveButtonState()
            }
        })

        // The bio has no preview, so its watcher only re-evaluates the save button.
        editTextBio.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                updateSaveButtonState()
            }
        })

        buttonSave.setOnClickListener {
            saveProfile()
        }

        // On open nothing differs from the baseline, so this normally leaves the button disabled.
        updateSaveButtonState()
    }

    /**
     * Sets the status bar icon style again for selectedColor once creation has finished, using the
     * same black-or-white rule as applyTopBarAppearance. A black foreground means light status
     * bars with dark icons.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val base = parseColor(selectedColor)
        val contrast = contrastOnColor(base)
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = (contrast == Color.BLACK)
    }

    /**
     * Makes the header gradient as tall as the top bar plus the cover dimension. Returns early
     * while either view is unassigned or the sum is not positive. Layout params are only
     * reassigned when the height differs, since each assignment requests another layout pass,
     * which would fire the listener again.
     */
    private fun syncHeaderGradientHeight() {
        if (!::headerGradient.isInitialized || !::topBar.isInitialized) return
        val extraHeight = resources.getDimensionPixelSize(R.dimen.profile_mobile_cover_height)
        val targetHeight = topBar.height + extraHeight
        if (targetHeight <= 0) return
        val lp = headerGradient.layoutParams
        if (lp.height != targetHeight) {
            lp.height = targetHeight
            headerGradient.layoutParams = lp
        }
    }

    /**
     * Paints the header as a diagonal gradient from base through base to a 78% darker shade, so it
     * stays flat until the middle and then darkens. For #B388FF (179,136,255) the end color is
     * (139,106,198). If building the drawable throws, a flat fill is used instead. The hex label
     * shows the normalized value, so invalid input is shown as the default.
     */
    private fun updateColorPreview(colorHex: String) {
        val base = parseColor(colorHex)
        runCatching {
            val dark = adjustBrightness(base, 0.78f)
            headerGradient.background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(base, base, dark)
            )
        }.onFailure {
            headerGradient.setBackgroundColor(base)
        }
        syncHeaderGradientHeight()
        applyTopBarAppearance(base)
        profileColorValue.text = normalizeColor(colorHex)
        updateColorSelection(colorHex)
    }

    private fun applyTopBarAppearance(baseColor: Int) {
        val fg = contrastOnColor(baseColor)
        titleText.setTextColor(fg)
        buttonBack.imageTintList = ColorStateList.valueOf(fg)
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = (fg == Color.BLACK)
    }

    /**
     * Compares the WCAG contrast ratio of the background against white (luminance 1) and against
     * black (luminance 0), and picks whichever is higher, favoring black on a tie. The crossover
     * lies near luminance 0.179. Pure white gives 21 for black versus 1 for white, so the result
     * is black; pure black gives the reverse, so the result is white.
     */
    private fun contrastOnColor(background: Int): Int {
        val lum = Color.luminance(background).toDouble()
        val contrastWhite = (1.05) / (lum + 0.05)
        val contrastBlack = (lum + 0.05) / 0.05
        return if (contrastBlack >= contrastWhite) Color.BLACK else Color.WHITE
    }

    /**
     * Scales each channel and truncates toward zero. The clamp only matters for factors above 1.
     * Color.rgb returns an opaque color, so any alpha in baseColor is dropped.
     */
    private fun adjustBrightness(baseColor: Int, factor: Float): Int {
        val red = (Color.red(baseColor) * factor).toInt().coerceIn(0, 255)
        val green = (Color.green(baseColor) * factor).toInt().coerceIn(0, 255)
        val blue = (Color.blue(baseColor) * factor).toInt().coerceIn(0, 255)
        return Color.rgb(red, green, blue)
    }

    /**
     * Invalid strings are already replaced by normalizeColor. The runCatching fallback catches
     * anything Color.parseColor still rejects.
     */
    private fun parseColor(value: String): Int {
        return runCatching { Color.parseColor(normalizeColor(value)) }
            .getOrElse { Color.parseColor("#B388FF") }
    }

    /**
     * Accepts only the six-digit #RRGGBB form, in either letter case, and keeps the case as given.
     * Forms such as #RGB, #AARRGGBB or a missing # return the default.
     */
    private fun normalizeColor(value: String?): String {
        val raw = value ?: return "#B388FF"
        return if (raw.matches(Regex("^#[0-9a-fA-F]{6}$"))) raw else "#B388FF"
    }

    private fun updatePreview() {
        textDisplayNamePreview.text = editTextDisplayName.text.toString().trim().ifBlank { "Имя" }
        val normalizedUsername = normalizeUsername(editTextUsername.text.toString())
        textUsernamePreview.text = if (normalizedUsername.isBlank()) "@username" else "@$normalizedUsername"
    }

    private fun normalizeUsername(value: String): String {
        return value.trim().lowercase(Locale.ROOT).trimStart('@')
    }

    /**
     * Rebuilds the grid from scratch, so calling it twice does not duplicate swatches. Cell size
     * is the screen width minus the outer and card padding, split over 6 columns. At 1080px,
     * density 3 and a 48px padding dimension, the cell is (1080−96−72)/6 = 152, the circle is
     * min(90, 128) = 90 and the border is min(152, 114) = 114.
     */
    private fun setupColorGrid() {
        colorGrid.removeAllViews()
        val inflater = LayoutInflater.from(this)
        val screenWidth = resources.displayMetrics.widthPixels
        val horizontalPadding = resources.getDimensionPixelSize(R.dimen.profile_mobile_padding) * 2
        val cardPadding = dp(12) * 2
        val columns = 6
        val cellSize = (screenWidth - horizontalPadding - cardPadding) / columns
        val circleSize = minOf(dp(30), cellSize - dp(8))
        val borderSize = minOf(cellSize, circleSize + dp(8))

        profileColors.forEach { colorHex ->
            val item = inflater.inflate(R.layout.item_profile_color, colorGrid, false)
            // The hex tag is how updateColorSelection finds the cell that matches a color later
            // on.
            item.tag = colorHex

            val lp = item.layoutParams as GridLayout.LayoutParams
            lp.width = cellSize
            lp.height = cellSize
            item.layoutParams = lp

            val circle = item.findViewById<View>(R.id.colorCircle)
            val border = item.findViewById<View>(R.id.colorSelectedBorder)
            val check = item.findViewById<View>(R.id.colorCheck)

            circle.layoutParams = circle.layoutParams.apply {
                width = circleSize
                height = circleSize
            }
            border.layoutParams = border.layoutParams.apply {
                width = borderSize
                height = borderSize
            }

            val bg = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(parseColor(colorHex))
            }
            circle.background = bg

            val isSelected = colorHex.equals(selectedColor, ignoreCase = true)
            border.visibility = if (isSelected) View.VISIBLE else View.GONE
            check.visibility = if (isSelected) View.VISIBLE else View.GONE

            // A tap only changes the pending selection. Nothing is stored until Save succeeds.
            item.setOnClickListener {
                selectedColor = colorHex
                updateColorPreview(colorHex)
                updateSaveButtonState()
            }

            colorGrid.addView(item)
        }
    }

    /**
     * Shows the border and check mark only on the cell whose tag equals colorHex, ignoring case.
     * Children without a String tag stay unmarked.
     */
    private fun updateColorSelection(colorHex: String) {
        for (i in 0 until colorGrid.childCount) {
            val item = colorGrid.getChildAt(i)
            val tagColor = item.tag as? String
            val isSelected = tagColor?.equals(colorHex, ignoreCase = true) == true
            item.findViewById<View>(R.id.colorSelectedBorder).visibility = if (isSelected) View.VISIBLE else View.GONE
            item.findViewById<View>(R.id.colorCheck).visibility = if (isSelected) View.VISIBLE else View.GONE
        }
    }

    /**
     * Renders the cached badges first, then asks the server to validate the token. On success it
     * replaces the list and the equipped badge in memory and in the session, and resets
     * pendingBadge to the server value, so a choice made before the reply arrives is replaced.
     * With no token or a failed reply, the cached values stay.
     */
    private fun loadBadgesFromSession() {
        val session = SessionManager(this)
        allBadges = session.getBadges()
        savedBadge = session.getEquippedBadge()?.takeIf { it.isNotBlank() }
        pendingBadge = savedBadge
        renderBadgesList()

        lifecycleScope.launch {
            val token = session.getToken() ?: return@launch
            val resp = MessagingClient.send(WsMessage(action = "validate_token", token = token))
            if (resp.success == true) {
                // A reply without a badge list is treated as no badges.
                allBadges = resp.badges ?: emptyList()
                savedBadge = resp.equippedBadge?.takeIf { it.isNotBlank() }
                pendingBadge = savedBadge
                session.saveBadges(allBadges)
                session.saveEquippedBadge(savedBadge)
                renderBadgesList()
            }
        }
    }

    /**
     * With no badges, the list, counter and hint are hidden and the preview is cleared. Otherwise
     * a new adapter is built on every call. Each tap stores the choice in pendingBadge, passes it
     * back to the adapter through update, and refreshes the preview, counter and save button.
     */
    private fun renderBadgesList() {
        if (allBadges.isEmpty()) {
            recyclerViewBadges.visibility = View.GONE
            textNoBadges.visibility = View.VISIBLE
            textBadgesCount.visibility = View.GONE
            textBadgesHint.visibility = View.GONE
            renderBadgePreview()
            return
        }

        recyclerViewBadges.visibility = View.VISIBLE
        textNoBadges.visibility = View.GONE
        textBadgesCount.visibility = View.VISIBLE
        textBadgesHint.visibility = View.VISIBLE

        // The leading null entry stands for "no badge"
        val items = mutableListOf<String?>(null) + allBadges
        recyclerViewBadges.adapter = ProfileBadgeAdapter(items, pendingBadge) { selected ->
            pendingBadge = selected
            (recyclerViewBadges.adapter as? ProfileBadgeAdapter)?.update(items, pendingBadge)
            renderBadgePreview()
            updateBadgesCount()
            updateSaveButtonState()
        }

        updateBadgesCount()
        renderBadgePreview()
    }

    /**
     * Passes a list of at most one badge to BadgeHelper, and an empty list when nothing is
     * equipped.
     */
    private fun renderBadgePreview() {
        val value = pendingBadge.takeIf { !it.isNullOrBlank() }
        BadgeHelper.renderBadges(badgeContainer, listOfNotNull(value), 16)
    }

    /**
     * At most one badge can be equipped, so the text reads "0 из N" or "1 из N", for example "1 из
     * 5".
     */
    private fun updateBadgesCount() {
        if (allBadges.isEmpty()) {
            textBadgesCount.text = ""
            return
        }
        val activeCount = if (pendingBadge.isNullOrBlank()) 0 else 1
        textBadgesCount.text = "$activeCount из ${allBadges.size}"
    }

    private fun updateSaveButtonState() {
        val newUsername = normalizeUsername(editTextUsername.text.toString())
        val newDisplayName = editTextDisplayName.text.toString().trim()
        val newBio = editTextBio.text.toString().trim()
        val hasChanges = newUsername != currentUsername ||
            newDisplayName != currentDisplayName ||
            selectedColor != currentColor ||
            newBio != currentBio ||
            pendingBadge != savedBadge
        setSaveEnabled(!isSaving && newUsername.isNotEmpty() && newDisplayName.isNotEmpty() && hasChanges)
    }

    /**
     * Dims the disabled button to 45% opacity.
     */
    private fun setSaveEnabled(enabled: Boolean) {
        buttonSave.isEnabled = enabled
        buttonSave.alpha = if (enabled) 1f else 0.45f
    }

    /**
     * Checks the token first and closes the screen if it is missing. It then validates a username
     * matching the regex, a display name of 1–50 chars and a bio of up to 200 chars, showing a
     * toast and stopping at the first rule broken.
     */
    private fun saveProfile() {
        val newUsername = normalizeUsername(editTextUsername.text.toString())
        val newDisplayName = editTextDisplayName.text.toString().trim()
        val newBio = editTextBio.text.toString().trim()
        val session = SessionManager(this)
        val token = session.getToken()
        if (token.isNullOrBlank()) {
            Toast.makeText(this, "Сессия истекла", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        if (!usernameRegex.matches(newUsername)) {
            Toast.makeText(this, "Логин: латиница, цифры и _, от 4 до 50 символов", Toast.LENGTH_LONG).show()
            return
        }
        if (newDisplayName.isEmpty()) {
            Toast.makeText(this, "Имя не может быть пустым", Toast.LENGTH_LONG).show()
            return
        }
        if (newDisplayName.length > 50) {
            Toast.makeText(this, "Имя не длиннее 50 символов", Toast.LENGTH_LONG).show()
            return
        }
        if (newBio.length > 200) {
            Toast.makeText(this, "О себе не длиннее 200 символов", Toast.LENGTH_LONG).show()
            return
        }

        // The change flags and new values are captured before the coroutine starts, so edits made
        // while requests run do not change what this save sends.
        val usernameChanged = newUsername != currentUsername
        val displayNameChanged = newDisplayName != currentDisplayName
        val colorChanged = selectedColor != currentColor
        val bioChanged = newBio != currentBio
        val badgeChanged = pendingBadge != savedBadge
        val newColor = selectedColor
        val newBadge = pendingBadge

        // Disabled while the requests run so a second tap cannot start a parallel save; edits
        // made meanwhile are checked again once the save ends.
        isSaving = true
        setSaveEnabled(false)

        // Sends the display name, username, color, bio and badge in that order, only for values
        // that changed. Each success updates the session and baseline at once. On the first
        // failure the server message (or "Ошибка") is shown and later steps are skipped, while
        // steps already accepted stay saved. When the job ends for any reason, the completion
        // handler clears isSaving and recomputes the button state from the remaining differences.
        lifecycleScope.launch {
            if (displayNameChanged) {
                val nameResp = MessagingClient.send(
                    WsMessage(action = "update_display_name", token = token, displayName = newDisplayName)
                )
                if (nameResp.success != true) {
                    Toast.makeText(this@ProfileActivity, nameResp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    setSaveEnabled(true)
                    return@launch
                }
                session.saveDisplayName(newDisplayName)
                currentDisplayName = newDisplayName
            }

            if (usernameChanged) {
                val response = MessagingClient.send(
                    WsMessage(action = "update_username", token = token, newUsername = newUsername)
                )
                if (response.success != true) {
                    Toast.makeText(this@ProfileActivity, response.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    setSaveEnabled(true)
                    return@launch
                }
                session.saveUsername(newUsername)
                currentUsername = newUsername
                // The avatar URL is built from currentUsername, so it must be reloaded after a
                // rename.
                loadCurrentAvatar()
            }

            if (colorChanged) {
                val colorResp = MessagingClient.send(
                    WsMessage(action = "update_profile_color", token = token, profileColor = newColor)
                )
                if (colorResp.success != true) {
                    Toast.makeText(this@ProfileActivity, colorResp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    setSaveEnabled(true)
                    return@launch
                }
                session.saveProfileColor(newColor)
                currentColor = newColor
            }

            if (bioChanged) {
                val bioResp = MessagingClient.send(
                    WsMessage(action = "update_bio", token = token, bio = newBio)
                )
                if (bioResp.success != true) {
                    Toast.makeText(this@ProfileActivity, bioResp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    setSaveEnabled(true)
                    return@launch
                }
                session.saveBio(newBio)
                currentBio = newBio
            }

            if (badgeChanged) {
                val badgeResp = MessagingClient.send(
                    WsMessage(action = "set_equipped_badge", token = token, badge = newBadge)
                )
                if (badgeResp.success != true) {
                    Toast.makeText(this@ProfileActivity, badgeResp.message ?: "Ошибка", Toast.LENGTH_LONG).show()
                    setSaveEnabled(true)
                    return@launch
                }
                session.saveEquippedBadge(newBadge)
                savedBadge = newBadge
            }

            Toast.makeText(this@ProfileActivity, "Сохранено", Toast.LENGTH_SHORT).show()
            // Everything sent now matches the saved values; only later edits are left to save.
            setSaveEnabled(false)
        }.invokeOnCompletion { isSaving = false; updateSaveButtonState() }
    }

    /**
     * Adding the current time as a query parameter makes every call use a new URL, so Coil fetches
     * the image again instead of reusing an earlier cached result for the same address. If loading
     * fails, a letter avatar built from the username and display name is shown.
     */
    private fun loadCurrentAvatar() {
        val baseUrl = MessagingClient.serverUrl
        val url = "$baseUrl/avatars/$currentUsername.jpg?v=${System.currentTimeMillis()}"
        imageAvatar.load(url) {
            listener(onError = { _, _ ->
                AvatarHelper.setLetterAvatar(imageAvatar, currentUsername, currentDisplayName)
            })
        }
    }

    /**
     * Reading, decoding, scaling and encoding run on the IO dispatcher. Any exception, a missing
     * stream or an undecodable image yields null, and the user sees "Не удалось обработать
     * картинку".
     */
    private fun uploadAvatar(uri: Uri) {
        lifecycleScope.launch {
            val base64 = withContext(Dispatchers.IO) {
                try {
                    val stream = contentResolver.openInputStream(uri) ?: return@withContext null
                    val bytes = stream.use { it.readBytes() }
                    val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: return@withContext null
                    val maxSize = 400
                    // The longer side is capped at 400px and the aspect ratio is kept. 1200×800
                    // (ratio 1.5) becomes 400×266, 600×900 becomes 266×400, and a 1000×1000 square
                    // takes the else branch and becomes 400×400. Images already within 400px are
                    // left unscaled.
                    val bitmap = if (original.width > maxSize || original.height > maxSize) {
                        val ratio = original.width.toFloat() / original.height
                        val width: Int
                        val height: Int
                        if (ratio > 1f) {
                            width = maxSize
                            height = (maxSize / ratio).toInt()
                        } else {
                            width = (maxSize * ratio).toInt()
                            height = maxSize
                        }
                        Bitmap.createScaledBitmap(original, width, height, true)
                    } else {
                        original
                    }
                    val output = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)
                    val compressed = output.toByteArray()
                    output.close()
                    // NO_WRAP produces a single line without line breaks.
                    Base64.encodeToString(compressed, Base64.NO_WRAP)
                } catch (_: Exception) { null }
            }
            if (base64 != null) {
                sendAvatarToServer(base64)
            } else {
                Toast.makeText(this@ProfileActivity, "Не удалось обработать картинку", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs on the lifecycleScope coroutine after the IO block returns, so the toasts and finish()
     * are called from that context. The token is checked again here, and the avatar is reloaded
     * only after the server reports success.
     */
    private suspend fun sendAvatarToServer(base64: String) {
        val token = SessionManager(this).getToken()
        if (token.isNullOrBlank()) {
            Toast.makeText(this, "Сессия истекла", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val response = MessagingClient.send(
            WsMessage(
                action = "upload_avatar",
                token = token,
                avatarBase64 = base64
            )
        )
        if (response.success == true) {
            Toast.makeText(this, "Аватарка обновлена", Toast.LENGTH_SHORT).show()
            loadCurrentAvatar()
        } else {
            Toast.makeText(
                this,
                response.message ?: "Не удалось сохранить",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Truncates instead of rounding: 12dp at density 2.625 is 31.5, which becomes 31px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Treats ts as milliseconds since the epoch and formats it in the device's default time zone,
     * with the day written without a leading zero. Non-positive values give a dash.
     */
    private fun formatDate(ts: Long): String {
        if (ts <= 0L) return "—"
        val fmt = SimpleDateFormat("d MMMM yyyy", Locale("ru"))
        return fmt.format(Date(ts))
    }
}
