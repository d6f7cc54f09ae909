// Stand-in for the app's chat server, NOT the real server: a small in-memory implementation of the
// WebSocket protocol the app speaks (WsMessage frames), run on loopback for tests and local runs.
package stubs

import com.example.messapp.ChatMessage
import com.example.messapp.DialogInfo
import com.example.messapp.GroupInfo
import com.example.messapp.UserShort
import com.example.messapp.WsMessage
import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

private val json = Json { ignoreUnknownKeys = true }
private val USERNAME = Regex("^[a-z0-9_]{4,50}$")
private val COLOR = Regex("^#[0-9a-fA-F]{6}$")
private const val PAGE = 1000

/** A request that fails with [message], the text the app shows to the user. */
private class Fail(message: String) : Exception(message)

private fun fail(message: String): Nothing = throw Fail(message)

private fun ensure(ok: Boolean, message: String) {
    if (!ok) fail(message)
}

private class User(val id: Long, var username: String, var displayName: String, val password: String,
                   val badges: List<String>, val createdAt: Long) {
    var equippedBadge: String? = null
    var profileColor = "#B388FF"
    var bio = ""
    var showLastSeen = true
    var showBadges = true
    var avatar: ByteArray? = null
    var lastSeen: Long? = null
    val fcmTokens = mutableSetOf<String>()
    val hidden = mutableSetOf<Long>()          // ids of messages deleted for this user only
    val contacts = mutableMapOf<Long, String>() // user id -> the name this user saved for them
}

private class Msg(val id: Long, val from: User, val to: User?, val groupId: Long?, val text: String,
                  val timestamp: Long, val image: String?, val replyTo: Msg?) {
    var deletedForAll = false
}

private class Group(val id: Long, val name: String, val creator: User, val members: MutableSet<User>,
                    val createdAt: Long)

class ChatServer(seedFile: File? = File("stubs/seed.json").takeIf { it.isFile }) {
    private val lock = Any()
    private val users = mutableMapOf<Long, User>()
    private val tokens = mutableMapOf<String, User>()
    private val conns = mutableSetOf<Conn>()
    private val messages = sortedMapOf<Long, Msg>()
    private val groups = sortedMapOf<Long, Group>()
    private val files = mutableMapOf<String, ByteArray>()
    private val outbox = mutableListOf<Pair<Conn, WsMessage>>() // pushes, sent after the reply
    private var lastUserId = 0L
    private var lastMessageId = 0L
    private var lastGroupId = 0L
    private var lastTime = 0L
    private val server = MockWebServer()

