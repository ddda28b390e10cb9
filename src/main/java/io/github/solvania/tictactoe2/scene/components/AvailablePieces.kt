/*
 * Lists a player's held pieces as image views tagged with their Piece, each clicked through a
 * listener bound to this row. Selection is exclusive: onPieceClick toggles the clicked piece,
 * clears the others, and reports the result. takePiece removes one view of a size after a
 * placement.
 */
package io.github.solvania.tictactoe2.scene.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import io.github.solvania.tictactoe2.R
import io.github.solvania.tictactoe2.model.Piece
import scene.listeners.SceneClickListener

/** The pieces a player still holds; one of them may be selected. */
class AvailablePieces(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
  private var onPieceSelected: ((Piece?) -> Unit)? = null

  fun set(pieces: List<Piece>) {
    removeAllViews()
    // 48dp converted to pixels and truncated; e.g. density 2.0 gives 96 px.
    val size = (48 * resources.displayMetrics.density).toInt()
    for (piece in pieces) {
      addView(ImageView(context).apply {
        tag = piece
        // Anything that is not SMALL or MEDIUM, EMPTY included, shows the large drawable.
        setImageResource(
          when (piece) {
            Piece.SMALL -> R.drawable.piece_small
            Piece.MEDIUM -> R.drawable.piece_medium
            else -> R.drawable.piece_large
          }
        )
        setBackgroundResource(R.drawable.piece_background)
        setOnClickListener(SceneClickListener(this@AvailablePieces))
      }, LayoutParams(size, size))
    }
  }

  fun setPieceSelectionEnabled(enabled: Boolean) {
    children.forEach {
      it.isEnabled = enabled
      // Disabled pieces are dimmed to half opacity as well as refusing clicks.
      it.alpha = if (enabled) 1f else 0.5f
    }
  }

  /** Reports the selected piece, or null when it is deselected. */
  fun setOnPieceSelectedListener(listener: (Piece?) -> Unit) {
    onPieceSelected = listener
  }

  fun onPieceClick(view: View) {
    // Clicking the already selected piece deselects everything and reports null.
    val selecting = !view.isSelected
    children.forEach { it.isSelected = false }
    view.isSelected = selecting
    onPieceSelected?.invoke(if (selecting) view.tag as Piece else null)
  }

  /** Removes one [piece], the selected one if it is of that size. */
  fun takePiece(piece: Piece) {
    val views = children.filter { it.tag == piece }
    // When no view has that size, the elvis return leaves the row unchanged.
    removeView(views.firstOrNull { it.isSelected } ?: views.firstOrNull() ?: return)
  }
}
