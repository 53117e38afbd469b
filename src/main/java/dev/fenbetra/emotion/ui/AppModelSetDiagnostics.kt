/*
 * Wraps an AppModel so a Boolean callback forwards its value to setDiagnostics.
 */
package dev.fenbetra.emotion.ui

import dev.fenbetra.emotion.data.AppModel

internal class AppModelSetDiagnostics(private val receiver: AppModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean): Unit = receiver.setDiagnostics(p1)
}
