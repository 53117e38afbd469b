package dev.fenbetra.emotion.game

// One pose sample: time plus hip and knee heights.

data class RunSample(val time: Float, val hip: Float, val left: Float, val right: Float)
