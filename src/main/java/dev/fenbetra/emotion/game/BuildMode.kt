/*
 * Lists the three modes the builder can run in.
 */
package dev.fenbetra.emotion.game

enum class BuildMode { FREE, BLUEPRINT, TOWER }
