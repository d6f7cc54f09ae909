/*
 * Orders common groups alphabetically by name, ignoring letter case under the device's default
 * locale.
 */
package com.example.messapp

import java.util.Locale

class LoadGroupsNameComparator : Comparator<UserProfileActivity.CommonGroup> {
    /**
     * Lowercasing both names makes "Alpha" and "alpha" compare as equal.
     */
    override fun compare(a: UserProfileActivity.CommonGroup, b: UserProfileActivity.CommonGroup): Int = compareValues(
        a.name.lowercase(Locale.getDefault()),
        b.name.lowercase(Locale.getDefault())
    )
}
