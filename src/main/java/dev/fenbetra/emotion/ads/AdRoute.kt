/*
 * The possible results of adRoute: no ads, a direct Google banner, or LevelPlay for adults.
 */
package dev.fenbetra.emotion.ads

enum class AdRoute { OFF, DIRECT_GOOGLE_BANNER, ADULT_LEVELPLAY }
