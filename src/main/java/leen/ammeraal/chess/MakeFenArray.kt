package leen.ammeraal.chess

import app.chess.ChessEngine.INSTANCE as ChessEngine

/**
 * The engine's position as a FEN line: placement, side to move, castling rights from the flags,
 * no en passant square, the 50-move count and move number 1.
 */
class MakeFenArray {
    fun makeFen(): String {
        val fen = StringBuilder()
        for (row in 7 downTo 0) {
            var empty = 0
            for (col in 0..7) {
                val piece = ChessEngine.getPieceOnSquare(8 * row + col)
                if (piece == 0) {
                    empty++
                    continue
                }
                if (empty > 0) fen.append(empty)
                empty = 0
                val letter = "PNBRQK"[Integer.numberOfTrailingZeros(piece and 63)]
                fen.append(if (piece > 128) letter.lowercaseChar() else letter)
            }
            if (empty > 0) fen.append(empty)
            if (row > 0) fen.append('/')
        }
        fen.append(if (ChessEngine.isBlackToMove()) " b " else " w ")
        val flags = ChessEngine.flags
        var castling = ""
        if (flags and 4 != 0) castling += "K"
        if (flags and 8 != 0) castling += "Q"
        if (flags and 1 != 0) castling += "k"
        if (flags and 2 != 0) castling += "q"
        fen.append(if (castling.isEmpty()) "-" else castling)
        return fen.append(" - ").append(ChessEngine.getDraw50Count()).append(" 1").toString()
    }
}
