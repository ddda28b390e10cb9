/*
 * Tests Game's rules through a Recorder whose joins, turns and ends lists the assertions read.
 * play alternates the players, and time-outs are driven by advancing the main looper's clock.
 */
package io.github.solvania.tictactoe2.model

import android.os.Looper
import io.github.solvania.tictactoe2.model.Game.EndReason
import io.github.solvania.tictactoe2.model.Piece.LARGE
import io.github.solvania.tictactoe2.model.Piece.MEDIUM
import io.github.solvania.tictactoe2.model.Piece.SMALL
import io.github.solvania.tictactoe2.model.Player.ANTAGONIST
import io.github.solvania.tictactoe2.model.Player.PROTAGONIST
import java.time.Duration
import online.priravia.AntagonistController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameTest {
  private val game = Game()
  private val recorder = Recorder(game)

  /**
   * Counts every move played, so play keeps alternating across several calls in one test.
   */
  private var moves = 0

  /** Plays (square, piece) moves in turn, the protagonist first. */
  private fun play(vararg placements: Pair<Int, Piece>) = placements.forEach { (square, piece) ->
    assertTrue(game.placePiece(square / 3, square % 3, piece, if (moves++ % 2 == 0) PROTAGONIST else ANTAGONIST))
  }

  @Test
  fun nothingIsPlacedBeforeTheAntagonistJoins() {
    // With no controller set, this only marks the match started, so the placement is refused and
    // the first turn comes from join.
    game.startTurn(PROTAGONIST)
    assertFalse(game.placePiece(0, 0, SMALL, PROTAGONIST))
    game.join()
    assertEquals(1, recorder.joins.size)
    assertEquals(listOf(PROTAGONIST), recorder.turns)
  }

  @Test
  fun placementsFollowTurnsHeldPiecesAndSizes() {
    game.join()
    assertFalse(game.placePiece(0, 0, SMALL, ANTAGONIST))
    play(0 to SMALL, 0 to MEDIUM, 0 to LARGE)
    assertFalse(game.placePiece(0, 0, LARGE, ANTAGONIST))
    assertEquals(PROTAGONIST to LARGE, game.cellAt(0, 0))
    play(4 to SMALL, 1 to SMALL, 5 to SMALL)
    // The protagonist spent both SMALLs on squares 0 and 1, and EMPTY has no held count, so both
    // attempts are refused.
    assertFalse(game.placePiece(2, 2, SMALL, PROTAGONIST))
    assertFalse(game.placePiece(2, 2, Piece.EMPTY, PROTAGONIST))
    assertNull(game.cellAt(2, 2))
    assertEquals(listOf(MEDIUM, MEDIUM, LARGE), game.piecesOf(PROTAGONIST))
    // Seven turns: the one join opens plus one after each of the six placements, alternating from
    // the protagonist.
    assertEquals(List(7) { if (it % 2 == 0) PROTAGONIST else ANTAGONIST }, recorder.turns)
  }

  @Test
  fun threeInARowWins() {
    game.join()
    // The protagonist takes 0, 4 and 8 while the antagonist's 3 and 5 block nothing, so the fifth
    // move wins.
    play(0 to SMALL, 3 to SMALL, 4 to SMALL, 5 to MEDIUM, 8 to MEDIUM)
    assertEquals(listOf(EndReason.WON to PROTAGONIST), recorder.ends)
    assertFalse(game.placePiece(1, 1, LARGE, ANTAGONIST))
  }

  @Test
  fun noPlacementLeftIsAStalemate() {
    game.join()
    // After nine moves every square is covered, no line is complete, and the antagonist holds only
    // two SMALLs, which fit nowhere.
    play(8 to LARGE, 5 to LARGE, 7 to LARGE, 1 to LARGE, 3 to MEDIUM, 6 to MEDIUM, 2 to MEDIUM, 0 to MEDIUM, 4 to SMALL)
    assertEquals(listOf(EndReason.STALEMATE to null), recorder.ends)
  }

  @Test
  fun turnTimeOutEndsForThePlayerOnTurn() {
    game.join()
    play(4 to SMALL)
    // The antagonist's turn began with that placement, so nothing fires 1 ms short of TURN_MILLIS
    // and the timeout fires on the last millisecond.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Game.TURN_MILLIS - 1))
    assertTrue(recorder.ends.isEmpty())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertEquals(listOf(EndReason.TIMED_OUT to ANTAGONIST), recorder.ends)
  }

  @Test
  fun leavingForfeitsOnceAndEndsOnce() {
    val calls = ArrayList<String>()
    // The anonymous controller attaches itself to the game on construction and joins as soon as
    // the match starts.
    object : AntagonistController(game) {
      override fun onStart() = game.join()
      override fun onFinished() { calls.add("finished") }
      override fun makeMove(row: Int, col: Int, move: Move) {}
      override fun forfeit() { calls.add("forfeit") }
      override fun isFinished() = false
    }
    game.startTurn(PROTAGONIST)
    game.end(EndReason.ABANDONED, PROTAGONIST)
    // The second end is ignored, so forfeit and onFinished run once and only the first end is
    // recorded.
    game.end(EndReason.WON, ANTAGONIST)
    assertEquals(listOf("forfeit", "finished"), calls)
    assertEquals(listOf(EndReason.ABANDONED to PROTAGONIST), recorder.ends)
  }
}
