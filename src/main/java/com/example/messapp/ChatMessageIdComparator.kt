/*
 * Orders chat messages by ascending id, with a missing id sorted last as Long.MAX_VALUE.
 */
package com.example.messapp

class ChatMessageIdComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int =
        compareValues(a.id ?: Long.MAX_VALUE, b.id ?: Long.MAX_VALUE)
}
