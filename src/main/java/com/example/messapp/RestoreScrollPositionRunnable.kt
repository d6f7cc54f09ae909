/*
 * Runs the chat activity's scroll-down button refresh and does nothing else.
 */
package com.example.messapp

internal class RestoreScrollPositionRunnable(private val activity: ChatActivity) : Runnable
{
    override fun run()
    {
        activity.updateScrollDownButton()
    }
}
