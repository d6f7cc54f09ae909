/*
 * Keeps a local store of one-to-one messages for each signed-in user and peer, and fills it from
 * the server through MessagingClient. init must run first: it sets the database and context, and
 * it starts the push listeners once. A sync reads a per-user, per-peer cursor from preferences,
 * fetches the newer messages, inserts those whose server id is not yet stored, and moves the
 * cursor forward. Sending and deleting go to the server first and change local rows only when the
 * server reports success. Each change puts the peer's name on changes, or an empty string when any
 * dialog may be affected.
 */
package com.example.messapp

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * Локальная база личных сообщений с синхронизацией через сервер.
 */
object ChatRepository {

    private const val TAG = "ChatRepo"
    /**
     * Used only when the server omits hasMore: a reply with this many messages or more is treated
     * as possibly cut off.
     */
    private const val MAX_SYNC_MESSAGES = 1000
    /**
     * Repair runs only while the stored "version" is lower than this value, so raising it makes
     * repair run once more.
     */
    private const val REPAIR_VERSION = 1

    /**
     * Created once in init; dao() fails until then.
     */
    private var db: LocalDb? = null
    /**
     * Holds only the application context, which outlives any single activity.
     */
    private var appContext: Context? = null
    /**
     * Stops a second init from starting the push listeners again.
     */
    private var started = false
    /**
     * SupervisorJob keeps one failed child, such as a crashing collector, from cancelling the
     * others; the work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Канал событий «что-то изменилось в диалоге X». */
    private val _changes = MutableSharedFlow<String>(extraBufferCapacity = 32)
    /**
     * There is no replay, so an event emitted while nobody collects is lost. The buffer of 32 lets
     * tryEmit succeed without suspending; once it is full, tryEmit returns false and the event is
     * dropped.
     */
    val changes: SharedFlow<String> = _changes.asSharedFlow()

    /**
     * Synchronized so concurrent first calls create the database and start the listeners only
     * once; later calls only refresh appContext.
     */
    @Synchronized
    fun init(context: Context) {
        val app = context.applicationContext
        appContext = app
        if (db == null) db = LocalDb.create(app)
        if (!started) {
            started = true
            listenForPushes()
            // Two listeners run side by side: one assigns MessagingClient.pushListener, and the
            // other collects incomingFlow in this object's scope.
            listenForPushes(scope)
        }
    }

    /**
     * Подключается к серверу и подписывается через сохранённый JWT/FCM-токен,
     * если соединение ещё не установлено.
     *
     * Возвращает true, если к моменту выхода соединение готово к работе.
     */
    suspend fun ensureReady(context: Context): Boolean {
        // init comes first so dao() works even when this is the first call into the repository.
        init(context)
        val session = SessionManager(context.applicationContext)
        val jwt = session.getToken() ?: return false
        if (jwt.isBlank()) return false
        // An existing connection is reused; otherwise the result of connecting becomes the return
        // value.
        if (MessagingClient.isConnected()) return true
        return MessagingClient.connectAndSubscribe(jwt, session.getFcmToken())
    }

    /**
     * Throws IllegalStateException when init has not run.
     */
    internal fun dao(): LocalMessageDao = (db ?: error("ChatRepository.init(context) не вызван")).messages()
    /**
     * The name is trimmed and lowercased, so "Alice " and "alice" share the same rows; a blank or
     * missing name gives null.
     */
    internal fun myUsername(): String? = appContext?.let { SessionManager(it).getUsername()?.trim()?.lowercase()?.takeIf { name -> name.isNotBlank() } }

    /**
     * The !! throws if init has not run.
     */
    private fun cursorPrefs() = appContext!!.getSharedPreferences("chat_sync", Context.MODE_PRIVATE)
    /**
     * For me "alice" and peer "bob" the key is "cursor_alice_bob"; the peer name is used as given,
     * without normalizing.
     */
    private fun cursorKey(me: String, peer: String) = "cursor_${me}_$peer"

