/*
 * Passes the token straight to loadContactState and returns its result.
 */
package com.example.messapp

internal suspend fun UserProfileActivity.loadProfileLoadContactState(token: String) = loadContactState(token)
