/*
 * Tests the local message store against the server: syncing, the per-dialog cursor, duplicate
 * skipping, soft deletion and its repair, chat-list previews, and date separators in
 * MessageAdapter. Each test signs in a new owner and creates a new peer, so rows and cursors start
 * empty. The helpers read the same state the repository keeps: DAO rows, the observed visible list
 * and the cursor in the chat_sync preferences file.
 */
package com.example.messapp

import android.content.Context
import android.widget.FrameLayout
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var me: String
    private lateinit var bob: Peer

    @Before
    fun twoUsers() {
        me = TestServer.unique("owner")
        signIn(me)
        bob = Peer(TestServer.unique("peer"))
    }

    /**
     * All stored rows for the pair, including rows flagged deleted; the soft-delete test relies on
     * this.
     */
    private fun local() = runBlocking { ChatRepository.dao().all(me, bob.username) }
    /**
     * Takes the first emission of the observed list, which leaves deleted rows out.
     */
    private fun visible() = runBlocking { ChatRepository.observe(bob.username).first() }.map { it.text }
    /**
     * The key joins owner and peer; an absent key reads as 0, the same as after the preferences
     * file is cleared.
     */
    private fun cursor() = app.getSharedPreferences("chat_sync", Context.MODE_PRIVATE).getLong("cursor_${me}_${bob.username}", 0)
    /**
     * Fails with a NullPointerException if the reply carries no dialogs.
     */
    private fun dialogs() = runBlocking { MessagingClient.send(WsMessage(action = "get_dialogs", token = SessionManager(app).getToken())) }.dialogs!!

    /**
     * Only dialogs whose server time is newer than the last local message are fetched. The
     * captured old dialog therefore does not bring in "c", while the fresh dialog list does.
     */
    @Test
    fun syncOutdatedCatchesUpOnlyStaleDialogs() = runBlocking {
        bob.send(me, "a")
        bob.send(me, "b")
        ChatRepository.syncOutdated(dialogs())
        assertEquals(listOf("a", "b"), local().map { it.text })

        // A dialog whose server time is not newer than the last local message is left alone.
        val stale = dialogs().single()
        bob.send(me, "c")
        ChatRepository.syncOutdated(listOf(stale))
        assertEquals(2, local().size)
        ChatRepository.syncOutdated(dialogs())
        assertEquals(3, local().size)
    }

    @Test
    fun repairMarksMessagesTheServerNoLongerHas() = runBlocking {
        val keep = bob.send(me, "keep")
        val gone = bob.send(me, "gone")
        ChatRepository.sync(bob.username)
        // Disconnecting, and waiting until the peer sees the owner offline, keeps the deletion
        // from reaching this client as a live push, so only the repair pass can learn of it.
        MessagingClient.disconnect()
        waitUntil { bob.request(WsMessage(action = "get_user_status", username = me)).online != true }
        bob.request(WsMessage(action = "delete_message", message_id = gone.id, for_all = true))
        assertEquals(listOf("keep", "gone"), visible())

        assertTrue(MessagingClient.connectAndSubscribe(SessionManager(app).getToken()!!, null))
        // After reconnecting, the repair flags the missing row as deleted instead of removing it,
        // and leaves the surviving row unflagged.
        ChatRepository.repairDeletedMessagesOnce()
        assertEquals(listOf("keep"), visible())
        assertTrue(ChatRepository.dao().get(me, bob.username, gone.id!!)!!.deleted)
        assertEquals(false, ChatRepository.dao().get(me, bob.username, keep.id!!)!!.deleted)
    }

    /**
     * The cursor ends at the highest server id synced. The owner's message stored by sendText is
     * matched when it comes back from the server, and a cleared cursor still adds no duplicates.
     */
    @Test
    fun syncCursorMovesForwardAndIngestSkipsDuplicates() = runBlocking {
        bob.send(me, "1")
        val second = bob.send(me, "2")
        ChatRepository.sync(bob.username)
        assertEquals(second.id, cursor())
        ChatRepository.sync(bob.username)
        assertEquals(2, local().size)

        assertTrue(ChatRepository.sendText(bob.username, "3").ok)
        val third = local().last()
        assertEquals(me, third.fromUser)
        // The own message comes back from the server on the next sync and is not stored twice.
        ChatRepository.sync(bob.username)
        assertEquals(listOf("1", "2", "3"), local().map { it.text })
        assertEquals(third.serverId, cursor())

        // Rows already stored are skipped even when the cursor is reset.
        app.getSharedPreferences("chat_sync", Context.MODE_PRIVATE).edit().clear().commit()
        ChatRepository.sync(bob.username)
        assertEquals(3, local().size)
    }

    /**
     * A soft-deleted row stays in the table but is hidden, and a full resync from cursor 0 does
     * not bring it back. deleteMessage with forAll false then hides the remaining row as well.
     */
    @Test
    fun softDeleteHidesRowsAndSurvivesResync() = runBlocking {
        val m = bob.send(me, "secret")
        bob.send(me, "visible")
        ChatRepository.sync(bob.username)
        ChatRepository.markMessageDeleted(m.id!!)
        assertEquals(listOf("visible"), visible())
        assertEquals(2, local().size)

        app.getSharedPreferences("chat_sync", Context.MODE_PRIVATE).edit().clear().commit()
        ChatRepository.sync(bob.username)
        assertEquals(listOf("visible"), visible())

        assertTrue(ChatRepository.deleteMessage(bob.username, local().last().serverId, forAll = false).ok)
        assertEquals(emptyList<String>(), visible())
    }

    /**
     * previewFor is null before any local message exists. An image sent with empty text previews
     * as the photo label, while the group dialog keeps the server's text.
     */
    @Test
    fun previewShowsLocalTextOrPhotoLabelForDirectDialogsOnly() = runBlocking {
        val group = DialogInfo("group_1", "Группа", "серверное", 1L, groupId = 1L, isGroup = true)
        assertNull(ChatRepository.previewFor(bob.username))
        bob.send(me, "текст")
        ChatRepository.sync(bob.username)
        assertEquals("текст", ChatRepository.previewFor(bob.username))

        bob.request(WsMessage(action = "send_message", to_user = me, text = "", imageBase64 = "AQID"))
        ChatRepository.sync(bob.username)
        val direct = DialogInfo(bob.username, "Bob", "старое", 1L)
        val shown = ChatRepository.withLocalPreviews(listOf(direct, group))
        assertEquals(listOf("📷 Фото", "серверное"), shown.map { it.lastMessage })
    }

    /**
     * Three messages over two days give five items, a separator before each day plus the messages,
     * so positions 0 and 2 carry no message id. Binding those two positions yields the yesterday
     * and today labels.
     */
    @Test
    fun dateSeparatorsSplitMessagesByDay() {
        val now = System.currentTimeMillis()
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.timeInMillis
        val messages = listOf(
            ChatMessage(fromUser = "a", text = "old", timestamp = yesterday, id = 1),
            ChatMessage(fromUser = "a", text = "new1", timestamp = now, id = 2),
            ChatMessage(fromUser = "b", text = "new2", timestamp = now, id = 3)
        )
        val adapter = MessageAdapter(messages, "a")
        assertEquals(5, adapter.itemCount)
        assertEquals(listOf(null, 1L, null, 2L, 3L), (0 until 5).map { adapter.messageIdAt(it) })
        val parent = FrameLayout(app)
        val labels = listOf(0, 2).map { position ->
            val holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position))
            adapter.onBindViewHolder(holder, position)
            (holder as MessageAdapter.DateVH).textDate.text.toString()
        }
        assertEquals(listOf("Вчера", "Сегодня"), labels)
    }
}
