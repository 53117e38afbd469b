/*
 * Lists the age groups a user can pick, each with a display label.
 */
package dev.fenbetra.emotion.ads

enum class AdAudience(val label: String) {
    CHILD("Under 13"),
    TEEN("13–17"),
    ADULT("18 or older"),
    UNKNOWN("Prefer not to say");

    companion object {
        /**
         * A null or unrecognised stored name falls back to UNKNOWN.
         */
        fun fromStored(value: String?): AdAudience =
            entries.firstOrNull { it.name == value } ?: UNKNOWN
    }
}
