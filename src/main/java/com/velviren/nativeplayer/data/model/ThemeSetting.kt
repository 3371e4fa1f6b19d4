/*
 * Theme modes with display labels.
 */
package com.velviren.nativeplayer.data.model

enum class ThemeSetting(val label: String) {
    System("System"),
    Light("Light"),
    Dark("Dark"),
    ;

    companion object {
        /**
         * Matches names ignoring case; null or unknown values fall back to System.
         */
        fun parse(value: String?): ThemeSetting {
            return ThemeSetting.entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: System
        }
    }
}