    // ── Чтение ────────────────────────────────────────────────────────────

    /** Поток локальной истории для комнаты диалога. Не зависит от сети. */
    fun observe(peer: String): Flow<List<LocalMessage>> {
        // With no signed-in user the flow emits one empty list instead of failing.
        val me = myUsername() ?: return flowOf(emptyList())
        return dao().observe(me, peer)
    }

    /** Превью для строки списка диалогов: последнее локальное сообщение. */
    suspend fun previewFor(peer: String): String? {
        val me = myUsername() ?: return null
        val last = dao().last(me, peer) ?: return null
        // Any message with a non-blank image shows a fixed photo label instead of its text.
        return if (!last.imageUrl.isNullOrBlank()) "\uD83D\uDCF7 Фото" else last.text
    }

    /**
     * Накладывает локальное превью на личные диалоги, для которых оно есть;
     * групповые превью остаются серверными.
     */
    suspend fun withLocalPreviews(dialogs: List<DialogInfo>): List<DialogInfo> =
        dialogs.map { d ->
            if (d.isGroup) d
            else previewFor(d.username)?.let { d.copy(lastMessage = it) } ?: d
        }

    /** Pull с сервера до актуального состояния. Идемпотентно. */
    suspend fun sync(peer: String) {
        // The success flag is discarded. Repeated calls add nothing twice, because ingest skips
        // server ids that are already stored.
        syncLocked(peer)
    }

    /**
     * Догоняет с сервера только устаревшие личные диалоги.
     * Если последнее локальное сообщение не старше серверной метки диалога, ничего не трогаем.
     */
    suspend fun syncOutdated(dialogs: List<DialogInfo>) {
        val me = myUsername() ?: return
        for (d in dialogs) {
            if (d.isGroup) continue
            val local = dao().last(me, d.username)
            // Example: local timestamp 1000 and server timestamp 1200 means a sync; equal values
            // mean a skip. A dialog with no local messages is always synced.
            if (local != null && local.timestamp >= d.lastTimestamp) continue
            // Failures are swallowed per dialog, so one bad peer does not stop the loop.
            runCatching { sync(d.username) }
        }
    }

    /** Догоняет с сервером всех известных peer-ов. */
    internal suspend fun syncAllKnown() {
        val me = myUsername() ?: return
        // Only peers that already have local rows are covered, so a brand-new dialog is not
        // fetched here.
        for (p in dao().peers(me)) runCatching { sync(p) }
    }

    private suspend fun syncLocked(peer: String): Boolean {
        val me = myUsername() ?: return false
        // Returns false without contacting the server when there is no user or no non-blank token.
        val token = appContext?.let { SessionManager(it).getToken() }?.takeIf { it.isNotBlank() } ?: return false
        val sp = cursorPrefs()
        // A missing cursor is 0, which asks for the history from the start.
        val after = sp.getLong(cursorKey(me, peer), 0L)
        val resp = MessagingClient.send(
            WsMessage(action = "get_messages", token = token, to_user = peer, since_id = after)
        )
        if (resp.success != true) return false
        // Rows without an id sort first and are then skipped by the loop.
        val serverRows = resp.messages.orEmpty().sortedBy { it.id }
        var changed = false
        var maxId = after
        // maxId includes ids that were already stored. With after = 10 and rows 11, 12 (already
        // stored) and 15, the cursor becomes 15.
        for (cm in serverRows) {
            val sid = cm.id ?: continue
            if (ingest(me, peer, cm, sid)) changed = true
            if (sid > maxId) maxId = sid
        }
        // The cursor only moves forward; apply writes it asynchronously.
        if (maxId > after) sp.edit().putLong(cursorKey(me, peer), maxId).apply()
        // Observers are told only when at least one new row was inserted.
        if (changed) _changes.tryEmit(peer)
        return true
    }

