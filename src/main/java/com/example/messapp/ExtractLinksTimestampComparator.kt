package com.example.messapp

/**
 * Sorts newest first because b is compared to a.
 */
class ExtractLinksTimestampComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(b.timestamp, a.timestamp)
}
