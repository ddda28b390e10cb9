/*
 * Chooses the antagonist's placement, overriding only the choice step of its parent.
 */
package online.priravia

import io.github.solvania.tictactoe2.model.Game
import io.github.solvania.tictactoe2.model.Player

/** Wins when it can, else takes the square of the protagonist's winning placement, else any. */
class AiAntagonistController(private val game: Game) : SheepAntagonistController(game) {

  override fun choose(placements: List<Game.Placement>): Game.Placement? {
    placements.firstOrNull { game.wouldWin(it, Player.ANTAGONIST) }?.let { return it }
    val threat = game.legalPlacements(Player.PROTAGONIST)
      .firstOrNull { game.wouldWin(it, Player.PROTAGONIST) }
    // Among placements on the threatened square the largest piece is taken, e.g. LARGE over
    // MEDIUM; with no threat or none fitting it defers to the parent's random pick.
    return placements.filter { threat != null && it.row == threat.row && it.column == threat.column }
      .maxByOrNull { it.piece } ?: super.choose(placements)
  }
}
