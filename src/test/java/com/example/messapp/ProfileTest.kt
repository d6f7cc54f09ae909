/*
 * Checks the own-profile, privacy and other-user profile screens against TestServer. Each test
 * signs in a fresh or seeded user, drives the screen and reads the stored values back through
 * fresh, which opens a separate Peer socket and validates its token. Screens are reached the way a
 * user would reach them, from the chat list's popup menu or a chat's top bar: nextStarted captures
 * each started intent and launch opens it. Asynchronous saves are awaited through the toast they
 * end with. The last test calls UserProfileActivity.extractLinks directly.
 */
package com.example.messapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.materialswitch.MaterialSwitch
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {

    /**
     * The Robolectric application, fetched again at each use rather than kept in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Fires the popup's item listener directly with itemId instead of clicking a menu row. It then
     * waits until the chat list starts target and returns that intent without launching it.
     */
    private fun fromMenu(itemId: Int, target: Class<*>): Intent {
        val chats = launch(ChatListActivity::class.java)
        chats.findViewById<ImageButton>(R.id.buttonMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
        return nextStarted(chats, target)
    }

    /**
     * Menu item 1 is expected to open the user's own profile.
     */
    private fun openProfile(): ProfileActivity = launch(ProfileActivity::class.java, fromMenu(1, ProfileActivity::class.java))

    private fun save(profile: ProfileActivity) = profile.findViewById<Button>(R.id.buttonSave).performClick()

    /**
     * Swatches are matched by a tag that must equal the hex string exactly; first throws if no
     * swatch has it.
     */
    private fun colour(profile: ProfileActivity, hex: String) {
        val grid = profile.findViewById<GridLayout>(R.id.colorGrid)
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { it.tag == hex }.performClick()
    }

    /**
     * Registers or logs in on a second socket and returns the server's current profile. The
     * password defaults to signIn's, not to Peer's, so it can log into users the app created. For
     * a login not yet taken, register would create a new user instead.
     */
    private fun fresh(username: String, password: String = "pass1234") = Peer(username, password = password)
        .request(WsMessage(action = "validate_token"))

    @Test
    fun ownProfileChangesReachServer() {
        val old = TestServer.unique("owner")
        signIn(old, "Старое имя")
        val profile = openProfile()
        val renamed = TestServer.unique("renamed")
        // Upper case is typed on purpose: the server lowercases logins, so the saved login must
        // equal renamed.
        profile.findViewById<EditText>(R.id.editTextUsername).setText(renamed.uppercase())
        profile.findViewById<EditText>(R.id.editTextDisplayName).setText("Новое имя")
        // The trailing spaces must be dropped before storage, since the server check below expects
        // the bio without them.
        profile.findViewById<EditText>(R.id.editTextBio).setText("О себе  ")
        colour(profile, "#4ECDC4")
        save(profile)
        // A colour picked while the requests run neither enables a second save nor counts as saved.
        colour(profile, "#FF6B6B")
        assertFalse(profile.findViewById<Button>(R.id.buttonSave).isEnabled)
        // The success toast marks the end of the save requests. After it the button is enabled
        // again, because the later colour differs from the saved one.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Сохранено" }
        assertTrue(profile.findViewById<Button>(R.id.buttonSave).isEnabled)
        // Picking the saved colour again leaves nothing unsaved, so the button is expected to be
        // disabled at the end.
        colour(profile, "#4ECDC4")

        val server = fresh(renamed)
        assertEquals(listOf(renamed, "Новое имя", "О себе", "#4ECDC4"),
            listOf(server.username, server.displayName, server.bio, server.profileColor))
        // A login change must also update the session kept on the device.
        assertEquals(renamed, SessionManager(app).getUsername())
        assertFalse(profile.findViewById<Button>(R.id.buttonSave).isEnabled)
    }

    @Test
    fun profileRefusesInvalidInput() {
        val name = TestServer.unique("strict")
        signIn(name, "Строгий")
        val taken = Peer(TestServer.unique("taken")).username
        val profile = openProfile()
        val username = profile.findViewById<EditText>(R.id.editTextUsername)
        val displayName = profile.findViewById<EditText>(R.id.editTextDisplayName)

        // Each invalid value is asserted without waitUntil, so its toast must appear during the
        // click itself.
        username.setText("ab")
        save(profile)
        assertEquals("Логин: латиница, цифры и _, от 4 до 50 символов", ShadowToast.getTextOfLatestToast())
        username.setText(name)
        // A blank display name disables the save button, but performClick still calls the
        // listener, so the message is shown anyway.
        displayName.setText("  ")
        assertFalse(profile.findViewById<Button>(R.id.buttonSave).isEnabled)
        save(profile)
        assertEquals("Имя не может быть пустым", ShadowToast.getTextOfLatestToast())
        // 51 characters is one more than the 50 allowed.
        displayName.setText("x".repeat(51))
        save(profile)
        assertEquals("Имя не длиннее 50 символов", ShadowToast.getTextOfLatestToast())

        displayName.setText("Строгий")
        // This login belongs to another Peer, so the server's checkFree refuses it. The old login
        // must survive, and the button must become usable again.
        username.setText(taken)
        save(profile)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Логин уже занят" }
        assertEquals(name, fresh(name).username)
        assertTrue(profile.findViewById<Button>(R.id.buttonSave).isEnabled)
    }

    @Test
    fun colourPreviewKeepsTitleReadable() {
        signIn(TestServer.unique("colour"))
        // An invalid colour stored locally; the screen is expected to show #B388FF, the server's
        // default for a new user, instead.
        SessionManager(app).saveProfileColor("red")
        val profile = openProfile()
        val title = profile.findViewById<TextView>(R.id.titleText)
        val value = profile.findViewById<TextView>(R.id.profileColorValue)
        assertEquals("#B388FF", value.text)
        // A light swatch needs black title text, and a dark one needs white.
        colour(profile, "#FFD93D")
        assertEquals(Color.BLACK, title.currentTextColor)
        colour(profile, "#9B59B6")
        assertEquals(Color.WHITE, title.currentTextColor)
        assertEquals("#9B59B6", value.text)
    }

    @Test
    fun seededUserEquipsBadgeAndUploadsAvatar() {
        // admin_user is seeded, so signIn's register fails and it logs in with the given password.
        signIn("admin_user", password = "admin123")
        val before = fresh("admin_user", "admin123").equippedBadge
        val profile = openProfile()
        val badges = profile.findViewById<RecyclerView>(R.id.recyclerViewBadges)
        // The list has four rows; the code below maps badge names to positions 1 to 3, leaving row
        // 0 for another entry.
        waitUntil { badges.adapter?.itemCount == 4 }
        // The choice always differs from whatever is already equipped, so saving changes the
        // value. Example: with verified equipped, tester is chosen and clicked at position 1 + 2 =
        // 3.
        val choice = listOf("verified", "tester").first { it != before }
        val position = 1 + listOf("verified", "admin", "tester").indexOf(choice)
        row(badges, position).performClick()
        assertEquals("1 из 3", profile.findViewById<TextView>(R.id.textBadgesCount).text)
        assertEquals(1, profile.findViewById<LinearLayout>(R.id.badgeContainer).childCount)
        save(profile)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Сохранено" }
        assertEquals(choice, fresh("admin_user", "admin123").equippedBadge)

        // A 600 by 300 JPEG in the cache dir serves as the picked image; the picker's result is
        // returned by hand with its file URI.
        val file = File(profile.cacheDir, "avatar.jpg")
        file.outputStream().use { Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        profile.findViewById<ImageButton>(R.id.buttonPickPhoto).performClick()
        val picker = shadowOf(profile).nextStartedActivityForResult
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Аватарка обновлена" }
        // The server answers /avatars/<login>.jpg with 200 only when that user has avatar bytes
        // and with 404 otherwise, so a 200 shows the upload arrived.
        val get = Request.Builder().url("${TestServer.url}/avatars/admin_user.jpg").build()
        assertEquals(200, OkHttpClient().newCall(get).execute().use { it.code })
    }

    @Test
    fun privacySwitchesShowAndChangeServerValues() {
        val me = TestServer.unique("private")
        signIn(me)
        // Sets the server value to false before the screen opens, so an unchecked switch proves
        // the screen shows server values rather than a default.
        runBlocking { MessagingClient.send(WsMessage(action = "update_show_last_seen", token = SessionManager(app).getToken(), showLastSeen = false)) }
        val settings = launch(SettingsActivity::class.java, fromMenu(3, SettingsActivity::class.java))
        settings.findViewById<Button>(R.id.buttonPrivacy).performClick()
        val privacy = launch(PrivacyActivity::class.java, nextStarted(settings, PrivacyActivity::class.java))
        val lastSeen = privacy.findViewById<MaterialSwitch>(R.id.swShowLastSeen)
        val badges = privacy.findViewById<MaterialSwitch>(R.id.swShowBadges)
        // showBadges is true for a new user, so waiting for the checked state waits for the
        // screen's load to finish.
        waitUntil { badges.isChecked }
        assertFalse(lastSeen.isChecked)

        lastSeen.performClick()
        waitUntil { fresh(me).showLastSeen == true }
        badges.performClick()
        waitUntil { fresh(me).showBadges == false }

        // A refused change puts the switch back.
        app.getSharedPreferences("session", 0).edit().putString("token", "expired").commit()
        // The server does not know the token now stored in the session preferences, so this toggle
        // is refused with the invalid-session toast. The switch must then return to unchecked, the
        // last accepted value.
        badges.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Сессия недействительна" }
        assertFalse(badges.isChecked)
    }

    @Test
    fun otherUserProfileFromDirectChat() {
        val me = TestServer.unique("viewer")
        signIn(me)
        val ann = Peer(TestServer.unique("ann"), "Анна")
        ann.request(WsMessage(action = "update_bio", bio = "Люблю Kotlin"))
        ann.request(WsMessage(action = "update_profile_color", profileColor = "#FF6B6B"))
        // Ann's message holds two links, and the host's reply repeats one of them, so that link
        // must be listed only once.
        ann.send(me, "смотри https://kotlinlang.org и https://example.org/a")
        runBlocking {
            val token = SessionManager(app).getToken()
            MessagingClient.send(WsMessage(action = "send_message", token = token, to_user = ann.username, text = "снова https://example.org/a"))
            // The groups are created as бета and then Альфа; the profile is expected to list them
            // in the reverse order.
            for (name in listOf("бета", "Альфа")) {
                MessagingClient.send(WsMessage(action = "create_group", token = token, name = name, members = listOf(ann.username)))
            }
        }
        // The BIO extra holds an outdated value; the screen must show the bio loaded from the
        // server.
        val chat = launch(ChatActivity::class.java, Intent(app, ChatActivity::class.java)
            .putExtra("USERNAME", ann.username).putExtra("DISPLAY_NAME", "Анна").putExtra("BIO", "старое"))
        chat.findViewById<View>(R.id.topBarInfo).performClick()
        val intent = nextStarted(chat, UserProfileActivity::class.java)
        val profile = launch(UserProfileActivity::class.java, intent)
        fun text(id: Int) = profile.findViewById<TextView>(id).text.toString()
        fun lines(id: Int) = profile.findViewById<LinearLayout>(id).let { c -> (0 until c.childCount).map { (c.getChildAt(it) as TextView).text.toString() } }

        waitUntil { lines(R.id.linksContainer).isNotEmpty() }
        assertEquals("Анна", text(R.id.textDisplayName))
        assertEquals("@${ann.username}", text(R.id.textUsername))
        assertEquals("Люблю Kotlin", text(R.id.textBio))
        assertTrue(text(R.id.textRegisteredAt).startsWith("В MessApp с "))
        // Ann's Peer socket is open and subscribed, and her last-seen setting is on, so she counts
        // as online.
        assertEquals("в сети", text(R.id.textStatus))
        assertEquals(listOf("Альфа", "бета"), lines(R.id.groupsContainer))
        assertEquals(listOf("https://example.org/a", "https://kotlinlang.org"), lines(R.id.linksContainer))
        assertEquals("Добавить в контакты", profile.buttonAddContact.text)

        // The contact name is saved on the server for this viewer only. It replaces the shown
        // display name and changes the button label.
        profile.buttonAddContact.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        editText(dialog.window!!.decorView)!!.setText("Аня")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { text(R.id.textDisplayName) == "Аня" }
        assertEquals("Изменить имя", profile.buttonAddContact.text)

        // With showLastSeen off, the server's status reply carries no online flag or time, which
        // the screen shows as a vague status. The new instance must still load the saved contact
        // name from the server.
        ann.request(WsMessage(action = "update_show_last_seen", showLastSeen = false))
        val again = launch(UserProfileActivity::class.java, intent)
        waitUntil { again.findViewById<TextView>(R.id.textStatus).text == "был(а) недавно" }
        assertEquals("Аня", again.findViewById<TextView>(R.id.textDisplayName).text)
    }

    /**
     * Searches the view tree depth first for the first EditText and returns null if there is none;
     * this reaches the dialog's input without knowing its id.
     */
    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    @Test
    fun linksAreExtractedOncePerUrlNewestFirst() {
        val profile = launch(UserProfileActivity::class.java)
        val links = profile.extractLinks(listOf(
            ChatMessage(fromUser = "a", text = "old http://a.example/x and https://b.example", timestamp = 1),
            ChatMessage(fromUser = "b", text = "no links here", timestamp = 2),
            ChatMessage(fromUser = "a", text = "again http://a.example/x", timestamp = 3)
        ))
        assertEquals(listOf("http://a.example/x" to 3L, "https://b.example" to 1L), links.map { it.url to it.timestamp })
    }
}
