/*
 * Names the two sides; other flips one side to its opponent.
 */
package io.github.solvania.tictactoe2.model

enum class Player {
  PROTAGONIST,
  ANTAGONIST;

  val other: Player
    get() = if (this == PROTAGONIST) ANTAGONIST else PROTAGONIST
}
