/*
 * Turns an AppModel into a Boolean callback that forwards to setCpu.
 */
package dev.fenbetra.emotion.ui

import dev.fenbetra.emotion.data.AppModel

internal class AppModelSetCpu(private val receiver: AppModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean): Unit = receiver.setCpu(p1)
}
