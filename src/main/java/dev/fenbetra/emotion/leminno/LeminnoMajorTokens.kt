/*
 * Fixed opaque colors, given as ARGB longs, for surfaces, text, borders and focus.
 */
package dev.fenbetra.emotion.leminno

import androidx.compose.ui.graphics.Color

internal object LeminnoMajorTokens {
    val Surface = Color(0xFFFFFFFF)
    val Text = Color(0xFF0D0D11)
    val Muted = Color(0xFF4D5158)
    val SubtleBorder = Color(0xFFD7DBE0)
    val Focus = Color(0xFF3A6600)
}
