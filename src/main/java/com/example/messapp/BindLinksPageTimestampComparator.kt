package com.example.messapp

import java.util.Comparator

/**
 * Sorts newest first because b is compared to a; every element must be a ProfileLink.
 */
class BindLinksPageTimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as com.example.messapp.UserProfileActivity.ProfileLink).timestamp,
        (a as com.example.messapp.UserProfileActivity.ProfileLink).timestamp
    )
}
