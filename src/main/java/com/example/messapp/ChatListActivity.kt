/*
 * Shows the user's dialog list once a saved token is found, MessagingClient has connected and
 * ChatRepository has been prepared. Every refresh goes through loadDialogs. It runs from the
 * startup coroutine, from onResume when connected, from pull-to-refresh and from two debounced
 * flow collectors. loadDialogs asks the server for "get_dialogs", toggles the empty-state text,
 * submits the dialogs merged with local previews to DialogAdapter and starts a background sync. A
 * tapped row becomes ChatActivity extras. The overflow menu opens profile or settings, flips the
 * saved theme, or logs out and returns to LoginActivity.
 */
package com.example.messapp

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class ChatListActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any loadDialogs call, since loadDialogs reads it when toggling
     * visibility.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Set once in onCreate; loadDialogs submits to it through a safe call.
     */
    private var dialogAdapter: DialogAdapter? = null

    /**
     * Item ids given to menu.add and matched in the click listener, so they must stay distinct.
     */
    companion object {
        private const val MENU_PROFILE = 1
        private const val MENU_THEME = 2
        private const val MENU_SETTINGS = 3
        private const val MENU_LOGOUT = 4
    }

    // Запрос разрешения на уведомления (Android 13+)
    private val requestNotifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Collectors and click handlers are wired first, then the coroutine checks the session and
     * connects before the first list load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)

        applyInsetsToTopBar()

        // Инициализируем репозиторий
        ChatRepository.init(this)

        // FAB над системным навбаром
        val fab = findViewById<FloatingActionButton>(R.id.fabNewChat)
        // Recomputed on every insets dispatch: a 16 dp base plus the navigation bar height. For
        // example, at density 2.75 the base is 44 px, and with a 63 px bar the margin is 107 px.
        ViewCompat.setOnApplyWindowInsetsListener(fab) { v, insets ->
            val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            val base = (16 * resources.displayMetrics.density).toInt()
            (v.layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = base + navBottom
                // Reassigning the params makes the view lay out again with the new margin.
                v.layoutParams = this
            }
            // Insets are returned unconsumed so other views still receive them.
            insets
        }

        recyclerView = findViewById(R.id.recyclerViewDialogs)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Null fields get fixed defaults before going into the intent: group id -1, empty avatar
        // and bio, "#B388FF" color, createdAt 0.
        dialogAdapter = DialogAdapter { username, displayName, groupId, isGroup,
                                        avatarUrl, profileColor, bio, badges,
                                        equippedBadge, showBadges, createdAt ->
            val intent = Intent(this, ChatActivity::class.java)
            intent.putExtra("USERNAME", username)
            intent.putExtra("DISPLAY_NAME", displayName)
            intent.putExtra("GROUP_ID", groupId ?: -1L)
            intent.putExtra("IS_GROUP", isGroup)
            intent.putExtra("AVATAR_URL", avatarUrl ?: "")
            intent.putExtra("PROFILE_COLOR", profileColor ?: "#B388FF")
            intent.putExtra("BIO", bio ?: "")
            // Copied into an ArrayList because putStringArrayListExtra accepts only that type.
            intent.putStringArrayListExtra("BADGES", ArrayList(badges))
            intent.putExtra("EQUIPPED_BADGE", equippedBadge)
            intent.putExtra("SHOW_BADGES", showBadges)
            intent.putExtra("CREATED_AT", createdAt ?: 0L)
            startActivity(intent)
        }
        recyclerView.adapter = dialogAdapter

        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipeRefresh.setOnRefreshListener {
            loadDialogs()
            // loadDialogs only launches a coroutine and returns, so the spinner hides before the
            // response arrives.
            swipeRefresh.isRefreshing = false
        }

        findViewById<ImageButton>(R.id.buttonSearch).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        // Same view as fab above, looked up again by id.
        findViewById<FloatingActionButton>(R.id.fabNewChat).setOnClickListener {
            startActivity(Intent(this, NewChatActivity::class.java))
        }
        findViewById<ImageButton>(R.id.buttonMenu).setOnClickListener { anchor ->
            showProfileMenu(anchor)
        }

        // Started before the token check, so pushes may trigger loadDialogs early; loadDialogs
        // repeats the token check itself.
        observePushEvents()

        lifecycleScope.launch {
            val token = SessionManager(this@ChatListActivity).getToken()
            if (token.isNullOrBlank()) {
                startActivity(Intent(this@ChatListActivity, LoginActivity::class.java))
                // finishAffinity closes every activity in this task, so Back cannot return to the
                // list without a session.
                finishAffinity()
                return@launch
            }

            // Подключаем сокет и подписку
            val fcmToken = SessionManager(this@ChatListActivity).getFcmToken()
            // On failure the coroutine stops after the toast. No permission request, initial load
            // or repair runs, though the collectors stay active.
            val ok = MessagingClient.connectAndSubscribe(token, fcmToken)
            if (!ok) {
                Toast.makeText(this@ChatListActivity, "Не удалось подключиться", Toast.LENGTH_SHORT).show()
                return@launch
            }

            // Проверяем готовность хранилища
            val ready = ChatRepository.ensureReady(this@ChatListActivity)
            // An unready store is only logged; the load below still runs.
            if (!ready) {
                Log.w("CHAT_READY", "ChatList: хранилище или соединение не готовы, попробуем позже")
            }

            // Разрешение на уведомления
            requestNotificationPermissionIfNeeded()

            // Первая загрузка списка диалогов
            loadDialogs()

            // Почистим потенциально «битые» удалённые сообщения (однократно)
            lifecycleScope.launch { ChatRepository.repairDeletedMessagesOnce() }
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Runtime notification permission exists only from API 33; older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                requestNotifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On first start the initial load comes from onCreate's coroutine; this covers returning
        // from other screens.
        if (MessagingClient.isConnected()) {
            loadDialogs()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the night bits of uiMode are compared, so other uiMode flags do not affect the
        // result.
        val isDarkTheme = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        // Dark navigation-bar icons are used in light mode so they stay visible.
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightNavigationBars = !isDarkTheme
    }

    // Подписки: WS-события и локальные изменения в репозитории
    private fun observePushEvents() {
        // Only these three event types refresh the list. A 500 ms debounce turns a burst of events
        // into one reload.
        lifecycleScope.launch {
            MessagingClient.incomingFlow
                .filter { it.type == "new_message" || it.type == "dialog_updated" || it.type == "message_deleted" }
                .debounce(500)
                .collectLatest { loadDialogs() }
        }
        // Local repository changes use a shorter 300 ms debounce before reloading.
        lifecycleScope.launch {
            ChatRepository.changes
                .debounce(300)
                .collectLatest { loadDialogs() }
        }
    }

    /**
     * The menu is rebuilt on each tap, so the theme item's title follows the currently saved
     * setting.
     */
    private fun showProfileMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, MENU_PROFILE, 0, "Профиль")

        val isDarkTheme = SessionManager(this).isDarkTheme()
        val themeTitle = if (isDarkTheme) "Светлая тема" else "Тёмная тема"
        popup.menu.add(0, MENU_THEME, 1, themeTitle)

        popup.menu.add(0, MENU_SETTINGS, 2, "Настройки")
        popup.menu.add(0, MENU_LOGOUT, 3, "Выйти")

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_PROFILE -> {
                    startActivity(Intent(this, ProfileActivity::class.java))
                    true
                }
                MENU_SETTINGS -> {
                    startActivity(Intent(this, SettingsActivity::class.java))
                    true
                }
                MENU_THEME -> {
                    // The saved flag is read, inverted and written back. setDefaultNightMode then
                    // applies the new mode app-wide.
                    val newTheme = !SessionManager(this).isDarkTheme()
                    SessionManager(this).setDarkTheme(newTheme)
                    AppCompatDelegate.setDefaultNightMode(
                        if (newTheme) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
                    )
                    true
                }
                MENU_LOGOUT -> {
                    // Order matters: the FCM token is unregistered while still connected, then the
                    // socket closes, then the session is cleared.
                    lifecycleScope.launch {
                        MessagingClient.unregisterFcmToken()
                        MessagingClient.disconnect()
                        SessionManager(this@ChatListActivity).logout()
                        startActivity(Intent(this@ChatListActivity, LoginActivity::class.java))
                        finishAffinity()
                    }
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    // Загружаем список диалогов и проставляем локальные preview
    fun loadDialogs() {
        // Each call launches its own coroutine, so several loads may run at the same time and each
        // submits its own result.
        lifecycleScope.launch {
            val token = SessionManager(this@ChatListActivity).getToken()
            if (token.isNullOrBlank()) {
                startActivity(Intent(this@ChatListActivity, LoginActivity::class.java))
                finishAffinity()
                return@launch
            }

            val response = MessagingClient.send(WsMessage(type = "get_dialogs", token = token))
            // A null or false success leaves the current list and visibility unchanged.
            if (response.success == true) {
                val dialogs = response.dialogs ?: emptyList()

                // An empty or missing dialog list hides the RecyclerView and shows the empty-state
                // text instead.
                if (dialogs.isEmpty()) {
                    recyclerView.visibility = View.GONE
                    findViewById<TextView>(R.id.textEmpty).visibility = View.VISIBLE
                } else {
                    recyclerView.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textEmpty).visibility = View.GONE
                }

                // 1) Подставляем локальный preview
                dialogAdapter?.submitList(ChatRepository.withLocalPreviews(dialogs))

                // 2) Синхронизируем устаревшие диалоги
                lifecycleScope.launch { ChatRepository.syncOutdated(dialogs) }
            }
        }
    }
}
