package com.example.messapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Before
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ChatServer

/** One stand-in server for the whole run; each test uses fresh usernames. */
object TestServer {
    val url: String by lazy { ChatServer().start() }
    private val counter = AtomicInteger()
    fun unique(prefix: String) = "${prefix}_${System.nanoTime() % 100000}_${counter.incrementAndGet()}"
}

abstract class AppTest {
    @Before
    fun connectToStandIn() {
        MessagingClient.disconnect()
        MessagingClient.serverUrl = TestServer.url
    }

    /** Runs the main looper until [condition] holds, letting network replies arrive meanwhile. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Advances the paused main looper's clock too, so debounced and delayed work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Waits until [activity] starts [target] and returns that intent; other started intents are skipped. */
    fun nextStarted(activity: Activity, target: Class<*>): Intent {
        lateinit var intent: Intent
        waitUntil { shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == target.name }?.also { intent = it } != null }
        return intent
    }

    /** Registers [username] (or logs a seeded user in) as the app's signed-in, subscribed user. */
    fun signIn(username: String, displayName: String = username, password: String = "pass1234") {
        val app = RuntimeEnvironment.getApplication()
        runBlocking {
            val resp = MessagingClient.send(WsMessage(action = "register", username = username, displayName = displayName, password = password))
                .takeIf { it.success == true } ?: MessagingClient.send(WsMessage(action = "login", username = username, password = password))
            SessionManager(app).saveSession(resp)
            check(MessagingClient.connectAndSubscribe(resp.token!!, null))
        }
        ChatRepository.init(app)
    }

    /** The row [list] shows at [position], bound by its own adapter. */
    fun row(list: RecyclerView, position: Int): View {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position))
        adapter.onBindViewHolder(holder, position)
        return holder.itemView
    }

    /** Calls what the message menu item [name] (onReply, onCopy, onDelete) calls. */
    @Suppress("UNCHECKED_CAST")
    fun menu(chat: ChatActivity, name: String, msg: ChatMessage) {
        val action = MessageAdapter::class.java.getDeclaredField(name).apply { isAccessible = true }.get(chat.adapter)
        (action as (ChatMessage) -> Unit)(msg)
    }

    /** Picks a small JPEG through the chat's attach button. */
    fun pickPhoto(chat: ChatActivity) {
        val file = File(chat.cacheDir, "photo.jpg")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        chat.findViewById<View>(R.id.buttonAttach).performClick()
        val picker = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()
}

/** Another user of the stand-in server (new, or a seeded one) on a socket of its own, outside the app. */
class Peer(val username: String, displayName: String = username, password: String = "secret1") {
    private val ids = AtomicLong()
    private val replies = ConcurrentHashMap<Long, CompletableFuture<WsMessage>>()
    val pushes = LinkedBlockingQueue<WsMessage>()
    private val socket: WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url("${TestServer.url}/ws").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val m = MessagingClient.json.decodeFromString(WsMessage.serializer(), text)
                m.requestId?.let { replies[it]?.complete(m) } ?: pushes.add(m)
            }
        })
    lateinit var token: String

    init {
        token = (request(WsMessage(action = "register", username = username, displayName = displayName, password = password)).token
            ?: request(WsMessage(action = "login", username = username, password = password)).token)!!
        request(WsMessage(action = "subscribe"))
    }

    fun request(msg: WsMessage): WsMessage {
        val id = ids.incrementAndGet()
        val reply = CompletableFuture<WsMessage>().also { replies[id] = it }
        val withToken = msg.copy(requestId = id, token = msg.token ?: if (::token.isInitialized) token else null)
        socket.send(MessagingClient.json.encodeToString(WsMessage.serializer(), withToken))
        return reply.get(10, TimeUnit.SECONDS)
    }

    fun send(to: String, text: String) = request(WsMessage(action = "send_message", to_user = to, text = text)).chatMessage!!

    /** The next push of [type] that [matches]; others are dropped. */
    fun nextPush(type: String, matches: (WsMessage) -> Boolean = { true }): WsMessage {
        while (true) {
            val m = pushes.poll(10, TimeUnit.SECONDS) ?: error("no $type push")
            if (m.type == type && matches(m)) return m
        }
    }
}
