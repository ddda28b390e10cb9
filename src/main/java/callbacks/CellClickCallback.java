/*
 * Receives the zero-based row and column of a clicked board cell.
 */
package callbacks;

public interface CellClickCallback {
  void onCellClick(int row, int column);
}
