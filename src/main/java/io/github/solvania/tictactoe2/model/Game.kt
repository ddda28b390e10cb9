/*
 * Runs the rules and clock of one match. The first startTurn only asks the antagonist controller
 * to start, and that controller's join then opens the current player's turn. Each accepted
 * placePiece updates a stack and a held count, tells listeners, and forwards protagonist moves to
 * the antagonist. It then either ends the match or starts the other player's turn. A main-looper
 * handler keeps at most one pending timeout, and end runs once, after which turns, joins and
 * placements are refused.
 */
package io.github.solvania.tictactoe2.model

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import online.priravia.AntagonistController

/**
 * One match on a 3x3 board. Each square holds a stack of pieces; only the top one counts. The match
 * runs once the antagonist has joined, and every turn has [TURN_MILLIS] to place a piece.
 */
class Game {

  interface Listener {
    fun onAntagonistJoined()
    fun onTurnStarted(player: Player, deadline: Long)
    fun onPiecePlaced(row: Int, column: Int, piece: Piece, player: Player)
    fun onMatchEnded(reason: EndReason, winner: Player?)
  }

  enum class EndReason { WON, FORFEITED, TIMED_OUT, STALEMATE, ABANDONED, CANCELLED }

  /** A legal placement of [piece] on the square at [row], [column]. */
  data class Placement(val row: Int, val column: Int, val piece: Piece)

  val listeners: MutableList<Listener> = ArrayList()
  internal var antagonist: AntagonistController? = null

  /**
   * Row-major stacks indexed row*3+column, with the last pair as the visible top; e.g. row 1,
   * column 2 is index 5.
   */
  private val squares = List(9) { ArrayList<Pair<Player, Piece>>() }
  /**
   * Each player starts with two of every non-empty size; counts only ever drop, one per accepted
   * placement.
   */
  private val held = Player.values().associateWith {
    Piece.values().filter { it != Piece.EMPTY }.associateWithTo(HashMap()) { 2 }
  }
  @Volatile private var currentPlayer = Player.PROTAGONIST
  private var started = false
  private var joined = false
  private var ended = false
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Reads currentPlayer when it fires, so whoever is on turn at that moment is reported as the one
   * who timed out.
   */
  private val timeout = Runnable { end(EndReason.TIMED_OUT, currentPlayer) }

  fun piecesOf(player: Player): List<Piece> =
    held.getValue(player).flatMap { (piece, count) -> List(count) { piece } }.sorted()

  fun cellAt(row: Int, column: Int): Pair<Player, Piece>? = squares[row * 3 + column].lastOrNull()

  fun setCurrentPlayer(player: Player) {
    currentPlayer = player
  }

  /** Before the antagonist has joined this starts its controller and waits for the join. */
  fun startTurn(player: Player) {
    if (ended) return
    if (!joined) {
      if (!started) {
        started = true
        antagonist?.onStart()
      }
      return
    }
    currentPlayer = player
    val deadline = System.currentTimeMillis() + TURN_MILLIS
    // Clearing first keeps at most one timeout pending, so a turn restarted early never also fires
    // the old deadline.
    handler.removeCallbacks(timeout)
    handler.postDelayed(timeout, TURN_MILLIS)
    // Iterates a copy so a listener may add or remove listeners while being notified.
    listeners.toList().forEach { it.onTurnStarted(player, deadline) }
  }

  /** The antagonist is in: the match runs from the current player's turn. */
  fun join() {
    if (joined || ended) return
    joined = true
    listeners.toList().forEach { it.onAntagonistJoined() }
    startTurn(currentPlayer)
  }

  /**
   * A piece fits where the top is strictly smaller, with an empty square counting as smallest;
   * e.g. MEDIUM fits on empty or SMALL squares but not on MEDIUM or LARGE.
   */
  fun legalPlacements(player: Player): List<Placement> =
    held.getValue(player).filterValues { it > 0 }.keys.flatMap { piece ->
      (0..8).filter { (cellAt(it / 3, it % 3)?.second ?: Piece.EMPTY) < piece }
        .map { Placement(it / 3, it % 3, piece) }
    }

  /** Whether [placement] by [player] would make three of their top pieces in a row. */
  fun wouldWin(placement: Placement, player: Player): Boolean {
    val index = placement.row * 3 + placement.column
    // The target square counts as the player's whatever sits there now, so covering an opponent's
    // piece can complete a line.
    return LINES.any { line ->
      index in line && line.all { it == index || squares[it].lastOrNull()?.first == player }
    }
  }

  fun placePiece(row: Int, column: Int, piece: Piece, player: Player): Boolean {
    val count = held.getValue(player)[piece] ?: 0
    val top = cellAt(row, column)?.second ?: Piece.EMPTY
    if (!joined || ended || player != currentPlayer || count == 0 || top >= piece) return false
    val wins = wouldWin(Placement(row, column, piece), player)
    held.getValue(player)[piece] = count - 1
    squares[row * 3 + column].add(player to piece)
    handler.removeCallbacks(timeout)
    listeners.toList().forEach { it.onPiecePlaced(row, column, piece, player) }
    // Only protagonist moves reach the controller, so its own answering placements are not echoed
    // back to it.
    if (player == Player.PROTAGONIST) antagonist?.makeMove(row, column, piece)
    when {
      wins -> end(EndReason.WON, player)
      // Only the next player's options are checked; if they have none, the match is drawn with a
      // null winner.
      legalPlacements(player.other).isEmpty() -> end(EndReason.STALEMATE, null)
      else -> startTurn(player.other)
    }
    return true
  }

  /**
   * Ends the match once. [player] is the winner for WON and, for FORFEITED, TIMED_OUT and
   * ABANDONED, the player who forfeited, ran out of time or left.
   */
  fun end(reason: EndReason, player: Player?) {
    if (ended) return
    ended = true
    handler.removeCallbacks(timeout)
    // A forfeit reaches the controller only when the protagonist abandons and the controller has
    // not finished; onFinished follows in every case.
    antagonist?.let {
      if (reason == EndReason.ABANDONED && player == Player.PROTAGONIST && !it.isFinished()) {
        it.forfeit()
      }
      it.onFinished()
    }
    listeners.toList().forEach { it.onMatchEnded(reason, player) }
  }

  companion object {
    val TURN_MILLIS = TimeUnit.SECONDS.toMillis(30)
    private val LINES = listOf(
      listOf(0, 1, 2), listOf(3, 4, 5), listOf(6, 7, 8),
      listOf(0, 3, 6), listOf(1, 4, 7), listOf(2, 5, 8),
      listOf(0, 4, 8), listOf(2, 4, 6)
    )
  }
}
