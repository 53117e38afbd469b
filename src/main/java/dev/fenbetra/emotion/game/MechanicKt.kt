/*
 * Builds the mechanic for a game kind and supplies small point geometry helpers.
 */
@file:JvmName("MechanicKt")

package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point
import kotlin.math.hypot
import kotlin.random.Random

/**
 * Returns null for GOALKEEPER, and for BODY_DODGE unless mode is SEQUENCE. mode also switches
 * hurdles on for RUN_RUSH.
 */
fun createMechanic(kind: GameKind, mode: GameMode, singleHand: Boolean, random: Random, emit: (GameEvent) -> Unit): Mechanic? = when (kind) {
    GameKind.HAND_MATCH -> HandMatchMechanic(singleHand, random, emit)
    GameKind.CATCH_RUSH -> CatchMechanic(random, emit)
    GameKind.BALLOON -> BalloonMechanic(emit)
    GameKind.BRICK_BUILDER -> BuilderMechanic(emit)
    GameKind.SLICE_RUSH -> SliceMechanic(random, emit)
    GameKind.RUN_RUSH -> RunMechanic(hurdles = mode == GameMode.HURDLES, emit)
    GameKind.HOLE_WALL -> WallMechanic(random, emit)
    GameKind.FULL_BODY_KEEPER -> FullKeeperMechanic(random, emit)
    GameKind.TILT_MAZE -> MazeMechanic(emit)
    GameKind.PINCH_POP -> PinchPopMechanic(random, emit)
    GameKind.FINGER_TRAIL -> FingerTrailMechanic(emit)
    GameKind.HAND_SHAPES -> HandShapesMechanic(random, emit)
    GameKind.ORB_GRAB -> OrbGrabMechanic(random, emit)
    GameKind.STAR_TOUCH -> StarTouchMechanic(random, emit)
    GameKind.FINGER_DODGE -> FingerDodgeMechanic(random, emit)
    GameKind.FINGER_MAZE -> FingerMazeMechanic(emit)
    GameKind.GESTURE_SIMON -> GestureSimonMechanic(random, emit)
    GameKind.BODY_DODGE -> if (mode == GameMode.SEQUENCE) SequenceMechanic(random, emit) else null
    GameKind.GOALKEEPER -> null
}

/**
 * Projects the point onto segment ab with x scaled by aspect and clamps t to 0..1. A segment with
 * squared length under 1e-6 measures to a. Example: a (0,0), b (1,0), point (0.5,0.2) gives t =
 * 0.5 and a distance of 0.2, while point (2,0) clamps to b and gives 1.
 */
fun segmentDistance(point: Point, a: Point, b: Point, aspect: Float = 1f): Float {
    val abx = (b.x - a.x) * aspect; val aby = b.y - a.y
    val lengthSquared = abx * abx + aby * aby
    val t = if (lengthSquared < 0.000001f) 0f else ((((point.x - a.x) * aspect) * abx + (point.y - a.y) * aby) / lengthSquared).coerceIn(0f, 1f)
    return hypot((point.x - a.x - (b.x - a.x) * t) * aspect, point.y - a.y - aby * t)
}

fun lerp(a: Point, b: Point, t: Float) = Point(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
/**
 * Keeps the lower confidence, so the midpoint is only as confident as its weaker input.
 */
fun average(a: Point, b: Point) = Point((a.x + b.x) / 2f, (a.y + b.y) / 2f, minOf(a.confidence, b.confidence), (a.z + b.z) / 2f)
