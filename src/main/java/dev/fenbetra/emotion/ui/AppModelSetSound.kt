/*
 * Turns an AppModel into a Boolean callback that forwards to setSound.
 */
package dev.fenbetra.emotion.ui

import dev.fenbetra.emotion.data.AppModel

internal class AppModelSetSound(private val receiver: AppModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean): Unit = receiver.setSound(p1)
}