    private suspend fun ingest(me: String, peer: String, cm: ChatMessage, serverId: Long): Boolean {
        // Deduplicates by server id within this owner and peer.
        if (dao().count(me, peer, serverId) > 0) return false
        val local = LocalMessage(
            owner = me,
            peer = peer,
            serverId = serverId,
            fromUser = cm.fromUser,
            text = cm.text,
            imageUrl = cm.imageUrl,
            timestamp = cm.timestamp,
            replyToId = cm.replyToId,
            replyToText = cm.replyToText,
            replyToUser = cm.replyToUser,
            replyToDisplayName = cm.replyToDisplayName,
            replyToImageUrl = cm.replyToImageUrl,
            fromUserEquippedBadge = cm.fromUserEquippedBadge
        )
        // A result of -1 is taken to mean that no row was added.
        return dao().insert(local) != -1L
    }

    // ── Запись ────────────────────────────────────────────────────────────

    /**
     * Отправляет сообщение на сервер; в локальную БД оно пишется только после того,
     * как сервер подтвердил приём.
     */
    suspend fun sendText(peer: String, text: String, replyToId: Long? = null): SendResult {
        val me = myUsername() ?: return SendResult(false, "Нет активной сессии")
        val token = appContext?.let { SessionManager(it).getToken() }?.takeIf { it.isNotBlank() }
            ?: return SendResult(false, "Сессия истекла")

        // Сначала подтягиваем историю диалога с сервера.
        syncLocked(peer)

        // The sync result is ignored, so the send goes ahead even if the sync failed.
        val resp = MessagingClient.send(
            WsMessage(
                action = "send_message",
                token = token,
                to_user = peer,
                text = text,
                reply_to_id = replyToId
            )
        )
        if (resp.success != true) return SendResult(false, resp.message ?: "Ошибка отправки")
        val st = resp.chatMessage
        val serverId = st?.id
        // The server accepted the message but echoed nothing usable, so nothing is stored now; the
        // row arrives with a later sync.
        if (st == null || serverId == null) return SendResult(true)

        // The cursor is not advanced. The next sync fetches this id again, and ingest skips it
        // because it is already stored.
        dao().insert(
            LocalMessage(
                owner = me,
                peer = peer,
                serverId = serverId,
                fromUser = me,
                text = text,
                imageUrl = null,
                timestamp = st.timestamp,
                replyToId = st.replyToId,
                replyToText = st.replyToText,
                replyToUser = st.replyToUser,
                replyToDisplayName = st.replyToDisplayName,
                replyToImageUrl = st.replyToImageUrl,
                fromUserEquippedBadge = st.fromUserEquippedBadge
            )
        )
        _changes.tryEmit(peer)
        return SendResult(true)
    }

    /**
     * Local rows are marked deleted only after the server confirms.
     */
    suspend fun deleteMessage(peer: String, serverId: Long, forAll: Boolean): SendResult {
        val me = myUsername() ?: return SendResult(false, "Нет активной сессии")
        val token = appContext?.let { SessionManager(it).getToken() }?.takeIf { it.isNotBlank() }
            ?: return SendResult(false, "Сессия истекла")
        val resp = MessagingClient.send(
            WsMessage(action = "delete_message", token = token, message_id = serverId, for_all = forAll)
        )
        if (resp.success != true) return SendResult(false, resp.message ?: "Не удалось удалить сообщение")
        // forAll marks the id deleted for every peer of this owner; otherwise only this dialog's
        // row is marked.
        if (forAll) dao().markDeletedEverywhere(me, serverId) else dao().markDeleted(me, peer, serverId)
        _changes.tryEmit(peer)
        return SendResult(true)
    }

    suspend fun markMessageDeleted(serverId: Long) {
        val me = myUsername() ?: return
        dao().markDeletedEverywhere(me, serverId)
        // The peer is unknown here, so an empty string is emitted, and collectors must treat it as
        // "any dialog".
        _changes.tryEmit("")
    }

