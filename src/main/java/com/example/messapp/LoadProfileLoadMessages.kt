/*
 * Passes the token straight to loadMessages and returns its result.
 */
package com.example.messapp

internal suspend fun UserProfileActivity.loadProfileLoadMessages(token: String) = loadMessages(token)
