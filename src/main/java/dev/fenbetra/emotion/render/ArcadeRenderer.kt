/*
 * Draws the on-screen overlay for each arcade mechanic onto an Android Canvas, using state read
 * from the mechanic object. draw picks one branch by the mechanic's runtime type. Each branch
 * builds its scene from a small set of private helpers: circle, rect, line, text, orb, skeleton
 * and net. The builder game has its own pair of methods, drawBuilder and drawBuilderBrick, which
 * share one fixed 6×4 grid geometry. Positions are fractions of a FrameViewport, while sizes,
 * radii and stroke widths are fractions of its height. All helpers share one Paint and one Path,
 * so every helper sets the paint fields it needs before it draws.
 */
package dev.fenbetra.emotion.render

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import dev.fenbetra.emotion.game.BalloonMechanic
import dev.fenbetra.emotion.game.Brick
import dev.fenbetra.emotion.game.BuildMode
import dev.fenbetra.emotion.game.BuilderControl
import dev.fenbetra.emotion.game.BuilderMechanic
import dev.fenbetra.emotion.game.BodyAction
import dev.fenbetra.emotion.game.CatchMechanic
import dev.fenbetra.emotion.game.FingerDodgeMechanic
import dev.fenbetra.emotion.game.FingerMazeMechanic
import dev.fenbetra.emotion.game.FingerTrailMechanic
import dev.fenbetra.emotion.game.FullKeeperMechanic
import dev.fenbetra.emotion.game.GestureSimonMechanic
import dev.fenbetra.emotion.game.HandMatchMechanic
import dev.fenbetra.emotion.game.HandShape
import dev.fenbetra.emotion.game.HandShapesMechanic
import dev.fenbetra.emotion.game.MazeMechanic
import dev.fenbetra.emotion.game.Mechanic
import dev.fenbetra.emotion.game.OrbGrabMechanic
import dev.fenbetra.emotion.game.PinchPopMechanic
import dev.fenbetra.emotion.game.RunMechanic
import dev.fenbetra.emotion.game.SequenceMechanic
import dev.fenbetra.emotion.game.SliceMechanic
import dev.fenbetra.emotion.game.StarTouchMechanic
import dev.fenbetra.emotion.game.WallMechanic
import dev.fenbetra.emotion.tracking.FrameViewport
import dev.fenbetra.emotion.tracking.HandSide
import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame

/**
 * Holds no game state of its own, only drawing tools and a fixed palette, so one instance can draw
 * any mechanic on every frame.
 */
class ArcadeRenderer {
    /**
     * Shared by every helper. Each helper overwrites colour, style and stroke width before
     * drawing. strokeCap, textAlign and isFakeBoldText are set by line and text and stay set for
     * every later draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused for the road trapezoid and the balloon string, and reset before each use.
     */
    private val path = Path()
    private val lime = Color.rgb(74, 216, 174)
    private val aqua = Color.rgb(126, 175, 247)
    private val red = Color.rgb(244, 98, 111)
    private val gold = Color.rgb(255, 199, 122)

