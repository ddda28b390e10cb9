/*
 * Registers itself as the game's antagonist during construction, so creating a controller is
 * enough to attach it. Game then drives it through onStart, makeMove, forfeit and onFinished.
 */
package online.priravia

import io.github.solvania.tictactoe2.model.Game
import io.github.solvania.tictactoe2.model.Move

/** The other side of a match. It makes itself the antagonist of [game], which drives it. */
abstract class AntagonistController(game: Game) {

  init {
    @Suppress("LeakingThis")
    game.antagonist = this
  }

  /** The match waits for the antagonist: called once, before it has joined. */
  abstract fun onStart()

  /** The match has ended. */
  abstract fun onFinished()

  /** The protagonist placed [move] on the square at [row], [col]. */
  abstract fun makeMove(row: Int, col: Int, move: Move)

  /** The protagonist leaves an unfinished match. */
  abstract fun forfeit()

  /**
   * Game checks this before passing on a protagonist's forfeit.
   */
  abstract fun isFinished(): Boolean
}
