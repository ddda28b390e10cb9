package io.github.solvania.tictactoe2.model

/** A move names the piece placed; its string form is the piece's name. */
typealias Move = Piece
