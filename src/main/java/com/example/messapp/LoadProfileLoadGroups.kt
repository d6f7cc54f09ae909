/*
 * Passes the token straight to loadGroups and returns its result.
 */
package com.example.messapp

internal suspend fun UserProfileActivity.loadProfileLoadGroups(token: String) = loadGroups(token)
