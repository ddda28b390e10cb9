/*
 * Builds a 3x3 grid of 96dp squares with 2dp margins inside a frame. Each square starts disabled
 * and is clicked through a listener given its row and column. Player tints are inflated once per
 * board from color resources through ColorStateListInflater with the context's theme.
 * setSquareSelectionEnabled switches the whole board together.
 */
package io.github.solvania.tictactoe2.scene.components

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import callbacks.CellClickCallback
import io.github.solvania.tictactoe2.R
import io.github.solvania.tictactoe2.model.Player
import res.colors.ColorStateListInflater
import scene.board.BoardClickListener

/** The 3x3 board: [squares] are row-major, and a clicked square goes to [cellClickCallback]. */
class Board(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
  /**
   * Must be initialized before squares, whose construction adds each square to this grid.
   */
  val grid = GridLayout(context).apply {
    rowCount = 3
    columnCount = 3
  }
  @JvmField var cellClickCallback: CellClickCallback? = null
  val playerTints: Map<Player, ColorStateList> = mapOf(
    Player.PROTAGONIST to tint(R.color.protagonist_tint),
    Player.ANTAGONIST to tint(R.color.antagonist_tint),
  )
  /**
   * Creation order sets both the grid position and the row index/3 and column index%3 given to the
   * listener; e.g. index 7 is row 2, column 1.
   */
  val squares: List<ImageView> = List(9) { index ->
    val size = (96 * resources.displayMetrics.density).toInt()
    val margin = (2 * resources.displayMetrics.density).toInt()
    ImageView(context).apply {
      setBackgroundResource(R.drawable.square)
      // Squares ignore clicks until selection is enabled.
      isEnabled = false
      setOnClickListener(BoardClickListener(this@Board, index / 3, index % 3))
      grid.addView(this, GridLayout.LayoutParams().apply {
        width = size
        height = size
        setMargins(margin, margin, margin, margin)
      })
    }
  }

  init {
    addView(grid)
  }

  private fun tint(id: Int): ColorStateList =
    ColorStateListInflater.createFromXml(resources, resources.getXml(id), context.theme)

  fun setSquareSelectionEnabled(enabled: Boolean) {
    squares.forEach { it.isEnabled = enabled }
  }

  fun setOnSquareSelectedListener(listener: CellClickCallback) {
    cellClickCallback = listener
  }
}
