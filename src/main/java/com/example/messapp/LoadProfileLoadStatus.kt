/*
 * Passes the token straight to loadStatus and returns its result.
 */
package com.example.messapp

internal suspend fun UserProfileActivity.loadProfileLoadStatus(token: String) = loadStatus(token)
