package com.example.messapp

import java.util.Comparator
import java.util.Locale

/**
 * Sorts by name ascending, ignoring case, using the device's default locale for lowercasing.
 */
class LoadGroupsNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as com.example.messapp.UserProfileActivity.CommonGroup).name.lowercase(Locale.getDefault()),
        (b as com.example.messapp.UserProfileActivity.CommonGroup).name.lowercase(Locale.getDefault())
    )
}
