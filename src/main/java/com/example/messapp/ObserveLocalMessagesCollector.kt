/*
 * Takes each snapshot of stored messages for this chat and rebuilds the activity's message list
 * from it. It then decides how to scroll. On the first non-empty snapshot it restores the saved
 * position. On later snapshots it either jumps to the bottom or reapplies the anchor captured
 * before the list changed. Scroll actions are posted to the RecyclerView, so they run after the
 * adapter refresh.
 */
package com.example.messapp

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveLocalMessagesCollector(private val activity: ChatActivity) : FlowCollector<List<LocalMessage>>
{
    override suspend fun emit(localMessages: List<LocalMessage>)
    {
        // An empty snapshot leaves initialScrollDone unset, so the next non-empty snapshot still
        // counts as the initial load.
        if (localMessages.isEmpty())
        {
            activity.messages.clear()
            activity.adapter?.refresh()
            activity.updateScrollDownButton()
            return
        }
        val isInitialLoad = !activity.initialScrollDone
        // The anchor and the near-bottom state are read before the list is replaced below.
        val anchorBeforeUpdate = if (isInitialLoad) null else activity.captureScrollAnchor()
        val wasNearBottomBeforeUpdate = if (isInitialLoad) true else activity.isNearBottom()
        val oldSize = activity.messages.size
        // True when the newest stored message was sent by this user.
        val lastSentFromMe = localMessages.lastOrNull()?.fromUser == activity.myUsername
        activity.messages.clear()
        activity.messages.addAll(localMessages.map { localMessage ->
            ChatMessage(
                fromUser = localMessage.fromUser,
                toUser = if (localMessage.fromUser == activity.myUsername) activity.otherUsername else activity.myUsername,
                text = localMessage.text,
                timestamp = localMessage.timestamp,
                imageUrl = localMessage.imageUrl,
                id = localMessage.serverId,
                replyToId = localMessage.replyToId,
                replyToText = localMessage.replyToText,
                replyToUser = localMessage.replyToUser,
                replyToDisplayName = localMessage.replyToDisplayName,
                replyToImageUrl = localMessage.replyToImageUrl
            )
        })
        activity.adapter?.refresh()
        if (isInitialLoad)
        {
            activity.initialScrollDone = true
            activity.recyclerView.post {
                activity.restoreScrollPosition()
                activity.updateScrollDownButton()
            }
        }
        else
        {
            // Example: 20 messages become 21. If the view was near the bottom or the new last
            // message is mine, it scrolls down; otherwise the old anchor is reapplied. A shrink
            // from 21 to 20 never forces a scroll.
            val newItemAdded = activity.messages.size > oldSize
            val shouldScrollToBottom = newItemAdded && (wasNearBottomBeforeUpdate || lastSentFromMe)
            activity.recyclerView.post {
                if (shouldScrollToBottom)
                {
                    activity.scrollToBottom()
                }
                else
                {
                    activity.applyScrollAnchor(anchorBeforeUpdate)
                    activity.updateScrollDownButton()
                }
            }
        }
    }
}
