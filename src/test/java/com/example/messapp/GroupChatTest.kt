/*
 * Drives group chats end to end under Robolectric: each test signs the app in as a fresh host
 * user, while two Peer sockets, Bob and Carol, act as other users of the same TestServer. Tests
 * act through the app's screens and wait with waitUntil for replies and pushes to land. They then
 * check the result from a peer's side with Peer.request or Peer.nextPush. Groups needed as setup
 * are created directly through MessagingClient with the session token, so setup does not depend on
 * the screens under test.
 */
package com.example.messapp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GroupChatTest : AppTest() {

    private lateinit var me: String
    private lateinit var bob: Peer
    private lateinit var carol: Peer

    /**
     * Both peers message the host first, so each already has a direct dialog with the host;
     * createGroupFromDialogs relies on this to see exactly two contacts.
     */
    @Before
    fun threeUsers() {
        // TestServer.unique adds a time fragment and a counter, so tests sharing one server never
        // reuse a login.
        me = TestServer.unique("host")
        signIn(me, "Хозяин")
        bob = Peer(TestServer.unique("bob"), "Боб")
        carol = Peer(TestServer.unique("carol"), "Кэрол")
        bob.send(me, "привет")
        carol.send(me, "здравствуй")
    }

    /**
     * The server drops the caller from the member list and refuses a group with no one else in it,
     * so at least one peer must be passed; the !! fails the test if the reply carries no group.
     */
    private fun createGroup(vararg members: Peer): GroupInfo = runBlockingSend(
        WsMessage(action = "create_group", name = "Команда", members = members.map { it.username })
    ).group!!

    /**
     * Blocks the test thread until MessagingClient answers; the token is read from SessionManager
     * at call time, so it is the one signIn saved.
     */
    private fun runBlockingSend(m: WsMessage) = kotlinx.coroutines.runBlocking {
        MessagingClient.send(m.copy(token = SessionManager(RuntimeEnvironment.getApplication()).getToken()))
    }

    /**
     * USERNAME follows the group_<id> form the server gives group dialogs, and GROUP_ID with
     * IS_GROUP put ChatActivity into group mode.
     */
    private fun openGroup(group: GroupInfo): ChatActivity = launch(
        ChatActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java)
            .putExtra("USERNAME", "group_${group.id}").putExtra("DISPLAY_NAME", group.name)
            .putExtra("GROUP_ID", group.id).putExtra("IS_GROUP", true)
    )

    @Test
    fun createGroupFromDialogs() {
        val screen = launch(NewChatActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewContacts)
        waitUntil { list.adapter?.itemCount == 2 }
        val create = screen.findViewById<Button>(R.id.buttonCreate)

        // Validation goes name first: with both fields empty only the name toast appears, and
        // members are checked only once a name is set.
        create.performClick()
        assertEquals("Введите название группы", ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.editTextGroupName).setText("Друзья")
        create.performClick()
        assertEquals("Выберите участников", ShadowToast.getTextOfLatestToast())

        // No row order is assumed; Bob's row is found by his display name.
        val bobAt = (0 until 2).first { row(list, it).findViewById<TextView>(R.id.textName).text == "Боб" }
        row(list, bobAt).performClick()
        assertTrue(row(list, bobAt).findViewById<CheckBox>(R.id.checkSelected).isChecked)
        create.performClick()
        val chat = nextStarted(screen, ChatActivity::class.java)
        assertTrue(chat.getBooleanExtra("IS_GROUP", false))
        assertEquals("Друзья", chat.getStringExtra("DISPLAY_NAME"))

        // Bob's queue also holds the new_message push for his own greeting from threeUsers;
        // nextPush drops it and waits for the dialog_updated that create_group sends to each
        // member.
        bob.nextPush("dialog_updated")
        val bobsGroup = bob.request(WsMessage(action = "get_dialogs")).dialogs!!.single { it.isGroup }
        assertEquals(chat.getLongExtra("GROUP_ID", -1), bobsGroup.groupId)
        // Carol was not selected, so her only dialog must still be the direct one with the host.
        assertEquals(listOf(me), carol.request(WsMessage(action = "get_dialogs")).dialogs!!.filter { !it.isGroup }.map { it.username })
    }

    @Test
    fun groupChatHistorySendLiveSenderAndDelete() {
        // admin_user is a seeded account: Peer's register attempt fails on the taken login, and it
        // falls back to logging in with this password.
        val admin = Peer("admin_user", password = "admin123")
        admin.request(WsMessage(action = "set_equipped_badge", badge = "admin"))
        val group = createGroup(bob, admin)
        bob.request(WsMessage(action = "send_group_message", groupId = group.id, text = "первое"))
        admin.request(WsMessage(action = "send_group_message", groupId = group.id, text = "второе"))
        val chat = openGroup(group)
        // The history reply arrives asynchronously, so the test waits for both earlier messages
        // before checking their order.
        waitUntil { chat.messages.size == 2 }
        assertEquals(listOf("первое", "второе"), chat.messages.map { it.text })

        chat.findViewById<EditText>(R.id.editTextMessage).setText("моё")
        chat.findViewById<ImageButton>(R.id.buttonSend).performClick()
        // The server also pushes new_message to the sender's own subscribed socket, so the app
        // gets the message both in its send reply and as a push; the count below checks that it is
        // shown once.
        waitUntil { chat.messages.any { it.text == "моё" } }
        bob.nextPush("new_message") { it.chatMessage?.text == "моё" }
        assertEquals(1, chat.messages.count { it.text == "моё" })
        // The photo message has no text, which is why an empty string sits between the host's text
        // and Bob's live message below.
        pickPhoto(chat)
        waitUntil { chat.messages.any { !it.imageUrl.isNullOrBlank() } }

        bob.request(WsMessage(action = "send_group_message", groupId = group.id, text = "живое"))
        waitUntil { chat.messages.any { it.text == "живое" } }
        assertEquals(listOf("первое", "второе", "моё", "", "живое"), chat.messages.map { it.text })

        // messages[1] is the admin's message and messages[2] the host's. The other user's row must
        // show the sender line, avatar, name and one badge view, while the host's own row hides
        // the sender line.
        val adminRow = row(chat.recyclerView, chat.adapter!!.positionOfMessageId(chat.messages[1].id!!))
        assertEquals(View.VISIBLE, adminRow.findViewById<View>(R.id.senderRow).visibility)
        assertEquals(View.VISIBLE, adminRow.findViewById<View>(R.id.imageAvatar).visibility)
        assertEquals("Администратор", adminRow.findViewById<TextView>(R.id.textSenderName).text)
        assertEquals(1, adminRow.findViewById<LinearLayout>(R.id.senderBadgeContainer).childCount)
        val mineRow = row(chat.recyclerView, chat.adapter!!.positionOfMessageId(chat.messages[2].id!!))
        assertEquals(View.GONE, mineRow.findViewById<View>(R.id.senderRow).visibility)

        val mine = chat.messages[2]
        // Calls the adapter's onDelete lambda directly instead of long-pressing, then answers the
        // dialog it opens. Item 1 has to be the delete-for-everyone choice, because only that
        // branch of the server's deleteMessage pushes message_deleted, which Bob waits for below.
        menu(chat, "onDelete", mine)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        waitUntil { chat.messages.none { it.id == mine.id } }
        val pushed = bob.nextPush("message_deleted")
        assertEquals(mine.id, pushed.id)
        assertEquals(group.id, pushed.groupId)
        // A message deleted for all is hidden from every participant, so Bob's fresh history lacks
        // it while the photo and live messages stay.
        assertEquals(listOf("первое", "второе", "", "живое"),
            bob.request(WsMessage(action = "get_group_messages", groupId = group.id)).messages!!.map { it.text })
    }

    @Test
    fun membersAddAndRemove() {
        // The host creates the group and so is its creator, the only member the server lets remove
        // others.
        val group = createGroup(bob)
        val chat = openGroup(group)
        chat.findViewById<View>(R.id.topBarInfo).performClick()
        val members = chat.findViewById<RecyclerView>(R.id.recyclerViewMembers)
        waitUntil { members.adapter?.itemCount == 2 }
        assertEquals(View.VISIBLE, row(members, 0).findViewById<View>(R.id.buttonRemove).visibility)

        chat.findViewById<Button>(R.id.buttonAddMember).performClick()
        // The add screen is started for a result and must receive the group id and the login of
        // every current member.
        val request = shadowOf(chat).nextStartedActivityForResult
        assertEquals(group.id, request.intent.getLongExtra("GROUP_ID", -1))
        assertEquals(setOf(me, bob.username), request.intent.getStringArrayListExtra("EXISTING_MEMBERS")!!.toSet())
        // Robolectric does not run the started activity, so it is launched separately with the
        // captured intent, and its result is handed back to the chat by hand below.
        val add = launch(AddGroupMemberActivity::class.java, request.intent)
        val candidates = add.findViewById<RecyclerView>(R.id.recyclerViewContacts)
        // Only Carol is offered, because Bob and the host are already members.
        waitUntil { candidates.adapter?.itemCount == 1 }
        row(candidates, 0).performClick()
        waitUntil { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)

        shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitUntil { members.adapter?.itemCount == 3 }
        // add_group_member sends dialog_updated to every member, including the new one.
        carol.nextPush("dialog_updated")

        val carolRow = (0 until 3).map { row(members, it) }.first { it.findViewById<TextView>(R.id.textUsername).text == "Кэрол" }
        carolRow.findViewById<View>(R.id.buttonRemove).performClick()
        waitUntil { members.adapter?.itemCount == 2 }
        // The server answers get_group_info only for members, so a refusal proves Carol was really
        // removed.
        assertTrue(carol.request(WsMessage(action = "get_group_info", groupId = group.id)).success == false)
    }
}
