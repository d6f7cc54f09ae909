package com.example.messapp

/**
 * Sorts newest first because b is compared to a.
 */
class BindLinksPageTimestampComparator : Comparator<UserProfileActivity.ProfileLink> {
    override fun compare(a: UserProfileActivity.ProfileLink, b: UserProfileActivity.ProfileLink): Int = compareValues(b.timestamp, a.timestamp)
}
