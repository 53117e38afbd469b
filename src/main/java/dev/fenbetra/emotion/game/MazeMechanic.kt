/*
 * Runs a tilt-maze game steered by body posture, with a ball in a unit square that rolls toward a
 * goal while avoiding walls and pits. reset snapshots a baseline pose and shoulder-to-hip depth,
 * and every later reading is measured as an offset from that snapshot. calibrate then runs two
 * stages: first a forward lean held for 420 ms, then a return to neutral held for 320 ms, each
 * needing at least 3 new samples. The first stage records the lean's sign and size. update turns
 * the sideways shift and the calibrated lean into smoothed tilt. It advances the ball in small
 * physics substeps, then checks pits and the goal and moves through LEVELS until the last one sets
 * complete.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

class MazeMechanic(emit: (GameEvent) -> Unit) : Mechanic(emit) {
    override val needsCalibration = true
    override val title get() = when (depthStage) {
        0 -> "LEAN TOWARD THE CAMERA"
        1 -> "RETURN TO NEUTRAL"
        else -> "MAZE ${levelIndex + 1} · ${level.name.uppercase()}"
    }
    override val hint get() = if (depthStage < 2) "Hold comfortably. Your forward lean is measured for this session." else "Lean left/right to steer. Forward lean rolls up; neutral rolls down."
    var levelIndex = 0; private set
    val level get() = LEVELS[levelIndex]
    var ball = level.start; private set
    var tiltX = 0f; private set
    var tiltY = 0f; private set
    var depthStage = 0; private set
    var pits = 0; private set
    /**
     * Stays null until reset runs, and update returns at once while it is null.
     */
    private var baseline: BodyBaseline? = null
    private var baseDepth = 0f
    private var held = 0f
    private var samples = 0
    private var respawn = 0f
    private var vx = 0f
    private var vy = 0f
    /**
     * These defaults apply only until stage 0 of calibration overwrites them.
     */
    private var forwardSign = -1f
    private var forwardMagnitude = 0.04f

    /**
     * Fills over the hold time of the current stage, e.g. held 210 in stage 0 gives 210/420 = 0.5;
     * it reads 0 once play starts.
     */
    override val progress: Float get() = if (depthStage < 2) (held / if (depthStage == 0) 420f else 320f).coerceIn(0f, 1f) else 0f

    // Average depth of the shoulders relative to the hips.
    private fun depth(frame: TrackingFrame) = (frame.pose[11].z + frame.pose[12].z - frame.pose[23].z - frame.pose[24].z) / 2f

    /**
     * Every offset is later measured against this frame, so resetting mid-game also re-centres the
     * controls.
     */
    override fun reset(frame: TrackingFrame) {
        complete = false
        baseline = BodyInterpreter().snapshot(frame)
        baseDepth = depth(frame)
        depthStage = 0; held = 0f; samples = 0
        levelIndex = 0; pits = 0; respawn = 0f
        resetBall(); clearInput()
    }

    override fun clearInput() { held = 0f; samples = 0; tiltX = 0f; tiltY = 0f }

    /**
     * Any frame outside the allowed range zeroes held and samples, so the pose must be kept
     * without a break. Example: d = -0.03 held for 420 ms over 3 samples sets forwardSign to -1
     * and forwardMagnitude to 0.03.
     */
    override fun calibrate(input: GameInput): Boolean {
        val d = depth(input.frame) - baseDepth
        val ok = if (depthStage == 0) abs(d) >= 0.024f else abs(d) <= 0.016f
        if (!ok) { held = 0f; samples = 0; return false }
        held += input.dtMs; if (input.newSample) samples++
        val required = if (depthStage == 0) 420f else 320f
        if (held >= required && samples >= 3) {
            if (depthStage == 0) {
                forwardSign = sign(d)
                // The 0.028 floor keeps a barely-passing lean such as 0.025 from becoming a tiny
                // divisor in update.
                forwardMagnitude = abs(d).coerceAtLeast(0.028f)
                depthStage = 1; held = 0f; samples = 0
            } else {
                depthStage = 2; held = 0f
                return true
            }
        }
        return false
    }

    private fun resetBall() { ball = level.start; vx = 0f; vy = 0f }

    override fun update(input: GameInput) {
        val base = baseline ?: return
        if (input.newSample) {
            val s = BodyInterpreter().snapshot(input.frame) ?: return
            // Averages the shoulder and hip shifts and scales by 28% of baseline width, with a
            // floor of 0.06. A width of 0.3 gives 0.084, so a shift of 0.042 maps to x = 0.5.
            val rawSide = (s.shoulder.x + s.hip.x - base.shoulder.x - base.hip.x) / 2f
            val baseWidth = (base.width * 0.28f).coerceAtLeast(0.06f)
            val x = (rawSide / baseWidth).coerceIn(-1f, 1f)
            // Multiplying by forwardSign makes the calibrated lean direction positive, and
            // dividing by forwardMagnitude makes the calibrated lean read as 1.
            val signedDepth = (depth(input.frame) - baseDepth) * forwardSign / forwardMagnitude
            val y = signedDepth.coerceIn(-0.35f, 1f)
            val targetX = stepDeadZone(x)
            val forward = stepDeadZone(y)
            // Neutral (0) gives -0.2, so the ball drifts the other way. 0.5 gives 0.4 and 1 gives
            // 1.0, while the lowest y of -0.35 gives about -0.35.
            val targetY = (max(0f, forward) * 1.2f - 0.2f + min(0f, forward) * 0.55f).coerceIn(-0.55f, 1f)
            // Moves 36% toward the target per new camera sample rather than per frame.
            tiltX = tiltX * 0.64f + targetX * 0.36f
            tiltY = tiltY * 0.64f + targetY * 0.36f
        }
        // Tilt keeps updating during the respawn pause (in ms), but physics and hit checks wait.
        if (respawn > 0f) { respawn -= input.dtMs; return }
        // Splits the frame into substeps of at most 12 ms, e.g. 30 ms gives 3 steps of seconds/3.
        val steps = ceil(input.dtMs / 12f).toInt().coerceAtLeast(1)
        repeat(steps) { stepPhysics(input.seconds / steps) }

        // A pit counts once the ball centre is within the pit radius plus 55% of RADIUS, and pits
        // are checked before the goal.
        if (level.pits.any { ball.distance(it.point) < it.radius + RADIUS * 0.55f }) {
            pits++
            emit(GameEvent(-80, "PIT · TRY AGAIN", false))
            resetBall(); respawn = 650f
        } else if (ball.distance(level.goal) < 0.065f) {
            emit(GameEvent(350, "MAZE CLEAR!"))
            if (levelIndex == LEVELS.lastIndex) complete = true
            else { levelIndex++; resetBall(); respawn = 650f }
        }
    }

    /**
     * Tilt accelerates the ball at 0.92 per unit and exp(-1.6 s) damps it, with each axis capped
     * at 0.42. Positive tiltY moves the ball toward smaller y.
     */
    private fun stepPhysics(seconds: Float) {
        vx = ((vx + tiltX * 0.92f * seconds) * exp(-seconds * 1.6f)).coerceIn(-0.42f, 0.42f)
        vy = ((vy - tiltY * 0.92f * seconds) * exp(-seconds * 1.6f)).coerceIn(-0.42f, 0.42f)
        ball = Point((ball.x + vx * seconds).coerceIn(RADIUS, 1f - RADIUS), (ball.y + vy * seconds).coerceIn(RADIUS, 1f - RADIUS))
        for (wall in level.walls) {
            // Clamping the centre into the rectangle finds the wall's closest point.
            val nearest = Point(ball.x.coerceIn(wall.x, wall.x + wall.w), ball.y.coerceIn(wall.y, wall.y + wall.h))
            val dx = ball.x - nearest.x; val dy = ball.y - nearest.y
            val dist = hypot(dx, dy)
            if (dist < RADIUS) {
                // A distance near zero means the centre is on or inside the rectangle, so no
                // normal exists.
                if (dist > 0.00001f) {
                    val nx = dx / dist; val ny = dy / dist
                    // Places the ball exactly RADIUS from the wall along the normal.
                    ball = Point(nearest.x + nx * RADIUS, nearest.y + ny * RADIUS)
                    val speed = vx * nx + vy * ny
                    // Only inward motion is changed: it drops 1.25× the normal part, so an inward
                    // -0.2 leaves as +0.05.
                    if (speed < 0f) { vx -= speed * nx * 1.25f; vy -= speed * ny * 1.25f }
                } else {
                    // Ball centre is inside the wall: push it out through the closest edge.
                    val distances = listOf(
                        abs(ball.x - wall.x), abs(ball.x - wall.x - wall.w),
                        abs(ball.y - wall.y), abs(ball.y - wall.y - wall.h)
                    )
                    // Order is left, right, top, bottom, and on a tie indexOf picks the first.
                    when (distances.indexOf(distances.min())) {
                        0 -> { ball = ball.copy(x = wall.x - RADIUS); vx = -abs(vx) * 0.25f }
                        1 -> { ball = ball.copy(x = wall.x + wall.w + RADIUS); vx = abs(vx) * 0.25f }
                        2 -> { ball = ball.copy(y = wall.y - RADIUS); vy = -abs(vy) * 0.25f }
                        else -> { ball = ball.copy(y = wall.y + wall.h + RADIUS); vy = abs(vy) * 0.25f }
                    }
                }
            }
        }
    }

    /**
     * Values under 0.10 become 0, and the rest is rescaled so 0.10–1 maps to 0–1. For example,
     * 0.55 gives 0.5.
     */
    private fun stepDeadZone(value: Float) = if (abs(value) < 0.10f) 0f else sign(value) * ((abs(value) - 0.10f) / 0.90f)

    companion object {
        // Ball radius in unit-square coordinates, also used to inset the bounds and the pit
        // tolerance.
        const val RADIUS = 0.026f
        // Each level lists name, start, goal, walls as x, y, w, h and pits as centre and radius.
        val LEVELS = listOf(
            MazeLevel(
                "Switchback", Point(0.12f, 0.84f), Point(0.86f, 0.16f),
                listOf(MazeWall(0.20f, 0.64f, 0.58f, 0.045f), MazeWall(0.18f, 0.38f, 0.56f, 0.045f), MazeWall(0.48f, 0.48f, 0.045f, 0.16f)),
                listOf(MazePit(Point(0.83f, 0.72f), 0.045f), MazePit(Point(0.18f, 0.26f), 0.042f))
            ),
            MazeLevel(
                "Zig Zag", Point(0.14f, 0.18f), Point(0.84f, 0.82f),
                listOf(MazeWall(0.22f, 0.28f, 0.045f, 0.46f), MazeWall(0.42f, 0.20f, 0.045f, 0.44f), MazeWall(0.62f, 0.36f, 0.045f, 0.46f), MazeWall(0.78f, 0.20f, 0.045f, 0.42f)),
                listOf(MazePit(Point(0.34f, 0.74f), 0.042f), MazePit(Point(0.56f, 0.26f), 0.040f))
            ),
            MazeLevel(
                "Final Bend", Point(0.12f, 0.82f), Point(0.86f, 0.18f),
                listOf(MazeWall(0.18f, 0.60f, 0.50f, 0.045f), MazeWall(0.64f, 0.40f, 0.045f, 0.25f), MazeWall(0.34f, 0.34f, 0.35f, 0.045f), MazeWall(0.34f, 0.18f, 0.045f, 0.20f)),
                listOf(MazePit(Point(0.78f, 0.72f), 0.045f), MazePit(Point(0.24f, 0.46f), 0.040f), MazePit(Point(0.54f, 0.22f), 0.040f))
            )
        )
    }
}
