/*
 * Runs a hand-driven brick builder on a 6×4 grid with four layers. update maps the first tracked
 * hand to a control or a grid cell, and holding it there for 650 ms either runs activate or places
 * or erases a brick. Each place or erase first saves a snapshot of the brick list for undo. TEST
 * settles the build, scores it by mode, emits one event and marks the session complete.
 */
package dev.fenbetra.emotion.game

import dev.fenbetra.emotion.tracking.Point
import dev.fenbetra.emotion.tracking.TrackingFrame
import kotlin.math.abs

class BuilderMechanic(emit: (GameEvent) -> Unit) : Mechanic(emit) {
    override val title: String get() = "${mode.name} BUILD · LAYER ${layer + 1}"; override val hint get() = if (erase) "Hold on a brick to erase. Use Undo to restore." else "Hold your palm on a cell or control. Test build finishes the session."
    /**
     * progress is the dwell fraction toward the 650 ms trigger, so 325 ms gives 0.5. dwellKey
     * names the current target and restarts the timer when it changes, and latched stops a held
     * target from firing again.
     */
    val bricks = mutableListOf<Brick>(); private val undo = mutableListOf<List<Brick>>(); val blueprint = listOf(Brick(1,1,0,4,0), Brick(3,1,0,4,1), Brick(2,1,1,4,2)); var mode = BuildMode.FREE; private set; var layer = 0; private set; var type = 0; private set; var color = 0; private set; var rotated = false; private set; var erase = false; private set; var cursor: Point? = null; private set; var hoverCell: Pair<Int,Int>? = null; private set; var hoverControl: BuilderControl? = null; private set; override val progress get() = (dwell / 650f).coerceIn(0f,1f); private var dwell = 0f; private var latched = false; private var dwellKey = ""
    /**
     * Control hit boxes are ±0.075 in x and ±0.05 in y around these normalised points. That puts
     * both columns outside the grid's x range of 0.22–0.78, so a hand is never over a control and
     * a cell at once.
     */
    companion object { val TYPES = listOf(BrickType(1,1,"1×1"), BrickType(1,2,"1×2"), BrickType(1,3,"1×3"), BrickType(1,4,"1×4"), BrickType(2,2,"2×2"), BrickType(2,4,"2×4")); val COLORS = listOf("RED","BLUE","YELLOW","GREEN","PURPLE","WHITE"); val CONTROLS = mapOf(BuilderControl.TYPE to Point(.1f,.23f), BuilderControl.COLOR to Point(.1f,.36f), BuilderControl.ROTATE to Point(.1f,.49f), BuilderControl.UP to Point(.1f,.62f), BuilderControl.DOWN to Point(.1f,.75f), BuilderControl.ERASE to Point(.9f,.23f), BuilderControl.UNDO to Point(.9f,.39f), BuilderControl.TEST to Point(.9f,.55f), BuilderControl.MODE to Point(.9f,.71f)) }
    override fun reset(frame: TrackingFrame) { complete = false; bricks.clear(); undo.clear(); mode = BuildMode.FREE; layer = 0; type = 0; color = 0; rotated = false; erase = false; clearInput() }
    override fun clearInput() { cursor = null; hoverCell = null; hoverControl = null; dwellKey = ""; dwell = 0f; latched = false }
    /**
     * Bounds check: layer 0–3, column plus width at most 6, and row plus depth at most 4. A brick
     * 4 wide at column 3 reaches 7 and is rejected.
     */
    fun fits(candidate: Brick) = candidate.layer in 0..<4 && candidate.x >= 0 && candidate.row >= 0 && candidate.x + candidate.width <= 6 && candidate.row + candidate.depth <= 4
    fun conflicts(candidate: Brick) = bricks.filter { it.layer == candidate.layer }.any { b -> b.cells().any { it in candidate.cells() } }
    /**
     * Returns the share of the candidate's cells that lie over cells of bricks one layer down in
     * stable, and layer 0 always counts as fully supported. For example, four cells with two of
     * them supported gives 0.5.
     */
    fun support(candidate: Brick, stable: List<Brick> = bricks): Float { if (candidate.layer == 0) return 1f; val below = stable.filter { it.layer == candidate.layer - 1 }.flatMap { it.cells() }.toSet(); return candidate.cells().count { it in below }.toFloat() / candidate.cells().size }
    /**
     * Rejects any brick that is out of bounds or overlapping, and any brick once 48 exist. On
     * success the prior list is pushed for undo.
     */
    fun place(candidate: Brick): Boolean { if (!fits(candidate) || conflicts(candidate) || bricks.size >= 48) return false; undo += bricks.toList(); bricks += candidate; return true }
    /**
     * UP and DOWN clamp the layer to 0–3, TYPE, COLOR and MODE wrap around, and UNDO swaps in the
     * last snapshot. In TEST, sorting by layer lets each brick be judged only against lower bricks
     * already found stable. TOWER pays 100 per level of the highest stable layer plus 10 per
     * stable brick, so stable bricks on layers 0–2 give 330.
     */
    private fun activate(control: BuilderControl) { when (control) { BuilderControl.TYPE -> type = (type + 1) % TYPES.size; BuilderControl.COLOR -> color = (color + 1) % COLORS.size; BuilderControl.ROTATE -> rotated = !rotated; BuilderControl.UP -> layer = (layer + 1).coerceAtMost(3); BuilderControl.DOWN -> layer = (layer - 1).coerceAtLeast(0); BuilderControl.ERASE -> erase = !erase; BuilderControl.UNDO -> if (undo.isNotEmpty()) { bricks.clear(); bricks += undo.removeAt(undo.lastIndex) }; BuilderControl.MODE -> mode = BuildMode.entries[(mode.ordinal + 1) % BuildMode.entries.size]
        // Settle bricks bottom-up; a brick counts as stable when at least half of it rests on stable bricks below.
        BuilderControl.TEST -> { val stable = mutableListOf<Brick>(); bricks.sortedBy { it.layer }.forEach { if (support(it, stable) >= .5f) stable += it }; val matched = blueprint.count { it in stable }; val score = when(mode) { BuildMode.FREE -> stable.size * 30; BuildMode.BLUEPRINT -> matched * 100; BuildMode.TOWER -> (stable.maxOfOrNull { it.layer + 1 } ?: 0) * 100 + stable.size * 10 }; emit(GameEvent(score, "${stable.size}/${bricks.size} BRICKS STABLE")); complete = true } } }
    // Holding the palm on the same control or cell for 650 ms triggers it once until the target changes.
    override fun update(input: GameInput) { val p = input.hands.values.firstOrNull(); cursor = p; if (p == null) return clearInput(); hoverControl = CONTROLS.entries.firstOrNull { abs(p.x - it.value.x) <= .075f && abs(p.y - it.value.y) <= .05f }?.key; hoverCell = if (p.x in .22f..0.78f && p.y in .22f..0.84f) Pair(((p.x - .22f) / .56f * 6).toInt().coerceIn(0,5), ((p.y - .22f) / .62f * 4).toInt().coerceIn(0,3)) else null
        // A cell's key includes the layer, and an empty key always resets the timer. Cells are
        // found by scaling into the grid, so x 0.5, y 0.5 gives column 3, row 1. In erase mode the
        // first brick on the current layer covering the cell is removed; otherwise the current
        // type, colour and rotation are placed.
        val key = hoverControl?.name ?: hoverCell?.let { "${it.first}:${it.second}:$layer" }.orEmpty(); if (key == dwellKey && key.isNotEmpty()) { dwell += input.dtMs; if (dwell >= 650f && !latched) { latched = true; hoverControl?.let { activate(it); return }; hoverCell?.let { cell -> if (erase) bricks.firstOrNull { it.layer == layer && cell in it.cells() }?.let {undo += bricks.toList(); bricks.remove(it); emit(GameEvent(0,"REMOVED")) } else if (place(Brick(cell.first, cell.second, layer, type, color, rotated))) emit(GameEvent(0,"PLACED")) else emit(GameEvent(0,"DOESN'T FIT", false)) } } } else { dwellKey = key; dwell = 0f; latched = false } }
}
