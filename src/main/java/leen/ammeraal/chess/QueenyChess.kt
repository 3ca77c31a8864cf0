/*
 * Runs a chess game on Android against a chess engine, with a native library loaded in the
 * companion object, and also lets the user edit positions, replay games and read or write FEN and
 * PGN files. A board tap arrives in handleSquareTap and becomes an integer move code. That code is
 * matched against the engine's generated moves and applied by applyMove, which updates the engine
 * and the parallel arrays moveHistory, moveCodes and moveNotations indexed by moveCount. After a
 * user move, startMachineMove launches an EngineMoveTask; a poll task shows the engine's best move
 * each second and sets time-up, and finishMachineMove plays the result. The mode field switches
 * between user play, a timed replay driven by MoveTimer and analysis, where navigateMoves rebuilds
 * the position at viewPly. onPause writes the whole state to a backup file that onResume reads
 * back, so saveBackup and loadBackup must keep the same line order.
 */
package leen.ammeraal.chess

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Typeface
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.chess.ChessBoardView
import app.chess.ChessEngine.INSTANCE as ChessEngine
import app.chess.EngineMoveTask
import app.chess.SquareUtils

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class QueenyChess : AppCompatActivity() {
    /**
     * System time when the current search started; the poll task measures elapsed thinking time
     * from it.
     */
    private var startTimeMs: Long = 0
    /**
     * Time at which the engine's best move last changed during a search. finishMachineMove reports
     * lastChangeMs minus startTimeMs in seconds, so the shown time is when the final choice was
     * found, not the total search time.
     */
    private var lastChangeMs: Long = 0
    /**
     * Best move seen by the previous poll; a change updates lastChangeMs, and startMachineMove
     * sets it back to 0.
     */
    private var lastBestMove = 0
    private var lastScore = 0
    /**
     * Countdown that steps a loaded game forward; it is cancelled before a new one starts and when
     * the replay is stopped from the menu or by onPause.
     */
    private var moveTimer: MoveTimer? = null
    /**
     * Background search started by startMachineMove; finishMachineMove and onDestroy cancel it.
     */
    private var searchTask: EngineMoveTask? = null
    private var boardView: ChessBoardView? = null

    /**
     * Sound effects; the three ids come from SoundPool.load in onCreate and are played by
     * applyMove only while soundEnabled is true and the activity is not paused.
     */
    private var soundPool: SoundPool? = null
    private var moveSound = 0
    private var checkSound = 0
    private var endSound = 0
    private var soundEnabled = false

    /**
     * Move code of a pawn move to the last rank, held while the promotion dialog is open; the
     * dialog ORs the chosen piece into it.
     */
    private var promoMove = 0

    /**
     * Code of the last move played, whose low 6 bits are the target square and next 6 bits the
     * from-square; layoutBoard and loadBackup use it to highlight the move, and 0 means none.
     */
    private var lastMove = 0
    /**
     * Source images decoded once in onCreate; layoutBoard scales them for the current screen into
     * squareBitmap and the four scaled button fields, which are handed out through the getters.
     */
    private var undoBitmap: Bitmap? = null
    private var squareBitmap: Bitmap? = null
    private var firstBitmap: Bitmap? = null
    private var lastBitmap: Bitmap? = null
    private var nextBitmap: Bitmap? = null
    private var prevBitmap: Bitmap? = null
    private var firstButtonScaled: Bitmap? = null
    private var lastButtonScaled: Bitmap? = null
    private var nextButtonScaled: Bitmap? = null
    private var prevButtonScaled: Bitmap? = null

    /**
     * Image that takes back moves on tap; layoutBoard recreates it and shows it only when idle in
     * user mode.
     */
    private var undoImage: ImageView? = null

    /**
     * Menu items cached by onCreateOptionsMenu and found there by id; they stay null until the
     * menu is built, which is why setMenuEnabled returns early when newGameItem is null.
     */
    private var newGameItem: MenuItem? = null
    private var takeBackItem: MenuItem? = null
    private var switchSidesItem: MenuItem? = null
    private var goItem: MenuItem? = null
    private var onlyUserItem: MenuItem? = null
    private var editModeItem: MenuItem? = null
    private var soundItem: MenuItem? = null
    private var helpItem: MenuItem? = null

    /**
     * True while the board is edited by hand; taps then place and remove pieces instead of making
     * moves.
     */
    private var editMode = false
    /**
     * 0 in normal play; checkGameEnd stores a negative result code here when the game is over.
     */
    private var hintState = 0
    /**
     * Board orientation: 0 for White at the bottom, 1 for Black, matching the view menu ids 50 and
     * 51.
     */
    private var viewSide = 0
    /**
     * Number of used entries in moveHistory, moveCodes and moveNotations, including the 0
     * placeholder when a game starts with a Black move.
     */
    private var moveCount = 0
    /**
     * Engine flags read right after the latest applied move; they are ORed into that move's
     * moveCodes entry and passed to ChessEngine.undoMove.
     */
    private var boardFlags = 0
    private var onlyUserMode = false
    /**
     * 16384 when the side to move is in check after the latest move, else 0; it ends up in the
     * 0x4000 bit of the packed move code.
     */
    private var moveFlags = 0

    private var moveTextView: TextView? = null
    /**
     * Side length of the navigation button bitmaps, a twentieth of the shorter screen side, e.g.
     * 54 px on a 1080 px wide portrait screen.
     */
    private var squareSize = 0

    private var logView: TextView? = null
    /**
     * File named backupmoves in the app's files directory, written on pause and read on resume.
     */
    private var backupFile: File? = null
    /**
     * Width of the bkb drawable, measured in onCreate through inJustDecodeBounds without decoding
     * the image.
     */
    private var imageWidth = 0
    /**
     * Height of the move log area in landscape, set by layoutBoard.
     */
    private var logHeight = 0
    /**
     * True between onPause and onResume; it mutes sounds and makes finishMachineMove write the
     * backup that onPause skipped during a search.
     */
    private var paused = false
    /**
     * Set by navigateMoves and MoveTimer.onFinish and cleared at the end of each applyMove; other
     * classes read it through isPendingFlag.
     */
    private var pendingFlag = false

    private var backupWriter: BufferedWriter? = null
    private var backupReader: BufferedReader? = null
    /**
     * Set once a move's piece is missing or of the wrong colour; applyPgnMove then ignores every
     * further move until a picker or a paste clears it.
     */
    private var illegalMoveSeen = false
    /**
     * Index into SquareUtils.testPositions of the last chosen test position, kept in the backup.
     */
    private var positionNumber = 0
    /**
     * Number of plies currently shown while replaying or analysing; moves from index viewPly on
     * stay in the history but are not on the board.
     */
    private var viewPly = 0
    /**
     * True when the game starts from the standard position; saving or copying a PGN is only
     * offered then.
     */
    private var standardStart = true
    private var gameMenuEnabled = true

    /**
     * Values of mode. In timed mode MoveTimer steps through a game; in analysis mode the user
     * pages through it with navigateMoves, and board taps are ignored in both.
     */
    private val modeUser = 0
    private val modeTimed = 1
    private val modeAnalysis = 2

    /**
     * Values of machineState; stateThinking means an engine search is running, and many menu
     * actions are refused then.
     */
    private val stateIdle = 0
    private val stateThinking = 1

    private val emptyText = ""

    /**
     * Game-end codes returned by evaluateResult, kept below zero so they cannot be confused with
     * the positive legal-move count it returns otherwise.
     */
    private val resultStalemate = -3
    private val resultInsufficient = -4
    private val resultRepetition = -5
    private val resultMate = -6
    private val resultFiftyMoves = -7

    /**
     * Capacity of the move arrays; loadBackup accepts at most 499 stored plies.
     */
    private val maxMoves = 1000

    /**
     * Text of the move log: a leading newline followed by the formatMove output of each ply up to
     * the shown one.
     */
    private var moveList = ""
    /**
     * Menu labels of the search levels, index-aligned with timeLimitsMs and with menu ids from 20
     * on; level 0 lets some machine moves be weak at the rate set by weakPercent.
     */
    private var levelNames = arrayOf(
        "Possibly weak moves...",
        "0s per move",
        "0.5s per move",
        "1s per move",
        "3s per move",
        "6s per move",
        "10s per move",
        "20s per move",
        "30s per move",
        "60s per move",
        "Infinitely long thinking"
    )
    private var mode = modeUser
    /**
     * Line shown under the board for the last move; it is null only briefly inside
     * finishMachineMove.
     */
    private var moveDescription: String? = ""

    /**
     * Piece bitmaps indexed 0 to 12, filled in onCreate with an empty square at index 0, and
     * handed out by getWhitePieces and getBlackPieces.
     */
    private val whitePieces = arrayOfNulls<Bitmap>(13)
    private val blackPieces = arrayOfNulls<Bitmap>(13)

    private var machineState = stateIdle

    private var squareValues = IntArray(64)

    /**
     * Screen scale, the shorter screen side divided by 700; e.g. 1080 px gives about 1.54, and
     * layoutBoard derives the info row height from it.
     */
    private var squareScale = 40.0f

    /**
     * Index into levelNames and timeLimitsMs; the default 4 is the 3 seconds per move level.
     */
    private var searchLevel = 4

    /**
     * Piece code of each square 0 to 63, copied from the engine by syncPieces or
     * refreshPieceCache. moveToText reads the moving piece from it, so it must show the board as
     * it was before the move being described.
     */
    private var boardPieces = IntArray(64)

    /**
     * Written as the first backup line; loadBackup ignores a backup whose first line does not
     * contain this text.
     */
    private var versionName = "Version 2.32"

    /**
     * First PGN token the engine could not parse; loading stops there, and MoveTimer.onFinish
     * reports its position.
     */
    private var lastComment = ""
    /**
     * True when the user plays White; startMachineMove sets it from the side to move, and
     * buildPgnHeader uses it for the player tags.
     */
    private var whiteUserSide = true
    /**
     * PGN result, reset to * and updated by every formatMove call; buildPgnHeader writes whatever
     * value the last call left.
     */
    private var resultString = "*"
    /**
     * Whether a restart uses the standard position or startFen; resetToStart and navigateMoves
     * choose their start position from it.
     */
    private var startFromStandard = true
    private val undoLabel = "Undo last move"
    private val fenUseLabel = "Use current position to play"
    private val stopMovieLabel = "Stop movie"

    /**
     * Target square of a pending promotion; a value below 8 means a Black pawn, so the dialog adds
     * 128 to the piece code.
     */
    private var promoTarget = -1

    /**
     * Parallel per-ply records: the move code; a packed word holding the moved piece shifted left
     * by 6, the engine flags, the check bit 0x4000 and the no-legal-reply bit 0x8000; and the
     * engine's PGN text of the move.
     */
    private val moveHistory = IntArray(maxMoves)
    private val moveCodes = IntArray(maxMoves)
    private val moveNotations = arrayOfNulls<String>(maxMoves)

    /**
     * Thinking limit per level in ms. The poll task sets time-up once the elapsed time reaches the
     * entry, so levels 0 and 1 stop at the first poll that sees a best move.
     */
    private val timeLimitsMs = longArrayOf(0, 0, 500, 1000, 3000, 6000, 10000, 20000, 30000, 60000, 1000000000)

    /**
     * Once-a-second task created in onCreate and the pool that runs it; onDestroy shuts the pool
     * down.
     */
    private var pollTask: Runnable? = null
    private var pollPool: ScheduledExecutorService? = null
    /**
     * Piece code chosen in the promotion dialog: 16, 8, 4 or 2 for White, plus 128 for Black.
     */
    private var promoCode = 5

    private var progressBar: ProgressBar? = null
    /**
     * Move generator used to count legal replies and to look up full move codes; generate must run
     * before getCount or getMoves.
     */
    private var generatedMoves: GeneratedMoves? = null
    /**
     * Submenus built in onCreateOptionsMenu; the level and view menus have their checked item
     * updated on selection.
     */
    var levelMenu: SubMenu? = null
    private var positionMenu: SubMenu? = null
    private var gameMenu: SubMenu? = null
    private var viewMenu: SubMenu? = null

    private val levelButtons = arrayOfNulls<RadioButton>(levelNames.size)
    private val positionButtons = arrayOfNulls<RadioButton>(3)

    /**
     * FEN text last read from a file or built from the edited board.
     */
    private var fenFromFile: String? = ""
    /**
     * FEN of the start position used when startFromStandard is false.
     */
    private var startFen: String? = ""
    private var defaultFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 0"

    companion object {
        /**
         * Percentage of machine moves allowed to be weak at level 0; the backup stores it as -1000
         * minus this value.
         */
        var weakPercent = 20

        init {
            // The native library is loaded once when the class is initialised, before onCreate
            // runs.
            System.loadLibrary("example")
        }
    }

    /**
     * Loads the first game of a PGN text. It resets the game, skips the tag section and feeds each
     * move token to the engine through parseSanToken. It then starts a timed replay of the loaded
     * plies from the start position.
     */
    private fun loadPgn(pgn: String) {
        resetToStart()
        var str = pgn
        var nopenBrackets = 0
        var ncloseBrackets = 0
        // skip the tag pairs; str keeps the text after the first game's last closing bracket
        while (true) {
            // str keeps shrinking until text other than blanks follows a ']', so after the loop it
            // holds the text after the last ']' before the first game's moves.
            val i = str.indexOf("[")
            if (i < 0 || (nopenBrackets > 0 && str.substring(0, i).isNotBlank())) break
            nopenBrackets++
            str = str.substring(i + 1)
            val j = str.indexOf("]")
            if (j < 0) break
            ncloseBrackets++
            str = str.substring(j + 1)
        }
        // At least three tags with balanced brackets count as valid PGN, e.g. seven tag pairs give
        // 7 and 7; anything else gets the error toast.
        if (nopenBrackets >= 3 && nopenBrackets == ncloseBrackets) {
            resetToStart()
            standardStart = true
            var i = 0
            while (i < str.length) {
                var c = str[i]
                // skip comments in braces
                comment@ while (c == '{') {
                    do {
                        i++
                        if (i >= str.length) break@comment
                        c = str[i]
                    } while (c != '}')
                    // Steps past the closing brace so the next token begins after the comment.
                    i++
                    if (i < str.length) c = str[i]
                }
                // A token ends at a space or dot once it has content, so '12.Nf3' gives '12' and
                // then 'Nf3'. Newlines count as spaces, and leading blanks are kept for
                // parseSanToken to trim.
                var token = ""
                while (i < str.length) {
                    if (c == '\n') c = ' '
                    if (token.isNotEmpty() && (c == ' ' || c == '.')) break
                    token += c
                    i++
                    if (i >= str.length) break
                    c = str[i]
                }
                // A '[' after the moves starts the tag section of a second game, so parsing stops.
                if (token.startsWith("[")) {
                    showToast("Only first game of pgn file used.")
                    break
                }
                // Single-character tokens such as move numbers below 10 or '*' are skipped.
                if (token.length > 1) {
                    lastComment = parseSanToken(token)
                    // An unparsed token ends loading and stays in lastComment; a '...' token does
                    // not stop it.
                    if (lastComment.isNotEmpty() && token != "...") break
                }
                i++
            }
            // The moves are already in the engine and the arrays; the log and board are reset so
            // the replay can show them from ply 0.
            rebuildMoveList(0)
            boardView!!.invalidate()
            resetBoard(false)
            takeBackItem!!.title = stopMovieLabel
            viewPly = 0
            boardView!!.moveToShow = true
            // One replay step per ply, every 2 seconds.
            startClock(moveCount)
            return
        }
        showToast("Not a valid PGN file.")
    }

    /**
     * Trims the token and passes it to ChessEngine.parsePgn, applying an accepted move with
     * applyPgnMove. It returns an empty string for blank, too short or digit-led tokens without a
     * dot, and for accepted moves. It returns '...' unchanged and the token itself when the engine
     * rejects it.
     */
    private fun parseSanToken(rawToken: String): String {
        var trimStart = 0
        var trimEnd = rawToken.length - 1
        var trimmingStart = true
        // Trims characters up to ' ' from both ends, first the start and then the end; e.g. ' Nf3'
        // plus a newline keeps indices 1 to 3.
        while (trimStart <= trimEnd) {
            val currentChar = if (trimmingStart) rawToken[trimStart] else rawToken[trimEnd]
            val isWhitespace = currentChar <= ' '
            if (trimmingStart) {
                if (!isWhitespace) {
                    trimmingStart = false
                } else {
                    trimStart++
                }
            } else {
                if (!isWhitespace) break
                trimEnd--
            }
        }
        var token = rawToken.subSequence(trimStart, trimEnd + 1).toString()
        var moveToken = emptyText
        if (token.isEmpty()) return emptyText
        if (token == "...") return token
        val first = token[0]
        // A token starting with a digit and having no dot, such as '1-0' or a bare move number, is
        // not a move; with a dot, only the text from the dot on is kept and trimmed again.
        if (first in '0'..'9') {
            val dotIndex = token.indexOf(".")
            if (dotIndex < 0) return emptyText
            val afterDot: CharSequence = token.substring(dotIndex)
            var innerStart = 0
            var innerEnd = afterDot.length - 1
            var innerTrimStart = true
            while (innerStart <= innerEnd) {
                val currentChar = if (innerTrimStart) afterDot[innerStart] else afterDot[innerEnd]
                val isWhitespace = currentChar <= ' '
                if (innerTrimStart) {
                    if (!isWhitespace) {
                        innerTrimStart = false
                    } else {
                        innerStart++
                    }
                } else {
                    if (!isWhitespace) break
                    innerEnd--
                }
            }
            token = afterDot.subSequence(innerStart, innerEnd + 1).toString()
        }
        if (token.length <= 1) return emptyText
        val engineMove = ChessEngine.parsePgn(token)
        // parsePgn returns a negative value for text it cannot read as a move.
        if (engineMove >= 0) applyPgnMove(engineMove) else moveToken = token
        return moveToken
    }

    /**
     * Takes back one ply in the engine and the history. It returns false at the start of the game,
     * or when the last entry is the placeholder of a Black-first game.
     */
    private fun undoMove(): Boolean {
        if (moveCount < 1) return false
        if (moveHistory[moveCount - 1] == 0) return false
        --moveCount
        val move = moveHistory[moveCount]
        ChessEngine.undoMove(move, boardFlags)
        boardView!!.refreshPieceImages()
        if (moveCount == 0 || moveHistory[moveCount - 1] == 0) return true
        // Restores the engine flags from the low 6 bits of the previous move code. After the first
        // ply is undone, or the placeholder of a game that starts with Black is reached, they stay
        // as ChessEngine.undoMove left them.
        ChessEngine.flags = moveCodes[moveCount - 1] and 0x3f
        return true
    }

    /**
     * Reads one line as a signed number for loadBoardFromBackup. eofFlag is an out-parameter, set
     * to true on end of file, on a line without digits or on a read error; the result is then 0.
     */
    private fun readMoveValue(reader: BufferedReader, eofFlag: BooleanArray): Int {
        var result = 0
        try {
            val str = reader.readLine()
            if (str == null) {
                eofFlag[0] = true
                return 0
            }
            val neg = str.startsWith("-")
            val cn = parseIntLine(str)
            if (cn == -12345) {
                eofFlag[0] = true
                return 0
            }
            result = if (neg) -cn else cn
        } catch (_: IOException) {
            eofFlag[0] = true
        }
        return result
    }

    /**
     * Returns the number on the next line that holds a digit, skipping blank lines, so the empty
     * lines saveBackup writes between fields are passed over; end of file or a read error gives
     * -12345.
     */
    private fun readIntLine(reader: BufferedReader): Int {
        var result: Int
        while (true) {
            try {
                val str = reader.readLine() ?: return -12345
                result = parseIntLine(str)
                if (result != -12345) break
            } catch (ex: IOException) {
                result = -12345
                break
            }
        }
        return result
    }

    /**
     * Clears the given castling bits in the engine flags; e.g. 12 clears bits 4 and 8 and keeps
     * the rest.
     */
    private fun clearCastleRights(bit: Int) {
        ChessEngine.flags = bit.inv() and ChessEngine.flags
    }

    private fun invalidateBoard() {
        boardView!!.invalidate()
    }

    /**
     * Resets the engine and screen. With true the game history, move log and highlight are
     * cleared; with false the history stays and moveDescription is shown again.
     */
    private fun resetBoard(resetMoveCount: Boolean) {
        ChessEngine.reset(resetMoveCount)
        clearOnlyUserMode()
        syncPieces()
        if (resetMoveCount) {
            moveCount = 0
            moveList = ""
            rebuildMoveList(0)
            logView!!.text = ""
        }
        hintState = 0
        // Text from '20 depth 2' on is replaced by 'book move', e.g. '  X 20 depth 2' becomes '  X
        // book move'; the same rewrite recurs wherever the description is shown.
        val cut = moveDescription!!.indexOf("20 depth 2")
        if (cut >= 0) {
            moveDescription = moveDescription!!.substring(0, cut) + "book move"
        }
        moveTextView!!.text = if (!resetMoveCount) moveDescription else emptyText
        if (resetMoveCount) boardView!!.moveToShow = false
        boardView!!.invalidate()
        setLogText(moveList)
        boardView!!.dragging = false
    }

    /**
     * Puts the engine back at startFen and empties the history; navigateMoves uses it to rebuild a
     * game that began from a FEN, and restores moveCount afterwards.
     */
    private fun restartFromFen() {
        clearOnlyUserMode()
        ChessEngine.loadPosition(startFen)
        standardStart = true
        syncPieces()
        ChessEngine.reset(false)
        moveCount = 0
        moveList = ""
        rebuildMoveList(0)
        logView!!.text = ""
        hintState = 0
        moveTextView!!.text = ""
        boardView!!.moveToShow = false
        boardView!!.invalidate()
        setLogText(moveList)
        boardView!!.dragging = false
    }

    /**
     * Plays a user move and then lets the engine reply unless only user moves are allowed; in
     * analysis mode a call jumps to the end of the game instead.
     */
    private fun playMove(input: Int) {
        var move = input
        if (mode == modeAnalysis) {
            cancelThinking()
            return
        }
        // A code without promotion bits 20-24 holds only squares and capture data, so the full
        // legal code is looked up; promotion codes from the dialog are used as they are.
        // findLegalMove gives -1 or 0 when nothing matches, which the next check rejects.
        if ((move and 0x1f00000) == 0) move = findLegalMove(move)
        if (move > 0) {
            applyMove(move)
            try {
                Thread.sleep(200L)
            } catch (e: InterruptedException) {
            }
            cancelThinking()
            // Regenerates the engine's hash key for the new position before the end check and any
            // engine search.
            commitBoard()
            invalidateBoard()
            // No reply is searched when the move ended the game.
            if (checkGameEnd()) return
            if (!onlyUserMode) {
                machineState = stateThinking
                startMachineMove()
            }
        }
    }

    /**
     * Rebuilds the engine board from the last 64 values of the backup; values past the end of the
     * file come back as 0.
     */
    private fun loadBoardFromBackup() {
        ChessEngine.initBitboards()
        val eofHit = booleanArrayOf(false)
        for (i in 0..63) {
            val value = readMoveValue(backupReader!!, eofHit)
            ChessEngine.setPieceOnSquare(i, value)
        }
    }

    /**
     * Same copy as syncPieces, done after each applied move.
     */
    private fun refreshPieceCache() {
        for (i in 0..63) boardPieces[i] = ChessEngine.getPieceOnSquare(i)
    }

    /**
     * Rebuilds moveList from plies 0 to upTo-1; as a side effect, formatMove leaves resultString
     * set for the last of them.
     */
    private fun rebuildMoveList(upTo: Int) {
        moveList = "\n"
        for (k in 0 until upTo) moveList = moveList + formatMove(k)
    }

    /**
     * Called after board changes so the engine's position key matches the pieces.
     */
    private fun commitBoard() {
        ChessEngine.regenerateHashKey()
    }

    /**
     * Turns the board back to White's view; the menu may not exist yet, hence the null check.
     */
    private fun resetViewSide() {
        viewSide = 0
        if (viewMenu != null)
            viewMenu!!.findItem(50).isChecked = true
    }

    /**
     * PercentInputListener reads the answer: 0 to 100 is accepted, and the engine gets an interval
     * of 100 / percent, 20 giving 5.0. The counters are reset so the new interval starts fresh.
     */
    private fun showWeakPercentDialog() {
        val dlg = AlertDialog.Builder(this)
        dlg.setTitle("Percentage of odd moves")
        dlg.setMessage("How many of every 100 machine moves do you want to be weak (0-100)?")
        val inputBox = EditText(this)
        inputBox.setText("" + weakPercent)
        inputBox.setRawInputType(InputType.TYPE_CLASS_PHONE)
        dlg.setView(inputBox)
        dlg.setPositiveButton("Ok", PercentInputListener(inputBox, this))
        dlg.setNegativeButton("Cancel") { _, _ -> }
        dlg.show()
    }

    /**
     * True when the side to move is in check.
     */
    private fun isInCheck(): Boolean =
        if (ChessEngine.isBlackToMove()) ChessEngine.isBlackInCheck()
        else ChessEngine.isWhiteInCheck()

    /**
     * Sets one castling bit and clears a companion bit: 4 or 8 clear 0x20, and 1 or 2 clear 0x10.
     * handleSquareTap calls it when a king and rook stand on their home squares.
     */
    private fun updateCastleFlags(bit: Int) {
        var flags = ChessEngine.flags or bit
        if (bit == 4 || bit == 8) {
            flags = flags and 0x20.inv()
        }
        ChessEngine.flags = if (bit == 1 || bit == 2) flags and 0x10.inv() else flags
    }

    /**
     * Clears the highlight and fully resets the engine at start-up.
     */
    private fun enterPlayMode() {
        boardView!!.moveToShow = false
        ChessEngine.reset(true)
    }

    /**
     * Starts a replay. A running timer is cancelled, the mode becomes timed, and the new timer
     * runs 2 s per ply with a 2 s tick; e.g. 40 plies give 80,000 ms, roughly one tick per ply.
     */
    private fun startClock(plies: Int) {
        if (mode == modeTimed) moveTimer?.cancel()
        setMode(modeTimed)
        moveTimer = MoveTimer(2000L * plies, 2000L)
        moveTimer!!.start()
    }

    /**
     * Formats a move with the piece taken from boardPieces at its from-square; code 0 gives an
     * empty string.
     */
    private fun moveToText(code: Int): String {
        if (code == 0) return emptyText
        return SquareUtils.moveNotation(code, boardPieces[code shr 6 and 63], true)
    }

    /**
     * Writes one chunk to the open backup and turns a failure into a toast.
     */
    private fun writeBackup(value: String) {
        try {
            backupWriter!!.write(value)
        } catch (ex: IOException) {
            showToast("BackupWrite failed")
        }
    }

    /**
     * Builds the whole view tree for the current orientation and puts a new ChessBoardView into
     * it. It runs on create, on configuration change and after a take-back, so all lasting state
     * lives in fields, not in views. Landscape is chosen when the screen is wider than it is high.
     */
    private fun layoutBoard() {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        var sw = size.x
        val sh = size.y
        val landscape = sh < sw
        // Example on a 1080 x 2160 portrait screen: the undo image is 72 px and the navigation
        // buttons 54 px.
        val undoSize = (if (landscape) sh else sw) / 15
        squareSize = if (landscape) sh / 20 else sw / 20
        squareBitmap = Bitmap.createScaledBitmap(undoBitmap!!, undoSize, undoSize, true)
        firstButtonScaled = Bitmap.createScaledBitmap(firstBitmap!!, squareSize, squareSize, true)
        lastButtonScaled = Bitmap.createScaledBitmap(lastBitmap!!, squareSize, squareSize, true)
        nextButtonScaled = Bitmap.createScaledBitmap(nextBitmap!!, squareSize, squareSize, true)
        prevButtonScaled = Bitmap.createScaledBitmap(prevBitmap!!, squareSize, squareSize, true)
        val boardArea = LinearLayout(this)
        moveTextView = TextView(this)
        moveTextView!!.typeface = Typeface.MONOSPACE
        val logArea = LinearLayout(this)
        moveTextView!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f)
        val cut = moveDescription!!.indexOf("20 depth 2")
        if (cut >= 0) moveDescription = moveDescription!!.substring(0, cut) + "book move"
        moveTextView!!.text = if (moveDescription == null) "" else moveDescription
        logArea.addView(moveTextView)
        val busyArea = LinearLayout(this)
        val spacerArea = LinearLayout(this)
        val undoArea = LinearLayout(this)
        val portraitTop = LinearLayout(this)
        val portraitBottom = LinearLayout(this)
        val portraitButtons = LinearLayout(this)
        val landscapeBoard = LinearLayout(this)
        val landscapeRight = LinearLayout(this)
        val landscapeLower = LinearLayout(this)
        val landscapeButtons = LinearLayout(this)
        logView = TextView(this)
        logView!!.isVerticalScrollBarEnabled = true
        logView!!.typeface = Typeface.MONOSPACE
        squareScale = Math.min(sh, sw) / 700.0f
        logView!!.textSize = 13f
        logView!!.movementMethod = ScrollingMovementMethod()
        logView!!.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
        setLogText("")
        progressBar = ProgressBar(this)
        // A layout rebuilt during a search keeps showing the busy indicator.
        progressBar!!.visibility = if (machineState == stateThinking) View.VISIBLE else View.INVISIBLE
        busyArea.addView(progressBar)
        undoImage = ImageView(this)
        undoImage!!.setImageBitmap(squareBitmap)
        // tapping the undo image takes back the last user and machine move
        undoImage!!.setOnClickListener {
            // The image does nothing during a replay or analysis.
            if (mode != modeUser) return@setOnClickListener
            undoMoveAndReset()
            undoMoveAndReset()
            rebuildMoveList(moveCount)
            boardView!!.moveToShow = false
            moveTextView!!.text = ""
            // The remaining last move stays highlighted and described, or the board is cleared
            // when the game is back at its start.
            if (moveCount > 0) {
                lastMove = moveHistory[moveCount - 1]
                moveDescription = "  " + moveToText(lastMove)
                boardView!!.moveToShow = true
            } else {
                boardView!!.moveToShow = false
                moveDescription = emptyText
            }
            val undoCut = moveDescription!!.indexOf("20 depth 2")
            if (undoCut >= 0) moveDescription = moveDescription!!.substring(0, undoCut) + "book move"
            moveTextView!!.text = moveDescription
            setLogText(moveList)
            layoutBoard()
        }
        undoImage!!.visibility =
            if (machineState == stateIdle && mode == modeUser) View.VISIBLE else View.INVISIBLE
        undoArea.addView(undoImage)
        val root = LinearLayout(this)
        if (landscape) {
            root.orientation = LinearLayout.HORIZONTAL
            // Landscape example for 2160 x 1080: the board is 831 px, its column 914 px, the side
            // panel 1246 px with 311 px buttons, infoHeight 50 and the log below it 781 px high.
            val boardSize = sh * 77 / 100
            val boardColumnWidth = boardSize * 110 / 100
            val sideWidth = sw - boardColumnWidth
            val infoHeight = (3250 * squareScale / 100).toInt()
            logArea.layoutParams = ViewGroup.LayoutParams(sideWidth, infoHeight)
            val buttonSize = sideWidth / 4
            busyArea.layoutParams = ViewGroup.LayoutParams(buttonSize, buttonSize)
            spacerArea.layoutParams = ViewGroup.LayoutParams(buttonSize, buttonSize)
            undoArea.layoutParams = ViewGroup.LayoutParams(buttonSize, buttonSize)
            boardArea.layoutParams = ViewGroup.LayoutParams(boardSize, boardSize)
            landscapeBoard.layoutParams = ViewGroup.LayoutParams(boardColumnWidth, boardSize)
            landscapeBoard.orientation = LinearLayout.VERTICAL
            landscapeBoard.addView(boardArea)
            landscapeRight.layoutParams = ViewGroup.LayoutParams(sideWidth, boardSize)
            landscapeRight.orientation = LinearLayout.VERTICAL
            val lowerHeight = boardSize - infoHeight
            landscapeLower.layoutParams = ViewGroup.LayoutParams(sideWidth, lowerHeight)
            landscapeLower.orientation = LinearLayout.HORIZONTAL
            logArea.layoutParams = ViewGroup.LayoutParams(sideWidth, infoHeight)
            landscapeRight.addView(logArea)
            landscapeRight.addView(landscapeLower)
            logHeight = lowerHeight
            logView!!.layoutParams = ViewGroup.LayoutParams(sideWidth - buttonSize, logHeight)
            landscapeButtons.layoutParams = ViewGroup.LayoutParams(buttonSize, logHeight)
            landscapeButtons.orientation = LinearLayout.VERTICAL
            landscapeButtons.addView(busyArea)
            landscapeButtons.addView(spacerArea)
            landscapeButtons.addView(undoArea)
            landscapeLower.addView(logView)
            landscapeLower.addView(landscapeButtons)
            root.addView(landscapeBoard)
            root.addView(landscapeRight)
            // In landscape the board view is sized to boardSize rather than to the screen width.
            sw = boardSize
        } else {
            // Portrait example for 1080 x 2160: the board is 1080 px square, the info row 50 px,
            // and the bottom panel 978 px high, with an 810 px wide, 660 px high log and 216 px
            // buttons.
            boardArea.layoutParams = ViewGroup.LayoutParams(sw, sw)
            val logWidth = sw * 3 / 4
            val infoHeight = (3250 * squareScale / 100).toInt()
            val topHeight = sw + infoHeight
            val bottomHeight = ((sh - topHeight) * 0.95f).toInt()
            val busySize = sw / 10
            busyArea.layoutParams = ViewGroup.LayoutParams(busySize, busySize)
            logArea.layoutParams = ViewGroup.LayoutParams(sw, infoHeight)
            portraitTop.layoutParams = ViewGroup.LayoutParams(sw, topHeight)
            portraitTop.orientation = LinearLayout.VERTICAL
            portraitTop.addView(boardArea)
            portraitTop.addView(logArea)
            val buttonSize = sw / 5
            spacerArea.layoutParams = ViewGroup.LayoutParams(buttonSize, buttonSize)
            undoArea.layoutParams = ViewGroup.LayoutParams(buttonSize, buttonSize)
            logView!!.layoutParams = ViewGroup.LayoutParams(logWidth, bottomHeight * 27 / 40)
            portraitButtons.layoutParams = ViewGroup.LayoutParams(sw - logWidth, bottomHeight)
            portraitButtons.orientation = LinearLayout.VERTICAL
            portraitButtons.addView(busyArea)
            portraitButtons.addView(spacerArea)
            portraitButtons.addView(undoArea)
            portraitBottom.layoutParams = ViewGroup.LayoutParams(sw, bottomHeight)
            portraitBottom.orientation = LinearLayout.HORIZONTAL
            portraitBottom.addView(logView)
            portraitBottom.addView(portraitButtons)
            root.orientation = LinearLayout.VERTICAL
            root.addView(portraitTop)
            root.addView(portraitBottom)
        }
        setContentView(root)
        // The board view is created after setContentView, with the board size as its width.
        boardView = ChessBoardView(this, sw)
        boardArea.addView(boardView)
        // The last move is highlighted again in the new board view.
        if (moveDescription != null && moveDescription!!.length > 1 && lastMove != 0) {
            boardView!!.moveToShow = true
            val toSq = lastMove and 63
            val fromSq = lastMove shr 6 and 63
            boardView!!.row0 = SquareUtils.rowOf(fromSq)
            boardView!!.col0 = SquareUtils.colOf(fromSq)
            boardView!!.row1 = SquareUtils.rowOf(toSq)
            boardView!!.col1 = SquareUtils.colOf(toSq)
            boardView!!.invalidate()
        }
    }

    /**
     * Returns true and shows the result when the game is over; evaluateResult then returns a
     * negative code, which also goes into hintState and stops the machine.
     */
    private fun checkGameEnd(): Boolean {
        val nmoves = evaluateResult()
        if (nmoves < 0) {
            machineState = stateIdle
            hintState = nmoves
            showResult(nmoves)
            return true
        }
        return false
    }

    /**
     * Writes a FEN file, asking first when a file of that name exists; 'No' leaves the file
     * unchanged.
     */
    private fun confirmFenOverwrite(folder: File, fileName: String, content: String) {
        if (File(folder, fileName).exists()) {
            val listener = DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) writeFenFile(folder, fileName, content)
            }
            AlertDialog.Builder(this).setMessage("Overwrite existing file $fileName?")
                .setPositiveButton("Yes", listener).setNegativeButton("No", listener).show()
        } else writeFenFile(folder, fileName, content)
    }

    /**
     * Starts an engine search for the side to move. The user is taken to play the other side, the
     * cached board is synced for move text, and a finished game stops here. The timestamps are
     * reset for the poll task, and every menu item but Go is disabled, with Go offering to stop
     * thinking; finishMachineMove restores them.
     */
    private fun startMachineMove() {
        whiteUserSide = ChessEngine.isBlackToMove()
        syncPieces()
        if (checkGameEnd()) return
        startTimeMs = System.currentTimeMillis()
        lastChangeMs = startTimeMs
        cancelThinking()
        lastBestMove = 0
        goItem!!.title = "Move now (stop thinking)"
        setMenuEnabled(false)
        goItem!!.isEnabled = true
        searchTask = EngineMoveTask(this)
        searchTask!!.execute("")
    }

    /**
     * Lists the folder's files ending in either suffix, sorted by name with String.compareTo, so
     * upper case sorts before lower case. It returns null when File.listFiles gives null, as it
     * does for a folder that cannot be listed.
     */
    private fun listMatchingFiles(folder: File, ext1: String, ext2: String): Array<File?>? {
        val allFiles = folder.listFiles()
        if (allFiles == null) return null
        var numMatchingFiles = 0
        for (g in allFiles) {
            val name = g.name
            if (name.endsWith(ext1) || name.endsWith(ext2)) numMatchingFiles++
        }
        val fileArray = arrayOfNulls<File>(numMatchingFiles)
        var count = 0
        for (f in allFiles) {
            val name = f.name
            if (name.endsWith(ext1) || name.endsWith(ext2)) {
                var currentFile: File? = f
                // insert into the list sorted by name
                for (j in 0 until count) {
                    val a = fileArray[j]!!.name
                    val b = currentFile!!.name
                    // Each placed entry is compared with the file being inserted, and the larger
                    // one is carried on; e.g. entries [b] and new file a give a at index 0, and b
                    // then goes to index 1.
                    if (a.compareTo(b) > 0) {
                        val tmp = fileArray[j]
                        fileArray[j] = currentFile
                        currentFile = tmp
                    }
                }
                fileArray[count++] = currentFile
            }
        }
        return fileArray
    }

    /**
     * Plays a full move code on the engine and records it: highlight, legality warning, history
     * entry with packed code, check and no-reply bits, sound and log. moveCount grows by one, or
     * by two for the first move of a Black-first game.
     */
    private fun applyMove(move: Int) {
        boardView!!.moveToShow = true
        val toSq = move and 63
        val fromSq = move shr 6 and 63
        boardView!!.row0 = SquareUtils.rowOf(fromSq)
        boardView!!.col0 = SquareUtils.colOf(fromSq)
        boardView!!.row1 = SquareUtils.rowOf(toSq)
        boardView!!.col1 = SquareUtils.colOf(toSq)
        val isBlack = ChessEngine.isBlackToMove()
        val movingPiece = ChessEngine.getPieceOnSquare(fromSq)
        // Piece codes above 128 are Black, so this catches an empty from-square or a piece of the
        // side not to move; the move is still played.
        if (movingPiece == 0 || isBlack != movingPiece > 128) {
            showToast("Illegal move by " + (if (isBlack) "black" else "white") + ": " + ChessEngine.moveInPgn)
            illegalMoveSeen = true
        }
        ChessEngine.doMove(move)
        lastMove = move
        val check = if (isBlack) ChessEngine.isBlackInCheck() else ChessEngine.isWhiteInCheck()
        moveFlags = if (check) 16384 else 0
        // Flags after the move, ORed into the packed code below and used by undoMove.
        boardFlags = ChessEngine.flags
        boardView!!.refreshPieceImages()
        refreshPieceCache()
        if (ChessEngine.getErrorCodeFromDoMove() != 0) {
            showToast("Unexpected error, code " + ChessEngine.getErrorCodeFromDoMove() + ". Please report to developer.")
        }
        val movedPiece = ChessEngine.getPieceOnSquare(toSq)
        // a game starting with a black move gets an empty first entry
        if (moveCount == 0 && movedPiece > 128) {
            moveHistory[0] = 0
            moveCount = 1
        }
        moveHistory[moveCount] = move
        moveNotations[moveCount] = ChessEngine.moveInPgn
        // Check is taken for the side now to move, that is, whether this move gives check.
        moveFlags = if (isInCheck()) 16384 else 0
        generatedMoves!!.generate()
        // No legal reply sets 32768 for both mate and stalemate; formatMove tells them apart by
        // the check bit.
        val mate = if (generatedMoves!!.getCount() == 0) 32768 else 0
        // Example: a White knight (2) giving check with flags 15 stores (2 shl 6) or 15 or 16384 =
        // 16527.
        moveCodes[moveCount++] = (movedPiece shl 6) or boardFlags or moveFlags or mate
        boardView!!.blackToMove = ChessEngine.isBlackToMove()
        // No sound plays while paused. With no legal reply endSound plays, and then checkSound
        // for a check bit or moveSound otherwise.
        if (soundEnabled && !paused) {
            if (mate != 0) {
                soundPool!!.play(endSound, 1.0f, 1.0f, 0, 0, 1.5f)
            }
            if (moveFlags != 0) {
                soundPool!!.play(checkSound, 1.0f, 1.0f, 0, 0, 1.5f)
            } else {
                soundPool!!.play(moveSound, 1.0f, 1.0f, 0, 0, 1.5f)
            }
        }
        rebuildMoveList(moveCount)
        boardView!!.invalidate()
        pendingFlag = false
    }

    /**
     * Leaves only-user mode and restores the menu title; does nothing when the mode is off.
     */
    private fun clearOnlyUserMode() {
        if (onlyUserMode) {
            onlyUserMode = false
            moveTextView!!.text = ""
            onlyUserItem!!.title = "Only user moves"
        }
    }

    /**
     * Checks the engine board for exactly one king per side, at most 8 pawns plus extra pieces per
     * side, and that the side not to move is not in check; it shows a toast and returns false on
     * the first failure.
     */
    private fun validatePosition(): Boolean {
        var wp = 0
        var wk = 0
        var wq = 0
        var wr = 0
        var wb = 0
        var wn = 0
        var bp = 0
        var bk = 0
        var bq = 0
        var br = 0
        var bb = 0
        var bn = 0
        for (sq in 0..63) {
            when (ChessEngine.getPieceOnSquare(sq)) {
                1 -> wp++
                2 -> wn++
                4 -> wb++
                8 -> wr++
                16 -> wq++
                32 -> wk++
                129 -> bp++
                130 -> bn++
                132 -> bb++
                136 -> br++
                144 -> bq++
                160 -> bk++
            }
        }
        val msg: String
        if (wk == 1 && bk == 1) {
            // Pieces beyond one queen, two rooks, two bishops and two knights must have come from
            // promotions; e.g. two White queens and 8 White pawns give 1 + 8 = 9, which is
            // rejected.
            val wprom = maxOf(wq - 1, 0) + maxOf(wr - 2, 0) + maxOf(wb - 2, 0) + maxOf(wn - 2, 0)
            val bprom = maxOf(bq - 1, 0) + maxOf(br - 2, 0) + maxOf(bb - 2, 0) + maxOf(bn - 2, 0)

            when {
                wprom + wp > 8 -> msg = "Illegal: too many white pawns or white promotions"
                bprom + bp > 8 -> msg = "Illegal: too many black pawns or black promotions"
                (ChessEngine.isBlackToMove() && !ChessEngine.isWhiteInCheck()) ||
                        (!ChessEngine.isBlackToMove() && !ChessEngine.isBlackInCheck()) -> return true

                else -> msg = "Illegal: side not to move in check"
            }
        } else msg = "Illegal: wrong number of kings"
        showToast(msg)
        return false
    }

    /**
     * Does the bookkeeping of applyMove without sound, piece-cache refresh, log update or redraw,
     * and is used while a PGN is parsed. Once an illegal move has been seen every later move is
     * skipped, though the first illegal one is still played.
     */
    private fun applyPgnMove(move: Int) {
        if (illegalMoveSeen) return
        val toSq = move and 63
        val fromSq = move shr 6 and 63
        boardView!!.row0 = SquareUtils.rowOf(fromSq)
        boardView!!.col0 = SquareUtils.colOf(fromSq)
        boardView!!.row1 = SquareUtils.rowOf(toSq)
        boardView!!.col1 = SquareUtils.colOf(toSq)
        val isBlack = ChessEngine.isBlackToMove()
        val movingPiece = ChessEngine.getPieceOnSquare(fromSq)
        if (movingPiece == 0 || isBlack != movingPiece > 128) {
            showToast("Illegal move by " + (if (isBlack) "black" else "white") + ": " + ChessEngine.moveInPgn)
            illegalMoveSeen = true
        }
        ChessEngine.doMove(move)
        val check = if (isBlack) ChessEngine.isBlackInCheck() else ChessEngine.isWhiteInCheck()
        moveFlags = if (check) 16384 else 0
        boardFlags = ChessEngine.flags
        val movedPiece = ChessEngine.getPieceOnSquare(toSq)
        if (moveCount == 0 && movedPiece > 128) {
            moveHistory[0] = 0
            moveCount = 1
        }
        moveHistory[moveCount] = move
        moveNotations[moveCount] = ChessEngine.moveInPgn
        moveFlags = if (isInCheck()) 16384 else 0
        generatedMoves!!.generate()
        val mate = if (generatedMoves!!.getCount() == 0) 32768 else 0
        moveCodes[moveCount++] = (movedPiece shl 6) or boardFlags or moveFlags or mate
        boardView!!.blackToMove = ChessEngine.isBlackToMove()
    }

    /**
     * Acts only in analysis mode: it jumps to the last ply, leaves only-user mode and restores the
     * take-back title, without changing the mode itself.
     */
    private fun cancelThinking() {
        if (mode == modeAnalysis) {
            navigateMoves(1000)
            clearOnlyUserMode()
            takeBackItem!!.title = undoLabel
        }
    }

    /**
     * Returns the number of legal moves, or a negative result code when the game is over. Checks
     * run in this order: no moves (mate if in check, else stalemate), insufficient material, a
     * 50-move counter of at least 100, and a repetition count of at least 2.
     */
    private fun evaluateResult(): Int {
        generatedMoves!!.generate()
        val nmoves = generatedMoves!!.getCount()
        if (nmoves == 0) return if (isInCheck()) resultMate else resultStalemate
        if (ChessEngine.isInsufficientMaterial()) return resultInsufficient
        if (ChessEngine.getDraw50Count() >= 100) return resultFiftyMoves
        return if (ChessEngine.getRepetitionCount() >= 2) resultRepetition else nmoves
    }

    /**
     * Timed and analysis modes lock the menu except New game and the take-back item, which then
     * stops the replay or returns to play.
     */
    private fun setMode(newMode: Int) {
        mode = newMode
        if (newMode != modeTimed && newMode != modeAnalysis) {
            setMenuEnabled(true)
        } else {
            setMenuEnabled(false)
            newGameItem!!.isEnabled = true
            takeBackItem?.isEnabled = true
        }
    }

    /**
     * Finds the legal move whose from and to squares, the low 12 bits, match the code, e.g. (12
     * shl 6) or 28 = 796 for square 12 to 28. It returns the generated code with bits 20-27
     * cleared, -1 when there are no legal moves and 0 when none matches.
     */
    private fun findLegalMove(partialCode: Int): Int {
        val code = partialCode and 0xfff
        generatedMoves!!.generate()
        val nmoves = generatedMoves!!.getCount()
        if (nmoves == 0) return -1
        val codes = generatedMoves!!.getMoves()
        for (k in 0 until nmoves) {
            val candidate = codes!![k]
            if (code == (candidate and 0xfff)) return candidate and 0xf00fffff.toInt()
        }
        return 0
    }

    /**
     * Entering edit mode drops the history, hash, highlight and texts and locks the menu except
     * the edit item; in analysis mode the game is first cut to the viewed ply. Leaving unlocks the
     * menu and resets the engine with reset(false).
     */
    private fun setEditMode(enable: Boolean) {
        editMode = enable
        if (enable) {
            standardStart = false
            setMenuEnabled(false)
            editModeItem!!.isEnabled = true
            moveDescription = emptyText
            lastMove = 0
            if (mode == modeAnalysis) moveCount = viewPly
            cancelThinking()
            editModeItem!!.title = "Leave edit mode"
            switchSidesItem!!.title = "Change side to move"
            moveTextView!!.text = emptyText
            setLogText(emptyText)
            hintState = 0
            clearMoveHistory()
            moveCount = 0
            ChessEngine.clearHash()
        } else {
            setMenuEnabled(true)
            editModeItem?.title = "Edit mode"
            switchSidesItem?.title = "Switch sides"
            ChessEngine.reset(false)
        }
    }

    /**
     * Returns the backup file in filesDir, creating an empty one the first time.
     */
    private fun getBackupFile(context: Context): File {
        val file = File(context.filesDir, "backupmoves")
        if (!file.exists()) {
            try {
                file.createNewFile()
            } catch (ex: IOException) {
                showToast("Creating file backupmoves failed")
            }
        }
        return file
    }

    /**
     * Formats one ply for the log. Even indices are White's moves and get a move number and
     * padding to 14 characters, while odd indices end the line; e.g. index 0 'e4' gives ' 1. e4'
     * plus 12 spaces, and index 1 'e5' gives ' e5' and a newline. It also sets resultString from
     * the mate and check bits.
     */
    private fun formatMove(index: Int): String {
        val num = moveHistory[index]
        var text: String? = moveNotations[index]
        val mate = (moveCodes[index] and 0x8000) == 32768
        val check = (moveCodes[index] and 0x4000) == 16384
        resultString = "*"
        if (mate && check) {
            text = text + "# "
            // A mate on an odd index is Black's move, so Black wins: 0-1.
            val result = if (index % 2 == 1) "0-1" else "1-0"
            resultString = result
            text = text + result
        } else if (!check) {
            if (mate) {
                text = text + " stalemate 1/2-1/2"
                resultString = "1/2-1/2"
            }
        } else {
            text = text + "+"
        }
        // The placeholder of a Black-first game prints as ' ... ' in White's column.
        if (num == 0) text = " ... "
        val line: String
        if ((index and 1) == 0) {
            var length = text!!.length
            val number = index / 2 + 1
            val prefix = "" + (if (number < 10) " " else emptyText) + number + ". "
            while (length < 14) {
                length++
                text = text + " "
            }
            line = prefix + text
        } else {
            line = " " + text + "\n"
        }
        return line
    }

    /**
     * Writes the game state to the backup in the line order loadBackup reads back. That order is
     * version, description, move count, last move, sound, mode, view ply, marker 1234, side to
     * move and the 64 cached pieces. Then come move and packed code pairs, notations, level, view
     * side, only-user flag, position number, marker 2345 and the engine's 64 squares. An invalid
     * position writes nothing, leaving the previous backup.
     */
    private fun saveBackup() {
        if (!validatePosition()) return
        setEditMode(false)
        backupFile = getBackupFile(this)
        try {
            backupWriter = BufferedWriter(FileWriter(backupFile))
            // trimIndent drops the first and last lines and the indent, so each block gives its
            // values on separate lines, with empty lines between some blocks that loadBackup skips
            // with readIntLine or checks.
            backupWriter!!.write(
                ("\n    " + versionName + "\n    " + moveDescription + "\n    " + moveCount + "\n    " + lastMove +
                        "\n    " + (if (soundEnabled) 1 else 0) + "\n    ").trimIndent()
            )
            backupWriter!!.write(("\n    \n    " + mode + "\n    \n    ").trimIndent())
            // Outside analysis mode the backup stores view ply 0.
            if (mode != modeAnalysis) viewPly = 0
            backupWriter!!.write(("\n    \n    " + viewPly + "\n    ").trimIndent())
            backupWriter!!.write("\n1234\n")
            val blackToMove = if (ChessEngine.isBlackToMove()) 1 else 0
            // Example: with Black to move the block becomes '1', a newline and one empty line;
            // that empty line is what loadBackup checks before reading the pieces.
            backupWriter!!.write(("\n    " + blackToMove + "\n    \n    \n    ").trimIndent())
            for (i in 0 until 64) {
                backupWriter!!.write(("\n    " + boardPieces[i] + "\n    \n    ").trimIndent())
            }
            backupWriter!!.newLine()
            for (i in 0 until moveCount) {
                backupWriter!!.write(("\n    " + moveHistory[i] + "\n    \n    ").trimIndent())
                backupWriter!!.write(("\n    " + moveCodes[i] + "\n    \n    ").trimIndent())
            }
            for (i in 0 until moveCount) {
                // A missing notation is written as an empty line, so the number of lines still
                // matches moveCount.
                if (moveNotations[i] == null) moveNotations[i] = emptyText
                backupWriter!!.write(moveNotations[i]!!)
                backupWriter!!.newLine()
            }
            // level 0 is stored as -1000 minus the weak move percentage
            val level = if (searchLevel == 0) -1000 - weakPercent else searchLevel
            // Example: weakPercent 20 is written as -1020, and loadBackup computes -(-1020) - 1000
            // = 20.
            backupWriter!!.write("" + level)
            backupWriter!!.newLine()
            backupWriter!!.write("" + viewSide)
            backupWriter!!.newLine()
            backupWriter!!.write("" + (if (onlyUserMode) 1 else 0))
            backupWriter!!.newLine()
            backupWriter!!.write("" + positionNumber)
            backupWriter!!.write("\n2345")
            backupWriter!!.newLine()
            // The engine squares are only written when no search is running; without them,
            // loadBoardFromBackup reads 0 for every square.
            if (machineState != stateThinking) {
                for (j in 0 until 64) {
                    writeBackup(("\n    " + ChessEngine.getPieceOnSquare(j) + "\n    \n    ").trimIndent())
                }
            }
            backupWriter!!.close()
        } catch (_: IOException) {
        }
    }

    /**
     * Turns the formatted plies into PGN move text. Newlines become spaces, runs of spaces
     * collapse to one and leading spaces are dropped; once a line passes 73 characters, the next
     * space becomes a newline.
     */
    private fun movesToText(): String {
        var nmoves = emptyText
        var col = 0
        for (i in 0 until moveCount) {
            val mt = formatMove(i)
            var last = ' '
            for (j in mt.indices) {
                var ch = mt[j]
                var out = '\n'
                if (ch == '\n') ch = ' '
                if (ch == ' ' && last == ' ') {
                    last = ch
                } else {
                    // wrap lines after about 74 characters
                    if (ch == ' ' && col > 73) col = 0 else out = ch
                    nmoves += out
                    col++
                    last = out
                }
            }
        }
        return nmoves
    }

    /**
     * Shows the .fen and .epd files of the folder plus a last '<New file>' entry; the chosen name,
     * or a new one with '.fen' appended when missing, is written through confirmFenOverwrite.
     */
    private fun showFenFileChooser(folder: File, currentFen: String) {
        val matches = listMatchingFiles(folder, ".fen", ".epd")
        if (matches == null) {
            showToast("No permission to write fen file.")
            return
        }
        val length = matches.size
        val fileNames = arrayOfNulls<String>(length + 1)
        for (i in 0 until length) {
            fileNames[i] = matches[i]!!.name
        }
        fileNames[length] = "<New file>"
        val newFileNameInput = EditText(this)
        val listView = ListView(this)
        val adapter = ArrayAdapter<String?>(this, android.R.layout.simple_list_item_1, android.R.id.text1, fileNames)
        val chooserDialog = AlertDialog.Builder(this)
        chooserDialog.setView(listView)
        val dialog = chooserDialog.create()
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val selectedFromList = listView.getItemAtPosition(position).toString()
            // The last row, at index length, is '<New file>', which asks for a name.
            if (position == length) {
                val save = DialogInterface.OnClickListener { _, button ->
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        val candidate = newFileNameInput.text.toString()
                        // A new name without '.fen' gets it added, e.g. 'mate' becomes 'mate.fen'.
                        confirmFenOverwrite(folder, if (!candidate.endsWith(".fen")) candidate + ".fen" else candidate, currentFen)
                    }
                    invalidateBoard()
                }
                AlertDialog.Builder(this).setMessage("Fen file name")
                    .setPositiveButton("OK", save)
                    .setView(newFileNameInput)
                    .setNegativeButton("Cancel", save)
                    .show()
            } else {
                confirmFenOverwrite(folder, selectedFromList, currentFen)
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun confirmPgnOverwrite(file: File, fileName: String) {
        if (file.exists()) {
            val listener = DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) savePgnFile(file, fileName)
            }
            AlertDialog.Builder(this).setMessage("Overwrite existing file $fileName?")
                .setPositiveButton("Yes", listener).setNegativeButton("No", listener).show()
        } else savePgnFile(file, fileName)
    }

    /**
     * Reads the digits of a line as one number, ignoring other characters, and stops at '#'; a '-'
     * before the first digit makes it negative. Examples: ' -42' gives -42, 'a1b2' gives 12, '7#9'
     * gives 7, and null or a line without digits gives -12345.
     */
    private fun parseIntLine(str: String?): Int {
        if (str == null) return -12345
        var value = -12345
        var neg = false
        var i = 0
        val n = str.length
        while (i < n) {
            val c = str[i]
            val d = c.code
            // The sentinel -12345 doubles as 'no digit read yet'.
            if (value == -12345 && d == '-'.code) neg = true
            if (d == '#'.code) break
            if (d in 48..57) {
                val v = (d - '0'.code)
                value = if (value < 0) v else value * 10 + v
            }
            i++
        }
        return if (neg) -value else value
    }

    /**
     * Starts a new game: it leaves edit and only-user mode, resets the view, then puts the engine
     * at the standard position, or at startFen when startFromStandard is false. Afterwards
     * startFromStandard is true and the mode is user play.
     */
    private fun resetToStart() {
        standardStart = true
        setEditMode(false)
        moveDescription = ""
        onlyUserMode = false
        onlyUserItem!!.title = "Only user moves"
        lastMove = 0
        resetViewSide()
        editModeItem!!.title = "Edit mode"
        switchSidesItem!!.title = "Switch sides"
        if (startFromStandard) {
            resetBoard(true)
        } else {
            fenFromFile = "" + startFen
            val result = ChessEngine.loadPosition(fenFromFile)
            ChessEngine.clearHash()
            // loadPosition returns -2 when the text cannot be read and -1 for an invalid FEN.
            if (result == -2) {
                showToast("Cannot read input file.")
            } else if (result == -1) {
                showToast("Invalid fen string read.")
            }
        }
        cancelThinking()
        ChessEngine.initGame()
        startFromStandard = true
        boardView!!.invalidate()
        setMode(modeUser)
    }

    /**
     * Restores what saveBackup wrote, reading the fields in the same order. At the first mismatch
     * (another version, a count outside 0..499, a missing marker or a non-empty separator line) it
     * returns and keeps the fields already assigned. On success the engine board, flags and
     * opening book are rebuilt and the menu is refreshed.
     */
    private fun loadBackup() {
        val file = getBackupFile(this)
        try {
            backupReader = BufferedReader(FileReader(file))
            val backupStr = backupReader!!.readLine()
            if (backupStr == null || !backupStr.contains(versionName)) {
                return
            }
            var description = backupReader!!.readLine()
            moveDescription = description
            // Only the shown text is cut at 'book'; moveDescription keeps the stored text.
            val cut = description.indexOf("book")
            if (cut >= 0) description = description.substring(0, cut) + "book move"
            moveTextView!!.text = description
            val count = readIntLine(backupReader!!)
            // A count of 500 or more, or a failed read giving -12345, rejects the backup.
            if (count < 0 || count >= 500) return
            moveCount = count
            lastMove = readIntLine(backupReader!!)
            soundEnabled = readIntLine(backupReader!!) != 0
            undoImage!!.setImageBitmap(squareBitmap)
            mode = readIntLine(backupReader!!)
            viewPly = readIntLine(backupReader!!)
            // 1234 marks the end of the header fields.
            val testnr = readIntLine(backupReader!!)
            if (testnr != 1234) {
                showToast("testnr=$testnr")
                return
            }
            if (moveDescription != null) {
                if (moveDescription!!.length > 1 && lastMove != 0) {
                    boardView!!.moveToShow = true
                    val toSq = lastMove and 63
                    val fromSq = lastMove shr 6 and 63
                    boardView!!.row0 = SquareUtils.rowOf(fromSq)
                    boardView!!.col0 = SquareUtils.colOf(fromSq)
                    boardView!!.row1 = SquareUtils.rowOf(toSq)
                    boardView!!.col1 = SquareUtils.colOf(toSq)
                    boardView!!.invalidate()
                }
            }
            val blackToMove = readIntLine(backupReader!!)
            if (blackToMove < 0) return
            ChessEngine.setBlackToMove(blackToMove == 1)
            // The empty separator line after the side to move must be there; a longer line means
            // the file is out of step.
            if (backupReader!!.readLine().length > 1) return
            for (i in 0..63) {
                val pcode = backupReader!!.readLine()
                boardPieces[i] = parseIntLine(pcode)
            }
            // Same check for the empty line newLine wrote after the 64 pieces.
            if (backupReader!!.readLine().length > 1) return
            // Each ply was stored as two lines, the move code and then the packed code.
            for (i in 0 until moveCount) {
                val movestr = backupReader!!.readLine()
                if (movestr == null || movestr.isEmpty()) return
                moveHistory[i] = movestr.toInt()
                val codestr = backupReader!!.readLine()
                if (codestr == null || codestr.isEmpty()) return
                moveCodes[i] = codestr.toInt()
            }
            for (i in 0 until moveCount) {
                moveNotations[i] = backupReader!!.readLine()
            }
            val slevel = backupReader!!.readLine().toInt()
            // A negative level encodes level 0 with a weak-move percentage, e.g. -1020 gives 20%
            // and an engine interval of 100 / 20 = 5.0; 0% gives 1E06.
            if (slevel >= 0) searchLevel = slevel else {
                searchLevel = 0
                weakPercent = -slevel - 1000
                showToast(weakPercent.toString() + "% of machine moves may be weak ones")
                ChessEngine.setOddInterval(if (weakPercent > 0) 100.0 / weakPercent else 1E06)
                ChessEngine.setNOddCount(0)
                ChessEngine.setOddCount(0.0)
            }
            viewSide = backupReader!!.readLine().toInt()
            val backupShowOnly = backupReader!!.readLine().toInt()
            positionNumber = backupReader!!.readLine().toInt()
            // 2345 must follow the position number; without it the engine board is not restored.
            val endMarker = readIntLine(backupReader!!)
            if (endMarker != 2345) return
            // The history stays; the engine is then rebuilt from the stored squares.
            resetBoard(false)
            loadBoardFromBackup()
            ChessEngine.reset(false)
            // The flags after the last restored ply come back from its move code, as in undoMove.
            val ply = if (mode == modeAnalysis) viewPly else moveCount
            if (ply > 0 && moveHistory[ply - 1] != 0) ChessEngine.flags = moveCodes[ply - 1] and 0x3f
            commitBoard()
            // The opening book is only built when the game is not over.
            if (!ChessEngine.isEndOfGame()) ChessEngine.buildOpeningsBook()
            backupReader!!.close()
            if (backupShowOnly == 1) {
                onlyUserMode = true
                moveTextView!!.text = "  Only user moves"
            }
            rebuildMoveList(if (mode == modeAnalysis) viewPly else moveCount)
            // onPrepareOptionsMenu then refreshes the titles for the restored mode.
            invalidateOptionsMenu()
        } catch (e: IOException) {
        } finally {
            // Also closes the reader when loading stopped early.
            backupReader?.close()
        }
    }

    /**
     * Writes the FEN and a newline, replacing any existing file; the success toast is shown before
     * the write.
     */
    private fun writeFenFile(folder: File, fileName: String, content: String) {
        val fExport = File(folder, fileName)
        showToast("Position written to file $fileName")
        try {
            val writer = BufferedWriter(FileWriter(fExport))
            writer.write(content)
            writer.newLine()
            writer.close()
        } catch (ex: IOException) {
            showToast("Writing fen file failed")
        }
    }

    /**
     * PGN counterpart of showFenFileChooser; '.pgn' is appended to a new name when missing, and
     * confirmPgnOverwrite asks before replacing a file.
     */
    private fun showPgnFileChooser(folder: File) {
        val matches = listMatchingFiles(folder, ".pgn", ".pgn")
        if (matches == null) {
            showToast("No permission to write pgn file.")
            return
        }
        val length = matches.size
        val fileNames = arrayOfNulls<String>(length + 1)
        for (i in 0 until length) {
            fileNames[i] = matches[i]!!.name
        }
        fileNames[length] = "<New file>"
        val newFileNameInput = EditText(this)
        val listView = ListView(this)
        val adapter = ArrayAdapter<String?>(this, android.R.layout.simple_list_item_1, android.R.id.text1, fileNames)
        val chooserDialog = AlertDialog.Builder(this)
        chooserDialog.setView(listView)
        val dialog = chooserDialog.create()
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val selectedFromList = listView.getItemAtPosition(position).toString()
            if (position == length) {
                val save = DialogInterface.OnClickListener { _, button ->
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        var candidate = newFileNameInput.text.toString()
                        if (!candidate.endsWith(".pgn")) candidate += ".pgn"
                        confirmPgnOverwrite(File(folder, candidate), candidate)
                    }
                    invalidateBoard()
                }
                AlertDialog.Builder(this).setMessage("Pgn file name")
                    .setPositiveButton("OK", save)
                    .setView(newFileNameInput)
                    .setNegativeButton("Cancel", save)
                    .show()
            } else {
                confirmPgnOverwrite(File(folder, selectedFromList), selectedFromList)
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun clearMoveHistory() {
        moveCount = 0
        boardView!!.moveToShow = false
    }

    /**
     * Checks the edited board. When valid, the history is emptied and the edit flag cleared
     * without setEditMode's menu changes, which callers make themselves.
     */
    private fun validateEdit(): Boolean {
        ChessEngine.reset(false)
        val valid = validatePosition()
        if (valid) {
            moveCount = 0
            moveList = emptyText
            editMode = false
        }
        return valid
    }

    /**
     * Undoes one ply and, if that happened, clears the end-of-game and thinking states.
     */
    private fun undoMoveAndReset() {
        if (undoMove()) {
            hintState = 0
            machineState = stateIdle
        }
    }

    /**
     * Writes the tag section, an empty line and the move text as UTF-8; the header's result is the
     * resultString left by the last formatMove call before the header is built.
     */
    private fun savePgnFile(file: File, fileName: String) {
        val bytes = (buildPgnHeader() + "\n" + movesToText()).toByteArray(Charsets.UTF_8)
        try {
            val fo = FileOutputStream(file)
            fo.write(bytes)
            fo.flush()
            fo.close()
            showToast("Game saved as file $fileName")
        } catch (_: IOException) {
        }
    }

    /**
     * Builds the PGN tag section with today's date as year.month.day, the month taken from
     * Calendar's zero-based field plus 1, with no zero padding; the White and Black tags follow
     * whiteUserSide.
     */
    private fun buildPgnHeader(): String {
        val dt = Calendar.getInstance()
        return ("\n            [Event \"?\"]\n            [Site \"?\"]\n            [Date \"" +
                dt.get(Calendar.YEAR) + "." + (dt.get(Calendar.MONTH) + 1) + "." + dt.get(Calendar.DAY_OF_MONTH) +
                "\"]\n            [Round \"?\"]\n            \n        ").trimIndent() +
                (if (whiteUserSide) "[White \"Player\"]\n[Black \"Senior Chess\"]\n" else "[White \"Senior Chess\"]\n[Black \"Player\"]\n") +
                ("\n              [Result \"" + resultString + "\"] \n                       \n\n        ").trimIndent()
    }

    /**
     * Shows the help text as HTML whose link is made clickable through LinkMovementMethod.
     */
    private fun showHelp() {
        val builder = AlertDialog.Builder(this)
        val view = TextView(this)
        builder.setView(view)
        view.text = Html.fromHtml(
            ("\n    Use this link for help and more info:\n    <a href=\"http://home.example/seniorchess.html\"><br>http://home.example/seniorchess.html</a> <br>" +
                    versionName + ", December 2021<br><br>Programmed by Jan Voorbeeld.<br\n    ").trimIndent()
        )
        view.movementMethod = LinkMovementMethod.getInstance()
        builder.create().show()
    }

    /**
     * Asks for a test position number, offering the next one; PositionInputListener handles the
     * answer.
     */
    private fun showPositionDialog() {
        val dlg = AlertDialog.Builder(this)
        dlg.setTitle("Position number (at most " + SquareUtils.testPositions.size + ")")
        dlg.setMessage("Enter position number (greater than 300 for endgame):")
        val inputBox = EditText(this)
        inputBox.setText("" + (positionNumber + 1))
        inputBox.setRawInputType(InputType.TYPE_CLASS_PHONE)
        dlg.setView(inputBox)
        dlg.setPositiveButton("Ok", PositionInputListener(inputBox, this))
        dlg.show()
    }

    /**
     * Lists .fen and .epd files; a tap deletes the file or loads its first line as the new start
     * position. A loaded position that fails validatePosition opens edit mode, and an empty or
     * unreadable folder gives a toast.
     */
    private fun showFenPicker(folder: File, delete: Boolean) {
        val files = listMatchingFiles(folder, ".fen", ".epd")
        if (files != null && files.isNotEmpty()) {
            val length = files.size
            val fileNames = arrayOfNulls<String>(length)
            for (i in 0 until length) {
                fileNames[i] = files[i]!!.name
            }
            val listView = ListView(this)
            val adapter = ArrayAdapter<String?>(this, android.R.layout.simple_list_item_1, android.R.id.text1, fileNames)
            val builder = AlertDialog.Builder(this)
            builder.setView(listView)
            val dialog = builder.create()
            listView.adapter = adapter
            listView.setOnItemClickListener { _, _, position, _ ->
                val name = listView.getItemAtPosition(position).toString()
                try {
                    val file = File(folder, name)
                    // Delete mode removes the file without a further question.
                    if (delete) {
                        if (file.exists()) {
                            file.delete()
                            showToast("File $name has been deleted")
                        } else {
                            showToast("File $name could not be deleted")
                        }
                    } else {
                        val reader = BufferedReader(FileReader(file))
                        fenFromFile = reader.readLine()
                        // The first line of the file becomes startFen, used for later restarts.
                        startFen = "" + fenFromFile
                        startFromStandard = false
                        reader.close()
                        val result = ChessEngine.loadPosition(fenFromFile)
                        ChessEngine.clearHash()
                        setStandardStart(false)
                        if (result == -2) {
                            showToast("Cannot read input file.")
                        } else if (result == -1) {
                            showToast("Invalid fen string read.")
                        }
                        setMoveCount(0)
                        setMoveList("")
                        resetBoard(false)
                        // An illegal position opens edit mode so it can be fixed.
                        if (!validatePosition()) {
                            showToast("Illegal position read.")
                            setEditMode(true)
                        }
                        boardView!!.moveToShow = false
                    }
                    listView.visibility = View.GONE
                    dialog.dismiss()
                } catch (e: IOException) {
                    fenFromFile = ""
                }
            }
            dialog.show()
            // Set as soon as the dialog opens, before any file is picked, since show returns at
            // once.
            standardStart = false
            return
        }
        showToast("No fen files in storage.")
    }

    /**
     * Plays the engine's move unless the search was cancelled; the hash key is regenerated either
     * way.
     */
    private fun applyEngineMove(move: Int) {
        val cancelled = ChessEngine.isSearchCancelled()
        moveFlags = if (isInCheck()) 16384 else 0
        if (move != 0) {
            if (!cancelled) applyMove(move)
            commitBoard()
            invalidateBoard()
        } else {
            commitBoard()
        }
    }

    /**
     * Lists .pgn files; a tap deletes one, or reads it whole and passes its text to loadPgn. The
     * illegal-move flag and comment of the previous load are cleared first.
     */
    private fun showPgnPicker(folder: File, delete: Boolean) {
        illegalMoveSeen = false
        lastComment = ""
        val files = listMatchingFiles(folder, ".pgn", ".pgn")
        if (files != null && files.isNotEmpty()) {
            val length = files.size
            val fileNames = arrayOfNulls<String>(length)
            for (i in 0 until length) {
                fileNames[i] = files[i]!!.name
            }
            val listView = ListView(this)
            val adapter = ArrayAdapter<String?>(this, android.R.layout.simple_list_item_1, android.R.id.text1, fileNames)
            val builder = AlertDialog.Builder(this)
            builder.setView(listView)
            val dialog = builder.create()
            listView.adapter = adapter
            listView.setOnItemClickListener { _, _, position, _ ->
                val name = listView.getItemAtPosition(position).toString()
                val file = File(folder, name)
                if (delete) {
                    if (file.exists()) {
                        file.delete()
                        showToast("File $name has been deleted")
                    } else {
                        showToast("File $name could not be deleted")
                    }
                } else {
                    // readText reads the whole file as UTF-8.
                    loadPgn(file.readText())
                    listView.visibility = View.GONE
                    dialog.dismiss()
                }
            }
            dialog.show()
            return
        }
        showToast("No pgn files in storage.")
    }

    /**
     * Read-only access for other classes, which compare getMode with these constants.
     */
    fun getModeUser(): Int = modeUser

    fun getModeAnalysis(): Int = modeAnalysis

    fun getMode(): Int = mode

    fun getMoveList(): String = moveList

    fun getLastComment(): String = lastComment

    fun getUndoImage(): ImageView? {
        return undoImage
    }

    fun getImageWidth(): Int {
        return imageWidth
    }

    fun getBlackPieces(): Array<Bitmap?> {
        return blackPieces
    }

    fun getWhitePieces(): Array<Bitmap?> {
        return whitePieces
    }

    /**
     * Clears the history and makes fenstring the start position for restarts and navigation. It
     * does not load the text into the engine; the random test position branch calls
     * ChessEngine.loadPosition before it.
     */
    fun loadFen(fenstring: String) {
        moveDescription = emptyText
        moveCount = 0
        moveList = emptyText
        resetBoard(false)
        resetViewSide()
        boardView!!.moveToShow = false
        startFromStandard = false
        startFen = fenstring
        cancelThinking()
    }

    fun getSearchLevel(): Int {
        return searchLevel
    }

    fun getLevelNames(): Array<String> {
        return levelNames
    }

    fun getBoardScale(): Float {
        return squareScale
    }

    fun getMoveCount(): Int {
        return moveCount
    }

    fun getViewPly(): Int {
        return viewPly
    }

    fun isOnlyUserMode(): Boolean {
        return onlyUserMode
    }

    fun setPositionNumber(value: Int) {
        positionNumber = value
    }

    fun getSquareValues(): IntArray {
        return squareValues
    }

    fun setModeValue(value: Int) {
        mode = value
    }

    fun getProgressBar(): ProgressBar? {
        return progressBar
    }

    fun getViewSide(): Int {
        return viewSide
    }

    fun setMoveList(value: String) {
        moveList = value
    }

    fun getStateIdle(): Int {
        return stateIdle
    }

    fun isPendingFlag(): Boolean {
        return pendingFlag
    }

    fun setSearchLevel(value: Int) {
        searchLevel = value
    }

    fun getHintState(): Int {
        return hintState
    }

    fun setMoveCount(value: Int) {
        moveCount = value
    }

    fun getMachineState(): Int {
        return machineState
    }

    fun getMoveTextView(): TextView? {
        return moveTextView
    }

    fun getStateThinking(): Int {
        return stateThinking
    }

    fun getMoveFromHistory(): IntArray {
        return moveHistory
    }

    fun setStandardStart(value: Boolean) {
        standardStart = value
    }

    fun setPendingFlag(flag: Boolean) {
        pendingFlag = flag
    }

    fun setIgnoredFlag(flag: Boolean) {
    }

    /**
     * Copies the game's moves into the engine's own move list, including the 0 placeholder of a
     * Black-first game.
     */
    fun syncHistoryToEngine() {
        ChessEngine.setRealMoveCount(moveCount)
        for (i in 0 until moveCount) {
            ChessEngine.setRealMoveSelect(i, moveHistory[i])
        }
    }

    /**
     * Shows the result text for a negative code; any other nonzero code reads as checkmate won by
     * the side not to move, e.g. 1-0 when Black is to move, and 0 does nothing.
     */
    fun showResult(result: Int) {
        val blackToMove = ChessEngine.isBlackToMove()
        if (result != 0) {
            val resultStr = when (result) {
                resultStalemate -> "Stalemate: 1/2 - 1/2"
                resultInsufficient -> "Insufficient material: 1/2 - 1/2"
                resultFiftyMoves -> "50 moves rule: 1/2 - 1/2"
                resultRepetition -> "3-fold repetition: 1/2 - 1/2"
                else -> "Checkmate: " + if (blackToMove) "1-0" else "0-1"
            }
            moveTextView!!.text = resultStr
            invalidateBoard()
            machineState = stateIdle
        }
    }

    fun showToast(message: String) {
        Toast.makeText(baseContext, message, Toast.LENGTH_LONG).show()
    }

    /**
     * (fromRow, fromCol) gives the from-square and (toRow, toCol) the target square. A target
     * outside 0..7 means there is no target square. A nonzero sparePiece is a piece code placed
     * from outside the board; there is then no from-square, and sparePiece is used as the piece.
     */
    fun handleSquareTap(fromRow: Int, fromCol: Int, toRow: Int, toCol: Int, sparePiece: Int) {
        // Taps are ignored during a replay or analysis.
        if (mode == modeTimed || mode == modeAnalysis) return
        val fromSq = if (sparePiece == 0) SquareUtils.squareOf(fromRow, fromCol) else -1
        val toSq = if (toRow in 0..7 && toCol in 0..7)
            SquareUtils.squareOf(toRow, toCol) else -1
        val piece = if (sparePiece == 0)
            ChessEngine.getPieceOnSquare(fromSq) else sparePiece
        // Move code for a board tap: the captured piece shifted left by 12, the from-square by 6
        // and the target square; e.g. square 12 to an empty square 28 gives 796. A spare piece
        // makes no move.
        var move = if (toSq >= 0) {
            val cap = ChessEngine.getPieceOnSquare(toSq)
            if (sparePiece == 0) (cap shl 12) or ((fromSq shl 6) or toSq) else 0
        } else 0
        if (!editMode) {
            if (toCol != fromCol) {
                // A pawn that changes file onto an empty square while any of the flag bits 0x3f0
                // are set is sent with bit 28 (0x10000000) set, instead of a capture code.
                if (ChessEngine.getPieceOnSquare(toSq) == 0 && (ChessEngine.flags and 0x3f0) != 0 && (piece == 1 || piece == 129)) {
                    move = (fromSq shl 6) or 0x10000000 or toSq
                }
            }
            val isBlack = ChessEngine.isBlackToMove()
            val movingPiece = ChessEngine.getPieceOnSquare(fromSq)
            // Squares 56-63 are white's promotion rank and 0-7 are black's. A legal pawn move there
            // first asks which piece it becomes. The move waits in promoMove because the dialog
            // answers later.
            if (mode == modeUser && ((!isBlack && toSq >= 56 && movingPiece == 1)
                    || (isBlack && toSq < 8 && movingPiece == 129)) && findLegalMove(move) > 0
            ) {
                promoTarget = toSq
                val items = arrayOf<CharSequence>("Queen", "Rook", "Bishop", "Knight")
                val pickDialog = AlertDialog.Builder(this)
                pickDialog.setTitle("Promote to")
                promoMove = move
                pickDialog.setItems(items) { _, which ->
                    val base = promoMove
                    // Queen, rook, bishop and knight become piece codes 16, 8, 4 and 2, the codes
                    // validatePosition counts, and Black adds 128, e.g. a Black queen is 144.
                    // Shifted by 20 they set bits that playMove's 0x1f00000 test sees, so no
                    // lookup replaces them.
                    promoCode = when (which) {
                        0 -> 16; 1 -> 8; 2 -> 4; else -> 2
                    }
                    if (promoTarget < 8) promoCode += 128
                    playMove(base or (promoCode shl 20))
                }
                pickDialog.create().show()
                return
            }
            playMove(move)
            return
        }
        // Edit mode: a drag to another square moves or places the piece.
        if (fromSq != toSq && toSq >= 0) {
            val existing = ChessEngine.getPieceOnSquare(toSq)
            // kings cannot be replaced and pawns cannot stand on the back ranks
            if (existing != 32 && existing != 160 && ((piece != 1 && piece != 129) || toSq in 8..55)) {
                ChessEngine.setPieceOnSquare(toSq, piece)
                // Moving a king off its home square clears both castling bits of that colour:
                // square 4 clears 4 and 8, square 60 clears 1 and 2. A rook leaving its corner
                // clears its own bit, as in the else branch.
                if (fromSq == 4) {
                    clearCastleRights(12)
                } else if (fromSq == 60) {
                    clearCastleRights(3)
                } else if (fromSq == 0) {
                    clearCastleRights(8)
                } else if (fromSq == 7) {
                    clearCastleRights(4)
                } else if (fromSq == 56) {
                    clearCastleRights(2)
                } else if (fromSq == 63) {
                    clearCastleRights(1)
                }
                if (sparePiece == 0) ChessEngine.setPieceOnSquare(fromSq, 0)
            }
        } else {
            // A tap on the same square or a drop off the board removes the piece, but kings stay;
            // removing a rook from a corner clears that rook's castling bit.
            if (piece != 32 && piece != 160) ChessEngine.setPieceOnSquare(fromSq, 0)
            if (fromSq == 0) {
                clearCastleRights(8)
            } else if (fromSq == 7) {
                clearCastleRights(4)
            }
            if (fromSq == 56) {
                clearCastleRights(2)
            } else if (fromSq == 63) {
                clearCastleRights(1)
            }
        }
        // Castling bits are granted again whenever a king and rook stand on their home squares, so
        // putting them back restores castling.
        if (ChessEngine.getPieceOnSquare(4) == 32) {
            if (ChessEngine.getPieceOnSquare(7) == 8) updateCastleFlags(4)
            if (ChessEngine.getPieceOnSquare(0) == 8) updateCastleFlags(8)
        }
        if (ChessEngine.getPieceOnSquare(60) == 160) {
            if (ChessEngine.getPieceOnSquare(63) == 136) updateCastleFlags(1)
            if (ChessEngine.getPieceOnSquare(56) == 136) updateCastleFlags(2)
        }
        // The cache and the engine are brought up to date after every edit.
        syncPieces()
        ChessEngine.reset(false)
    }

    /**
     * Moves the shown ply: 1 and -1 step, while 1000 and -1000 jump to the end and the start. The
     * position is rebuilt from the start each time by replaying the first viewPly moves, and only
     * a forward step plays the last one through applyMove, with sound and highlight. moveCount is
     * put back at the end because the reset and applyMove change it.
     */
    fun navigateMoves(delta: Int) {
        val totalMoves = moveCount
        val startViewPly = viewPly
        // Stepping beyond either end does nothing.
        if (startViewPly >= totalMoves && delta > 0 || startViewPly <= 0 && delta < 0) return
        if (startFromStandard) {
            resetBoard(true)
        } else {
            restartFromFen()
        }
        moveCount = totalMoves
        if (delta == -1 && viewPly > 0) {
            --viewPly
        } else if (delta == 1 && viewPly < totalMoves) {
            ++viewPly
        } else if (delta == -1000) {
            viewPly = 0
        } else if (delta == 1000) {
            viewPly = totalMoves
        }
        boardView!!.moveToShow = delta == 1

        // The replay skips the placeholder entry of a Black-first game.
        var s = if (moveHistory[0] == 0) 1 else 0
        // True when the replay begins at that placeholder; applyMove clears it again.
        pendingFlag = s == 1
        val target = viewPly
        while (s < target) {
            // Example: viewPly 3 and delta 1 give viewPly 4; plies 0 to 2 go silently to the
            // engine and ply 3 through applyMove.
            if (delta == 1 && s >= viewPly - 1) applyMove(moveHistory[s])
            else ChessEngine.doMove(moveHistory[s])
            ++s
        }
        rebuildMoveList(viewPly)
        boardView!!.invalidate()
        moveCount = totalMoves
    }

    /**
     * Handles the end of a search. It restores the menu, builds the move description from the
     * engine's best move, score and depth, plays the move and checks for game end. It also writes
     * a backup if the app was paused meanwhile.
     */
    fun finishMachineMove() {
        val best = ChessEngine.getBestMove()
        val score = ChessEngine.getBestValue()
        val depth = ChessEngine.getRecDepth()
        goItem!!.title = "Go (machine to move)"
        setMenuEnabled(true)
        progressBar!!.visibility = View.INVISIBLE
        moveDescription = null
        val abs = Math.abs(score)
        lastMove = best
        // scores near 30000 mean a forced mate
        if (abs > 29000) {
            val prefix = if (score < 0) " Mated in " else " Mating in "
            // Example: score 29995 gives (30000 - 29995) / 2 = 2, shown as ' Mating in 2.'; -29995
            // shows ' Mated in 2.', and 30000 gives 0 and ' Checkmate.'.
            val mateIn = (30000 - abs) / 2
            moveDescription = "  " + moveToText(best) + (if (mateIn == 0) " Checkmate" else prefix + mateIn) + '.'
        }
        if (moveDescription == null) {
            // A score of 4711 shows '?' instead of a score; otherwise the depth is divided by 8,
            // e.g. 96 shows depth 12.
            moveDescription = if (score == 4711) "  " + moveToText(best) + " ?"
            else "  " + moveToText(best) + " " + score + " depth " + depth / 8
        }
        // Seconds until the best move last changed, not the full search time; a value of 0 is left
        // out.
        val seconds = ((lastChangeMs - startTimeMs) / 1000).toInt()
        if (seconds > 0) {
            moveDescription = moveDescription + " (" + seconds + "s)"
        }
        val cut = moveDescription!!.indexOf("20 depth 2")
        if (cut >= 0) {
            moveDescription = moveDescription!!.substring(0, cut) + "book move"
        }
        moveTextView!!.text = moveDescription
        machineState = stateIdle
        syncPieces()
        applyEngineMove(best)
        checkGameEnd()
        // onPause wrote no backup while the search ran, so it is written now.
        if (paused) saveBackup()
        searchTask!!.cancel()
    }

    /**
     * Sets the log text and scrolls: texts under 5 characters go to the top, and longer ones are
     * scrolled so the last line's bottom meets the view's bottom. Before the first layout pass the
     * layout is null and no scrolling happens.
     */
    fun setLogText(value: String) {
        if (logView == null) return
        logView!!.text = value
        val layout = logView!!.layout
        if (layout == null) return
        if (value.length < 5) {
            logView!!.scrollTo(0, 0)
        } else {
            // keep the last line visible
            val scrollAmount = layout.getLineBottom(logView!!.lineCount - 1) - logView!!.scrollY - logView!!.height
            if (scrollAmount > 0) logView!!.scrollBy(0, scrollAmount)
        }
    }

    /**
     * Copies all 64 engine squares into boardPieces; call it after any engine board change that
     * moveToText or the backup must see.
     */
    fun syncPieces() {
        for (x in 0..63) {
            boardPieces[x] = ChessEngine.getPieceOnSquare(x)
        }
    }

    /**
     * Asks before leaving; OK leaves edit mode and shows the home screen, which keeps this
     * activity alive and so runs onPause and the backup.
     */
    override fun onBackPressed() {
        val confirmListener = DialogInterface.OnClickListener { dialog, button ->
            if (button == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss()
                setEditMode(false)
                val startIntent = Intent(Intent.ACTION_MAIN)
                startIntent.addCategory(Intent.CATEGORY_HOME)
                startActivity(startIntent)
            } else {
                invalidateBoard()
            }
        }
        AlertDialog.Builder(this).setMessage("Abandon game?")
            .setPositiveButton("OK", confirmListener)
            .setNegativeButton("Cancel", confirmListener)
            .show()
        invalidateBoard()
    }

    /**
     * Rebuilds the whole layout for the new screen size.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        layoutBoard()
    }

    /**
     * Loads bitmaps and sounds, initialises the engine and the move generator, builds the layout
     * and starts the poll task; the engine is initialised before the layout and play mode are set
     * up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val options = BitmapFactory.Options()
        // Only the size of bkb is read here, giving imageWidth without decoding the image.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(resources, R.drawable.bkb, options)
        undoBitmap = BitmapFactory.decodeResource(resources, R.drawable.undo)
        firstBitmap = BitmapFactory.decodeResource(resources, R.drawable.buttonfirst)
        lastBitmap = BitmapFactory.decodeResource(resources, R.drawable.buttonlast)
        nextBitmap = BitmapFactory.decodeResource(resources, R.drawable.buttonnext)
        prevBitmap = BitmapFactory.decodeResource(resources, R.drawable.buttonprevious)
        imageWidth = options.outWidth
        // Up to 10 sounds can play at once on the music stream.
        soundPool = SoundPool(10, AudioManager.STREAM_MUSIC, 0)
        moveSound = soundPool!!.load(this, R.raw.movegen, 1)
        checkSound = soundPool!!.load(this, R.raw.checkgen, 1)
        endSound = soundPool!!.load(this, R.raw.eoggen, 1)
        whitePieces[0] = BitmapFactory.decodeResource(resources, R.drawable.emptyw)
        whitePieces[1] = BitmapFactory.decodeResource(resources, R.drawable.wpw)
        whitePieces[2] = BitmapFactory.decodeResource(resources, R.drawable.wnw)
        whitePieces[3] = BitmapFactory.decodeResource(resources, R.drawable.wbw)
        whitePieces[4] = BitmapFactory.decodeResource(resources, R.drawable.wrw)
        whitePieces[5] = BitmapFactory.decodeResource(resources, R.drawable.wqw)
        whitePieces[6] = BitmapFactory.decodeResource(resources, R.drawable.wkw)
        whitePieces[7] = BitmapFactory.decodeResource(resources, R.drawable.bpw)
        whitePieces[8] = BitmapFactory.decodeResource(resources, R.drawable.bnw)
        whitePieces[9] = BitmapFactory.decodeResource(resources, R.drawable.bbw)
        whitePieces[10] = BitmapFactory.decodeResource(resources, R.drawable.brw)
        whitePieces[11] = BitmapFactory.decodeResource(resources, R.drawable.bqw)
        whitePieces[12] = BitmapFactory.decodeResource(resources, R.drawable.bkw)
        blackPieces[0] = BitmapFactory.decodeResource(resources, R.drawable.emptyb)
        blackPieces[1] = BitmapFactory.decodeResource(resources, R.drawable.wpb)
        blackPieces[2] = BitmapFactory.decodeResource(resources, R.drawable.wnb)
        blackPieces[3] = BitmapFactory.decodeResource(resources, R.drawable.wbb)
        blackPieces[4] = BitmapFactory.decodeResource(resources, R.drawable.wrb)
        blackPieces[5] = BitmapFactory.decodeResource(resources, R.drawable.wqb)
        blackPieces[6] = BitmapFactory.decodeResource(resources, R.drawable.wkb)
        blackPieces[7] = BitmapFactory.decodeResource(resources, R.drawable.bpb)
        blackPieces[8] = BitmapFactory.decodeResource(resources, R.drawable.bnb)
        blackPieces[9] = BitmapFactory.decodeResource(resources, R.drawable.bbb)
        blackPieces[10] = BitmapFactory.decodeResource(resources, R.drawable.brb)
        blackPieces[11] = BitmapFactory.decodeResource(resources, R.drawable.bqb)
        blackPieces[12] = BitmapFactory.decodeResource(resources, R.drawable.bkb)
        ChessEngine.initMain()
        generatedMoves = GeneratedMoves()
        layoutBoard()
        enterPlayMode()
        // shows the engine's current best move once a second while it is thinking
        val poll = Runnable {
            runOnUiThread {
                val best = ChessEngine.getBestMove()
                // lastBestMove holds the last best move seen; lastChangeMs marks when it changed.
                if (best != lastBestMove) {
                    lastBestMove = best
                    lastChangeMs = System.currentTimeMillis()
                }
                // Progress is shown only while thinking and once the engine has a best move.
                if (moveTextView != null && machineState == stateThinking && best != 0) {
                    val ms = System.currentTimeMillis() - startTimeMs
                    lastScore = ChessEngine.getBestValue()
                    val logText = "  " + moveToText(best) + " ... (" + lastScore +
                            " depth " + (ChessEngine.getRecDepth() / 8) + " " +
                            (System.currentTimeMillis() - startTimeMs) / 1000 + "s)"
                    moveTextView!!.text = logText
                    // Example: at level 3 (1 s), the first poll at or after 1000 ms that sees a
                    // best move tells the engine to stop; with a one-second poll a search may run
                    // somewhat past its limit.
                    if (ms >= timeLimitsMs[searchLevel])
                        ChessEngine.setTimeIsUp(true)
                }
            }
        }
        pollTask = poll
        // The task runs every second from the start on its own pool and posts its work to the UI
        // thread. onDestroy shuts the pool down.
        pollPool = Executors.newScheduledThreadPool(5)
        pollPool!!.scheduleAtFixedRate(poll, 0L, 1L, TimeUnit.SECONDS)
        ChessEngine.initGame()
    }

    /**
     * Builds the menu with fixed ids that onOptionsItemSelected dispatches on: 2 to 7 main items,
     * 8 to 14 position, 15 to 19 game, 20 on for levels, 50 and 51 view, 60 sound and 61 help. All
     * four submenu headers share id 1.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menu.add(0, 2, 0, "New game")
        menu.add(0, 3, 0, undoLabel)
        menu.add(0, 4, 0, "Switch sides")
        menu.add(0, 5, 0, "Go (machine to move)")
        menu.add(0, 6, 0, if (onlyUserMode) "Back to play mode" else "Only user moves")
        menu.add(0, 7, 0, "Edit mode")
        val positionSub = menu.addSubMenu(0, 1, 0, "Position...")
        positionMenu = positionSub
        val gameSub = menu.addSubMenu(0, 1, 0, "Game...")
        gameMenu = gameSub
        gameSub.setGroupEnabled(0, gameMenuEnabled)
        gameSub.setGroupEnabled(1, gameMenuEnabled)
        val levelSub = menu.addSubMenu(0, 1, 0, "Level")
        val viewSub = menu.addSubMenu(0, 1, 0, "View")
        menu.add(0, 60, 0, "Sound On/Off")
        menu.add(0, 61, 0, "Help")
        newGameItem = menu.findItem(2)
        soundItem = menu.findItem(60)
        helpItem = menu.findItem(61)
        editModeItem = menu.findItem(7)
        goItem = menu.findItem(5)
        takeBackItem = menu.findItem(3)
        switchSidesItem = menu.findItem(4)
        onlyUserItem = menu.findItem(6)
        val levelGroup = RadioGroup(this)
        val viewGroup = RadioGroup(this)

        for (i in levelNames.indices) {
            levelButtons[i] = RadioButton(this)
            levelButtons[i]!!.id = i + 20
        }
        for (i in 0 until 3) {
            positionButtons[i] = RadioButton(this)
            positionButtons[i]!!.id = i + 50
        }
        val gid = levelGroup.id
        for (i in levelNames.indices) {
            // Level i gets id i + 20, so the handler recovers the level as itemId - 20.
            levelSub.add(gid, i + 20, 0, levelNames[i])
        }
        levelSub.setGroupCheckable(gid, true, true)
        // The current level and view side are shown checked.
        levelSub.findItem(searchLevel + 20).isChecked = true
        positionSub.add(0, 8, 0, "Open position (FEN)")
        positionSub.add(0, 9, 0, "Save position (FEN)")
        positionSub.add(0, 10, 0, "Delete FEN file")
        positionSub.add(0, 11, 0, "Copy position to clipboard (FEN)")
        positionSub.add(0, 12, 0, "Paste position from clipboard (FEN)")
        positionSub.add(0, 13, 0, "Test position, selected at random")
        positionSub.add(0, 14, 0, "Test position, selected by number")
        gameSub.add(0, 15, 0, "Open game (PGN)")
        gameSub.add(0, 16, 0, "Save game (PGN)")
        gameSub.add(0, 17, 0, "Delete PGN file")
        gameSub.add(0, 18, 0, "Copy game to clipboard (PGN)")
        gameSub.add(0, 19, 0, "Paste game from clipboard (PGN)")
        val viewGid = viewGroup.id
        viewSub.add(viewGid, 50, 0, "View for White")
        viewSub.add(viewGid, 51, 0, "View for Black")
        viewSub.setGroupCheckable(viewGid, true, true)
        viewSub.findItem(viewSide + 50).isChecked = true
        viewMenu = viewSub
        levelMenu = levelSub
        return true
    }

    /**
     * Stops the search and frees the engine resources, the poll pool and the sounds before the
     * activity goes away.
     */
    override fun onDestroy() {
        if (searchTask != null)
            searchTask!!.cancel()
        ChessEngine.cleanUp()
        pollPool!!.shutdown()
        soundPool!!.release()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The first press of the back key goes to the abandon-game dialog; repeats from holding
        // the key are passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Dispatches on the item id, and many actions are refused while a search runs. Some branches
     * do not return: take-back in timed or analysis mode, the edit toggle and a failed paste. They
     * fall through to the view check at the end, which returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        if (itemId == 2) {
            // New game always starts from the standard position.
            startFromStandard = true
            fenFromFile = defaultFen
            resetToStart()
            return true
        }
        if (machineState != stateThinking && itemId == 3) {
            // Take-back during a replay stops it and switches to analysis at the current ply.
            if (mode == modeTimed) {
                moveTimer!!.cancel()
                takeBackItem!!.title = fenUseLabel
                setMode(modeAnalysis)
                layoutBoard()
                boardView!!.invalidate()
            } else {
                if (mode != modeAnalysis) {
                    // In play, two plies are taken back so the user is to move again.
                    undoMoveAndReset()
                    undoMoveAndReset()
                    rebuildMoveList(moveCount)
                    boardView!!.moveToShow = false
                    moveTextView!!.text = ""
                    if (moveCount > 0) {
                        lastMove = moveHistory[moveCount - 1]
                        moveDescription = "  " + moveToText(lastMove)
                        boardView!!.moveToShow = true
                    } else {
                        boardView!!.moveToShow = false
                        moveDescription = ""
                    }
                    val cut = moveDescription!!.indexOf("20 depth 2")
                    if (cut >= 0) {
                        moveDescription = moveDescription!!.substring(0, cut) + "book move"
                    }
                    moveTextView!!.text = moveDescription
                    setLogText(moveList)
                    layoutBoard()
                    return true
                }
                // In analysis the game is cut to the viewed ply and play continues from there.
                moveCount = viewPly
                setMode(modeUser)
                takeBackItem!!.title = undoLabel
                lastMove = 0
                moveDescription = emptyText
                resetBoard(false)
            }
        }
        val state = machineState
        if (state != stateThinking && itemId == 4) {
            if (mode == modeAnalysis) {
                cancelThinking()
                return true
            }
            if (editMode) {
                // In edit mode this item changes the side to move.
                ChessEngine.setBlackToMove(!ChessEngine.isBlackToMove())
                commitBoard()
                invalidateBoard()
            } else {
                onlyUserMode = false
                onlyUserItem!!.title = "Only user moves"
                // Otherwise the machine takes over the side to move, after a backup of the current
                // game.
                saveBackup()
                machineState = stateThinking
                startMachineMove()
            }
            return true
        }
        if (state != stateThinking && itemId == 15) {
            editMode = false
            editModeItem!!.title = "Edit mode"
            switchSidesItem!!.title = "Switch sides"
            showPgnPicker(filesDir, false)
            resetViewSide()
            return true
        }
        if (state != stateThinking && itemId == 17) {
            editMode = false
            editModeItem!!.title = "Edit mode"
            switchSidesItem!!.title = "Switch sides"
            showPgnPicker(filesDir, true)
            resetViewSide()
            return true
        }
        if (state != stateThinking && itemId == 16) {
            // A PGN is only written for games from the standard position.
            if (standardStart) {
                showPgnFileChooser(filesDir)
            } else {
                showToast("Game not starting from standard position.")
            }
            return true
        }
        if (itemId == 5) {
            onlyUserMode = false
            onlyUserItem!!.title = "Only user moves"
            // Go during a search makes the engine stop and play its best move so far.
            if (machineState == stateThinking) {
                ChessEngine.setTimeIsUp(true)
                goItem!!.title = "Go (machine to move)"
            } else {
                // An invalid edited board keeps edit mode.
                if (editMode && !validateEdit()) return false
                if (mode == modeAnalysis) {
                    cancelThinking()
                    return true
                }
                editModeItem!!.title = "Edit mode"
                switchSidesItem!!.title = "Switch sides"
                moveTextView!!.text = ""
                setLogText("")
                machineState = stateThinking
                resetBoard(false)
                startMachineMove()
            }
            return true
        }
        // Only-user mode: the engine makes no replies after user moves.
        if (state != stateThinking && itemId == 6 && !onlyUserMode) {
            onlyUserMode = true
            onlyUserItem!!.title = "Back to play mode"
            if (editMode) {
                if (!validateEdit()) return false
                invalidateBoard()
            }
            if (mode == modeAnalysis) cancelThinking()
            editModeItem!!.title = "Edit mode"
            switchSidesItem!!.title = "Switch sides"
            moveTextView!!.text = "  Only user moves"
            setLogText("")
            machineState = stateIdle
            ChessEngine.reset(false)
            return true
        }
        if (itemId == 6 && onlyUserMode) {
            onlyUserMode = false
            moveTextView!!.text = ""
            onlyUserItem!!.title = "Only user moves"
            invalidateBoard()
            return true
        }
        if (state != stateThinking && itemId == 7) {
            startFromStandard = false
            if (editMode) {
                // Leaving edit mode: the edited board becomes the start position, with the FEN's
                // trailing newline removed.
                startFen = MakeFenArray().makeFen()
                val last = startFen!!.length - 1
                if (startFen!![last] == '\n') {
                    startFen = startFen!!.substring(0, last)
                }
                fenFromFile = startFen
                if (!validateEdit()) return false
                setEditMode(false)
                invalidateBoard()
            } else {
                setEditMode(true)
                val listener = DialogInterface.OnClickListener { _, which ->
                    boardView!!.startEditEmpty = which == DialogInterface.BUTTON_POSITIVE
                    // Yes clears the board to the two kings on squares 4 and 60, with White to
                    // move and no flags.
                    if (boardView!!.startEditEmpty) {
                        ChessEngine.flags = 0
                        ChessEngine.setBlackToMove(false)
                        resetViewSide()
                        // empty board with only the two kings
                        for (sq in 0..63) {
                            val value = if (sq == 4) 32 else if (sq == 60) 160 else 0
                            ChessEngine.setPieceOnSquare(sq, value)
                        }
                    }
                    invalidateBoard()
                }
                AlertDialog.Builder(this).setMessage("Start with empty board?").setPositiveButton("Yes", listener)
                    .setNegativeButton("No", listener).show()
                invalidateBoard()
                machineState = stateIdle
            }
        }
        if (state != stateThinking && itemId == 8) {
            // The code after showFenPicker runs at once, while the dialog is still open, because
            // show does not wait for a choice.
            showFenPicker(filesDir, false)
            standardStart = false
            cancelThinking()
            moveDescription = ""
            startFromStandard = false
            resetViewSide()
            ChessEngine.clearHash()
            return true
        }
        if (state != stateThinking && itemId == 9) {
            val fen = MakeFenArray().makeFen()
            showFenFileChooser(filesDir, fen)
            return true
        }
        if (state != stateThinking && itemId == 10) {
            showFenPicker(filesDir, true)
            cancelThinking()
            moveDescription = ""
            startFromStandard = false
            resetViewSide()
            ChessEngine.clearHash()
            return true
        }
        if (state != stateThinking && itemId == 11) {
            clipboard.setPrimaryClip(ClipData.newPlainText("copiedPosition", MakeFenArray().makeFen()))
            return true
        }
        if (state != stateThinking && itemId == 18) {
            if (!standardStart) {
                showToast("Game not starting from standard position.")
                return true
            }
            clipboard.setPrimaryClip(ClipData.newPlainText("copiedPosition", buildPgnHeader() + movesToText()))
            return true
        }
        if (state != stateThinking && itemId == 14) {
            showPositionDialog()
            ChessEngine.clearHash()
            return true
        }
        if (state != stateThinking && itemId == 13) {
            // Example: 400 positions and a random value of 0.5 give position 200.
            val positions = SquareUtils.testPositions
            val count = positions.size
            val random = Math.random()
            positionNumber = (random * count.toDouble()).toInt()
            val fen = positions[positionNumber]
            startFen = fen
            ChessEngine.loadPosition(fen)
            standardStart = false
            loadFen(fen)
            // Shows the FEN text from 'bm' on.
            showToast(fen.substring(fen.indexOf("bm")))
            ChessEngine.clearHash()
            return true
        }
        if (state != stateThinking && itemId == 12) {
            val primaryClip = clipboard.primaryClip
            val text = if (primaryClip != null && primaryClip.itemCount != 0)
                primaryClip.getItemAt(0).text.toString() else ""
            val length = text.length
            val result: Int
            // Clipboard text of 26 to 179 characters is tried as a FEN; loadPosition returns 0 on
            // success.
            if (length > 25 && length < 180) {
                result = ChessEngine.loadPosition(text)
                if (result == 0) {
                    ChessEngine.loadPosition(text)
                    standardStart = false
                    moveDescription = ""
                    moveCount = 0
                    moveList = ""
                    resetBoard(false)
                    standardStart = false
                    resetViewSide()
                    boardView!!.moveToShow = false
                    startFromStandard = false
                    cancelThinking()
                    ChessEngine.clearHash()
                    return true
                }
            } else {
                result = -1
            }
            // Other nonzero results show no message.
            if (result == -1) {
                showToast("No valid fen string in clipboard.")
            }
        }
        if (machineState != stateThinking && itemId == 19) {
            // As in showPgnPicker, a paste starts without the state of an earlier load.
            illegalMoveSeen = false
            lastComment = ""
            val primaryClip = clipboard.primaryClip
            loadPgn(
                if (primaryClip != null && primaryClip.itemCount != 0) primaryClip.getItemAt(0).text.toString()
                else emptyText
            )
            return true
        }
        if (itemId == 60) {
            soundEnabled = !soundEnabled
            return true
        }
        if (itemId == 61) {
            showHelp()
            return true
        }
        // Level ids run from 20 to 30; level 0 asks for the weak-move percentage, and the others
        // turn weak moves off with a very long interval.
        if (itemId >= 20 && itemId < levelNames.size + 20) {
            searchLevel = itemId - 20
            levelMenu!!.findItem(itemId).isChecked = true
            if (searchLevel == 0) {
                showWeakPercentDialog()
            } else {
                ChessEngine.setOddInterval(1E06)
            }
            return true
        }
        // The current view item is checked again before the id is tested, so an id that is no view
        // item leaves the check as it was.
        viewMenu!!.findItem(viewSide + 50).isChecked = true
        if (itemId != 50 && itemId != 51) {
            return false
        }
        // 50 gives view side 0 (White), and 51 gives 1 (Black).
        viewSide = itemId - 50
        viewMenu!!.findItem(itemId).isChecked = true
        invalidateBoard()
        return true
    }

    /**
     * A running search is only told to stop, and finishMachineMove writes the backup. Edit mode
     * is left first, and the edited board becomes the start position. A timed replay becomes
     * analysis mode before saving, so the game is restored at the viewed ply.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        if (machineState == stateThinking) {
            ChessEngine.setTimeIsUp(true)
            return
        }
        if (editMode) {
            startFromStandard = false
            startFen = MakeFenArray().makeFen()
            val last = startFen!!.length - 1
            if (startFen!![last] == '\n') {
                startFen = startFen!!.substring(0, last)
            }
            fenFromFile = startFen
            setEditMode(false)
            // An invalid edited board skips this save and falls through to the later branches.
            if (validatePosition()) {
                saveBackup()
                return
            }
        }
        // The timer itself is not saved, so a replay is stored as analysis at the viewed ply.
        if (mode == modeTimed) {
            moveTimer!!.cancel()
            setMode(modeAnalysis)
            resetBoard(false)
            saveBackup()
            return
        }
        if (mode == modeAnalysis) {
            resetBoard(false)
            saveBackup()
            return
        }
        saveBackup()
    }

    /**
     * Recomputes enabling and titles each time the menu opens; later steps override earlier ones,
     * so a search locks everything but Go whatever the mode.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        onlyUserItem!!.title = if (onlyUserMode) "Back to play mode" else "Only user moves"
        setMenuEnabled(true)
        editModeItem!!.title = "Edit mode"
        when (mode) {
            modeTimed -> {
                setMenuEnabled(false)
                takeBackItem!!.isEnabled = true
                takeBackItem!!.title = stopMovieLabel
            }
            modeAnalysis -> {
                setMenuEnabled(false)
                takeBackItem!!.isEnabled = true
                takeBackItem!!.title = fenUseLabel
                newGameItem!!.isEnabled = true
            }
            else -> setMenuEnabled(true)
        }
        if (editMode) {
            setMenuEnabled(false)
            editModeItem!!.isEnabled = true
            editModeItem!!.title = "Leave edit mode"
        }
        if (machineState == stateThinking) {
            setMenuEnabled(false)
            goItem!!.isEnabled = true
        }
        return true
    }

    /**
     * loadBackup restores the state that onPause wrote. While a search still runs, onPause wrote
     * nothing and the game in memory is kept.
     */
    override fun onResume() {
        super.onResume()
        paused = false
        if (machineState != stateThinking) loadBackup()
    }

    /**
     * Enables or disables the main items and submenus together. Switch sides is left alone in edit
     * mode, where it changes the side to move. Game items 1 and 3, Save game and Copy game, follow
     * standardStart whatever enable is.
     */
    fun setMenuEnabled(enable: Boolean) {
        if (newGameItem == null) return
        newGameItem!!.isEnabled = enable
        soundItem!!.isEnabled = enable
        helpItem!!.isEnabled = enable
        takeBackItem!!.isEnabled = enable
        if (!editMode) switchSidesItem!!.isEnabled = enable
        goItem!!.isEnabled = enable
        onlyUserItem!!.isEnabled = enable
        editModeItem!!.isEnabled = enable
        positionMenu!!.item.isEnabled = enable
        gameMenu!!.item.isEnabled = enable
        gameMenu!!.getItem(1).isEnabled = standardStart
        gameMenu!!.getItem(3).isEnabled = standardStart
    }

    fun getSquarePieces(): IntArray {
        return boardPieces
    }

    fun getScaledFirstButton(): Bitmap? {
        return firstButtonScaled
    }

    fun getScaledLastButton(): Bitmap? {
        return lastButtonScaled
    }

    fun getScaledNextButton(): Bitmap? {
        return nextButtonScaled
    }

    fun getSquareSize(): Int {
        return squareSize
    }

    fun getScaledPrevButton(): Bitmap? {
        return prevButtonScaled
    }

    fun isEditMode(): Boolean {
        return editMode
    }

    fun getPositionNumber(): Int {
        return positionNumber
    }

    // replays the loaded game one move per tick
    inner class MoveTimer(millis: Long, interval: Long) : CountDownTimer(millis, interval) {
        /**
         * After the last tick one more step is taken, the mode becomes analysis and the take-back
         * item offers to play from the position. If parsing stopped at a token, its move is named,
         * e.g. viewPly 7 gives 'Move 4. ...' for Black's 4th move.
         */
        override fun onFinish() {
            pendingFlag = !startFromStandard
            navigateMoves(1)
            boardView!!.invalidate()
            mode = modeAnalysis
            takeBackItem!!.title = fenUseLabel
            if (lastComment.isNotEmpty()) {
                val p = viewPly / 2
                var dots = ""
                val odd = viewPly % 2
                if (odd == 1) dots = "...  "
                val msg = "Move " + (p + 1) + ". " + dots + lastComment + " found in game file."
                showToast(msg)
            }
        }

        /**
         * Each 2 s tick shows one more ply.
         */
        override fun onTick(millisUntilFinished: Long) {
            navigateMoves(1)
        }
    }
}