    init {
        seedFile?.let { file ->
            for (e in json.parseToJsonElement(file.readText()).jsonArray) {
                val o = e.jsonObject
                fun field(key: String) = o[key]?.jsonPrimitive?.contentOrNull
                val name = validUsername(field("username"))
                addUser(name, field("displayName") ?: name, field("password") ?: fail("seed: no password"),
                    o["badges"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty())
            }
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = serve(request)
        }
    }

    /** Binds loopback on [port] (0 = any free port) and returns the base URL, e.g. http://localhost:8765. */
    fun start(port: Int = 0): String {
        server.start(InetAddress.getLoopbackAddress(), port)
        return "http://localhost:${server.port}"
    }

    fun shutdown() = server.shutdown()

    private fun serve(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        val host = request.getHeader("Host") ?: "localhost:${server.port}"
        if (request.method != "GET") return MockResponse().setResponseCode(405)
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(Conn(host))
        val bytes = synchronized(lock) {
            when {
                path.startsWith("/files/") -> files[path.removePrefix("/files/")]
                path.startsWith("/avatars/") && path.endsWith(".jpg") ->
                    findUser(path.removePrefix("/avatars/").removeSuffix(".jpg"))?.avatar
                else -> null
            }
        } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
    }

    /** One WebSocket connection; [host] is the Host header of its upgrade request. */
    private inner class Conn(val host: String) : WebSocketListener() {
        var ws: WebSocket? = null
        var user: User? = null

        fun send(m: WsMessage) {
            ws?.send(json.encodeToString(WsMessage.serializer(), m))
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                ws = webSocket
                conns += this
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val request = runCatching { json.decodeFromString(WsMessage.serializer(), text) }.getOrNull() ?: return
            synchronized(lock) {
                send(handle(this, request))
                outbox.forEach { (c, m) -> c.send(m) }
                outbox.clear()
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed()

        private fun closed() {
            synchronized(lock) {
                val u = user
                if (conns.remove(this) && u != null && !online(u)) u.lastSeen = now()
            }
        }
    }

    // ── helpers (all called with lock held) ──────────────────────────────────────────────────

    /** Strictly increasing clock, so that orderings by time are never ties. */
    private fun now(): Long = maxOf(System.currentTimeMillis(), lastTime + 1).also { lastTime = it }

    private fun addUser(username: String, displayName: String, password: String, badges: List<String>) =
        User(++lastUserId, username, displayName, password, badges, now()).also { users[it.id] = it }

    private fun findUser(name: String?): User? {
        val n = name.orEmpty().trim().lowercase()
        return users.values.find { it.username == n }
    }

    private fun user(name: String?): User = findUser(name) ?: fail("Пользователь не найден")

    private fun validUsername(name: String?): String = name.orEmpty().trim().lowercase().also {
        ensure(USERNAME.matches(it), "Логин: латиница, цифры и _, от 4 до 50 символов")
    }

    private fun checkFree(name: String, me: User? = null) =
        ensure(users.values.none { it.username == name && it !== me }, "Логин уже занят")

    private fun validName(name: String?): String = name.orEmpty().trim().also {
        ensure(it.isNotEmpty(), "Имя не может быть пустым")
        ensure(it.length <= 50, "Имя не длиннее 50 символов")
    }

    private fun decodeImage(base64: String?): ByteArray =
        runCatching { Base64.getDecoder().decode(base64.orEmpty().filterNot(Char::isWhitespace)) }
            .getOrNull()?.takeIf { it.isNotEmpty() } ?: fail("Некорректное изображение")

    private fun online(u: User) = conns.any { it.user === u }

    private fun avatarUrl(u: User, host: String) = u.avatar?.let { "http://$host/avatars/${u.username}.jpg" }

    private fun profile(u: User, host: String) = WsMessage(
        username = u.username, displayName = u.displayName, avatarUrl = avatarUrl(u, host),
        profileColor = u.profileColor, bio = u.bio, badges = u.badges, equippedBadge = u.equippedBadge,
        createdAt = u.createdAt, showLastSeen = u.showLastSeen, showBadges = u.showBadges,
    )

    private fun short(u: User, host: String) =
        UserShort(u.username, u.displayName, avatarUrl(u, host), u.profileColor, u.bio, u.badges)

    private fun info(g: Group) = GroupInfo(g.id, g.name, g.creator.username, g.members.map { it.username }, g.createdAt)

    private fun group(id: Long?, me: User): Group =
        id?.let(groups::get)?.takeIf { me in it.members } ?: fail("Нет доступа к группе")

    private fun participants(m: Msg): Set<User> =
        m.groupId?.let { groups[it]?.members.orEmpty() } ?: setOfNotNull(m.from, m.to)

    private fun visible(m: Msg, u: User) = !m.deletedForAll && m.id !in u.hidden && u in participants(m)

    private fun imageUrl(m: Msg?, host: String) = m?.image?.let { "http://$host/files/$it" }

    private fun chat(m: Msg, host: String) = ChatMessage(
        fromUser = m.from.username, toUser = m.to?.username, groupId = m.groupId, text = m.text,
        timestamp = m.timestamp, imageUrl = imageUrl(m, host), fromUserBadges = m.from.badges, id = m.id,
        replyToId = m.replyTo?.id, replyToText = m.replyTo?.text, replyToUser = m.replyTo?.from?.username,
        replyToDisplayName = m.replyTo?.from?.displayName, replyToImageUrl = imageUrl(m.replyTo, host),
        fromUserEquippedBadge = m.from.equippedBadge,
    )

    private fun preview(m: Msg?) = when {
        m == null -> ""
        m.image != null -> "\uD83D\uDCF7 Фото"
        else -> m.text
    }

    /** Queues a push to every subscribed connection of [to]; [build] gets that connection's host. */
    private fun push(to: Collection<User>, build: (String) -> WsMessage) {
        for (c in conns) if (c.user in to) outbox += c to build(c.host)
    }

    private fun pushDialogUpdated(to: Collection<User>) = push(to) { WsMessage(type = "dialog_updated") }

    // ── actions ──────────────────────────────────────────────────────────────────────────────

    private fun handle(c: Conn, m: WsMessage): WsMessage {
        val reply = try {
            val me by lazy { m.token?.let(tokens::get) ?: fail("Сессия недействительна") }
            when (m.action ?: m.type) {
                "register" -> register(m, c.host)
                "login" -> {
                    val u = findUser(m.username)?.takeIf { it.password == m.password }
                        ?: fail("Неверный логин или пароль")
                    profile(u, c.host).copy(token = newToken(u))
                }
                "validate_token" -> profile(me, c.host)
                "subscribe" -> {
                    c.user = me
                    m.fcmToken?.let { me.fcmTokens += it }
                    WsMessage()
                }
                "unregister_fcm_token" -> {
                    m.fcmToken?.let { me.fcmTokens -= it }
                    WsMessage()
                }
                "get_dialogs" -> WsMessage(dialogs = dialogs(me, c.host))
                "get_messages" -> {
                    val peer = user(m.to_user)
                    val since = m.since_id ?: 0
                    val list = messages.values.filter {
                        it.groupId == null && it.id > since && visible(it, me) &&
                            (it.from === me && it.to === peer || it.from === peer && it.to === me)
                    }
                    WsMessage(messages = list.take(PAGE).map { chat(it, c.host) }, hasMore = list.size > PAGE)
                }
                "send_message" -> sendMessage(me, m, c.host, user(m.to_user), null)
                "send_group_message" -> sendMessage(me, m, c.host, null, group(m.groupId, me))
                "delete_message" -> deleteMessage(me, m)
                "search_users" -> {
                    val q = m.query.orEmpty().trim()
                    val found = if (q.isEmpty()) emptyList() else users.values
                        .filter { it !== me && (it.username.contains(q, true) || it.displayName.contains(q, true)) }
                        .sortedBy { it.username }.take(50)
                    WsMessage(users = found.map { short(it, c.host) })
                }
                "create_group" -> {
                    val name = m.name.orEmpty().trim()
                    ensure(name.isNotEmpty(), "Введите название группы")
                    val others = m.members.orEmpty().map(::user).filter { it !== me }
                    ensure(others.isNotEmpty(), "Выберите участников")
                    val g = Group(++lastGroupId, name, me, linkedSetOf(me).apply { addAll(others) }, now())
                    groups[g.id] = g
                    pushDialogUpdated(g.members)
                    WsMessage(group = info(g))
                }
                "get_group_info" -> group(m.groupId, me).let { g ->
                    WsMessage(group = info(g), users = g.members.map { short(it, c.host) })
                }
                "get_group_messages" -> {
                    val g = group(m.groupId, me)
                    val list = messages.values.filter { it.groupId == g.id && visible(it, me) }
                    WsMessage(messages = list.map { chat(it, c.host) }, hasMore = false)
                }
                "add_group_member" -> {
                    val g = group(m.groupId, me)
                    val u = user(m.username)
                    ensure(u !in g.members, "Уже в группе")
                    g.members += u
                    pushDialogUpdated(g.members)
                    WsMessage(group = info(g))
                }
                "remove_group_member" -> {
                    val g = group(m.groupId, me)
                    ensure(g.creator === me, "Только создатель может удалять участников")
                    val u = user(m.username)
                    ensure(u !== g.creator, "Нельзя удалить создателя группы")
                    ensure(u in g.members, "Пользователь не состоит в группе")
                    g.members -= u
                    pushDialogUpdated(g.members + u)
                    WsMessage(group = info(g))
                }
                "update_display_name" -> {
                    me.displayName = validName(m.displayName)
                    profile(me, c.host)
                }
                "update_username" -> {
                    val name = validUsername(m.newUsername)
                    checkFree(name, me)
                    me.username = name
                    profile(me, c.host)
                }
                "update_profile_color" -> {
                    ensure(COLOR.matches(m.profileColor.orEmpty()), "Некорректный цвет")
                    me.profileColor = m.profileColor!!
                    profile(me, c.host)
                }
                "update_bio" -> {
                    val bio = m.bio.orEmpty().trim()
                    ensure(bio.length <= 200, "Описание не длиннее 200 символов")
                    me.bio = bio
                    profile(me, c.host)
                }
                "set_equipped_badge" -> {
                    val badge = m.badge?.trim()?.takeIf { it.isNotEmpty() }
                    ensure(badge == null || badge in me.badges, "Нет такого значка")
                    me.equippedBadge = badge
                    profile(me, c.host)
                }
                "upload_avatar" -> {
                    me.avatar = decodeImage(m.avatarBase64)
                    WsMessage(avatarUrl = avatarUrl(me, c.host))
                }
                "update_contact_name" -> {
                    val u = user(m.targetUserId)
                    val name = validName(m.newName)
                    me.contacts[u.id] = name
                    WsMessage(contactName = name)
                }
                "get_contact" -> WsMessage(contactName = me.contacts[user(m.targetUserId).id])
                "get_user" -> profile(user(m.username), c.host)
                "get_user_status" -> user(m.username).let { u ->
                    if (u.showLastSeen) WsMessage(online = online(u), lastSeen = u.lastSeen) else WsMessage()
                }
                "get_common_groups" -> {
                    val u = user(m.username)
                    WsMessage(groups = groups.values.filter { me in it.members && u in it.members }.map(::info))
                }
                "update_show_last_seen" -> {
                    me.showLastSeen = m.showLastSeen ?: fail("Некорректный запрос")
                    profile(me, c.host)
                }
                "update_show_badges" -> {
                    me.showBadges = m.showBadges ?: fail("Некорректный запрос")
                    profile(me, c.host)
                }
                else -> fail("Неизвестное действие")
            }.copy(success = true)
        } catch (e: Exception) {
            if (e !is Fail) e.printStackTrace()
            outbox.clear()
            WsMessage(success = false, message = if (e is Fail) e.message else "Ошибка сервера")
        }
        return reply.copy(requestId = m.requestId)
    }

    private fun newToken(u: User) = UUID.randomUUID().toString().also { tokens[it] = u }

    private fun register(m: WsMessage, host: String): WsMessage {
        val name = validUsername(m.username)
        checkFree(name)
        val displayName = validName(m.displayName)
        ensure(!m.password.isNullOrEmpty(), "Введите пароль")
        val u = addUser(name, displayName, m.password!!, emptyList())
        return profile(u, host).copy(token = newToken(u))
    }

    private fun sendMessage(me: User, m: WsMessage, host: String, to: User?, group: Group?): WsMessage {
        val text = m.text.orEmpty()
        val image = m.imageBase64?.takeIf { it.isNotBlank() }?.let(::decodeImage)
        ensure(text.isNotBlank() || image != null, "Пустое сообщение")
        val replyTo = m.reply_to_id?.let { id -> messages[id]?.takeIf { visible(it, me) } ?: fail("Сообщение не найдено") }
        val id = ++lastMessageId
        val file = image?.let { bytes -> "$id.jpg".also { files[it] = bytes } }
        val msg = Msg(id, me, to, group?.id, text, now(), file, replyTo)
        messages[id] = msg
        push(participants(msg)) { h -> WsMessage(type = "new_message", chatMessage = chat(msg, h)) }
        return WsMessage(chatMessage = chat(msg, host))
    }

    private fun deleteMessage(me: User, m: WsMessage): WsMessage {
        val msg = (m.message_id ?: m.id)?.let { messages[it] }?.takeIf { visible(it, me) }
            ?: fail("Сообщение не найдено")
        if (m.for_all ?: m.forAll ?: false) {
            ensure(msg.from === me, "Удалить у всех можно только свои сообщения")
            msg.deletedForAll = true
            push(participants(msg)) {
                WsMessage(type = "message_deleted", action = "message_deleted", id = msg.id, message_id = msg.id,
                    groupId = msg.groupId)
            }
        } else {
            me.hidden += msg.id
        }
        return WsMessage()
    }

    private fun dialogs(me: User, host: String): List<DialogInfo> {
        val direct = messages.values.filter { it.groupId == null && (it.from === me || it.to === me) }
            .groupBy { if (it.from === me) it.to!! else it.from }
            .map { (peer, list) ->
                val last = list.lastOrNull { visible(it, me) }
                DialogInfo(
                    username = peer.username, displayName = me.contacts[peer.id] ?: peer.displayName,
                    lastMessage = preview(last), lastTimestamp = (last ?: list.last()).timestamp,
                    avatarUrl = avatarUrl(peer, host), profileColor = peer.profileColor, bio = peer.bio,
                    badges = peer.badges, equippedBadge = peer.equippedBadge, showBadges = peer.showBadges,
                    createdAt = peer.createdAt, online = peer.showLastSeen && online(peer),
                )
            }
        val inGroups = groups.values.filter { me in it.members }.map { g ->
            val last = messages.values.lastOrNull { it.groupId == g.id && visible(it, me) }
            DialogInfo(
                username = "group_${g.id}", displayName = g.name, lastMessage = preview(last),
                lastTimestamp = last?.timestamp ?: g.createdAt, groupId = g.id, isGroup = true, createdAt = g.createdAt,
            )
        }
        return (direct + inGroups).sortedByDescending { it.lastTimestamp }
    }
}

/** Runs the stand-in on port args[0] (default 8765) until the process is killed. */
fun main(args: Array<String>) {
    println(ChatServer().start(args.firstOrNull()?.toInt() ?: 8765))
    Thread.currentThread().join()
}
