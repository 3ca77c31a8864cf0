package leen.ammeraal.chess

import android.content.DialogInterface
import android.widget.EditText
import app.chess.ChessEngine
import app.chess.SquareUtils

class PositionInputListener(private val text: EditText, private val chess: QueenyChess) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        val s = text.text.toString()
        // Input is 1-based. Unparseable text gives -1, so the index becomes -2 and is caught by
        // the range check.
        chess.positionNumber = parseIndex(s) - 1
        if (chess.positionNumber < 0 || chess.positionNumber >= SquareUtils.positions.size) {
            chess.showToast("Outside range, first position taken")
            chess.positionNumber = 0
        }
        val position = SquareUtils.positions[chess.positionNumber]
        ChessEngine.loadPosition(position)
        chess.isStandardStart = false
        chess.loadFen(position)
        // Shows the position text starting at "bm".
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
