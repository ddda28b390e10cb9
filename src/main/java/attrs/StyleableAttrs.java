/*
 * Publishes one fixed attribute array that color state list item parsing reads by position.
 */
package attrs;

import io.github.solvania.tictactoe2.R;

public final class StyleableAttrs {
  /** The indexes ColorStateListInflater reads: 0 color, 1 android:alpha, 2 app alpha. */
  public static final int[] colorStateListItem = {
    android.R.attr.color, android.R.attr.alpha, R.attr.alpha
  };
}