    /**
     * Один раз сверяет локальные сообщения каждого диалога с полным списком на сервере
     * и помечает удалёнными те, которых на сервере уже нет.
     */
    suspend fun repairDeletedMessagesOnce() {
        val prefs = appContext?.getSharedPreferences("chat_repair", Context.MODE_PRIVATE) ?: return
        if (prefs.getInt("version", 0) >= REPAIR_VERSION) return
        // When offline it returns before saving the version, so a later call tries again.
        if (!MessagingClient.isConnected()) return
        val me = myUsername() ?: return
        // The version is saved even if some peers failed, and those peers are not retried.
        for (peer in dao().peers(me)) runCatching { reconcileDeleted(me, peer) }
        prefs.edit().putInt("version", REPAIR_VERSION).apply()
    }

    /**
     * Compares the full server history from id 0 with every local row of this dialog.
     */
    private suspend fun reconcileDeleted(me: String, peer: String) {
        val token = appContext?.let { SessionManager(it).getToken() } ?: return
        val localBefore = dao().all(me, peer)
        if (localBefore.isEmpty()) return
        val resp = MessagingClient.send(WsMessage(action = "get_messages", token = token, to_user = peer, since_id = 0))
        if (resp.success != true) return
        val serverMessages = resp.messages ?: return
        // Stops when the server list may be partial. With hasMore missing and exactly 1000
        // messages, nothing is marked, since locals beyond the list would be wrongly flagged.
        if (resp.hasMore == true || (resp.hasMore == null && serverMessages.size >= MAX_SYNC_MESSAGES)) return
        val serverIds = serverMessages.mapNotNull { it.id }.toSet()
        val deleted = localBefore.map { it.serverId }.filterNot(serverIds::contains).distinct()
        if (deleted.isEmpty()) return
        // Each DAO call gets at most 500 ids: 1200 ids become calls of 500, 500 and 200.
        for (part in deleted.chunked(500)) dao().markDeletedByIds(me, peer, part)
        _changes.tryEmit(peer)
    }

    // ── Связка push-ивентов в локальную базу ──────────────────────────────

    fun listenForPushes(scope: CoroutineScope) {
        // Collects until the given scope is cancelled; each handler launches a child so slow syncs
        // do not block collection.
        scope.launch {
            MessagingClient.incomingFlow
                .collect { m ->
                    when (m.type) {
                        "new_message" -> m.chatMessage?.let { msg ->
                            // group messages are not synced here
                            if (msg.groupId != null) return@let
                            val me = myUsername() ?: return@let
                            val peer = if (msg.fromUser == me) msg.toUser else msg.fromUser
                            // The pushed message is not inserted directly. A sync fetches it, so
                            // the cursor and deduplication stay consistent.
                            if (!peer.isNullOrBlank()) launch { runCatching { sync(peer) } }
                        }
                        "dialog_updated" -> launch { runCatching { syncAllKnown() } }
                        "message_deleted" -> m.id?.let { deletedId ->
                            if (m.groupId != null) return@let
                            // Marks the id deleted, then re-syncs every known peer; with no
                            // signed-in user it stops after the marking.
                            launch {
                                runCatching {
                                    markMessageDeleted(deletedId)
                                    val me = myUsername() ?: return@launch
                                    dao().peers(me).forEach { sync(it) }
                                }
                            }
                        }
                        else -> { }
                    }
                }
        }
    }

    /** Слушает push-события сервера и применяет удаления сообщений к локальной базе. */
    private fun listenForPushes() {
        // The coroutine only assigns the callback; pushListener holds one listener, so this
        // replaces any listener set earlier.
        scope.launch {
            MessagingClient.pushListener = pushListener@{ event ->
                when (event.action) {
                    "message_deleted" -> {
                        val id = event.message_id ?: return@pushListener
                        markMessageDeleted(id)
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * error holds user-facing text and is null on success.
     */
    data class SendResult(val ok: Boolean, val error: String? = null)
}