    /**
     * The when is used as a statement, so a Mechanic subtype with no branch draws nothing. frame
     * is read only through skeleton, by the wall, keeper and sequence branches. A null frame just
     * leaves out the body lines.
     */
    fun draw(canvas: Canvas, v: FrameViewport, game: Mechanic, frame: TrackingFrame?) {
        when (game) {
            is CatchMechanic -> {
                // No item means nothing is drawn except the streak text.
                game.item?.let { orb(canvas, v, it, 0.052f, game.bomb, lime) }
                text(canvas, v, "STREAK ${game.streak}", Point(0.86f, 0.88f), 0.035f, aqua)
            }
            is SliceMechanic -> {
                // The fruit colour is used directly as an index into colors, so it must lie in
                // 0..5. drawBuilderBrick wraps its index instead.
                game.fruits.forEach { orb(canvas, v, it.point, it.radius, it.bomb, colors[it.color]) }
                // Each blade is a line from elbow to tip with a white dot on the wrist.
                game.blades.forEach { line(canvas, v, it.elbow, it.tip, aqua, 0.025f); circle(canvas, v, it.wrist, 0.022f, Color.WHITE) }
                text(canvas, v, "COMBO ${game.combo}", Point(0.88f, 0.87f), 0.035f, gold)
            }
            is BuilderMechanic -> drawBuilder(canvas, v, game)
            is RunMechanic -> {
                // Ground covers the viewport from 35% of its height down to the bottom.
                paint.color = Color.rgb(23, 66, 51); paint.style = Paint.Style.FILL
                canvas.drawRect(v.left, v.top + v.height * 0.35f, v.left + v.width, v.top + v.height, paint)
                path.reset()
                // Trapezoid road: narrow at the 0.30 horizon and nearly full width at the bottom
                // edge.
                listOf(Point(0.43f, 0.30f), Point(0.57f, 0.30f), Point(0.95f, 1f), Point(0.05f, 1f)).forEachIndexed { i, p ->
                    val m = v.map(p); if (i == 0) path.moveTo(m.x, m.y) else path.lineTo(m.x, m.y)
                }
                // The road is filled because paint.style is still FILL from the ground rectangle;
                // nothing between the two calls changes it.
                path.close(); paint.color = Color.rgb(40, 61, 66); canvas.drawPath(path, paint)
                // Eight cross stripes scroll with distance. (distance % 2)/2 runs from 0 to 1 over
                // every 2 distance units, moving each stripe into the next one's slot. For
                // example, at distance 3 the offset is 0.5, so stripe 0 has depth 0.0625, y
                // 0.30+0.0625²·0.70≈0.303 and half width 0.02. Squaring depth crowds the stripes
                // near the horizon.
                repeat(8) { index ->
                    val depth = ((index + (game.distance % 2f) / 2f) / 8f).coerceIn(0f, 1f)
                    line(canvas, v, Point(0.5f - depth * 0.32f, 0.30f + depth * depth * 0.70f),
                        Point(0.5f + depth * 0.32f, 0.30f + depth * depth * 0.70f), Color.rgb(83, 102, 89), 0.005f)
                }
                if (game.hurdles) {
                    // Hurdles show 14 units ahead. With nextHurdle 20 and distance 13, depth is
                    // 1−7/14 = 0.5, so y = 0.55 and half width 0.13. At 14 or more units away the
                    // hurdle sits on the horizon, and once reached it clamps to y 0.80.
                    val depth = (1f - ((game.nextHurdle - game.distance) / 14f)).coerceIn(0f, 1f)
                    val y = 0.30f + depth * 0.50f
                    line(canvas, v, Point(0.5f - depth * 0.26f, y), Point(0.5f + depth * 0.26f, y), if (game.jumpReady) lime else gold, 0.035f)
                }
                // Stick runner: head, torso, then two legs.
                circle(canvas, v, Point(0.5f, 0.59f), 0.045f, lime)
                line(canvas, v, Point(0.5f, 0.64f), Point(0.5f, 0.78f), lime, 0.024f)
                // Lift is clamped to 0..0.5, so a foot rises by at most 0.1 of the height above
                // its resting y of 0.91.
                line(canvas, v, Point(0.5f, 0.78f), Point(0.43f, 0.91f - game.leftLift.coerceIn(0f, 0.5f) * 0.2f), lime, 0.020f)
                line(canvas, v, Point(0.5f, 0.78f), Point(0.57f, 0.91f - game.rightLift.coerceIn(0f, 0.5f) * 0.2f), lime, 0.020f)
                // The hurdle count is appended only in hurdle mode.
                text(canvas, v, "${game.distance.toInt()} m  ·  ${game.steps} steps" + if (game.hurdles) "  ·  ${game.cleared} hurdles" else "", Point(0.5f, 0.96f), 0.035f, aqua)
            }
            is WallMechanic -> {
                // The silhouette turns lime once fit reaches 0.74.
                val target = if (game.fit >= 0.74f) lime else aqua
                rect(canvas, v, 0.04f, 0.14f, 0.96f, 0.94f, target, false)
                // silhouette is keyed by Int. Pairs whose ends are both present are joined, so
                // missing keys just drop those limbs.
                val points = game.silhouette()
                WALL_CONNECTIONS.forEach { (a, b) ->
                    if (points[a] != null && points[b] != null) line(canvas, v, points.getValue(a), points.getValue(b), target, 0.07f)
                }
                // Key 0 is drawn as an outlined head circle.
                points[0]?.let { circle(canvas, v, it, 0.060f, target, false) }
                skeleton(canvas, v, frame, Color.WHITE, 0.012f)
                // The approach bar grows from x 0.1 to 0.9 as approach goes from 0 to 1. It turns
                // red above 0.8.
                rect(canvas, v, 0.1f, 0.89f, 0.1f + game.approach * 0.8f, 0.91f, if (game.approach > 0.8f) red else gold)
                text(canvas, v, game.pose.label, Point(0.5f, 0.24f), 0.075f, Color.WHITE)
                // progress 0.37 is shown as "HOLD 37%", since toInt truncates.
                text(canvas, v, "HOLD ${(game.progress * 100).toInt()}%", Point(0.5f, 0.85f), 0.055f, target)
            }
            is FullKeeperMechanic -> {
                // Net first, then the player's body, so the body lines sit over the mesh.
                net(canvas, v); skeleton(canvas, v, frame, aqua, 0.025f)
                circle(canvas, v, game.target, 0.095f, gold, false)
                text(canvas, v, "SAVE HERE", game.target.copy(y = game.target.y - 0.12f), 0.032f, gold)
                // The ball grows with approach, from a radius of 0.028 at 0 to 0.063 at 1.
                game.ball?.let { orb(canvas, v, it, 0.028f + game.approach * 0.035f, false, Color.WHITE) }
            }
            is MazeMechanic -> {
                // The board is a square of the smaller of 65% width and 74% height. It is centred
                // horizontally and starts 20% down. On a 1000×600 viewport, size is min(650, 444)
                // = 444, so the left edge is 278.
                val size = minOf(v.width * 0.65f, v.height * 0.74f)
                // Level geometry is drawn in 0..1 fractions of this square board viewport, so
                // walls, pits and the ball scale with the board, not the full view.
                val board = FrameViewport(v.left + (v.width - size) / 2f, v.top + v.height * 0.20f, size, size)
                rect(canvas, board, 0f, 0f, 1f, 1f, Color.rgb(27, 60, 74))
                game.level.walls.forEach { rect(canvas, board, it.x, it.y, it.x + it.w, it.y + it.h, aqua) }
                // Dark fill first, then a red outline, so the rim stays visible over the fill.
                game.level.pits.forEach { circle(canvas, board, it.point, it.radius, Color.rgb(3, 12, 19)); circle(canvas, board, it.point, it.radius, red, false) }
                circle(canvas, board, game.level.goal, 0.045f, lime, false); circle(canvas, board, game.ball, MazeMechanic.RADIUS, gold)
                // The hints use the full viewport v, not the board.
                text(canvas, v, "← LEAN →", Point(0.18f, 0.47f), 0.04f, aqua)
                text(canvas, v, "FORWARD = UP", Point(0.82f, 0.45f), 0.033f, aqua)
                text(canvas, v, "NEUTRAL = DOWN", Point(0.82f, 0.53f), 0.033f, aqua)
                text(canvas, v, "PITS ${game.pits}", Point(0.18f, 0.60f), 0.035f, red)
            }
            is SequenceMechanic -> {
                skeleton(canvas, v, frame, aqua, 0.018f)
                // Used as a value, so this when must cover every BodyAction plus null. Adding an
                // action requires a label here.
                val label = when (game.shownAction) {
                    BodyAction.LEFT -> "←"; BodyAction.RIGHT -> "→"; BodyAction.CROUCH -> "↓"
                    BodyAction.HANDS_UP -> "↑"; null -> "?"
                }
                text(canvas, v, label, Point(0.5f, 0.65f), 0.22f, lime)
                text(canvas, v, if (game.watching) "WATCH THE ORDER" else "YOUR TURN", Point(0.5f, 0.90f), 0.045f, aqua)
            }
            is HandMatchMechanic -> game.zones.forEach { zone ->
                val c = when (zone.side) { HandSide.LEFT -> lime; HandSide.RIGHT -> aqua; else -> gold }
                circle(canvas, v, zone.point, zone.radius, c, false)
                // The arc radius uses the same height-based scale as circle, so the arc lies on
                // the ring.
                val m = v.map(zone.point); val r = v.height * zone.radius
                paint.style = Paint.Style.STROKE; paint.strokeWidth = v.height * 0.018f; paint.color = c
                // Starts at 12 o'clock (−90°) and sweeps clockwise. progress 0.25 draws a quarter
                // ring. All zones share one progress value.
                canvas.drawArc(m.x - r, m.y - r, m.x + r, m.y + r, -90f, game.progress * 360f, false, paint)
                // The label is the side's first letter, or "HOLD" when the zone has no side.
                text(canvas, v, zone.side?.name?.take(1) ?: "HOLD", zone.point, 0.045f, c)
            }
            is BalloonMechanic -> {
                circle(canvas, v, game.target, 0.115f, aqua, false)
                text(canvas, v, "BONUS", game.target, 0.025f, aqua)
                // The balloon body is taller above centre: its top is 1.2r up and its bottom r
                // down.
                val m = v.map(game.ball); val r = v.height * 0.047f
                paint.style = Paint.Style.FILL; paint.color = gold
                canvas.drawOval(m.x - r, m.y - r * 1.2f, m.x + r, m.y + r, paint)
                // The string has a fixed 2-pixel stroke, not scaled by viewport height. It curves
                // from the balloon's bottom to 4r below centre.
                paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f
                path.reset(); path.moveTo(m.x, m.y + r); path.cubicTo(m.x - r, m.y + r * 2f, m.x + r, m.y + r * 3f, m.x, m.y + r * 4f)
                canvas.drawPath(path, paint)
                text(canvas, v, "RALLY ${game.rally}  ·  DROPS ${game.drops}", Point(0.5f, 0.94f), 0.032f, gold)
            }
            is PinchPopMechanic -> {
                val target = game.target
                // Layered target: faint halo, outer ring, soft fill, then a white core. Later
                // layers draw over earlier ones.
                circle(canvas, v, target, game.targetHaloRadius, aqua.copyAlpha(62))
                circle(canvas, v, target, game.targetRadius * 1.15f, aqua, false)
                circle(canvas, v, target, game.targetRadius * 0.8f, lime.copyAlpha(105))
                circle(canvas, v, target, 0.03f, Color.WHITE)
                // With no cursor, only the target and texts appear.
                game.cursor?.let { cursor ->
                    circle(canvas, v, cursor, 0.037f, if (game.armed) lime else gold, false)
                    circle(canvas, v, cursor, 0.014f, Color.WHITE)
                    // An extra lime ring marks the armed state.
                    if (game.armed) circle(canvas, v, cursor, 0.06f, lime.copyAlpha(85), false)
                }
                text(canvas, v, if (game.armed) "PINCH TO POP" else "OPEN THUMB + INDEX", Point(0.5f, 0.14f), 0.044f, if (game.armed) lime else aqua)
                text(canvas, v, "STREAK ${game.streak}  ·  MISSES ${game.misses}", Point(0.5f, 0.93f), 0.035f, Color.WHITE)
            }
            is FingerTrailMechanic -> {
                // zipWithNext yields one segment per adjacent pair of points. Segment i ends at
                // point i+1, so with checkpointIndex 3, segments 0 and 1 are lime and segment 2,
                // leading to the next dot, stays aqua.
                game.path.zipWithNext().forEachIndexed { index, (a, b) ->
                    line(canvas, v, a, b, Color.rgb(23, 91, 102), 0.17f)
                    line(canvas, v, a, b, if (index < game.checkpointIndex - 1) lime else aqua, 0.045f)
                }
                game.path.forEachIndexed { index, point ->
                    val done = game.started && index < game.checkpointIndex
                    val next = game.started && index == game.checkpointIndex
                    // Dots before the checkpoint are lime and the checkpoint itself is a larger
                    // gold dot. Before start, all dots are aqua.
                    circle(canvas, v, point, if (next) 0.09f else 0.055f, if (done) lime else if (next) gold else aqua, false)
                    if (next) text(canvas, v, "NEXT", point.copy(y = point.y - 0.13f), 0.031f, gold)
                }
                game.cursor?.let { cursor ->
                    circle(canvas, v, cursor, 0.04f, if (game.onPath) lime else red, false)
                    circle(canvas, v, cursor, 0.012f, Color.WHITE)
                }
                // Not started is checked first, so the on-path hint needs a started game.
                val hint = when {
                    !game.started -> "SHOW YOUR FINGERTIP TO BEGIN"
                    game.onPath -> "FOLLOW THE NEXT DOT"
                    else -> "RETURN TO THE GLOWING TRAIL"
                }
                text(canvas, v, hint, Point(0.5f, 0.14f), 0.041f, if (game.onPath) aqua else gold)
                text(canvas, v, "TRAILS ${game.completedTrails}", Point(0.5f, 0.93f), 0.037f, lime)
            }
            is HandShapesMechanic -> {
                circle(canvas, v, Point(0.5f, 0.51f), 0.23f, Color.rgb(20, 76, 85))
                circle(canvas, v, Point(0.5f, 0.51f), 0.23f, aqua, false)
                // The OPEN label uses a smaller text size than other shapes.
                text(canvas, v, game.targetShape.label, Point(0.5f, 0.54f), if (game.targetShape == HandShape.OPEN) 0.105f else 0.13f, Color.WHITE)
                text(canvas, v, "MATCH THIS SHAPE", Point(0.5f, 0.22f), 0.055f, aqua)
                text(canvas, v, "SEEN: ${game.detectedShape?.label ?: "SHOW YOUR HAND"}", Point(0.5f, 0.83f), 0.045f,
                    if (game.detectedShape == game.targetShape) lime else gold)
                rect(canvas, v, 0.25f, 0.88f, 0.75f, 0.9f, Color.rgb(29, 68, 81))
                // The progress bar fills from 0.25 to 0.75, so progress 0.5 reaches x 0.5.
                rect(canvas, v, 0.25f, 0.88f, 0.25f + game.progress * 0.5f, 0.9f, lime)
                text(canvas, v, "STREAK ${game.streak}", Point(0.82f, 0.93f), 0.035f, lime)
            }
            is OrbGrabMechanic -> {
                circle(canvas, v, game.goal, game.goalRadius, aqua.copyAlpha(70))
                circle(canvas, v, game.goal, game.goalRadius, lime, false)
                // Nudged down 0.018 because text y is the baseline.
                text(canvas, v, "DROP HERE", game.goal.copy(y = game.goal.y + 0.018f), 0.032f, Color.WHITE)
                circle(canvas, v, game.orb, game.orbRadius, if (game.grabbed) lime else gold)
                circle(canvas, v, game.orb, game.orbRadius * 1.3f, Color.WHITE.copyAlpha(130), false)
                game.cursor?.let { cursor ->
                    if (game.grabbed) line(canvas, v, cursor, game.orb, lime, 0.018f)
                    circle(canvas, v, cursor, 0.04f, if (game.pinching) lime else aqua, false)
                    circle(canvas, v, cursor, 0.013f, Color.WHITE)
                }
                // Gold status text marks the tracking grace period.
                text(canvas, v, game.grabStatus, Point(0.5f, 0.14f), 0.042f, if (game.trackingGrace) gold else aqua)
                // The release bar appears only while releaseProgress is above zero. It spans 0.32
                // to 0.68, so 0.5 fills to 0.50.
                if (game.releaseProgress > 0f) {
                    rect(canvas, v, 0.32f, 0.2f, 0.68f, 0.225f, Color.rgb(35, 65, 81))
                    rect(canvas, v, 0.32f, 0.2f, 0.32f + game.releaseProgress * 0.36f, 0.225f, lime)
                }
                text(canvas, v, "DELIVERED ${game.delivered}    DROPS ${game.drops}", Point(0.5f, 0.93f), 0.034f, Color.WHITE)
            }
            is StarTouchMechanic -> {
                circle(canvas, v, game.target, game.targetRadius * 1.45f, gold.copyAlpha(50))
                // The ring turns lime while the cursor is inside the target.
                circle(canvas, v, game.target, game.targetRadius, if (game.insideTarget) lime else gold, false)
                circle(canvas, v, game.target, game.targetRadius * 0.38f, Color.WHITE)
                game.cursor?.let { cursor ->
                    circle(canvas, v, cursor, 0.045f, if (game.insideTarget) lime else aqua, false)
                    circle(canvas, v, cursor, 0.012f, Color.WHITE)
                }
                text(canvas, v, game.targetStatus, Point(0.5f, 0.14f), 0.044f, if (game.waitingForConfirmation) lime else aqua)
                text(canvas, v, "STARS ${game.collected}  ·  STREAK ${game.streak}", Point(0.5f, 0.93f), 0.036f, lime)
            }
            is FingerDodgeMechanic -> {
                // Each hazard is a translucent red disc, a larger red ring and a "!" that sits low
                // because text y is the baseline.
                game.hazards.forEach { hazard ->
                    circle(canvas, v, hazard.center, hazard.radius, red.copyAlpha(125))
                    circle(canvas, v, hazard.center, hazard.radius * 1.2f, red, false)
                    text(canvas, v, "!", hazard.center.copy(y = hazard.center.y + 0.022f), 0.058f, Color.WHITE)
                }
                // The safe token is drawn after the hazards, so it stays visible where they
                // overlap.
                circle(canvas, v, game.safeToken, game.tokenRadius * 1.25f, lime.copyAlpha(60))
                circle(canvas, v, game.safeToken, game.tokenRadius, lime, false)
                circle(canvas, v, game.safeToken, game.tokenRadius * 0.3f, Color.WHITE)
                game.cursor?.let { cursor ->
                    circle(canvas, v, cursor, 0.05f, aqua, false)
                    circle(canvas, v, cursor, 0.012f, Color.WHITE)
                }
                text(canvas, v, game.targetStatus, Point(0.5f, 0.14f), 0.044f, if (game.waitingForConfirmation) lime else Color.WHITE)
                text(canvas, v, "TOKENS ${game.collected}  ·  HITS ${game.hits}", Point(0.5f, 0.93f), 0.034f, gold)
            }
            is FingerMazeMechanic -> {
                // Lanes are drawn in three full passes: all dark rims, then all fills, then
                // progress lines. Interleaving them per lane would let a later lane's rim cover an
                // earlier lane's fill where lanes meet.
                game.lanes.forEach { line(canvas, v, it.from, it.to, Color.rgb(12, 35, 48), it.radius * 2.2f) }
                game.lanes.forEach { line(canvas, v, it.from, it.to, Color.rgb(18, 80, 99), it.radius * 2f) }
                game.lanes.forEachIndexed { index, lane ->
                    line(canvas, v, lane.from, lane.to, if (index < game.checkpointIndex - 1) lime else aqua.copyAlpha(150), 0.035f)
                }
                game.checkpoints.forEachIndexed { index, point ->
                    val next = game.started && index == game.checkpointIndex
                    circle(canvas, v, point, if (next) 0.065f else 0.035f,
                        if (index < game.checkpointIndex && game.started) lime else if (next) gold else aqua, false)
                    // The next checkpoint shows its 1-based number.
                    if (next) text(canvas, v, (index + 1).toString(), point.copy(y = point.y + 0.012f), 0.035f, gold)
                    if (index == 0 && !game.started) text(canvas, v, "START", point.copy(y = point.y + 0.095f), 0.033f, gold)
                    // The last checkpoint is always labelled FINISH, even before the game starts.
                    if (index == game.checkpoints.lastIndex) text(canvas, v, "FINISH", point.copy(y = point.y - 0.09f), 0.029f, lime)
                }
                game.cursor?.let { cursor ->
                    circle(canvas, v, cursor, 0.04f, if (game.inLane) lime else red, false)
                    circle(canvas, v, cursor, 0.012f, Color.WHITE)
                }
                text(canvas, v, if (game.started) "FOLLOW THE LANE" else "FINGER ON START", Point(0.5f, 0.14f), 0.052f, Color.WHITE)
                text(canvas, v, "CLEARS ${game.completions}  ·  WALLS ${game.mistakes}", Point(0.5f, 0.93f), 0.035f, gold)
            }
            is GestureSimonMechanic -> {
                text(canvas, v, game.prompt, Point(0.5f, 0.2f), 0.05f, aqua)
                // Three states are drawn: showing the sequence, a pause with neither showing nor
                // input, and accepting input.
                if (game.showing) {
                    circle(canvas, v, Point(0.5f, 0.5f), 0.23f, gold.copyAlpha(72))
                    circle(canvas, v, Point(0.5f, 0.5f), 0.23f, gold, false)
                    // A null displayShape between shown shapes reads "NEXT".
                    text(canvas, v, game.displayShape?.label ?: "NEXT", Point(0.5f, 0.53f), 0.105f, Color.WHITE)
                } else if (!game.acceptingInput) {
                    circle(canvas, v, Point(0.5f, 0.5f), 0.23f, aqua.copyAlpha(62))
                    text(canvas, v, "GET READY", Point(0.5f, 0.53f), 0.1f, Color.WHITE)
                } else {
                    text(canvas, v, "STEP ${game.inputIndex + 1}", Point(0.5f, 0.52f), 0.11f, lime)
                    text(canvas, v, "SEEN: ${game.detectedShape?.label ?: "SHOW YOUR HAND"}", Point(0.5f, 0.67f), 0.042f, gold)
                    rect(canvas, v, 0.2f, 0.76f, 0.8f, 0.785f, Color.rgb(30, 72, 81))
                    // The hold bar fills 0.2 to 0.8, so progress 0.5 reaches 0.5.
                    rect(canvas, v, 0.2f, 0.76f, 0.2f + game.progress * 0.6f, 0.785f, lime)
                }
                // Counts from 1, using shownIndex while showing and inputIndex otherwise.
                val step = (if (game.showing) game.shownIndex else game.inputIndex) + 1
                text(canvas, v, "ROUND ${game.round}  ·  STEP $step/${game.sequence.size}  ·  ERRORS ${game.mistakes}",
                    Point(0.5f, 0.92f), 0.034f, Color.WHITE)
            }
        }
    }

