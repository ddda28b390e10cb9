/*
 * Forwards a click on one board cell to the board's cell callback, passing the row and column
 * fixed when the listener was made.
 */
package scene.board;

import android.view.View;

import callbacks.CellClickCallback;

import io.github.solvania.tictactoe2.scene.components.Board;

public final class BoardClickListener implements View.OnClickListener {

  public final Board board;
  public final int row;
  public final int column;

  @Override
  public final void onClick(View view) {
    // The callback is read at click time, so a later change or removal on the board takes effect.
    CellClickCallback callback = this.board.cellClickCallback;
    if (callback != null) {
      callback.onCellClick(row, column);
    }
  }

  public BoardClickListener(Board board, int row, int column) {
    this.board = board;
    this.row = row;
    this.column = column;
  }
}
