/*
 * Turns an AppModel into a Boolean callback whose argument goes to setSingleHand.
 */
package dev.fenbetra.emotion.ui

import dev.fenbetra.emotion.data.AppModel

internal class AppModelSetSingleHand(private val receiver: AppModel) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean): Unit = receiver.setSingleHand(p1)
}