    /**
     * Draws the builder board as a 6×4 grid over fractions 0.22–0.78 horizontally and 0.22–0.84
     * vertically. Each cell is 0.56/6 ≈ 0.093 wide and 0.155 tall. drawBuilderBrick repeats these
     * numbers, so both must change together.
     */
    private fun drawBuilder(canvas: Canvas, v: FrameViewport, game: BuilderMechanic) {
        val left = 0.22f; val top = 0.22f; val right = 0.78f; val bottom = 0.84f
        rect(canvas, v, left, top, right, bottom, Color.rgb(24, 58, 69))
        // Seven vertical and five horizontal lines bound 6 columns and 4 rows.
        repeat(7) { c -> line(canvas, v, Point(left + c * (right - left) / 6f, top), Point(left + c * (right - left) / 6f, bottom), aqua, 0.002f) }
        repeat(5) { r -> line(canvas, v, Point(left, top + r * (bottom - top) / 4f), Point(right, top + r * (bottom - top) / 4f), aqua, 0.002f) }
        // Bricks above the current layer are hidden. Sorting by layer draws lower layers first, so
        // upper bricks cover them.
        val visibleBricks = game.bricks.filter { it.layer <= game.layer }
        val orderedBricks = visibleBricks.sortedBy { it.layer }
        orderedBricks.forEach { brick -> drawBuilderBrick(game, canvas, v, brick, false) }

        if (game.mode == BuildMode.BLUEPRINT) {
            // Ghosts appear only for blueprint bricks on the current layer that are not yet
            // placed. The match uses Brick equality.
            game.blueprint.filter { it.layer == game.layer && it !in game.bricks }.forEach {
                drawBuilderBrick(game, canvas, v, it, true)
            }
        }

        // The hovered cell gets a gold outline, using the same cell arithmetic as the grid lines.
        game.hoverCell?.let { (x, y) ->
            rect(
                canvas, v,
                left + x * (right - left) / 6f,
                top + y * (bottom - top) / 4f,
                left + (x + 1) * (right - left) / 6f,
                top + (y + 1) * (bottom - top) / 4f,
                gold,
                false
            )
        }

        // Each control is a 0.15×0.10 outlined box centred on its position, turning gold while
        // hovered.
        BuilderMechanic.CONTROLS.forEach { (control, position) ->
            val active = game.hoverControl == control
            val color = if (active) gold else aqua
            rect(
                canvas,
                v,
                position.x - 0.075f,
                position.y - 0.050f,
                position.x + 0.075f,
                position.y + 0.050f,
                color,
                false
            )
            // TYPE, COLOR and ERASE show live state. Other controls show their fixed label.
            val label = when (control) {
                BuilderControl.TYPE -> "Brick ${BuilderMechanic.TYPES[game.type].label}"
                BuilderControl.COLOR -> BuilderMechanic.COLORS[game.color]
                BuilderControl.ERASE -> if (game.erase) "Erase ON" else "Erase OFF"
                else -> control.label
            }
            text(canvas, v, label, position.copy(y = position.y + 0.010f), 0.029f, color)
        }

        text(
            canvas,
            v,
            "${game.bricks.size} BRICKS · ${if (game.rotated) "ROTATED" else "STRAIGHT"}",
            Point(0.5f, 0.91f),
            0.035f,
            lime
        )

        // A cursor ring plus a gold arc shows dwell progress, drawn last so it stays on top. The
        // arc uses a fixed 5-pixel stroke.
        game.cursor?.let { cursor ->
            circle(canvas, v, cursor, 0.035f, Color.WHITE, false)
            val p = v.map(cursor)
            val radius = v.height * 0.045f
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 5f
            paint.color = gold
            canvas.drawArc(
                p.x - radius, p.y - radius, p.x + radius, p.y + radius,
                -90f, game.progress * 360f, false, paint
            )
        }
    }

