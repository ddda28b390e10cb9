/*
 * Serves both menu buttons and the piece picker with one listener class. A kind number fixed at
 * construction picks the handler, and the target is kept as Object and cast back when a click
 * arrives.
 */
package scene.listeners;

import android.view.View;

import io.github.solvania.tictactoe2.scene.MenuScene;
import io.github.solvania.tictactoe2.scene.components.AvailablePieces;

public final class SceneClickListener implements View.OnClickListener {
  public final int kind;
  public final Object target;

  // Kinds 0-3 target the menu scene; any other kind targets the available pieces.
  @Override
  public final void onClick(View view) {
    switch (this.kind) {
      case 0:
      case 1:
      case 2:
      case 3:
        MenuScene.onButtonClick((MenuScene)this.target, view);
        break;
      default:
        ((AvailablePieces)this.target).onPieceClick(view);
        break;
    }
  }

  /**
   * The kind must be 0 to 3 here; any other value takes the pieces branch, whose cast needs an
   * AvailablePieces target.
   */
  public SceneClickListener(MenuScene target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  /**
   * Kind 4 always falls to the default branch.
   */
  public SceneClickListener(AvailablePieces target) {
    this.kind = 4;
    this.target = target;
  }
}
