/*
 * Subscribes itself to a Game when built, so earlier events are missed, and keeps the joins, each
 * turn's player and each end's reason and winner, in arrival order.
 */
package io.github.solvania.tictactoe2.model

/** Records what a game tells its listeners. */
class Recorder(game: Game) : Game.Listener {
  val joins = ArrayList<Unit>()
  val turns = ArrayList<Player>()
  val ends = ArrayList<Pair<Game.EndReason, Player?>>()

  init {
    game.listeners.add(this)
  }

  override fun onAntagonistJoined() {
    joins.add(Unit)
  }

  override fun onTurnStarted(player: Player, deadline: Long) {
    turns.add(player)
  }

  override fun onPiecePlaced(row: Int, column: Int, piece: Piece, player: Player) {}

  override fun onMatchEnded(reason: Game.EndReason, winner: Player?) {
    ends.add(reason to winner)
  }
}
