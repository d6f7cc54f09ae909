/*
 * Passes the token straight to refreshUser and returns its result.
 */
package com.example.messapp

internal suspend fun UserProfileActivity.loadProfileRefreshUser(token: String) = refreshUser(token)
