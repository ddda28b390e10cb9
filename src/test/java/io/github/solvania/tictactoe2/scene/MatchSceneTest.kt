/*
 * Opens matches from MainActivity's menu under Robolectric and checks them through the fragment's
 * views, the Game in its MatchViewModel, and dialogs. Work the match posts to the main looper,
 * such as an opponent's reply or a timer tick, runs only when a test idles the looper or advances
 * its clock.
 */
package io.github.solvania.tictactoe2.scene

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import io.github.solvania.tictactoe2.MainActivity
import io.github.solvania.tictactoe2.R
import io.github.solvania.tictactoe2.model.Game
import io.github.solvania.tictactoe2.model.Piece
import io.github.solvania.tictactoe2.model.Player
import io.github.solvania.tictactoe2.scene.components.AvailablePieces
import io.github.solvania.tictactoe2.scene.components.Board
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A match opened from the menu, as a player sees it. */
@RunWith(RobolectricTestRunner::class)
class MatchSceneTest {
  private val looper = shadowOf(Looper.getMainLooper())
  private val activity = Robolectric.setupActivity(MainActivity::class.java)

  /**
   * Clicks a menu button and idles so the fragment transaction commits; single() then fails unless
   * exactly one fragment is attached.
   */
  private fun open(opponent: Int): View {
    activity.findViewById<View>(opponent)!!.performClick()
    looper.idle()
    return activity.supportFragmentManager.fragments.single().requireView()
  }

  private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

  /**
   * Uses the fragment's own store, so it returns the scene's existing view model rather than a new
   * one.
   */
  private fun game() = ViewModelProvider(activity.supportFragmentManager.fragments.single())
    .get(MatchScene.MatchViewModel::class.java).game

  @Test
  fun placingAgainstTheSheep() {
    val view = open(R.id.sheep)
    val board = view.requireViewById<Board>(R.id.board)
    val mine = view.requireViewById<AvailablePieces>(R.id.protagonist_available_pieces)
    val theirs = view.requireViewById<AvailablePieces>(R.id.antagonist_available_pieces)
    assertEquals(View.GONE, view.requireViewById<View>(R.id.ad).visibility)
    assertEquals("Your turn", view.text(R.id.main))
    // No piece is chosen yet, so the square cannot be clicked; choosing one enables it.
    assertFalse(board.squares[4].isEnabled)

    mine.getChildAt(0).performClick() // a small piece
    assertTrue(board.squares[4].isEnabled)
    board.squares[4].performClick()
    assertEquals(Piece.SMALL, board.squares[4].tag)
    assertEquals(5, mine.childCount)

    looper.idle() // the sheep replies
    assertEquals(5, theirs.childCount)
    // Each index i maps to row i / 3 and column i % 3, so 5 is (1, 2); one antagonist cell means
    // one reply.
    assertEquals(1, (0..8).count { game().cellAt(it / 3, it % 3)?.first == Player.ANTAGONIST })
    assertEquals("Your turn", view.text(R.id.main))

    // Either player's square will do; the test expects a small piece there to be refused, leaving
    // the tray at 5.
    val taken = board.squares.first { it.tag != null }
    mine.getChildAt(0).performClick()
    taken.performClick()
    assertEquals(view.context.getString(R.string.status_illegal_move_error), view.text(R.id.error))
    assertEquals(5, mine.childCount)
  }

  @Test
  fun turnTimerCountsDownAndRunsOut() {
    val view = open(R.id.ai)
    looper.idleFor(Duration.ofSeconds(10))
    // About 20 s remain after 10, so a turn lasts about 30 s; the text may fall on either second.
    assertTrue(view.text(R.id.timer) in listOf("00:19", "00:20"))
    // 31 s in all passes that deadline, so the protagonist loses on time.
    looper.idleFor(Duration.ofSeconds(21))
    assertEquals("You lost.", view.text(R.id.main))
    assertEquals("You ran out of time.", view.text(R.id.error))
  }

  @Test
  fun wonMatchShowsTheWinAndTheInterstitialOnLeaving() {
    val view = open(R.id.sheep)
    game().end(Game.EndReason.WON, Player.PROTAGONIST)
    assertEquals("You won!", view.text(R.id.main))
    activity.supportFragmentManager.popBackStackImmediate()
    // Leaving a won match shows the interstitial, whose show() opens a Dialog that ShadowDialog
    // records.
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
  }

  @Test
  fun leavingWhileWaitingAbandonsTheMatch() {
    val view = open(R.id.human)
    assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.ad).visibility)
    assertEquals(view.context.getString(R.string.status_waiting_for_antagonist), view.text(R.id.main))
    val ends = ArrayList<Pair<Game.EndReason, Player?>>()
    game().listeners.add(object : Game.Listener {
      override fun onAntagonistJoined() {}
      override fun onTurnStarted(player: Player, deadline: Long) {}
      override fun onPiecePlaced(row: Int, column: Int, piece: Piece, player: Player) {}
      override fun onMatchEnded(reason: Game.EndReason, winner: Player?) {
        ends.add(reason to winner)
      }
    })
    activity.supportFragmentManager.popBackStackImmediate()
    assertEquals(listOf(Game.EndReason.ABANDONED to Player.PROTAGONIST), ends)
    // Unlike the won match, leaving before anyone joined shows no interstitial.
    assertNull(ShadowDialog.getLatestDialog())
  }
}
