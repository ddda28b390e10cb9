/*
 * Plays the antagonist locally: onStart joins the game at once, and each protagonist move
 * schedules a reply on the main looper.
 */
package online.priravia

import android.os.Handler
import android.os.Looper
import io.github.solvania.tictactoe2.model.Game
import io.github.solvania.tictactoe2.model.Move
import io.github.solvania.tictactoe2.model.Player

/** Joins at once and answers each move with a random legal placement. */
open class SheepAntagonistController(private val game: Game) : AntagonistController(game) {
  private val mainHandler = Handler(Looper.getMainLooper())
  private var finished = false

  override fun onStart() {
    game.join()
  }

  override fun onFinished() {
    finished = true
  }

  override fun makeMove(row: Int, col: Int, move: Move) {
    // Posting defers the reply until placePiece has finished and opened the antagonist's turn;
    // placing at once would be refused as out of turn.
    mainHandler.post {
      // The reply may run after the match ended, so finished is checked; an empty placement list
      // gives null and no move.
      if (!finished) {
        choose(game.legalPlacements(Player.ANTAGONIST))?.let {
          game.placePiece(it.row, it.column, it.piece, Player.ANTAGONIST)
        }
      }
    }
  }

  override fun forfeit() {}

  override fun isFinished(): Boolean = finished

  protected open fun choose(placements: List<Game.Placement>): Game.Placement? =
    placements.randomOrNull()
}
