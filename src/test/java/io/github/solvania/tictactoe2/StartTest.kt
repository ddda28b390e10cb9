/*
 * Launches MainActivity under Robolectric and checks the menu: its visible texts and button types,
 * and that each opponent button opens a match scene with the matching argument on the back stack.
 * It also checks that Quit finishes the activity.
 */
package io.github.solvania.tictactoe2

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import io.github.solvania.tictactoe2.scene.MatchScene
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as its host would and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

  /**
   * Collects visible, non-empty texts depth-first in child order, and a hidden group hides its
   * whole subtree; buttons are TextViews, so their labels count.
   */
  private fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  @Test
  fun startShowsTheMenu() {
    val activity = Robolectric.setupActivity(MainActivity::class.java)
    val screen = texts(activity.window.decorView)
    println("The screen shows: $screen")
    assertEquals(listOf("Play online", "Play the AI", "Play the sheep", "Quit"),
      texts(activity.findViewById(android.R.id.content)!!))
    assertTrue(listOf(R.id.human, R.id.ai, R.id.sheep, R.id.quit).all { activity.findViewById<View>(it) is Button })
  }

  @Test
  fun opponentButtonsOpenTheMatch() {
    for ((button, opponent) in listOf(R.id.human to "human", R.id.ai to "ai", R.id.sheep to "sheep")) {
      // A fresh activity per opponent keeps the expected back stack count at exactly one.
      val activity = Robolectric.setupActivity(MainActivity::class.java)
      activity.findViewById<View>(button)!!.performClick()
      // The fragment transaction commits asynchronously, so the main looper is idled before the
      // fragments are read.
      shadowOf(Looper.getMainLooper()).idle()
      // single() also proves the menu was replaced rather than left beside the match.
      val scene = activity.supportFragmentManager.fragments.single()
      assertTrue(scene is MatchScene)
      assertEquals(opponent, scene.requireArguments().getString("opponent"))
      assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
    }
  }

  @Test
  fun quitFinishes() {
    val activity = Robolectric.setupActivity(MainActivity::class.java)
    activity.findViewById<View>(R.id.quit)!!.performClick()
    assertTrue(activity.isFinishing)
  }
}
