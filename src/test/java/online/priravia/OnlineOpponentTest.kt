/*
 * Plays online matches between two players in one process, each a human-opponent MatchViewModel in
 * its own ViewModelStore. The two games reach each other only through the in-memory document store
 * that every Firestore client in the process shares, so a move shows on the other side only after
 * listeners run; await idles and polls until it does. Each side sees itself as PROTAGONIST.
 */
package online.priravia

import android.os.Looper
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.core.MemoryStore
import com.google.firebase.firestore.core.Query
import com.google.firebase.firestore.model.ResourcePath
import io.github.solvania.tictactoe2.model.Game
import io.github.solvania.tictactoe2.model.Game.EndReason
import io.github.solvania.tictactoe2.model.Piece
import io.github.solvania.tictactoe2.model.Piece.LARGE
import io.github.solvania.tictactoe2.model.Piece.MEDIUM
import io.github.solvania.tictactoe2.model.Piece.SMALL
import io.github.solvania.tictactoe2.model.Player.ANTAGONIST
import io.github.solvania.tictactoe2.model.Player.PROTAGONIST
import io.github.solvania.tictactoe2.model.Recorder
import io.github.solvania.tictactoe2.model.RoomInfo
import io.github.solvania.tictactoe2.scene.MatchScene.MatchViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Online matches through the in-memory Firebase stand-in, one player per view model. */
@RunWith(RobolectricTestRunner::class)
class OnlineOpponentTest {
  private val looper = shadowOf(Looper.getMainLooper())

  /**
   * Properties run in order, so the Recorder is attached before init starts the protagonist's
   * turn.
   */
  private inner class Side {
    val store = ViewModelStore()
    val game: Game = ViewModelProvider(store, MatchViewModel.MatchViewModelFactory(bundleOf("opponent" to "human")))
      .get(MatchViewModel::class.java).game
    val recorder = Recorder(game)

    init {
      game.startTurn(PROTAGONIST)
    }

    // The move, made as PROTAGONIST here, must reach the other side as ANTAGONIST with the same
    // piece.
    fun place(row: Int, column: Int, piece: Piece, other: Side) {
      assertTrue(game.placePiece(row, column, piece, PROTAGONIST))
      await { other.game.cellAt(row, column) == (ANTAGONIST to piece) }
    }
  }

  /** The rooms a search can find: a room that two players have joined stays out of it. */
  private fun openRooms() = MemoryStore.run(Query.atPath(ResourcePath.fromString(RoomInfo.COLLECTION_PATH))).documents.sortedDocuments
    .map { it.data as RoomInfo }.filter { it.participantCount == 1 }

  /**
   * The deadline is wall-clock time from System.nanoTime, so idleFor does not count toward it;
   * each round idles the looper and sleeps 5 ms.
   */
  private fun await(condition: () -> Boolean) {
    val deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos()
    while (!condition()) {
      assertTrue("timed out", System.nanoTime() < deadline)
      looper.idle()
      Thread.sleep(5)
    }
  }

  /** The owner waits in its room until a second player, signed in anew, joins it. */
  private fun meet(): Pair<Side, Side> {
    val owner = Side()
    await { openRooms().size == 1 }
    // With no current user, the joiner signs in anew rather than reusing the owner's user.
    FirebaseAuth.getInstance().currentUser = null
    val joiner = Side()
    await { owner.recorder.joins.size == 1 && joiner.recorder.joins.size == 1 }
    // The owner moves first; the joiner starts by waiting on its antagonist.
    assertEquals(listOf(PROTAGONIST), owner.recorder.turns)
    assertEquals(listOf(ANTAGONIST), joiner.recorder.turns)
    return owner to joiner
  }

  @Test
  fun twoPlayersMeetAndPlayToTheSameEnd() {
    val (owner, joiner) = meet()
    owner.place(0, 0, SMALL, joiner)
    joiner.place(1, 0, LARGE, owner)
    owner.place(0, 1, SMALL, joiner)
    joiner.place(1, 1, LARGE, owner)
    owner.place(2, 2, MEDIUM, joiner)
    // This completes row 1 for the joiner; the owner's (0,0), (0,1) and (2,2) make no line.
    joiner.place(1, 2, MEDIUM, owner)
    await { owner.recorder.ends.isNotEmpty() }
    // One win, named from each side: PROTAGONIST on the joiner, ANTAGONIST on the owner.
    assertEquals(listOf(EndReason.WON to PROTAGONIST), joiner.recorder.ends)
    assertEquals(listOf(EndReason.WON to ANTAGONIST), owner.recorder.ends)
  }

  @Test
  fun leavingIsTheOthersForfeit() {
    val (owner, joiner) = meet()
    owner.store.clear()
    await { joiner.recorder.ends.isNotEmpty() }
    // The leaver is PROTAGONIST in its own game and ANTAGONIST in the other's.
    assertEquals(listOf(EndReason.ABANDONED to PROTAGONIST), owner.recorder.ends)
    assertEquals(listOf(EndReason.FORFEITED to ANTAGONIST), joiner.recorder.ends)
    assertTrue(owner.game.antagonist!!.isFinished())
  }

  @Test
  fun aMatchOutlastsTheMatchmakingTimeOut() {
    val (owner, joiner) = meet()
    // Four 29 s gaps, 116 s in all, pass the 90 s that cancels a lone player, so a met match is no
    // longer bound by it.
    looper.idleFor(Duration.ofSeconds(29))
    owner.place(0, 0, SMALL, joiner)
    looper.idleFor(Duration.ofSeconds(29))
    joiner.place(1, 0, LARGE, owner)
    looper.idleFor(Duration.ofSeconds(29))
    owner.place(0, 1, SMALL, joiner)
    looper.idleFor(Duration.ofSeconds(29))
    assertTrue(owner.recorder.ends.isEmpty() && joiner.recorder.ends.isEmpty())
  }

  @Test
  fun aLonePlayerIsCancelledAfterTheMatchmakingTimeOut() {
    FirebaseAuth.getInstance().currentUser = null
    val side = Side()
    await { openRooms().size == 1 }
    looper.idleFor(Duration.ofSeconds(89))
    assertTrue(side.recorder.ends.isEmpty())
    // The 90th second ends the wait, with no winner.
    looper.idleFor(Duration.ofSeconds(1))
    assertEquals(listOf(EndReason.CANCELLED to null), side.recorder.ends)
    await { openRooms().isEmpty() }
  }
}
