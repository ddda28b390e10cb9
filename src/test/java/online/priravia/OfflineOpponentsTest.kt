/*
 * Makes MatchViewModels straight from the factory for each offline opponent, outside any screen,
 * and plays the protagonist's moves on their Game directly. The opponent's reply runs only when
 * the main looper is idled, so a test can clear the view model before the reply happens.
 */
package online.priravia

import android.os.Looper
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import io.github.solvania.tictactoe2.model.Game
import io.github.solvania.tictactoe2.model.Piece.LARGE
import io.github.solvania.tictactoe2.model.Piece.SMALL
import io.github.solvania.tictactoe2.model.Player.ANTAGONIST
import io.github.solvania.tictactoe2.model.Player.PROTAGONIST
import io.github.solvania.tictactoe2.model.Recorder
import io.github.solvania.tictactoe2.scene.MatchScene.MatchViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The sheep and the AI, as MatchViewModel creates them. */
@RunWith(RobolectricTestRunner::class)
class OfflineOpponentsTest {
  /**
   * get() returns the stored view model for its class, so a second match in the same store needs
   * store.clear() first.
   */
  private val store = ViewModelStore()

  private fun match(opponent: String): Game = ViewModelProvider(
    store, MatchViewModel.MatchViewModelFactory(bundleOf("opponent" to opponent))
  ).get(MatchViewModel::class.java).game.also { it.startTurn(PROTAGONIST) }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun eachOpponentRepliesAndHandsTheTurnBack() {
    for (opponent in listOf("sheep", "ai")) {
      val game = match(opponent)
      val recorder = Recorder(game)
      game.placePiece(1, 1, SMALL, PROTAGONIST)
      idle()
      assertEquals(5, game.piecesOf(ANTAGONIST).size)
      // The first PROTAGONIST turn began in match(), before the Recorder was attached, so only the
      // reply and the handover back appear.
      assertEquals(listOf(ANTAGONIST, PROTAGONIST), recorder.turns)
      store.clear()
    }
  }

  @Test
  fun aiCompletesItsLineBeforeBlocking() {
    val game = match("ai")
    val recorder = Recorder(game)
    game.placePiece(0, 0, SMALL, PROTAGONIST)
    game.placePiece(1, 0, LARGE, ANTAGONIST)
    game.placePiece(2, 1, SMALL, PROTAGONIST)
    game.placePiece(1, 1, LARGE, ANTAGONIST)
    game.placePiece(0, 2, LARGE, PROTAGONIST) // threatens (0, 1)
    idle()
    // The AI holds (1,0) and (1,1), so (1,2) wins row 1; it takes that over blocking (0,1).
    assertEquals(listOf(Game.EndReason.WON to ANTAGONIST), recorder.ends)
    assertEquals(ANTAGONIST, game.cellAt(1, 2)?.first)
  }

  @Test
  fun aiBlocksTheProtagonistsLine() {
    val game = match("ai")
    game.placePiece(0, 0, SMALL, PROTAGONIST)
    game.placePiece(2, 0, SMALL, ANTAGONIST)
    game.placePiece(0, 1, SMALL, PROTAGONIST)
    idle()
    // (0,2) would finish the protagonist's top row, so the AI takes it.
    assertEquals(ANTAGONIST to LARGE, game.cellAt(0, 2))
  }

  @Test
  fun clearingTheViewModelAbandonsAndStopsTheOpponent() {
    val game = match("sheep")
    val recorder = Recorder(game)
    game.placePiece(1, 1, SMALL, PROTAGONIST)
    store.clear()
    idle()
    assertEquals(listOf(Game.EndReason.ABANDONED to PROTAGONIST), recorder.ends)
    // Cleared before idling, so the sheep never replied and keeps all six pieces.
    assertEquals(6, game.piecesOf(ANTAGONIST).size)
    assertFalse(game.placePiece(2, 2, SMALL, PROTAGONIST))
  }
}
