/*
 * Lists the milestones that ProgressionStore.record can unlock, each with a title and description.
 * The entry name becomes part of its stored flag key, so renaming an entry loses earlier unlocks.
 */
package dev.fenbetra.emotion.data

enum class Achievement(val title: String, val description: String) {
    FIRST_ROUND("First move", "Complete a round"),
    FIRST_RECORD("Personal best", "Set your first record"),
    TEN_ROUNDS("Finding rhythm", "Complete 10 rounds"),
    FIFTY_ROUNDS("In motion", "Complete 50 rounds"),
    FIVE_HANDS("Helping hands", "Complete 5 hand-controlled rounds"),
    THREE_BODY("Full-body explorer", "Complete 3 body-controlled rounds"),
    FIVE_GAMES("Variety player", "Try 5 different games"),
    LEVEL_FIVE("Level five", "Reach level 5"),
    CENTURY("Century", "Score at least 100 in a round")
}
