/*
 * Handles confirmation of the weak-move percentage dialog: it parses the field, stores the
 * percentage in the shared QueenyChess.weakPercent, and shows a toast describing the ratio. Unless
 * the percentage is zero, it then passes the spacing between weak moves to ChessEngine and resets
 * its counters. A value of zero instead switches to search level 1, checks the matching menu item
 * and returns before the engine is touched.
 */
package leen.ammeraal.chess

import android.content.DialogInterface
import android.widget.EditText
import app.chess.ChessEngine.INSTANCE as ChessEngine

class PercentInputListener(private val text: EditText, private val chess: QueenyChess) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val s = text.text.toString()
        chess.setSearchLevel(0)
        // Text like "12.7" is truncated to 12; unparsable text becomes -1 and falls into the range
        // check below.
        QueenyChess.weakPercent = parseNumber(s).toInt()
        if (QueenyChess.weakPercent < 0 || QueenyChess.weakPercent > 100) {
            chess.showToast("Incorrect percentage; 20 is used.")
            QueenyChess.weakPercent = 20
        }
        if (QueenyChess.weakPercent == 0) {
            chess.showToast("No deliberately weak moves. Level will be: \"0s per move\"")
            chess.setSearchLevel(1)
            chess.levelMenu!!.findItem(chess.getSearchLevel() + 20).isChecked = true
            return
        } else if (QueenyChess.weakPercent == 100) {
            chess.showToast("All moves may be weak.")
        } else {
            // Reduces the fraction for the toast, e.g. 20 gives gcd 20, so n=1 and d=5: "About 1
            // in every 5".
            val g = gcd(100, QueenyChess.weakPercent)
            val d = 100 / g
            val n = QueenyChess.weakPercent / g
            chess.showToast("About $n in every $d moves may be weak ones.")
        }
        var interval = 1000000.0
        if (QueenyChess.weakPercent > 0) {
            // E.g. 25 percent gives 4.0, one weak move per four.
            interval = 100.0 / QueenyChess.weakPercent
        }
        ChessEngine.setOddInterval(interval)
        ChessEngine.setNOddCount(0)
        ChessEngine.setOddCount(0.0)
    }

    fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)

    fun parseNumber(s: String): Double {
        return try {
            s.toDouble()
        } catch (ex: NumberFormatException) {
            -1.0
        }
    }
}
