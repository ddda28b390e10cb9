/*
 * Orders piece sizes and picks the drawable that animates a square from its old top piece to a new
 * one.
 */
package io.github.solvania.tictactoe2.model

import io.github.solvania.tictactoe2.R

/** Sizes in ascending order: a piece may cover only a strictly smaller one. */
enum class Piece {
  EMPTY,
  SMALL,
  MEDIUM,
  LARGE;

  /** An animation from the [previous] piece of a square to this one. */
  fun drawableFrom(previous: Piece): Int = when (this) {
    EMPTY -> android.R.color.transparent
    SMALL -> R.drawable.small_from_empty
    // MEDIUM over anything but SMALL uses the from-empty drawable, as does LARGE over EMPTY or
    // LARGE.
    MEDIUM -> if (previous == SMALL) R.drawable.medium_from_small else R.drawable.medium_from_empty
    LARGE -> when (previous) {
      SMALL -> R.drawable.large_from_small
      MEDIUM -> R.drawable.large_from_medium
      else -> R.drawable.large_from_empty
    }
  }
}
