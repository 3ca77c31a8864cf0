/*
 * Handles confirmation of the test-position dialog: it turns the typed 1-based number into an
 * index into SquareUtils.testPositions, falling back to the first entry when out of range. It
 * loads that position into both ChessEngine and the board, marks the game as not a standard start,
 * and shows the position text from "bm" onward.
 */
package leen.ammeraal.chess

import android.content.DialogInterface
import android.widget.EditText
import app.chess.ChessEngine.INSTANCE as ChessEngine
import app.chess.SquareUtils

class PositionInputListener(private val text: EditText, private val chess: QueenyChess) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val s = text.text.toString()
        chess.setPositionNumber(parseIndex(s) - 1)
        // Input "0" or non-numeric text gives index -1 and is caught here.
        if (chess.getPositionNumber() < 0 || chess.getPositionNumber() >= SquareUtils.testPositions.size) {
            chess.showToast("Outside range, first position taken")
            chess.setPositionNumber(0)
        }
        val position = SquareUtils.testPositions[chess.getPositionNumber()]
        ChessEngine.loadPosition(position)
        chess.setStandardStart(false)
        chess.loadFen(position)
        chess.showToast(position.substring(position.indexOf("bm")))
    }

    fun parseIndex(s: String): Int {
        return try {
            s.toInt()
        } catch (ex: NumberFormatException) {
            -1
        }
    }
}