    private fun drawBuilderBrick(
        game: BuilderMechanic,
        canvas: Canvas,
        v: FrameViewport,
        brick: Brick,
        ghost: Boolean
    ) {
        // The modulo wraps any non-negative colour index into the six-entry palette.
        val colour = colors[brick.color % colors.size]
        // Bricks on lower layers are faded
        val drawn = if (brick.layer < game.layer) {
            // Alpha 70 of 255 leaves about 27% opacity.
            Color.argb(70, Color.red(colour), Color.green(colour), Color.blue(colour))
        } else {
            colour
        }
        // For a brick at x 2 with width 2, left is 0.22+2·0.0933≈0.407 and right is ≈0.593. The
        // small insets below leave a gap between neighbouring bricks.
        val left = 0.22f + brick.x * 0.56f / 6f
        val top = 0.22f + brick.row * 0.62f / 4f
        val right = 0.22f + (brick.x + brick.width) * 0.56f / 6f
        val bottom = 0.22f + (brick.row + brick.depth) * 0.62f / 4f
        // Placed bricks are filled. Ghosts (fill = !ghost) are outlines only.
        rect(
            canvas,
            v,
            left + 0.005f,
            top + 0.007f,
            right - 0.005f,
            bottom - 0.007f,
            drawn,
            !ghost
        )
        // Translucent studs sit at the centre of each cell the brick covers. Ghosts get none.
        if (!ghost) {
            brick.cells().forEach { (cx, cy) ->
                circle(
                    canvas,
                    v,
                    Point(
                        0.22f + (cx + 0.5f) * 0.56f / 6f,
                        0.22f + (cy + 0.5f) * 0.62f / 4f
                    ),
                    0.018f,
                    Color.argb(130, 255, 255, 255)
                )
            }
        }
    }

