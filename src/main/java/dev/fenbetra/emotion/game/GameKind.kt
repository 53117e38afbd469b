/*
 * Defines each game as an enum entry that binds an id, display title, tracking mode, description,
 * score label and round length in milliseconds. setupHint turns an entry into a camera-setup
 * instruction. ready checks a TrackingFrame against that game's visibility rule, so a caller can
 * tell when the player is framed well enough to start. ready picks its rule in a first-match when:
 * game-specific branches sit ahead of the generic hand rule, and pose games pass the hand branches
 * only because their mode is POSE.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.TrackingFrame
import dev.fenbetra.emotion.tracking.TrackingMode

/**
 * Entries that omit scoreLabel or roundMs take "points" and 30 000 ms. GOALKEEPER and BODY_DODGE
 * change the label, while BRICK_BUILDER (0) and TILT_MAZE (60 000) change the round length.
 */
enum class GameKind(
    val id: String,
    val title: String,
    val mode: TrackingMode,
    val description: String,
    val scoreLabel: String = "points",
    val roundMs: Int = 30_000
) {
    GOALKEEPER(
        "goalkeeper",
        "Goalkeeper",
        TrackingMode.HANDS,
        "Reach into the incoming shot",
        scoreLabel = "saves"
    ),
    HAND_MATCH("hand-match", "Hand Match", TrackingMode.HANDS, "Reach the matching zones and hold steady"),
    CATCH_RUSH("catch-rush", "Catch Rush", TrackingMode.HANDS, "Catch glowing orbs. Let bombs fall"),
    BALLOON("balloon-keep-up", "Balloon Keep-Up", TrackingMode.HANDS, "Pop a balloon upward and aim for bonus rings"),
    BRICK_BUILDER(
        "brick-builder",
        "Brick Builder",
        TrackingMode.HANDS,
        "Palm pointing, layers, blueprints and tower tests",
        roundMs = 0
    ),
    BODY_DODGE(
        "body-dodge",
        "Body Dodge",
        TrackingMode.POSE,
        "Lean, crouch and raise your hands",
        scoreLabel = "moves"
    ),
    SLICE_RUSH("slice-rush", "Slice Rush", TrackingMode.POSE, "Sweep a forearm through fruit. Avoid bombs"),
    RUN_RUSH("run-rush", "Run Rush", TrackingMode.POSE, "Alternate knee lifts to run along the trail"),
    HOLE_WALL("hole-in-the-wall", "Hole in the Wall", TrackingMode.POSE, "Match the approaching body silhouette"),
    FULL_BODY_KEEPER(
        "full-body-keeper",
        "Full-Body Keeper",
        TrackingMode.POSE,
        "Use your head, torso, arms and legs to save"
    ),
    TILT_MAZE("tilt-maze", "Tilt Maze", TrackingMode.POSE, "Lean to roll through three mazes", roundMs = 60_000),
    PINCH_POP("pinch-pop", "Pinch Pop", TrackingMode.HANDS, "Aim with your index finger. Pinch to pop glowing bubbles."),
    FINGER_TRAIL("finger-trail", "Finger Trail", TrackingMode.HANDS, "Trace the glowing route with your index finger."),
    HAND_SHAPES("hand-shapes", "Hand Shapes", TrackingMode.HANDS, "Copy the finger gesture shown on screen."),
    ORB_GRAB("orb-grab", "Orb Grab", TrackingMode.HANDS, "Pinch an orb, drag it across the screen and release into the goal."),
    STAR_TOUCH("star-touch", "Star Touch", TrackingMode.HANDS, "Move your index finger between glowing stars to score."),
    FINGER_DODGE("finger-dodge", "Finger Dodge", TrackingMode.HANDS, "Dodge moving hazards with your fingertip and collect rewards."),
    FINGER_MAZE("finger-maze", "Finger Maze", TrackingMode.HANDS, "Guide your index finger through an air maze."),
    GESTURE_SIMON("gesture-simon", "Gesture Memory", TrackingMode.HANDS, "Watch and recall a sequence of finger shapes.");

    /**
     * Computed on each access rather than stored. An entry added without its own branch gets the
     * generic full-body hint from else.
     */
    val setupHint: String
        get() = when (this) {
            GOALKEEPER, HAND_MATCH, CATCH_RUSH, BALLOON -> "Place the phone on a stand. Keep a palm visible."
            PINCH_POP -> "Place the phone on a stand. Show one open hand, then pinch thumb to index."
            FINGER_TRAIL -> "Show one open hand. Follow the glowing path with your index fingertip."
            HAND_SHAPES -> "Show one hand and copy the finger shapes on screen."
            ORB_GRAB -> "Show one hand. Pinch your fingers together to grab, drag and release."
            STAR_TOUCH -> "Show your index finger and reach toward the glowing star."
            FINGER_DODGE -> "Show your index finger; dodge red hazards and collect safe orbs."
            FINGER_MAZE -> "Point with your index finger and guide it through the broad maze."
            GESTURE_SIMON -> "Show one hand and repeat the shown gesture sequence."
            BRICK_BUILDER -> "Keep one palm visible. Hold the cursor still to place and choose controls."
            SLICE_RUSH -> "Keep at least one elbow and wrist visible. Stand in good light; no legs required."
            HOLE_WALL, BODY_DODGE -> "Frame your shoulders and hips. Keep your arms in view; knees are not required."
            RUN_RUSH -> "Step back until shoulders, hips and both knees are visible. Stand upright."
            TILT_MAZE -> "Keep shoulders and hips visible. Stand neutral, then follow the lean calibration."
            FULL_BODY_KEEPER -> "Step back until your head, torso, arms and ankles are visible."
            else -> "Keep shoulders, hips, wrists and knees visible. Stand upright."
        }

    /**
     * Builds a fresh set on every call. PINCH_POP and FINGER_MAZE are members, but ready matches
     * them earlier, so only the other six reach the fingerLandmarks check.
     */
    private fun needsFingerLandmarks(): Boolean = this in setOf(
        PINCH_POP,
        FINGER_TRAIL,
        HAND_SHAPES,
        ORB_GRAB,
        STAR_TOUCH,
        FINGER_DODGE,
        FINGER_MAZE,
        GESTURE_SIMON
    )

    fun ready(frame: TrackingFrame): Boolean {
        // Branch order matters because the first true condition wins. Pose lookups use getOrNull,
        // so if the pose list is shorter than an index the lookup yields null, which compares
        // unequal to true and fails instead of throwing. Visibility thresholds are 0.40 everywhere
        // except the RUN_RUSH knees at 0.45, and FULL_BODY_KEEPER also needs at least 10 pose
        // landmarks above 0.40.
        return when {
            // An empty hands list makes any return false, so no hand means not ready.
            this == PINCH_POP -> frame.hands.any { TrackingReadiness.pinchHand(it) }
            this == FINGER_MAZE -> frame.hands.any { TrackingReadiness.usableIndex(it) }
            mode == TrackingMode.HANDS && needsFingerLandmarks() -> TrackingReadiness.fingerLandmarks(frame)
            // Reached by HANDS games outside the finger set: GOALKEEPER, HAND_MATCH, CATCH_RUSH,
            // BALLOON and BRICK_BUILDER, which need only one palm above 0.40.
            mode == TrackingMode.HANDS -> frame.hands.any { it.palm.visible(0.40f) }
            // Pose landmarks: one elbow/wrist pair must be fully visible
            this == SLICE_RUSH -> listOf(listOf(13, 15), listOf(14, 16)).any { side ->
                side.all { frame.pose.getOrNull(it)?.visible(0.40f) == true }
            }
            // bodyVisible is the whole rule here, and TILT_MAZE applies the same check in its own
            // branch below.
            this == HOLE_WALL || this == BODY_DODGE -> frame.bodyVisible()
            // Both knees must be visible
            this == RUN_RUSH -> frame.bodyVisible() &&
                listOf(25, 26).all { frame.pose.getOrNull(it)?.visible(0.45f) == true }
            this == TILT_MAZE -> frame.bodyVisible()
            // Enough landmarks overall, plus at least one wrist and one ankle
            this == FULL_BODY_KEEPER -> frame.bodyVisible() &&
                frame.pose.count { it.visible(0.40f) } >= 10 &&
                listOf(15, 16).any { frame.pose.getOrNull(it)?.visible(0.40f) == true } &&
                listOf(27, 28).any { frame.pose.getOrNull(it)?.visible(0.40f) == true }
            else -> frame.setupBodyVisible()
        }
    }
}
