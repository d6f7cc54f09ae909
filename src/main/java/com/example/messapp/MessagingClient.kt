/*
 * Keeps one shared WebSocket and turns request and reply pairs into suspending calls. send opens
 * the socket on demand under openLock, tags the message with a fresh requestId, parks a
 * CompletableDeferred in pending and waits until receive completes it. The socket, the subscribed
 * JWT and the FCM token are shared mutable state. dropped and disconnect reset them so the next
 * send reconnects, and isConnected is true only after connectAndSubscribe succeeds.
 */
package com.example.messapp

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One WebSocket to the chat server. Requests carry a requestId and [send] waits for the reply with
 * the same id; frames without one are server pushes, handed to [incomingFlow] and [pushListener].
 */
object MessagingClient {

    /** The server's address: the stand-in server on this machine unless pointed elsewhere. */
    @Volatile
    var serverUrl: String = "http://localhost:8765"

    /**
     * Bounds both the wait for the socket to open and the wait for a reply, so a send that must
     * also connect can take about 30 s.
     */
    private const val TIMEOUT_MS = 15_000L

    /**
     * Unknown fields in server frames are skipped instead of failing the decode.
     */
    val json = Json { ignoreUnknownKeys = true }
    /**
     * Pings every 20 s keep an idle connection open and let a dead one be detected.
     */
    private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    /**
     * Runs the push listeners; SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The first id handed out is 1, and each later one is unique within the process.
     */
    private val nextRequestId = AtomicLong()
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<WsMessage>>()
    private val openLock = Mutex()

    /**
     * There is no replay and 64 extra slots, so tryEmit never suspends. A push that finds no
     * collector, or finds 64 items still waiting, does not reach the flow.
     */
    private val _incoming = MutableSharedFlow<WsMessage>(extraBufferCapacity = 64)
    val incomingFlow: SharedFlow<WsMessage> = _incoming.asSharedFlow()

    @Volatile
    var pushListener: (suspend (WsMessage) -> Unit)? = null

    @Volatile private var socket: WebSocket? = null
    @Volatile private var subscribedToken: String? = null
    @Volatile private var fcmToken: String? = null

    fun isConnected(): Boolean = socket != null && subscribedToken != null

    suspend fun connectAndSubscribe(jwt: String, fcmToken: String?): Boolean {
        // Repeat calls with the same JWT on a live subscription send nothing.
        if (isConnected() && subscribedToken == jwt) return true
        val resp = send(WsMessage(action = "subscribe", token = jwt, fcmToken = fcmToken))
        if (resp.success != true) return false
        subscribedToken = jwt
        this.fcmToken = fcmToken
        return true
    }

    suspend fun send(msg: WsMessage): WsMessage {
        val ws = open() ?: return WsMessage(success = false, message = "Нет соединения с сервером")
        val id = nextRequestId.incrementAndGet()
        val reply = CompletableDeferred<WsMessage>()
        // Registered before the frame goes out, so even an immediate reply finds its deferred.
        pending[id] = reply
        try {
            // ws.send returns false when the socket is closing or its queue is full, and this is
            // reported as no connection.
            if (!ws.send(json.encodeToString(WsMessage.serializer(), msg.copy(requestId = id)))) {
                return WsMessage(success = false, message = "Нет соединения с сервером")
            }
            // A timeout becomes a failure reply rather than an exception. The finally block
            // removes the entry on every exit, including cancellation.
            return withTimeoutOrNull(TIMEOUT_MS) { reply.await() }
                ?: WsMessage(success = false, message = "Сервер не ответил")
        } finally {
            pending.remove(id)
        }
    }

    suspend fun unregisterFcmToken() {
        val fcm = fcmToken ?: return
        // Cleared before the request, so a second call does nothing; the server is told only while
        // subscribed.
        fcmToken = null
        if (isConnected()) send(WsMessage(action = "unregister_fcm_token", token = subscribedToken, fcmToken = fcm))
    }

    fun disconnect() {
        val ws = socket
        // The fields are cleared before close, so dropped ignores this socket's later callbacks
        // and the next send opens a new socket.
        socket = null
        subscribedToken = null
        ws?.close(1000, null)
    }

    /**
     * The mutex makes concurrent first sends share one new socket instead of each opening its own.
     */
    private suspend fun open(): WebSocket? = openLock.withLock {
        socket?.let { return it }
        val opened = CompletableDeferred<Boolean>()
        val request = Request.Builder().url("$serverUrl/ws").build()
        val ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened.complete(true)
            }

            // Runs on OkHttp's reader thread.
            override fun onMessage(webSocket: WebSocket, text: String) = receive(text)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                dropped(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                opened.complete(false)
                dropped(webSocket)
            }
        })
        // A failure, or no onOpen within the timeout, cancels the socket and returns null, which
        // send reports as no connection.
        if (withTimeoutOrNull(TIMEOUT_MS) { opened.await() } != true) {
            ws.cancel()
            return null
        }
        socket = ws
        ws
    }

    private fun receive(text: String) {
        // Frames that fail to decode are dropped.
        val m = runCatching { json.decodeFromString(WsMessage.serializer(), text) }.getOrNull() ?: return
        val requestId = m.requestId
        if (requestId != null) {
            // A reply whose request already timed out finds no entry and is discarded.
            pending[requestId]?.complete(m)
            return
        }
        _incoming.tryEmit(m)
        // Each listener call runs in its own coroutine with exceptions swallowed, so the reader
        // thread never waits on it.
        pushListener?.let { listener -> scope.launch { runCatching { listener(m) } } }
    }

    /** A lost connection fails the requests waiting on it; the next send opens a new one. */
    private fun dropped(webSocket: WebSocket) {
        // A late callback from a replaced socket must not clear the current one.
        if (socket !== webSocket) return
        socket = null
        subscribedToken = null
        pending.values.forEach { it.complete(WsMessage(success = false, message = "Соединение потеряно")) }
    }
}
