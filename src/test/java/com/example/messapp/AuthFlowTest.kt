/*
 * Drives sign-up, login, logout and theme switching through real activities under Robolectric
 * against the test server. The helpers chain screens: each one clicks a button, reads the intent
 * that screen started and launches that activity. Each step therefore depends on the previous
 * screen having started the expected next one.
 */
package com.example.messapp

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest : AppTest() {

    /**
     * Goes from the intro screen through registration with a fixed display name and password; the
     * logout test logs in again with that same password.
     */
    private fun registerThroughUi(username: String): ChatListActivity {
        val intro = launch(IntroductoryWindowActivity::class.java)
        intro.findViewById<Button>(R.id.buttonRegister).performClick()
        val registration = launch(RegistrationActivity::class.java, nextStarted(intro, RegistrationActivity::class.java))
        registration.findViewById<EditText>(R.id.editTextUsername).setText(username)
        registration.findViewById<EditText>(R.id.editTextDisplayName).setText("Новый Пользователь")
        registration.findViewById<EditText>(R.id.editTextPassword).setText("pass1234")
        registration.findViewById<Button>(R.id.buttonRegister).performClick()
        return launch(ChatListActivity::class.java, nextStarted(registration, ChatListActivity::class.java))
    }

    /**
     * Fires the listener held by the latest popup's shadow for the given item id instead of
     * clicking a rendered menu row.
     */
    private fun clickMenu(chats: ChatListActivity, itemId: Int) {
        chats.findViewById<ImageButton>(R.id.buttonMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
    }

    /**
     * Only fills in and submits the form; callers wait for or assert the outcome themselves.
     */
    private fun login(username: String, password: String): LoginActivity {
        val login = launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.editTextUsername).setText(username)
        login.findViewById<EditText>(R.id.editTextPassword).setText(password)
        login.findViewById<Button>(R.id.buttonLogin).performClick()
        return login
    }

    @Test
    fun launcherOffersRegistrationAndLogin() {
        val intro = launch(IntroductoryWindowActivity::class.java)
        intro.findViewById<Button>(R.id.buttonLogin).performClick()
        nextStarted(intro, LoginActivity::class.java)
    }

    /**
     * A fresh account has no dialogs, so the empty label must appear. The session must also hold
     * the username, and the client must be connected.
     */
    @Test
    fun newUserLandsOnEmptyChatList() {
        val username = TestServer.unique("newbie")
        val chats = registerThroughUi(username)
        waitUntil { chats.findViewById<TextView>(R.id.textEmpty).visibility == View.VISIBLE }
        assertEquals(username, SessionManager(chats).getUsername())
        assertTrue(MessagingClient.isConnected())
    }

    @Test
    fun logoutThenLoginAgain() {
        val username = TestServer.unique("returning")
        val chats = registerThroughUi(username)
        waitUntil { MessagingClient.isConnected() }
        // Item 4 is the one after which the login screen starts and the stored token is gone.
        clickMenu(chats, 4)
        nextStarted(chats, LoginActivity::class.java)
        assertNull(SessionManager(chats).getToken())

        val login = login(username, "pass1234")
        val again = launch(ChatListActivity::class.java, nextStarted(login, ChatListActivity::class.java))
        waitUntil { again.findViewById<TextView>(R.id.textEmpty).visibility == View.VISIBLE }
    }

    /**
     * A wrong password waits for the server's refusal toast. An empty password is asserted at once
     * without waiting, so that check must run on the click itself. Neither case may start an
     * activity or store a token.
     */
    @Test
    fun refusedOrIncompleteLoginStaysOnScreen() {
        val username = TestServer.unique("careful")
        Peer(username, password = "right123")

        val wrong = login(username, "wrong123")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Неверный логин или пароль" }
        assertNull(shadowOf(wrong).nextStartedActivity)
        assertNull(SessionManager(wrong).getToken())

        val empty = login(username, "")
        assertEquals("Заполните все поля", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(empty).nextStartedActivity)
    }

    /**
     * A new session starts with the light theme. Item 2 flips both the stored flag and the global
     * night mode, and a second click sets the mode back to light.
     */
    @Test
    fun themeItemSwitchesTheme() {
        val chats = registerThroughUi(TestServer.unique("night"))
        assertFalse(SessionManager(chats).isDarkTheme())
        clickMenu(chats, 2)
        assertTrue(SessionManager(chats).isDarkTheme())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        clickMenu(chats, 2)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }
}
