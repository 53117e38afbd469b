/*
 * Runs one pose round at a time: reset snapshots a body baseline and picks a random WallPose, and
 * update scores the live frame against that pose relative to the baseline. A fit of 0.74 or more
 * held for 680 ms clears the wall, while reaching the 6,500 ms limit first ends it as a hit.
 * Either outcome emits a GameEvent, picks a new pose and pauses 450 ms.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.math.abs
import kotlin.random.Random

class WallMechanic(
  private val random: Random,
  emit: (GameEvent) -> Unit,
) : Mechanic(emit) {
  /**
   * With fit 0.8 this reads "HANDS UP · 80% FIT"; the percentage is truncated, not rounded.
   */
  override val title get() = "${pose.label} · ${(fit * 100f).toInt()}% FIT"
  override val hint get() = when (pose) {
    WallPose.UP -> "Raise both wrists above your shoulders and stay centered."
    WallPose.CROUCH -> "Lower your shoulders and hips together."
    WallPose.LEFT, WallPose.RIGHT -> "Shift your shoulders toward the opening; hips follow less."
    WallPose.LEFT_DIAGONAL -> "Reach high to screen-left and lean left."
    WallPose.RIGHT_DIAGONAL -> "Reach high to screen-right and lean right."
  }
  /**
   * Fraction of the 680 ms hold needed to clear the wall, e.g. 340 ms held gives 0.5.
   */
  override val progress get() = (hold / 680f).coerceIn(0f, 1f)
  var pose = WallPose.UP
    private set
  private var age = 0f
  private var hold = 0f
  private var delay = 0f
  var fit = 0f
    private set
  var approach = 0f
    private set
  var baseline: BodyBaseline? = null
    private set

  /**
   * The snapshot may be null, which leaves scoreFit at 0 and silhouette empty until the next
   * reset.
   */
  override fun reset(frame: TrackingFrame) {
    complete = false
    baseline = BodyInterpreter().snapshot(frame)
    age = 0f; delay = 0f; hold = 0f; fit = 0f; approach = 0f
    pose = WallPose.entries.random(random)
  }

  /**
   * Drops the hold streak and fit but keeps age, so the wall's timer keeps running.
   */
  override fun clearInput() { hold = 0f; fit = 0f }

  fun scoreFit(frame: TrackingFrame): Float {
    val base = baseline ?: return 0f
    val current = BodyInterpreter().snapshot(frame) ?: return 0f
    val points = frame.pose
    // The shoulder with the smaller x is treated as screen-left, and each wrist pairs with its
    // shoulder's landmark (11 with 15, 12 with 16).
    val leftSide = points[11].x < points[12].x
    val shoulder = if (leftSide) 11 else 12
    val otherShoulder = if (shoulder == 11) 12 else 11
    val leftWrist = points.getOrNull(if (shoulder == 11) 15 else 16)
    val rightWrist = points.getOrNull(if (shoulder == 11) 16 else 15)
    val lw = leftWrist?.takeIf { it.visible(.45f) }
    val rw = rightWrist?.takeIf { it.visible(.45f) }
    // Wrists below 0.45 visibility give null here. Lift is positive when the wrist's y is smaller
    // than its shoulder's, scaled by baseline height; open is the horizontal wrist-to-shoulder gap
    // over baseline width.
    val liftL = lw?.let { (points[shoulder].y - it.y) / base.height }
    val liftR = rw?.let { (points[otherShoulder].y - it.y) / base.height }
    val openL = lw?.let { abs(it.x - points[shoulder].x) / base.width }
    val openR = rw?.let { abs(it.x - points[otherShoulder].x) / base.width }
    // Shifts (sx/hx), lean (tilt), drops (sd/hd), wrist lift (lu/ru) and reach (lo/ro), relative to the baseline.
    val measurements = mapOf(
      "sx" to (current.shoulder.x - base.shoulder.x) / base.width,
      "hx" to (current.hip.x - base.hip.x) / base.width,
      "tilt" to ((current.shoulder.x - current.hip.x) -
        (base.shoulder.x - base.hip.x)) / base.width,
      "sd" to (current.shoulder.y - base.shoulder.y) / base.height,
      "hd" to (current.hip.y - base.hip.y) / base.height,
      "lu" to liftL, "ru" to liftR, "lo" to openL, "ro" to openR,
    )
    val checks = when (pose) {
      WallPose.UP -> listOf(
        FitRule("lu", .42f, .42f, 1.55f, true), FitRule("ru", .42f, .42f, 1.55f, true),
        FitRule("sx", 0f, .72f, .60f), FitRule("sd", 0f, .65f, .40f),
      )
      WallPose.CROUCH -> listOf(
        FitRule("sd", .34f, .48f, 1.25f, true), FitRule("hd", .32f, .50f, 1.25f, true),
        FitRule("sx", 0f, .72f, .55f), FitRule("tilt", 0f, .58f, .45f),
      )
      WallPose.LEFT, WallPose.RIGHT -> {
        val sign = if (pose == WallPose.LEFT) -1f else 1f
        listOf(
          FitRule("sx", sign * .45f, .52f, 1.35f),
          FitRule("hx", sign * .18f, .50f, .70f),
          FitRule("tilt", sign * .24f, .42f, 1.25f),
          FitRule("sd", 0f, .70f, .35f),
        )
      }
      WallPose.LEFT_DIAGONAL, WallPose.RIGHT_DIAGONAL -> {
        val left = pose == WallPose.LEFT_DIAGONAL
        listOf(
          FitRule(if (left) "lu" else "ru", .46f, .45f, 1.45f, true),
          FitRule(if (left) "lo" else "ro", .42f, .50f, 1.05f, true),
          FitRule("sx", if (left) -.30f else .30f, .58f, .90f),
          FitRule("tilt", if (left) -.15f else .15f, .48f, .70f),
        )
      }
    }
    // A minimum rule scores 1 once its value reaches the target; otherwise a rule scores 1 -
    // |value - target| / tolerance, clamped to 0..1, e.g. value 0.2, target 0.45, tolerance 0.5
    // gives 0.5. The result is a weighted average, and a null measurement scores 0 but its weight
    // still counts in the divisor.
    return checks.sumOf {
      val value = measurements[it.key]
      (it.weight * if (value == null) 0f else
        if (it.minimum && value >= it.value) 1f
        else (1f - abs(value - it.value) / it.tolerance).coerceIn(0f, 1f)
        ).toDouble()
    }.toFloat() / checks.sumOf { it.weight.toDouble() }.toFloat()
  }

  override fun update(input: GameInput) {
    if (delay > 0f) { delay -= input.dtMs; return }
    age += input.dtMs
    approach = (age / 6_500f).coerceIn(0f, 1f)
    fit = scoreFit(input.frame)
    // Any frame under 0.74 fit restarts the hold streak from zero.
    hold = if (fit >= .74f) hold + input.dtMs else 0f
    if (hold >= 680f || age >= 6_500f) {
      // A clear scores the fit percent plus 150, e.g. fit 0.8 gives 230; a timeout scores 0.
      emit(if (hold >= 680f) GameEvent((fit * 100f).toInt() + 150, "WALL CLEARED!")
      else GameEvent(0, "WALL HIT", false))
      pose = WallPose.entries.filter { it != pose }.random(random)
      hold = 0f; age = 0f; approach = 0f; delay = 450f
    }
  }

  fun silhouette(): Map<Int, Point> {
    val base = baseline ?: return emptyMap()
    val leftSide = pose == WallPose.LEFT || pose == WallPose.LEFT_DIAGONAL
    val rightSide = pose == WallPose.RIGHT || pose == WallPose.RIGHT_DIAGONAL
    // For example, LEFT with a baseline width of 0.2 shifts the shoulder centre by -0.08 and the
    // hip centre by 35% of that, -0.028. CROUCH lowers both by 0.38 of the baseline height.
    val sway = if (leftSide) -.40f else if (rightSide) .40f else 0f
    val drop = if (pose == WallPose.CROUCH) .38f else 0f
    val shoulder = Point(base.shoulder.x + base.width * sway, base.shoulder.y + base.height * drop)
    val hip = Point(base.hip.x + base.width * sway * .35f, base.hip.y + base.height * drop)
    val leftRaised = pose == WallPose.UP || pose == WallPose.LEFT_DIAGONAL
    val rightRaised = pose == WallPose.UP || pose == WallPose.RIGHT_DIAGONAL
    // Entries are keyed by pose landmark index. Raised wrists sit 0.8 baseline heights above the
    // shoulder line and lowered ones 1 height below, each 1.1 widths out to its side.
    return mapOf(
      0 to Point(shoulder.x, shoulder.y - base.height * .5f),
      11 to Point(shoulder.x - base.width * .5f, shoulder.y),
      12 to Point(shoulder.x + base.width * .5f, shoulder.y),
      23 to Point(hip.x - base.width * .3f, hip.y),
      24 to Point(hip.x + base.width * .3f, hip.y),
      15 to Point(shoulder.x - base.width * 1.1f, shoulder.y + base.height * if (leftRaised) -.8f else 1f),
      16 to Point(shoulder.x + base.width * 1.1f, shoulder.y + base.height * if (rightRaised) -.8f else 1f),
      25 to Point(hip.x - base.width * .45f, hip.y + base.height),
      26 to Point(hip.x + base.width * .45f, hip.y + base.height),
    )
  }
}
