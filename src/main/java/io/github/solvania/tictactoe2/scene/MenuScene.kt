/*
 * Shows the menu and gives each button a click listener built from the scene and the button's
 * index in BUTTONS. onButtonClick maps the clicked view's id to an opponent name and replaces this
 * scene with a match scene carrying that name. Any other id finishes the activity.
 */
package io.github.solvania.tictactoe2.scene

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import io.github.solvania.tictactoe2.R
import scene.listeners.SceneClickListener

/** The menu: a match against a human online, the AI or the sheep, or quit. */
class MenuScene : Fragment(R.layout.menu_scene) {

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    BUTTONS.forEachIndexed { kind, id ->
      view.requireViewById<View>(id).setOnClickListener(SceneClickListener(this, kind))
    }
  }

  companion object {
    private val BUTTONS = intArrayOf(R.id.human, R.id.ai, R.id.sheep, R.id.quit)

    @JvmStatic
    fun onButtonClick(scene: MenuScene, view: View) {
      val opponent = when (view.id) {
        R.id.human -> "human"
        R.id.ai -> "ai"
        R.id.sheep -> "sheep"
        else -> {
          scene.requireActivity().finish()
          return
        }
      }
      // Replacing inside this fragment's own container and adding to the back stack lets Back
      // return to the menu.
      scene.parentFragmentManager.beginTransaction()
        .replace(scene.id, MatchScene::class.java, bundleOf("opponent" to opponent))
        .addToBackStack(null)
        .commit()
    }
  }
}
