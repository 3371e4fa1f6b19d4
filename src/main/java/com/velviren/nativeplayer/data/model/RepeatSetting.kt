/*
 * Repeat modes with display labels.
 */
package com.velviren.nativeplayer.data.model

enum class RepeatSetting(val label: String) {
    Off("Off"),
    All("Repeat all"),
    One("Repeat one"),
    ;

    companion object {
        /**
         * Matches names ignoring case; null or unknown values fall back to Off.
         */
        fun parse(value: String?): RepeatSetting {
            return RepeatSetting.entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: Off
        }
    }
}