    private fun net(canvas: Canvas, v: FrameViewport) {
        repeat(11) { i -> line(canvas, v, Point(0.06f + i * 0.088f, 0.15f), Point(0.06f + i * 0.088f, 0.95f), Color.rgb(47, 77, 82), 0.003f) }
        repeat(7) { i -> line(canvas, v, Point(0.06f, 0.15f + i * 0.80f / 6f), Point(0.94f, 0.15f + i * 0.80f / 6f), Color.rgb(47, 77, 82), 0.003f) }
        rect(canvas, v, 0.06f, 0.15f, 0.94f, 0.95f, Color.WHITE, false)
    }

    companion object {
        /**
         * Index pairs into frame.pose used by skeleton. Indices missing from the pose list are
         * skipped.
         */
        val SKELETON = listOf(11 to 12, 11 to 13, 13 to 15, 12 to 14, 14 to 16, 11 to 23, 12 to 24, 23 to 24, 23 to 25, 25 to 27, 24 to 26, 26 to 28)
        /**
         * Key pairs into the wall silhouette map.
         */
        val WALL_CONNECTIONS = listOf(11 to 12, 11 to 15, 12 to 16, 11 to 23, 12 to 24, 23 to 24)
    }

    private fun skeleton(canvas: Canvas, v: FrameViewport, frame: TrackingFrame?, color: Int, stroke: Float) {
        // Without a frame there is nothing to draw.
        frame ?: return
        // A bone is drawn only when both ends exist and pass visible(.4f).
        SKELETON.forEach { (a, b) -> val pa = frame.pose.getOrNull(a); val pb = frame.pose.getOrNull(b); if (pa != null && pa.visible(.4f) && pb != null && pb.visible(.4f)) line(canvas, v, pa, pb, color, stroke) }
    }

