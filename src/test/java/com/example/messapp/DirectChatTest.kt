/*
 * Exercises the direct-chat screens end to end: the chat list, user search, sending and receiving,
 * the message menu actions and photo sending. Before each test a signed-in user and a named peer
 * are created. The peer sends and receives on its own connection, so tests can check what the
 * other side gets. A row is found by looking up a message by its text, then its id, then its
 * adapter position.
 */
package com.example.messapp

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DirectChatTest : AppTest() {

    private lateinit var me: String
    private lateinit var bob: Peer

    @Before
    fun twoUsers() {
        me = TestServer.unique("me")
        signIn(me, "Я")
        bob = Peer(TestServer.unique("bob"), "Боб")
    }

    /**
     * Opens the chat with the same USERNAME and DISPLAY_NAME extras that the chat list is shown to
     * pass.
     */
    private fun openChat(): ChatActivity = launch(
        ChatActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
            .putExtra("USERNAME", bob.username).putExtra("DISPLAY_NAME", "Боб")
    )

    /**
     * Throws if no message has this text or the message has no id yet; callers wait for the text
     * first.
     */
    private fun messageRow(chat: ChatActivity, text: String): View {
        val id = chat.messages.first { it.text == text }.id!!
        return row(chat.recyclerView, chat.adapter!!.positionOfMessageId(id))
    }

    private fun has(chat: ChatActivity, text: String) = chat.messages.any { it.text == text }

    /**
     * The second message must replace the preview in row 0 without a relaunch, so the list has to
     * react to the server push.
     */
    @Test
    fun chatListShowsDialogsReloadsOnPushAndOpensChat() {
        bob.send(me, "Привет!")
        val chats = launch(ChatListActivity::class.java)
        val list = chats.findViewById<RecyclerView>(R.id.recyclerViewDialogs)
        waitUntil { list.adapter?.itemCount == 1 }
        val first = row(list, 0)
        assertEquals("Боб", first.findViewById<TextView>(R.id.textName).text)
        assertEquals("Привет!", first.findViewById<TextView>(R.id.textLastMessage).text)
        assertTrue(first.findViewById<TextView>(R.id.textTime).text.isNotEmpty())

        bob.send(me, "Ещё одно")
        waitUntil { row(list, 0).findViewById<TextView>(R.id.textLastMessage).text == "Ещё одно" }

        row(list, 0).performClick()
        val intent = nextStarted(chats, ChatActivity::class.java)
        assertEquals(bob.username, intent.getStringExtra("USERNAME"))
        assertEquals("Боб", intent.getStringExtra("DISPLAY_NAME"))
        // The default passed is true, so this fails unless the intent sets IS_GROUP to false
        // explicitly.
        assertFalse(intent.getBooleanExtra("IS_GROUP", true))
    }

    @Test
    fun searchFindsUserAndOpensChat() {
        val search = launch(SearchActivity::class.java)
        // The query is the username without its first two characters, upper-cased, so search must
        // match substrings regardless of case.
        search.findViewById<EditText>(R.id.editTextSearch).setText(bob.username.drop(2).uppercase())
        val list = search.findViewById<RecyclerView>(R.id.recyclerViewUsers)
        waitUntil { list.adapter?.itemCount == 1 }
        row(list, 0).performClick()
        assertEquals(bob.username, nextStarted(search, ChatActivity::class.java).getStringExtra("USERNAME"))

        search.findViewById<EditText>(R.id.editTextSearch).setText("nobody_has_this_name")
        waitUntil { search.findViewById<View>(R.id.textEmpty).visibility == View.VISIBLE }
    }

    @Test
    fun historySendAndLiveMessages() {
        bob.send(me, "один")
        val chat = openChat()
        waitUntil { has(chat, "один") }

        chat.findViewById<EditText>(R.id.editTextMessage).setText("два")
        chat.findViewById<ImageButton>(R.id.buttonSend).performClick()
        waitUntil { has(chat, "два") }
        // Confirms the sent text reaches the peer as a new_message push, not just the local list.
        bob.nextPush("new_message") { it.chatMessage?.text == "два" }
        assertEquals("", chat.findViewById<EditText>(R.id.editTextMessage).text.toString())

        bob.send(me, "три")
        waitUntil { has(chat, "три") }
        assertEquals(listOf("один", "два", "три"), chat.messages.map { it.text })

        // A whitespace-only draft sends nothing, so the count stays at three.
        chat.findViewById<EditText>(R.id.editTextMessage).setText("   ")
        chat.findViewById<ImageButton>(R.id.buttonSend).performClick()
        assertEquals(3, chat.messages.size)
    }

    @Test
    fun replyCopyAndDelete() {
        bob.send(me, "вопрос")
        val chat = openChat()
        waitUntil { has(chat, "вопрос") }

        // Replying shows the reply bar. After sending, the bar is hidden and the new row shows the
        // quoted text.
        menu(chat, "onReply", chat.messages.first { it.text == "вопрос" })
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.replyBar).visibility)
        chat.findViewById<EditText>(R.id.editTextMessage).setText("ответ")
        chat.findViewById<ImageButton>(R.id.buttonSend).performClick()
        waitUntil { has(chat, "ответ") }
        val reply = messageRow(chat, "ответ")
        assertEquals(View.VISIBLE, reply.findViewById<View>(R.id.replyContainer).visibility)
        assertEquals("вопрос", reply.findViewById<TextView>(R.id.replyText).text)
        assertEquals(View.GONE, chat.findViewById<View>(R.id.replyBar).visibility)

        menu(chat, "onCopy", chat.messages.first { it.text == "вопрос" })
        val clipboard = chat.getSystemService(ClipboardManager::class.java)
        assertEquals("вопрос", clipboard.primaryClip!!.getItemAt(0).text)

        val replyId = chat.messages.first { it.text == "ответ" }.id!!
        // For the user's own message the dialog has at least two items. Item 1 deletes the message
        // for everyone, which the peer receives as a message_deleted push with the same id.
        menu(chat, "onDelete", chat.messages.first { it.text == "ответ" })
        pick(ShadowDialog.getLatestDialog(), 1)
        waitUntil { !has(chat, "ответ") }
        assertEquals(replyId, bob.nextPush("message_deleted").id)

        // The peer's message offers a single item, which removes it only on this side; the peer's
        // own history still holds it.
        menu(chat, "onDelete", chat.messages.first { it.text == "вопрос" })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(1, dialog.listView.adapter.count)
        pick(dialog, 0)
        waitUntil { !has(chat, "вопрос") }
        val bobsView = bob.request(WsMessage(action = "get_messages", to_user = me, since_id = 0)).messages!!
        assertEquals(listOf("вопрос"), bobsView.map { it.text })
    }

    /**
     * Clicks an item through the dialog's list view, which calls the dialog's item listener
     * without needing a real row view.
     */
    private fun pick(dialog: Dialog, item: Int) {
        val list = (dialog as AlertDialog).listView
        list.performItemClick(null, item, item.toLong())
    }

    @Test
    fun photoIsSentShownAndOpensFullscreen() {
        val chat = openChat()
        // Waits until initialScrollDone is set or the history is empty before picking a photo.
        waitUntil { chat.initialScrollDone || chat.messages.isEmpty() }
        pickPhoto(chat)
        waitUntil { chat.messages.any { !it.imageUrl.isNullOrBlank() } }

        val photo = chat.messages.first { !it.imageUrl.isNullOrBlank() }
        val row = row(chat.recyclerView, chat.adapter!!.positionOfMessageId(photo.id!!))
        val image = row.findViewById<View>(R.id.imageMessage)
        assertEquals(View.VISIBLE, image.visibility)
        image.performClick()
        val fullscreen = nextStarted(chat, FullscreenImageActivity::class.java)
        assertEquals(photo.imageUrl, fullscreen.getStringExtra("IMAGE_URL"))
        // The image is served by the test server, and the peer's dialog preview shows the photo
        // label.
        assertTrue(photo.imageUrl!!.startsWith(TestServer.url))
        assertEquals("📷 Фото", bob.request(WsMessage(action = "get_dialogs")).dialogs!!.single().lastMessage)
    }
}
