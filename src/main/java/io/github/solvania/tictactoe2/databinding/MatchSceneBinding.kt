/*
 * Binds the match screen's views to typed fields. inflate builds the view tree, and bind looks up
 * each child by id and wraps the nested status and ad layouts in their own bindings. Lookups use
 * requireViewById, so a missing id throws instead of yielding null, and each root cast throws if
 * the layout's root is of another type.
 */
package io.github.solvania.tictactoe2.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import io.github.solvania.tictactoe2.R
import io.github.solvania.tictactoe2.scene.components.AvailablePieces
import io.github.solvania.tictactoe2.scene.components.Board

/** The binding of layout/match_scene, as view binding makes it. */
class MatchSceneBinding private constructor(
  val root: LinearLayout,
  val status: MatchStatusBinding,
  val antagonistAvailablePieces: AvailablePieces,
  val board: Board,
  val protagonistAvailablePieces: AvailablePieces,
  val ad: MatchAdBinding,
) {
  companion object {
    @JvmStatic
    fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): MatchSceneBinding {
      // Inflates with attachToParent false so that the root itself is returned, then adds it by
      // hand; with a null parent the add is skipped.
      val root = inflater.inflate(R.layout.match_scene, parent, false)
      if (attachToParent) parent?.addView(root)
      return bind(root)
    }

    @JvmStatic
    fun bind(root: View) = MatchSceneBinding(
      root as LinearLayout,
      MatchStatusBinding.bind(root.requireViewById(R.id.status)),
      root.requireViewById(R.id.antagonist_available_pieces),
      root.requireViewById(R.id.board),
      root.requireViewById(R.id.protagonist_available_pieces),
      MatchAdBinding.bind(root.requireViewById(R.id.ad)),
    )
  }
}

/** The binding of layout/match_status. */
class MatchStatusBinding private constructor(
  val root: LinearLayout,
  val main: TextView,
  val timer: TextView,
  val error: TextView,
) {
  companion object {
    @JvmStatic
    fun bind(root: View) = MatchStatusBinding(
      root as LinearLayout, root.requireViewById(R.id.main), root.requireViewById(R.id.timer), root.requireViewById(R.id.error)
    )
  }
}

/** The binding of layout/match_ad. */
class MatchAdBinding private constructor(val root: AdView, val ad: AdView) {
  companion object {
    /**
     * The ad layout's root is itself the AdView, so both fields hold the same view.
     */
    @JvmStatic
    fun bind(root: View) = MatchAdBinding(root as AdView, root)
  }
}