    /**
     * Bombs ignore the colour argument and are red with a dark X of fixed size. Other orbs get a
     * small white highlight, offset up-left, at 30% of the radius.
     */
    private fun orb(canvas: Canvas, v: FrameViewport, point: Point, radius: Float, bomb: Boolean, color: Int) {
        circle(canvas, v, point, radius, if (bomb) red else color)
        if (bomb) {
            line(canvas, v, point.copy(x = point.x - 0.018f, y = point.y - 0.025f), point.copy(x = point.x + 0.018f, y = point.y + 0.025f), Color.rgb(31, 21, 33), 0.012f)
            line(canvas, v, point.copy(x = point.x - 0.018f, y = point.y + 0.025f), point.copy(x = point.x + 0.018f, y = point.y - 0.025f), Color.rgb(31, 21, 33), 0.012f)
        } else circle(canvas, v, point.copy(x = point.x - .01f, y = point.y - .014f), radius * .3f, Color.argb(180, 255, 255, 255))
    }

    /**
     * The radius scales by viewport height only, so circles stay round at any aspect ratio. The
     * stroke is a fixed 3 pixels.
     */
    private fun circle(canvas: Canvas, v: FrameViewport, point: Point, radius: Float, color: Int, fill: Boolean = true) {
        val p = v.map(point); paint.color = color; paint.style = if (fill) Paint.Style.FILL else Paint.Style.STROKE; paint.strokeWidth = 3f
        canvas.drawCircle(p.x, p.y, v.height * radius, paint)
    }
    /**
     * Maps fractions onto the viewport by hand, with 8-pixel corner radii. Width fractions use
     * v.width and height fractions use v.height.
     */
    private fun rect(canvas: Canvas, v: FrameViewport, left: Float, top: Float, right: Float, bottom: Float, color: Int, fill: Boolean = true) {
        paint.color = color; paint.style = if (fill) Paint.Style.FILL else Paint.Style.STROKE; paint.strokeWidth = 3f
        canvas.drawRoundRect(v.left + left * v.width, v.top + top * v.height, v.left + right * v.width, v.top + bottom * v.height, 8f, 8f, paint)
    }
    /**
     * Thickness is a fraction of viewport height. Round caps hide the joins where segments meet.
     */
    private fun line(canvas: Canvas, v: FrameViewport, a: Point, b: Point, color: Int, thickness: Float) {
        val pa = v.map(a); val pb = v.map(b); paint.color = color; paint.style = Paint.Style.STROKE; paint.strokeWidth = v.height * thickness; paint.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(pa.x, pa.y, pb.x, pb.y, paint)
    }
    /**
     * Text is centred horizontally on the point, and the point's y is the baseline. Size is a
     * fraction of viewport height.
     */
    private fun text(canvas: Canvas, v: FrameViewport, value: String, point: Point, size: Float, color: Int) {
        val p = v.map(point); paint.style = Paint.Style.FILL; paint.color = color; paint.textSize = v.height * size; paint.textAlign = Paint.Align.CENTER; paint.isFakeBoldText = true
        canvas.drawText(value,p.x,p.y,paint)
    }

    // Same RGB with the given alpha, clamped to 0..255
    private fun Int.copyAlpha(alpha: Int): Int =
        Color.argb(alpha.coerceIn(0, 255), Color.red(this), Color.green(this), Color.blue(this))

    /**
     * Declared after red, gold and lime so those fields are already set when this initialiser
     * runs. Index order matters: 0 is red and 5 is white.
     */
    private val colors = intArrayOf(
        red,
        Color.rgb(88, 151, 240),
        gold,
        lime,
        Color.rgb(187, 135, 245),
        Color.WHITE
    )
}
