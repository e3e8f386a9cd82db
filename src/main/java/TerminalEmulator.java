/*
 * Interprets a stream of terminal control text (ESC, CSI and C1 introducers, plus a VT52 mode) and
 * draws it on an attached ScreenBuffer, and also produces the bytes the terminal sends back. feed
 * runs each char through a state machine kept in parseState: 0 ground, 1 after ESC, 2 inside a CSI
 * sequence, 3 to 5 after ESC #, ESC ( and ESC ), 6 for a VT52 cursor address, and 7 inside a
 * device control string. Each state updates the 1-based cursor, margins, modes and character sets
 * and draws through screen. Replies to host queries go into response with responseReady set, and
 * feed's return value tells the caller to collect them with takeResponse. translateKey and
 * translateKeyEvent work in the other direction, turning keys into byte sequences either from
 * fixed rules or from the keySequences table that defineKeySequence fills. attachScreen must run
 * before feed, because every drawing path uses screen.
 */
import java.awt.event.KeyEvent;

public final class TerminalEmulator {

    private static boolean debugEnabled = false;
    private boolean pendingCommand;
    private int previousRow;
    private int previousColumn;
    private String answerBack;
    private ScreenBuffer screen;
    /**
     * Cursor column and row, both 1-based and public. The commands that move them clamp to at
     * least 1, to screen.columns (half that on a double-width row, via clampCursorColumn), and
     * mostly to ScreenBuffer.ROWS or to the scroll margins.
     */
    public int column;
    public int row;
    /**
     * Two slot sets that CSI s swaps. One side is altSaved*, savedTopMargin/savedBottomMargin,
     * altAttributes and altWrapPending. The other side is mainSaved*,
     * altTopMargin/altBottomMargin, mainAttributes and mainWrapPending. Which set gets loaded
     * depends on mainScreenActive, not on the names.
     */
    private int altSavedColumn;
    private int altSavedRow;
    private int mainSavedColumn;
    private int mainSavedRow;
    /**
     * A separate single slot for ESC 7 and ESC 8, used together with savedAttributes,
     * savedWrapPending and the three saved charset fields.
     */
    private int savedColumn;
    private int savedRow;
    /**
     * Set by ESC = and CSI ? 1 h, cleared by ESC >, CSI ? 1 l and the resets. When set, arrow keys
     * send cursor sequences and Ctrl with arrows or Page Up/Down/End/Home sends keypad sequences
     * in translateKey.
     */
    private boolean applicationKeypad;
    /**
     * VT52 mode changes what ESC D, ESC H and the ESC A..Z finals do in handleEscape, and changes
     * the shape of key sequences. CSI ? 2 l sets it; ESC < and the resets clear it.
     */
    private boolean vt52Mode;
    /**
     * When ansiMode is true, ESC space F/G cannot switch eightBitControls, and translateKey does
     * not shorten ESC [ key sequences to one byte.
     */
    private boolean ansiMode;
    /**
     * Set by a '"' inside CSI so that the next 'p' or 'q' final is read in its conformance form. A
     * later digit or ';' clears it, so the marker must come after the parameters.
     */
    private boolean conformanceCommand;
    /**
     * Set by ESC space, so that the F or G that immediately follows can switch eightBitControls.
     */
    private boolean charsetSelectPending;
    /**
     * Set by '!' inside CSI so that a following 'p' final performs hardReset. Digits or ';'
     * arriving after it clear it.
     */
    private boolean softResetPending;
    /**
     * When true, replies start with the single byte -101 in place of ESC [, and cursor and keypad
     * keys send -113 in place of ESC O.
     */
    private boolean eightBitControls;
    private boolean localEcho;
    private boolean cursorVisible;
    /**
     * The last byte seen inside a device control string, kept so that an ESC followed by a
     * backslash can be spotted across chars.
     */
    private byte previousByte;
    /**
     * Current parser state, 0 to 7 as listed at the top. Every state except 7 resets it to 0
     * before acting on a byte, so one byte can never leave it stuck in a half-finished state
     * unless a case sets it on purpose.
     */
    private int parseState;
    private int rowCount;
    private short savedAttributes;
    /**
     * The '?' and '>' markers seen inside the current CSI sequence. They select private modes,
     * selective erase and the secondary device-attributes reply. Both are cleared when an ESC or
     * C1 introducer starts a new sequence.
     */
    private boolean privatePrefix;
    private boolean secondaryPrefix;
    /**
     * Deferred wrap. It is set when a character lands in the last column with autoWrap on; the
     * next printable character then moves to column 1 of the next line before drawing. CSI H and
     * the column switches clear it.
     */
    private boolean wrapPending;
    private boolean savedWrapPending;
    /**
     * True while the first of the two CSI s slot sets is loaded; see the CSI s handler for what
     * each side holds.
     */
    private boolean mainScreenActive;
    /**
     * The scroll region, 1-based and inclusive. LF, index, reverse index and next line scroll only
     * rows topMargin..bottomMargin, and only when the cursor sits on the matching margin.
     */
    private int topMargin;
    private int bottomMargin;
    private int savedTopMargin;
    private int altTopMargin;
    private int savedBottomMargin;
    private int altBottomMargin;
    private short altAttributes;
    private short mainAttributes;
    private boolean altWrapPending;
    private boolean mainWrapPending;
    /**
     * When set by CSI 4 h, each printable char first opens a cell at the cursor through
     * insertChar, so the row's text shifts right.
     */
    private boolean insertMode;
    private boolean autoWrap;
    /**
     * Origin mode makes CSI H count rows from topMargin instead of from row 1.
     */
    private boolean originMode;
    /**
     * Character-set codes for G0 and G1: 0 after ESC ( A or B, and 128 after ESC ( 0.
     * activeCharset copies whichever one SI or SO has selected.
     */
    private int g0Charset;
    private int g1Charset;
    private int savedG0Charset;
    private int savedG1Charset;
    private int activeCharset;
    private int savedActiveCharset;
    /**
     * True while SI has G0 selected and false after SO. It decides which designation also updates
     * activeCharset.
     */
    private boolean g0Selected;
    /**
     * Only affects Enter in translateKey, which sends CR LF instead of CR. A received LF does not
     * consult it.
     */
    private boolean newLineMode;
    /**
     * Raw bytes of the current CSI parameter string (digits and ';'), paramBufferLength of them;
     * parseParams turns them into params[0..paramCount-1]. The buffer never holds more than 19
     * bytes at parse time, so at most 20 numbers come out and params always has room.
     */
    private int paramBufferLength;
    private byte[] paramBuffer;
    private int[] params;
    private int paramCount;
    /**
     * The one pending reply. Each query overwrites response, and responseReady stays set until
     * takeResponse hands it out.
     */
    private boolean responseReady;
    private byte[] response;
    /**
     * One entry per column, indexed 1..132 directly (index 0 is unused). 0 marks a tab stop and 1
     * means no stop.
     */
    private byte[] tabStops;
    /**
     * 95 key slots of bytes that translateKey sends. 0..3 are the arrows, 4..83 are four bands of
     * 20 function keys, and 84..94 are editing keys. defineKeySequence replaces whole rows.
     */
    private byte[][] keySequences;

    /**
     * Sets the defaults that do not depend on a screen. rowCount, the bottom margins and
     * altTopMargin start at 1 until attachScreen replaces them with ScreenBuffer.ROWS. paramBuffer
     * and params hold 20 entries each, and tabStops has 133 so columns up to 132 index directly.
     */
    public TerminalEmulator() {
        pendingCommand = false;
        previousRow = 1;
        previousColumn = 1;
        answerBack = "";
        column = 1;
        row = 1;
        altSavedColumn = 1;
        altSavedRow = 1;
        mainSavedColumn = 1;
        mainSavedRow = 1;
        applicationKeypad = false;
        vt52Mode = false;
        ansiMode = false;
        conformanceCommand = false;
        charsetSelectPending = false;
        softResetPending = false;
        eightBitControls = false;
        localEcho = false;
        cursorVisible = true;
        // Starts at a value other than 27, so a backslash at the very start of the first device
        // control string does not end it.
        previousByte = 65;
        parseState = 0;
        rowCount = 0;
        savedAttributes = 0;
        privatePrefix = false;
        secondaryPrefix = false;
        wrapPending = false;
        savedWrapPending = false;
        mainScreenActive = true;
        topMargin = 1;
        bottomMargin = 1;
        savedTopMargin = 1;
        altTopMargin = 1;
        savedBottomMargin = 1;
        altBottomMargin = 1;
        altAttributes = 0;
        mainAttributes = 0;
        altWrapPending = false;
        mainWrapPending = false;
        insertMode = false;
        autoWrap = true;
        originMode = false;
        g0Charset = 0;
        g1Charset = 0;
        savedG0Charset = 0;
        savedG1Charset = 0;
        activeCharset = 0;
        savedActiveCharset = 0;
        g0Selected = true;
        newLineMode = false;
        paramBufferLength = 0;
        paramBuffer = new byte[20];
        params = new int[20];
        paramCount = 0;
        responseReady = false;
        tabStops = new byte[133];
        keySequences = new byte[95][10];
    }

    /**
     * Binds the screen and the answer-back text, then sets the row-dependent fields to
     * ScreenBuffer.ROWS so the scroll region covers the whole screen. Tab stops are reset to every
     * eighth column from 9. This must be called before feed, because every drawing command goes
     * through screen.
     */
    public final void attachScreen(ScreenBuffer screen, String answerBack) {
        this.screen = screen;
        this.answerBack = answerBack;
        rowCount = ScreenBuffer.ROWS;
        bottomMargin = ScreenBuffer.ROWS;
        savedBottomMargin = ScreenBuffer.ROWS;
        altBottomMargin = ScreenBuffer.ROWS;
        altTopMargin = ScreenBuffer.ROWS;
        resetTabStops();
        applicationKeypad = false;
    }

    /**
     * Keeps column within the width of the current row. For example, with 80 columns, column 60 on
     * a double-width row becomes 40. It is called after nearly every cursor movement, and it only
     * lowers the column, never raising one below 1.
     */
    private void clampCursorColumn() {
        // double-width lines only hold half as many columns
        if (screen.isDoubleWidth(row)) {
            if (column > screen.columns / 2) {
                column = screen.columns / 2;
            }
        } else if (column > screen.columns) {
            column = screen.columns;
        }
    }

    public final void setNewLineMode(boolean flag) {
        newLineMode = flag;
    }

    public final void setLocalEcho(boolean flag) {
        localEcho = flag;
    }

    public final boolean getLocalEcho() {
        return localEcho;
    }

    public final void setAutoWrap(boolean flag) {
        autoWrap = flag;
    }

    public final boolean getCursorVisible() {
        return cursorVisible;
    }

    /**
     * Hands over the pending reply once and clears the flag, so a second call returns an empty
     * array until another query arrives.
     */
    public final byte[] takeResponse() {
        if (responseReady) {
            responseReady = false;
            return response;
        } else {
            return new byte[0];
        }
    }

    /**
     * Processes each char of s in order and returns responseReady, which stays true until
     * takeResponse is called, even if the reply came from an earlier call. All parser state lives
     * in fields, so a sequence split across two calls continues in the next call.
     */
    public final boolean feed(String s) {
        int length = s.length();
        for (int index = 0; index < length; index++) {
            char ch;
            // The C1 checks and the control switch look only at the low 8 bits of ch, while the
            // printable branch draws the full char.
            byte value = (byte) (ch = s.charAt(index));
            switch (parseState) {
                case 0: {
                    // printable characters and C0/C1 controls
                    char character = ch;
                    TerminalEmulator terminal = this;
                    byte code;
                    // Maps the eight-bit introducers to their ESC form by taking the unsigned byte
                    // value less 64. So -101 (155) becomes '[' (91), -112 (144) becomes 'P' (80),
                    // -115 (141) 'M', -124 (132) 'D', and -113 (143) 'O'. The prefix flags are
                    // cleared first, as they are for ESC. handleEscape has no case for 'O', so
                    // that byte only returns the parser to state 0.
                    if ((code = (byte) character) > -128) {
                        if (code == -101) {
                            terminal.privatePrefix = false;
                            terminal.secondaryPrefix = false;
                            terminal.handleEscape((byte) 91);
                            break;
                        }
                        if (code == -112) {
                            terminal.secondaryPrefix = false;
                            terminal.privatePrefix = false;
                            terminal.handleEscape((byte) 80);
                            break;
                        }
                        if (code == -115) {
                            terminal.secondaryPrefix = false;
                            terminal.privatePrefix = false;
                            terminal.handleEscape((byte) 77);
                            break;
                        }
                        if (code == -124) {
                            terminal.secondaryPrefix = false;
                            terminal.privatePrefix = false;
                            terminal.handleEscape((byte) 68);
                            break;
                        }
                        if (code == -113) {
                            terminal.secondaryPrefix = false;
                            terminal.privatePrefix = false;
                            terminal.handleEscape((byte) 79);
                            break;
                        }
                    }
                    // Any char from space upward is drawn at the cursor, including C1 values other
                    // than the five routed above.
                    if (character >= ' ') {
                        // The deferred wrap completes here. With 80 columns, a char written at
                        // column 80 left wrapPending set; the next char moves to column 1 of the
                        // next row before drawing, or scrolls the region when the cursor is on
                        // bottomMargin.
                        if (terminal.wrapPending && terminal.column == terminal.screen.columns) {
                            terminal.column = 1;
                            if (terminal.row == terminal.bottomMargin) {
                                terminal.screen.scrollUp(1, terminal.topMargin, terminal.bottomMargin);
                            } else {
                                terminal.row++;
                            }
                        }
                        terminal.wrapPending = false;
                        // In insert mode the row is opened at the cursor before drawing, so
                        // existing text moves right instead of being overwritten.
                        if (terminal.insertMode) {
                            terminal.screen.insertChar(terminal.row, terminal.column);
                        }
                        // A nonzero activeCharset (128, from ESC ( 0 or ESC ) 0) switches the
                        // screen to its graphics set for this one char and then back, so no later
                        // drawing is affected.
                        if (terminal.activeCharset != 0) {
                            terminal.screen.setGraphicsCharset(true);
                            terminal.screen.putChar(character, terminal.row, terminal.column);
                            terminal.screen.setGraphicsCharset(false);
                        } else {
                            terminal.screen.putChar(character, terminal.row, terminal.column);
                        }
                        // Advances one column. In the last column the cursor stays put; with
                        // autoWrap on, wrapPending defers the wrap to the next char, and with
                        // autoWrap off further chars overwrite the last column.
                        if (terminal.column < terminal.screen.columns) {
                            terminal.column++;
                        } else if (terminal.autoWrap) {
                            terminal.wrapPending = true;
                        }
                        terminal.clampCursorColumn();
                    } else {
                        switch ((char) code) {
                            // ENQ: the answer-back string becomes the reply.
                            // String.getBytes(int,int,byte[],int) copies the low 8 bits of each
                            // char, one byte per char.
                            case 5:
                                terminal.response = new byte[terminal.answerBack.length()];
                                terminal.answerBack.getBytes(0, terminal.answerBack.length(), terminal.response, 0);
                                terminal.responseReady = true;
                                break;

                            // Backspace stops at column 1 and does not touch wrapPending.
                            case 8:
                                if (terminal.column > 1) {
                                    terminal.column--;
                                    terminal.clampCursorColumn();
                                }
                                break;

                            // Tab: step one column, then walk right while the entry marks no stop
                            // (1) and the last column has not been reached. From column 1 with the
                            // default stops this lands on 9. If the walk ends on a last column
                            // that holds no stop, the cursor backs off one: with 80 columns, a tab
                            // from 74 ends at 79.
                            case 9:
                                if (terminal.column < terminal.screen.columns) {
                                    terminal.column++;
                                }
                                for (; terminal.tabStops[terminal.column] != 0 && terminal.column < terminal.screen.columns; terminal.column++) {
                                    ;
                                }
                                if (terminal.tabStops[terminal.column] != 0) {
                                    terminal.column--;
                                }
                                terminal.clampCursorColumn();
                                break;

                            // Line feed scrolls the region when the cursor is on bottomMargin and
                            // otherwise moves down. Neither the column nor newLineMode is
                            // consulted. A cursor below bottomMargin keeps moving down without
                            // scrolling.
                            case 10:
                                if (terminal.row == terminal.bottomMargin) {
                                    terminal.screen.scrollUp(1, terminal.topMargin, terminal.bottomMargin);
                                } else {
                                    terminal.row++;
                                }
                                terminal.clampCursorColumn();
                                break;

                            case 13:
                                terminal.column = 1;
                                terminal.clampCursorColumn();
                                break;

                            // SO and SI choose G1 or G0 and copy its current code into
                            // activeCharset. A later ESC ( or ESC ) updates activeCharset only if
                            // the designated set is the one currently selected.
                            case 14:
                                terminal.activeCharset = terminal.g1Charset;
                                terminal.g0Selected = false;
                                break;

                            case 15:
                                terminal.activeCharset = terminal.g0Charset;
                                terminal.g0Selected = true;
                                break;

                            // ESC starts an escape sequence. The CSI prefix flags are cleared here
                            // so that a new sequence does not inherit '?' or '>' from the previous
                            // one.
                            case 27:
                                terminal.parseState = 1;
                                terminal.secondaryPrefix = false;
                                terminal.privatePrefix = false;
                                break;
                        }
                    }
                    break;
                }

                // After ESC, the next byte is dispatched by handleEscape, which also decides the
                // following state.
                case 1:
                    handleEscape(value);
                    break;

                case 2: {
                    // control sequence (CSI) parameters and final byte
                    byte code = value;
                    TerminalEmulator terminal = this;
                    // The sequence ends on this byte unless a case below puts the state back to 2.
                    // So any byte without a case, including unhandled letters, ends the sequence
                    // silently.
                    terminal.parseState = 0;
                    switch ((char) code) {
                        // Backspace inside a CSI sequence drops the last buffered parameter byte.
                        // If the buffer is already empty, the sequence is abandoned.
                        case 8:
                            if (terminal.paramBufferLength > 0) {
                                terminal.parseState = 2;
                                terminal.paramBufferLength--;
                            }
                            break;

                        // ESC inside a CSI sequence abandons it and starts a new escape. The '?'
                        // and '>' flags are not cleared on this path.
                        case 27:
                            terminal.paramBufferLength = 0;
                            terminal.parseState = 1;
                            break;

                        // '!' marks the sequence for the reset form of the 'p' final; it keeps the
                        // parser in state 2.
                        case 33:
                            terminal.softResetPending = true;
                            terminal.parseState = 2;
                            break;

                        case 34:
                            terminal.conformanceCommand = true;
                            terminal.parseState = 2;
                            break;

                        // Digits and ';' are buffered raw, and parseParams converts them only when
                        // a final byte needs them. Each of them clears the '!' and '"' markers.
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 59:
                            terminal.softResetPending = false;
                            terminal.conformanceCommand = false;
                            terminal.paramBuffer[terminal.paramBufferLength] = code;
                            // a zero after nothing but zeros is not stored
                            if (terminal.paramBufferLength > 0 && code == 48) {
                                // For example, '0','0','7' is buffered as '0','7', so long runs of
                                // leading zeros do not use up the buffer.
                                int position;
                                for (position = 0; position < terminal.paramBufferLength && terminal.paramBuffer[position] == 48; position++) {
                                    ;
                                }
                                if (position == terminal.paramBufferLength) {
                                    terminal.parseState = 2;
                                    break;
                                }
                            }
                            terminal.paramBufferLength++;
                            // The byte that fills the 20th slot resets the length and leaves the
                            // state at 0. An over-long parameter string therefore ends the
                            // sequence, and its remaining bytes are read as ordinary text.
                            if (terminal.paramBufferLength < terminal.paramBuffer.length) {
                                terminal.parseState = 2;
                            } else {
                                terminal.paramBufferLength = 0;
                            }
                            break;

                        // '=' stores the fixed text "Not implemented" as the reply and ends the
                        // sequence.
                        case 61: {
                            String message = "Not implemented";
                            terminal.response = new byte[message.length()];
                            message.getBytes(0, message.length(), terminal.response, 0);
                            terminal.responseReady = true;
                            break;
                        }

                        // '>' and '?' only set flags. They stay set until an ESC or C1 introducer,
                        // so they apply to the final byte of this same sequence.
                        case 62:
                            terminal.secondaryPrefix = true;
                            terminal.parseState = 2;
                            break;

                        case 63:
                            terminal.privatePrefix = true;
                            terminal.parseState = 2;
                            break;

                        // '@' inserts params[0] blanks at the cursor, with 0 or an empty value
                        // meaning 1. Each step opens a cell and writes a space into it, and the
                        // cursor does not move.
                        case 64:
                            terminal.parseParams();
                            if (terminal.params[0] == 0) {
                                terminal.params[0] = 1;
                            }
                            for (int count = 0; count < terminal.params[0]; count++) {
                                terminal.screen.insertChar(terminal.row, terminal.column);
                                terminal.screen.putChar(' ', terminal.row, terminal.column);
                            }

                            break;

                        // 'A' moves up by params[0] (at least 1), but only when exactly one
                        // parameter was given, so "ESC[2;3A" does nothing. Inside or below the
                        // region it stops at topMargin: with margins 5..20, row 7 and 10 steps,
                        // row becomes 5. Above the region it stops at row 1.
                        case 65:
                            terminal.parseParams();
                            if (terminal.paramCount == 1) {
                                int amount;
                                if ((amount = terminal.params[0]) <= 0) {
                                    amount = 1;
                                }
                                if (terminal.row >= terminal.topMargin) {
                                    terminal.row -= amount;
                                    if (terminal.row < terminal.topMargin) {
                                        terminal.row = terminal.topMargin;
                                    }
                                } else {
                                    terminal.row -= amount;
                                    if (terminal.row <= 0) {
                                        terminal.row = 1;
                                    }
                                }
                                terminal.clampCursorColumn();
                            }
                            break;

                        // 'B' mirrors 'A'. From inside the region it stops at bottomMargin; from
                        // below the region it stops at ScreenBuffer.ROWS.
                        case 66:
                            terminal.parseParams();
                            if (terminal.paramCount == 1) {
                                int amount;
                                if ((amount = terminal.params[0]) <= 0) {
                                    amount = 1;
                                }
                                if (terminal.row <= terminal.bottomMargin) {
                                    terminal.row += amount;
                                    if (terminal.row > terminal.bottomMargin) {
                                        terminal.row = terminal.bottomMargin;
                                    }
                                } else {
                                    terminal.row += amount;
                                    if (terminal.row > ScreenBuffer.ROWS) {
                                        terminal.row = ScreenBuffer.ROWS;
                                    }
                                }
                                terminal.clampCursorColumn();
                            }
                            break;

                        // 'C' moves right, capped at screen.columns. The clamp afterwards also
                        // halves that limit on double-width rows.
                        case 67:
                            terminal.parseParams();
                            if (terminal.paramCount == 1) {
                                int amount;
                                if ((amount = terminal.params[0]) <= 0) {
                                    amount = 1;
                                }
                                terminal.column += amount;
                                if (terminal.column > terminal.screen.columns) {
                                    terminal.column = terminal.screen.columns;
                                }
                            }
                            terminal.clampCursorColumn();
                            break;

                        // 'D' moves left by the same rule, stopping at column 1.
                        case 68:
                            terminal.parseParams();
                            if (terminal.paramCount == 1) {
                                int amount;
                                if ((amount = terminal.params[0]) <= 0) {
                                    amount = 1;
                                }
                                terminal.column -= amount;
                                if (terminal.column <= 0) {
                                    terminal.column = 1;
                                }
                            }
                            terminal.clampCursorColumn();
                            break;

                        // 'H' and 'f' place the cursor at params[0];params[1], where missing
                        // values are 0 and then raised to 1. In origin mode the row counts from
                        // topMargin: with topMargin 5, "ESC[3;10H" gives row 7, column 10. Rows
                        // are capped at ScreenBuffer.ROWS, not at bottomMargin.
                        case 72:
                        case 102:
                            terminal.parseParams();
                            if (terminal.originMode) {
                                terminal.row = (terminal.params[0] - 1) + terminal.topMargin;
                            } else {
                                terminal.row = terminal.params[0];
                            }
                            if (terminal.row > ScreenBuffer.ROWS) {
                                terminal.row = ScreenBuffer.ROWS;
                            }
                            if (terminal.row <= 0) {
                                terminal.row = 1;
                            }
                            terminal.column = terminal.params[1];
                            if (terminal.column > terminal.screen.columns) {
                                terminal.column = terminal.screen.columns;
                            }
                            if (terminal.column <= 0) {
                                terminal.column = 1;
                            }
                            terminal.clampCursorColumn();
                            terminal.wrapPending = false;
                            break;

                        // 'J' erases in the display for each parameter in turn. Empty or 0 erases
                        // from the cursor to the end, 1 from the start to the cursor inclusive,
                        // and 2 the whole screen. Attributes are reset while blanking and restored
                        // afterwards. With '?' the Selective screen methods are used instead.
                        case 74: {
                            terminal.parseParams();
                            short attributes = terminal.screen.getAttributes();
                            terminal.screen.resetAttributes();
                            for (int p = 0; p < terminal.paramCount; p++) switch (terminal.params[p]) {
                                case 1:
                                    if (terminal.privatePrefix) {
                                        for (int col = 1; col <= terminal.column; col++) {
                                            terminal.screen.putCharSelective(' ', terminal.row, col);
                                        }

                                        for (int line = 1; line < terminal.row; line++) {
                                            terminal.screen.fillLineSelective(line, ' ', true);
                                        }

                                    } else {
                                        for (int col = 1; col <= terminal.column; col++) {
                                            terminal.screen.putChar(' ', terminal.row, col);
                                        }

                                        for (int line = 1; line < terminal.row; line++) {
                                            terminal.screen.fillLine(line, ' ', true);
                                        }

                                    }
                                    break;

                                case 0:
                                    if (terminal.privatePrefix) {
                                        for (int col = terminal.column; col <= terminal.screen.columns; col++) {
                                            terminal.screen.putCharSelective(' ', terminal.row, col);
                                        }

                                        for (int line = terminal.row + 1; line <= ScreenBuffer.ROWS; line++) {
                                            terminal.screen.fillLineSelective(line, ' ', true);
                                        }

                                    } else {
                                        for (int col = terminal.column; col <= terminal.screen.columns; col++) {
                                            terminal.screen.putChar(' ', terminal.row, col);
                                        }

                                        for (int line = terminal.row + 1; line <= ScreenBuffer.ROWS; line++) {
                                            terminal.screen.fillLine(line, ' ', true);
                                        }

                                    }
                                    break;

                                case 2:
                                    if (terminal.privatePrefix) {
                                        for (int line = 1; line <= ScreenBuffer.ROWS; line++) {
                                            terminal.screen.fillLineSelective(line, ' ', true);
                                        }

                                    } else {
                                        for (int line = 1; line <= ScreenBuffer.ROWS; line++) {
                                            terminal.screen.fillLine(line, ' ', true);
                                        }

                                    }
                                    break;
                            }
                            terminal.screen.setAttributes(attributes);
                            terminal.clampCursorColumn();
                            break;
                        }

                        // 'K' is the same erase applied to the cursor row: 0 cursor to end, 1
                        // start to cursor inclusive, 2 the whole row. The non-selective whole-row
                        // case uses fillLine with false; the other cases write spaces cell by
                        // cell.
                        case 75: {
                            terminal.parseParams();
                            short attributes = terminal.screen.getAttributes();
                            terminal.screen.resetAttributes();
                            for (int p = 0; p < terminal.paramCount; p++) switch (terminal.params[p]) {
                                case 1:
                                    if (terminal.privatePrefix) {
                                        for (int col = 1; col <= terminal.column; col++) {
                                            terminal.screen.putCharSelective(' ', terminal.row, col);
                                        }

                                    } else {
                                        for (int col = 1; col <= terminal.column; col++) {
                                            terminal.screen.putChar(' ', terminal.row, col);
                                        }

                                    }
                                    break;

                                case 0:
                                    if (terminal.privatePrefix) {
                                        for (int col = terminal.column; col <= terminal.screen.columns; col++) {
                                            terminal.screen.putCharSelective(' ', terminal.row, col);
                                        }

                                    } else {
                                        for (int col = terminal.column; col <= terminal.screen.columns; col++) {
                                            terminal.screen.putChar(' ', terminal.row, col);
                                        }

                                    }
                                    break;

                                case 2:
                                    if (terminal.privatePrefix) {
                                        for (int col = 1; col <= terminal.screen.columns; col++) {
                                            terminal.screen.putCharSelective(' ', terminal.row, col);
                                        }

                                    } else {
                                        terminal.screen.fillLine(terminal.row, ' ', false);
                                    }
                                    break;
                            }
                            terminal.screen.setAttributes(attributes);
                            terminal.clampCursorColumn();
                            break;
                        }

                        // 'L' pushes lines down at the cursor row, and the band that moves depends
                        // on where the cursor is. Inside the margins it is row..bottomMargin;
                        // above them, row..topMargin-1; below them, bottomMargin+1..row. With
                        // margins 5..20 and the cursor on row 3, only rows 3..4 move. The cursor
                        // then goes to column 1.
                        case 76: {
                            terminal.parseParams();
                            int amount = terminal.params[0];
                            if (amount <= 0) {
                                amount = 1;
                            }
                            if (terminal.row < terminal.topMargin) {
                                terminal.screen.scrollDown(amount, terminal.row, terminal.topMargin - 1);
                            } else if (terminal.row > terminal.bottomMargin) {
                                terminal.screen.scrollDown(amount, terminal.bottomMargin + 1, terminal.row);
                            } else {
                                terminal.screen.scrollDown(amount, terminal.row, terminal.bottomMargin);
                            }
                            terminal.column = 1;
                            terminal.clampCursorColumn();
                            break;
                        }

                        // 'M' removes lines with scrollUp over the same bands that 'L' uses, then
                        // moves the cursor to column 1.
                        case 77: {
                            terminal.parseParams();
                            int amount = terminal.params[0];
                            if (amount <= 0) {
                                amount = 1;
                            }
                            if (terminal.row < terminal.topMargin) {
                                terminal.screen.scrollUp(amount, terminal.row, terminal.topMargin - 1);
                            } else if (terminal.row > terminal.bottomMargin) {
                                terminal.screen.scrollUp(amount, terminal.bottomMargin + 1, terminal.row);
                            } else {
                                terminal.screen.scrollUp(amount, terminal.row, terminal.bottomMargin);
                            }
                            terminal.column = 1;
                            terminal.clampCursorColumn();
                            break;
                        }

                        // 'P' deletes params[0] chars at the cursor, with 0 or empty meaning 1;
                        // deleteChar is called once per char.
                        case 80:
                            terminal.parseParams();
                            if (terminal.params[0] == 0) {
                                terminal.params[0] = 1;
                            }
                            for (int count = 0; count < terminal.params[0]; count++) {
                                terminal.screen.deleteChar(terminal.row, terminal.column);
                            }

                            break;

                        // 'X' blanks params[0] cells (at least 1) starting at the cursor and
                        // stopping at the end of the row. The cursor does not move, and attributes
                        // are reset for the blanks and restored afterwards.
                        case 88: {
                            terminal.parseParams();
                            short attributes = terminal.screen.getAttributes();
                            terminal.screen.resetAttributes();
                            int remaining = terminal.params[0];
                            if (remaining <= 0) {
                                remaining = 1;
                            }
                            for (int col = terminal.column; remaining > 0 && col <= terminal.screen.columns; col++, remaining--) {
                                terminal.screen.putChar(' ', terminal.row, col);
                            }

                            terminal.screen.setAttributes(attributes);
                            break;
                        }

                        // 'c' answers device attributes without parsing parameters, and the '>'
                        // form gives the secondary reply and clears its flag. In 8-bit mode the
                        // reply string starts with '#' only to reserve the slot that then receives
                        // -101. So "#>1;1;0c" (8 bytes) goes out one byte shorter than the 9-byte
                        // ESC [ form.
                        case 99:
                            if (terminal.secondaryPrefix) {
                                terminal.secondaryPrefix = false;
                                String reply;
                                if (terminal.eightBitControls) {
                                    reply = "#>1;1;0c";
                                } else {
                                    reply = "\033[>1;1;0c";
                                }
                                terminal.response = new byte[reply.length()];
                                reply.getBytes(0, reply.length(), terminal.response, 0);
                                if (terminal.eightBitControls) {
                                    terminal.response[0] = -101;
                                }
                                terminal.responseReady = true;
                            } else {
                                String reply;
                                if (terminal.eightBitControls) {
                                    reply = "#?62;1;6c";
                                } else {
                                    reply = "\033[?62;1;6c";
                                }
                                terminal.response = new byte[reply.length()];
                                reply.getBytes(0, reply.length(), terminal.response, 0);
                                if (terminal.eightBitControls) {
                                    terminal.response[0] = -101;
                                }
                                terminal.responseReady = true;
                            }
                            break;

                        // 'g' changes tab stops, where 1 means no stop. 3 clears every stop in
                        // columns 1..132, 0 or empty clears the stop at the cursor column, and
                        // other values are ignored.
                        case 103:
                            terminal.parseParams();
                            if (terminal.params[0] == 3) {
                                for (int col = 1; col <= 132; col++) {
                                    terminal.tabStops[col] = 1;
                                }

                            } else if (terminal.params[0] == 0) {
                                terminal.tabStops[terminal.column] = 1;
                            }
                            break;

                        // 'h' sets a mode for each parameter. With '?': 1 keypad mode, 3 for 132
                        // columns, 5 reverse video, 6 origin mode, 7 autowrap, 25 visible cursor.
                        // Without '?': 4 insert mode, 12 turns local echo off, 20 new-line mode.
                        case 104:
                            terminal.parseParams();
                            if (terminal.privatePrefix) {
                                for (int p = 0; p < terminal.paramCount; p++) {
                                    switch (terminal.params[p]) {
                                        case 1:
                                            terminal.applicationKeypad = true;
                                            break;

                                        // Switching the width blanks every row and homes the
                                        // cursor. The row field doubles as the loop counter, which
                                        // is why it is set to 1 afterwards.
                                        case 3:
                                            terminal.screen.setColumns(132);
                                            terminal.wrapPending = false;
                                            for (terminal.row = 1; terminal.row <= ScreenBuffer.ROWS; terminal.row++) {
                                                terminal.screen.fillLine(terminal.row, ' ', false);
                                            }

                                            terminal.column = 1;
                                            terminal.row = 1;
                                            break;

                                        case 5:
                                            terminal.screen.setReverseVideo(true);
                                            break;

                                        // Origin mode moves the cursor to topMargin but leaves the
                                        // column as it is.
                                        case 6:
                                            terminal.originMode = true;
                                            terminal.row = terminal.topMargin;
                                            break;

                                        case 7:
                                            terminal.autoWrap = true;
                                            break;

                                        case 25:
                                            terminal.cursorVisible = true;
                                            break;

                                        default:
                                            break;
                                    }
                                }

                            } else {
                                for (int p = 0; p < terminal.paramCount; p++) {
                                    switch (terminal.params[p]) {
                                        case 4:
                                            terminal.insertMode = true;
                                            break;

                                        case 12:
                                            terminal.localEcho = false;
                                            break;

                                        case 20:
                                            terminal.newLineMode = true;
                                            break;

                                        default:
                                            break;
                                    }
                                }

                            }
                            terminal.clampCursorColumn();
                            break;

                        // 'l' resets the same modes. In the '?' group, 2 switches into VT52 mode,
                        // 3 returns to 80 columns with the same clear and home, and 6 homes to row
                        // 1, column 1. Without '?', 12 turns local echo on.
                        case 108:
                            terminal.parseParams();
                            if (terminal.privatePrefix) {
                                for (int p = 0; p < terminal.paramCount; p++) {
                                    switch (terminal.params[p]) {
                                        case 1:
                                            terminal.applicationKeypad = false;
                                            break;

                                        case 2:
                                            terminal.vt52Mode = true;
                                            break;

                                        case 3:
                                            terminal.wrapPending = false;
                                            terminal.screen.setColumns(80);
                                            for (terminal.row = 1; terminal.row <= ScreenBuffer.ROWS; terminal.row++) {
                                                terminal.screen.fillLine(terminal.row, ' ', false);
                                            }

                                            terminal.column = 1;
                                            terminal.row = 1;
                                            break;

                                        case 5:
                                            terminal.screen.setReverseVideo(false);
                                            break;

                                        case 6:
                                            terminal.originMode = false;
                                            terminal.column = 1;
                                            terminal.row = 1;
                                            break;

                                        case 7:
                                            terminal.autoWrap = false;
                                            break;

                                        case 25:
                                            terminal.cursorVisible = false;
                                            break;

                                        default:
                                            break;
                                    }
                                }

                            } else {
                                for (int p = 0; p < terminal.paramCount; p++) {
                                    switch (terminal.params[p]) {
                                        case 4:
                                            terminal.insertMode = false;
                                            break;

                                        case 12:
                                            terminal.localEcho = true;
                                            break;

                                        case 20:
                                            terminal.newLineMode = false;
                                            break;

                                        default:
                                            break;
                                    }
                                }

                            }
                            terminal.clampCursorColumn();
                            break;

                        // 'm' applies each parameter in order, so "ESC[0;1m" resets and then sets
                        // bold; an empty value means 0. Codes other than 0, 1, 4, 5, 7, 22, 24, 25
                        // and 27 are ignored.
                        case 109:
                            terminal.parseParams();
                            for (int p = 0; p < terminal.paramCount; p++) {
                                switch (terminal.params[p]) {
                                    case 0:
                                        terminal.screen.resetAttributes();
                                        break;

                                    case 1:
                                        terminal.screen.setBold(true);
                                        break;

                                    case 4:
                                        terminal.screen.setUnderline(true);
                                        break;

                                    case 5:
                                        terminal.screen.setBlink(true);
                                        break;

                                    case 7:
                                        terminal.screen.setInverse(true);
                                        break;

                                    case 22:
                                        terminal.screen.setBold(false);
                                        break;

                                    case 24:
                                        terminal.screen.setUnderline(false);
                                        break;

                                    case 25:
                                        terminal.screen.setBlink(false);
                                        break;

                                    case 27:
                                        terminal.screen.setInverse(false);
                                        break;

                                    default:
                                        break;
                                }
                            }

                            terminal.clampCursorColumn();
                            break;

                        // 'n' status reports read only params[0]. Code 6 reports the absolute
                        // cursor, even in origin mode: row 12, column 40 gives "ESC[12;40R". Codes
                        // without a case produce no reply.
                        case 110:
                            terminal.parseParams();
                            switch (terminal.params[0]) {
                                case 5: {
                                    String reply;
                                    if (terminal.eightBitControls) {
                                        reply = "#0n";
                                    } else {
                                        reply = "\033[0n";
                                    }
                                    terminal.response = new byte[reply.length()];
                                    reply.getBytes(0, reply.length(), terminal.response, 0);
                                    if (terminal.eightBitControls) {
                                        terminal.response[0] = -101;
                                    }
                                    terminal.responseReady = true;
                                    break;
                                }

                                case 6: {
                                    String reply;
                                    if (terminal.eightBitControls) {
                                        reply = "#" + terminal.row + ";" + terminal.column + "R";
                                    } else {
                                        reply = "\033[" + terminal.row + ";" + terminal.column + "R";
                                    }
                                    terminal.response = new byte[reply.length()];
                                    reply.getBytes(0, reply.length(), terminal.response, 0);
                                    if (terminal.eightBitControls) {
                                        terminal.response[0] = -101;
                                    }
                                    terminal.responseReady = true;
                                    break;
                                }

                                case 15: {
                                    String reply;
                                    if (terminal.eightBitControls) {
                                        reply = "#?13n";
                                    } else {
                                        reply = "\033[?13n";
                                    }
                                    terminal.response = new byte[reply.length()];
                                    reply.getBytes(0, reply.length(), terminal.response, 0);
                                    if (terminal.eightBitControls) {
                                        terminal.response[0] = -101;
                                    }
                                    terminal.responseReady = true;
                                    break;
                                }

                                case 25: {
                                    String reply;
                                    if (terminal.eightBitControls) {
                                        reply = "#?21n";
                                    } else {
                                        reply = "\033[?21n";
                                    }
                                    terminal.response = new byte[reply.length()];
                                    reply.getBytes(0, reply.length(), terminal.response, 0);
                                    if (terminal.eightBitControls) {
                                        terminal.response[0] = -101;
                                    }
                                    terminal.responseReady = true;
                                    break;
                                }

                                case 26: {
                                    String reply;
                                    if (terminal.eightBitControls) {
                                        reply = "#?27;1;0;1n";
                                    } else {
                                        reply = "\033[?27;1;0;1n";
                                    }
                                    terminal.response = new byte[reply.length()];
                                    reply.getBytes(0, reply.length(), terminal.response, 0);
                                    if (terminal.eightBitControls) {
                                        terminal.response[0] = -101;
                                    }
                                    terminal.responseReady = true;
                                    break;
                                }
                            }
                            break;

                        // 'p' has three forms, chosen by the marker seen before it. With '"', it
                        // sets ansiMode when params[0] is 61; otherwise it clears ansiMode and
                        // turns eightBitControls on unless params[1] is 1. With '!', it runs
                        // hardReset. With neither marker, params[0] is taken as a line count.
                        case 112:
                            if (terminal.conformanceCommand) {
                                terminal.parseParams();
                                if (terminal.params[0] == 61) {
                                    terminal.ansiMode = true;
                                } else {
                                    terminal.ansiMode = false;
                                    if (terminal.params[1] == 1) {
                                        terminal.eightBitControls = false;
                                    } else {
                                        terminal.eightBitControls = true;
                                    }
                                }
                                terminal.conformanceCommand = false;
                            } else if (terminal.softResetPending) {
                                terminal.hardReset();
                                terminal.softResetPending = false;
                            } else {
                                // In the line-count form, n above 0 (capped at ScreenBuffer.ROWS)
                                // marks the first slot set active and sets bottomMargin and
                                // savedBottomMargin to n. It points altTopMargin at n+1 and homes
                                // the cursor. topMargin is left as it was, and 0 or empty does
                                // nothing.
                                terminal.parseParams();
                                int lines;
                                if ((lines = terminal.params[0]) > 0) {
                                    if (lines > ScreenBuffer.ROWS) {
                                        lines = ScreenBuffer.ROWS;
                                    }
                                    terminal.mainScreenActive = true;
                                    terminal.altSavedColumn = 1;
                                    terminal.altSavedRow = 1;
                                    terminal.mainSavedColumn = 1;
                                    terminal.mainSavedRow = ScreenBuffer.ROWS;
                                    terminal.rowCount = lines;
                                    terminal.bottomMargin = lines;
                                    terminal.savedBottomMargin = lines;
                                    terminal.altTopMargin = lines + 1;
                                    // When n equals ScreenBuffer.ROWS, there is no row below the
                                    // region, so mainSavedRow and altTopMargin are set to 1
                                    // instead.
                                    if (lines == ScreenBuffer.ROWS) {
                                        terminal.mainSavedRow = 1;
                                        terminal.altTopMargin = 1;
                                    }
                                    terminal.column = 1;
                                    terminal.row = 1;
                                    terminal.clampCursorColumn();
                                }
                            }
                            break;

                        // 'q' acts only with the '"' marker: 1 calls screen.setProtected(true), 0
                        // or 2 calls it with false. conformanceCommand is not cleared here; a
                        // later digit or ';' clears it.
                        case 113:
                            if (terminal.conformanceCommand) {
                                terminal.parseParams();
                                switch (terminal.params[0]) {
                                    case 1:
                                        terminal.screen.setProtected(true);
                                        break;

                                    case 0:
                                    case 2:
                                        terminal.screen.setProtected(false);
                                        break;

                                    default:
                                        break;
                                }
                            }
                            break;

                        // 'r' sets the scroll region. No parameter or a single parameter means the
                        // whole screen, 1..ScreenBuffer.ROWS, and zeros become 1. A region is
                        // accepted only if top is in 1..ROWS, bottom is at most ROWS and bottom
                        // exceeds top. So "ESC[5;10r" sets 5..10 and homes to row 5, column 1,
                        // while "ESC[5;5r" changes nothing.
                        case 114:
                            terminal.parseParams();
                            if (terminal.paramCount <= 1) {
                                terminal.paramCount = 2;
                                terminal.params[0] = 1;
                                terminal.params[1] = ScreenBuffer.ROWS;
                            }
                            if (terminal.paramCount != 1) {
                                if (terminal.params[1] == 0) {
                                    terminal.params[1] = 1;
                                }
                                if (terminal.params[0] == 0) {
                                    terminal.params[0] = 1;
                                }
                                if (terminal.params[0] > 0 && terminal.params[0] <= ScreenBuffer.ROWS) {
                                    if (terminal.params[1] <= ScreenBuffer.ROWS && terminal.params[1] - terminal.params[0] > 0) {
                                        terminal.topMargin = terminal.params[0];
                                        terminal.bottomMargin = terminal.params[1];
                                        terminal.column = 1;
                                        terminal.row = terminal.topMargin;
                                        terminal.clampCursorColumn();
                                    }
                                }
                            }
                            break;

                        // 's' with one parameter swaps cursor, margins, attributes and wrapPending
                        // between the two slot sets. 0 while mainScreenActive is false stores the
                        // live values into mainSaved*, altTopMargin, altBottomMargin,
                        // mainAttributes and mainWrapPending, and loads altSaved*, savedTopMargin,
                        // savedBottomMargin, altAttributes and altWrapPending. 1 while it is true
                        // does the opposite. Repeating the same value does nothing, and screen
                        // contents are never swapped.
                        case 115:
                            terminal.parseParams();
                            if (terminal.paramCount == 1) {
                                if (terminal.params[0] == 0 && !terminal.mainScreenActive) {
                                    terminal.mainSavedColumn = terminal.column;
                                    terminal.mainSavedRow = terminal.row;
                                    terminal.altTopMargin = terminal.topMargin;
                                    terminal.altBottomMargin = terminal.bottomMargin;
                                    terminal.mainAttributes = terminal.screen.getAttributes();
                                    terminal.mainWrapPending = terminal.wrapPending;
                                    terminal.mainScreenActive = true;
                                    terminal.column = terminal.altSavedColumn;
                                    terminal.row = terminal.altSavedRow;
                                    terminal.clampCursorColumn();
                                    terminal.topMargin = terminal.savedTopMargin;
                                    terminal.bottomMargin = terminal.savedBottomMargin;
                                    terminal.screen.setAttributes(terminal.altAttributes);
                                    terminal.wrapPending = terminal.altWrapPending;
                                } else if (terminal.params[0] == 1 && terminal.mainScreenActive) {
                                    terminal.altSavedColumn = terminal.column;
                                    terminal.altSavedRow = terminal.row;
                                    terminal.savedTopMargin = terminal.topMargin;
                                    terminal.savedBottomMargin = terminal.bottomMargin;
                                    terminal.altAttributes = terminal.screen.getAttributes();
                                    terminal.altWrapPending = terminal.wrapPending;
                                    terminal.mainScreenActive = false;
                                    terminal.column = terminal.mainSavedColumn;
                                    terminal.row = terminal.mainSavedRow;
                                    terminal.clampCursorColumn();
                                    terminal.topMargin = terminal.altTopMargin;
                                    terminal.bottomMargin = terminal.altBottomMargin;
                                    terminal.screen.setAttributes(terminal.mainAttributes);
                                    terminal.wrapPending = terminal.mainWrapPending;
                                }
                            }
                            break;

                        // 'x' sends a fixed report whose first number is 3 when params[0] is
                        // nonzero and 2 when it is 0 or missing.
                        case 120:
                            {
                                terminal.parseParams();
                                String reply;
                                if (terminal.params[0] != 0) {
                                    if (terminal.eightBitControls) {
                                        reply = "#3;1;1;128;128;1;0x";
                                    } else {
                                        reply = "\033[3;1;1;128;128;1;0x";
                                    }
                                } else if (terminal.eightBitControls) {
                                    reply = "#2;1;1;128;128;1;0x";
                                } else {
                                    reply = "\033[2;1;1;128;128;1;0x";
                                }
                                terminal.response = new byte[reply.length()];
                                reply.getBytes(0, reply.length(), terminal.response, 0);
                                if (terminal.eightBitControls) {
                                    terminal.response[0] = -101;
                                }
                                terminal.responseReady = true;
                                break;
                            }
                        // 'y' acts only when params[0] is 2. If params[1] is 1 it runs hardReset;
                        // any other second value just blanks every row and homes the cursor,
                        // leaving all modes as they are.
                        case 121:
                            {
                                terminal.parseParams();
                                if (terminal.params[0] == 2) {
                                    if (terminal.params[1] != 1) {
                                        terminal.row = 1;
                                        while (terminal.row <= ScreenBuffer.ROWS) {
                                            terminal.screen.fillLine(terminal.row, ' ', false);
                                            terminal.row++;
                                        }
                                        terminal.column = 1;
                                        terminal.row = 1;
                                    } else {
                                        terminal.hardReset();
                                    }
                                }
                                terminal.clampCursorColumn();
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }

                // Each byte acts on the cursor row. 3 and 4 call setDoubleHeightTop or
                // setDoubleHeightBottom, and 6 clears and then sets double width; all three pull
                // the cursor into the left half. 5 makes the row single width, and 8 fills every
                // row with 'E'. The cursor row is marked dirty after any byte, including ESC and
                // unknown bytes.
                case 3: {
                    // ESC # line attributes
                    byte code = value;
                    TerminalEmulator terminal = this;
                    terminal.parseState = 0;
                    switch ((char) code) {
                        case 27:
                            terminal.parseState = 1;
                            break;

                        case 51:
                            terminal.screen.setDoubleHeightTop(terminal.row);
                            terminal.clampToHalfWidth();
                            break;

                        case 52:
                            terminal.screen.setDoubleHeightBottom(terminal.row);
                            terminal.clampToHalfWidth();
                            break;

                        case 53:
                            terminal.screen.setSingleWidth(terminal.row);
                            break;

                        case 54:
                            terminal.screen.setSingleWidth(terminal.row);
                            terminal.screen.setDoubleWidth(terminal.row);
                            terminal.clampToHalfWidth();
                            break;

                        case 56:
                            for (int line = 1; line <= ScreenBuffer.ROWS; line++) {
                                terminal.screen.fillLine(line, 'E', false);
                            }

                            break;

                        default:
                            break;
                    }
                    terminal.screen.dirtyRows[terminal.row] = true;
                    break;
                }

                // '0' designates code 128, and 'A' or 'B' designate code 0. activeCharset follows
                // only when G0 is the selected set.
                case 4: {
                    // ESC ( selects the G0 character set
                    byte code = value;
                    TerminalEmulator terminal = this;
                    terminal.parseState = 0;
                    switch ((char) code) {
                        case 27:
                            terminal.parseState = 1;
                            break;

                        case 48:
                            terminal.g0Charset = 128;
                            break;

                        case 65:
                        case 66:
                            terminal.g0Charset = 0;
                            break;

                        // Any other byte skips the activeCharset update through continue, which
                        // moves the outer loop to the next char. The state is already 0, so the
                        // unknown designator is dropped.
                        default:
                            continue;
                    }
                    if (terminal.g0Selected) {
                        terminal.activeCharset = terminal.g0Charset;
                    }
                    break;
                }

                // Works like the G0 state but for G1; activeCharset follows only while SO has G1
                // selected.
                case 5: {
                    // ESC ) selects the G1 character set
                    byte code = value;
                    TerminalEmulator terminal = this;
                    terminal.parseState = 0;
                    switch ((char) code) {
                        case 27:
                            terminal.parseState = 1;
                            break;

                        case 48:
                            terminal.g1Charset = 128;
                            break;

                        case 65:
                        case 66:
                            terminal.g1Charset = 0;
                            break;

                        default:
                            continue;
                    }
                    if (!terminal.g0Selected) {
                        terminal.activeCharset = terminal.g1Charset;
                    }
                    break;
                }

                // Example: ESC Y followed by space and '!' (32 and 33) gives row 1, column 2, and
                // values beyond the screen are clamped. The first byte keeps the state at 6; the
                // second applies the move and empties the buffer. An ESC between them aborts the
                // address.
                case 6: {
                    // VT52 direct cursor address: row then column, offset by 31
                    byte code = value;
                    TerminalEmulator terminal = this;
                    terminal.parseState = 0;
                    if (code == 27) {
                        terminal.paramBufferLength = 0;
                        terminal.parseState = 1;
                    } else {
                        terminal.paramBuffer[terminal.paramBufferLength] = code;
                        terminal.paramBufferLength++;
                        if (terminal.paramBufferLength == 1) {
                            terminal.parseState = 6;
                        } else if (terminal.paramBufferLength == 2) {
                            terminal.row = terminal.paramBuffer[0] - 31;
                            terminal.column = terminal.paramBuffer[1] - 31;
                            if (terminal.row > ScreenBuffer.ROWS) {
                                terminal.row = ScreenBuffer.ROWS;
                            }
                            if (terminal.row <= 0) {
                                terminal.row = 1;
                            }
                            if (terminal.column > terminal.screen.columns) {
                                terminal.column = terminal.screen.columns;
                            }
                            if (terminal.column <= 0) {
                                terminal.column = 1;
                            }
                            terminal.clampCursorColumn();
                            terminal.paramBufferLength = 0;
                        }
                    }
                    break;
                }

                // The string's bytes are ignored. Only an ESC directly followed by a backslash
                // returns the parser to state 0.
                case 7: {
                    // device control string, skipped up to ESC backslash
                    byte code = value;
                    TerminalEmulator terminal = this;
                    if (terminal.previousByte == 27 && code == 92) {
                        terminal.parseState = 0;
                    } else {
                        terminal.previousByte = code;
                    }
                    break;
                }
            }
        }

        return responseReady;
    }

    /**
     * Marks every index 0..132 as no stop (1), then sets stops (0) at 9, 17, 25 and onward every 8
     * columns up to 129.
     */
    private void resetTabStops() {
        for (int i = 0; i <= 132; i++) {
            tabStops[i] = 1;
        }

        for (int j = 9; j <= 132; j += 8) {
            tabStops[j] = 0;
        }

    }

    /**
     * Blanks every row and homes the cursor. It also returns both slot sets, the margins, modes,
     * charsets, flags and tab stops to their defaults, with the region covering all
     * ScreenBuffer.ROWS rows. The row field serves as the clear loop's counter and is reset right
     * afterwards. newLineMode, the ESC 7 slot and keySequences are left untouched.
     */
    private void hardReset() {
        for (row = 1; row <= ScreenBuffer.ROWS; row++) {
            screen.fillLine(row, ' ', true);
        }

        column = 1;
        row = 1;
        altSavedColumn = 1;
        altSavedRow = 1;
        mainSavedColumn = 1;
        mainSavedRow = 1;
        rowCount = ScreenBuffer.ROWS;
        bottomMargin = ScreenBuffer.ROWS;
        savedBottomMargin = ScreenBuffer.ROWS;
        altBottomMargin = ScreenBuffer.ROWS;
        altTopMargin = ScreenBuffer.ROWS;
        screen.resetAttributes();
        privatePrefix = false;
        secondaryPrefix = false;
        wrapPending = false;
        mainScreenActive = true;
        topMargin = 1;
        savedTopMargin = 1;
        mainAttributes = 0;
        altAttributes = 0;
        altWrapPending = false;
        mainWrapPending = false;
        insertMode = false;
        originMode = false;
        g0Charset = 0;
        g1Charset = 0;
        activeCharset = 0;
        g0Selected = true;
        autoWrap = true;
        applicationKeypad = false;
        vt52Mode = false;
        conformanceCommand = false;
        charsetSelectPending = false;
        softResetPending = false;
        eightBitControls = false;
        ansiMode = false;
        localEcho = false;
        cursorVisible = true;
        resetTabStops();
        clampCursorColumn();
    }

    /**
     * Acts on the byte after ESC, or on the ESC form of a C1 byte passed in from feed. The state
     * is set to 0 first, so single-byte finals finish the sequence and unknown bytes are dropped.
     * Cases that need more bytes set the next state before returning.
     */
    private void handleEscape(byte code) {
        parseState = 0;
        switch ((char) code) {
            default:
                break;

            case 27: // '\033'
                parseState = 1;
                return;

            // '[' starts a CSI sequence by emptying the buffer and zeroing params[0] and
            // params[1]. The '?' and '>' flags are cleared by the callers in feed, not here.
            case 91: // '['
                parseState = 2;
                paramBufferLength = 0;
                params[0] = 0;
                params[1] = 0;
                return;

            case 35: // '#'
                parseState = 3;
                return;

            case 40: // '('
                parseState = 4;
                return;

            case 41: // ')'
                parseState = 5;
                return;

            // ESC space is remembered, and the parser stays in the escape state, so the very next
            // byte is taken as a final, normally F or G.
            case 32: // ' '
                charsetSelectPending = true;
                parseState = 1;
                return;

            // 'P' enters the device control string state, whose content is skipped.
            case 80: // 'P'
                parseState = 7;
                return;

            // Outside VT52 mode, 'D' is an index: it moves down, or scrolls the region when the
            // cursor is on bottomMargin. In VT52 mode it moves left, stopping at column 1.
            case 68: // 'D'
                if (!vt52Mode) {
                    if (row == bottomMargin) {
                        screen.scrollUp(1, topMargin, bottomMargin);
                    } else {
                        row++;
                    }
                } else if (--column <= 0) {
                    column = 1;
                }
                clampCursorColumn();
                return;

            // 'M' is a reverse index: at topMargin the region scrolls down, and otherwise the row
            // decreases by one.
            case 77: // 'M'
                if (row == topMargin) {
                    screen.scrollDown(1, topMargin, bottomMargin);
                } else {
                    row--;
                }
                clampCursorColumn();
                return;

            // 'E' is an index followed by a return to column 1.
            case 69: // 'E'
                if (row == bottomMargin) {
                    screen.scrollUp(1, topMargin, bottomMargin);
                } else {
                    row++;
                }
                column = 1;
                clampCursorColumn();
                return;

            // '7' saves attributes, wrapPending, the cursor and the three charset codes into the
            // single save slot; a second '7' overwrites it.
            case 55: // '7'
                savedAttributes = screen.getAttributes();
                savedWrapPending = wrapPending;
                savedColumn = column;
                savedRow = row;
                savedG0Charset = g0Charset;
                savedG1Charset = g1Charset;
                savedActiveCharset = activeCharset;
                return;

            // '8' restores what '7' saved and reapplies the column clamp, because the row's width
            // may have changed since the save.
            case 56: // '8'
                screen.setAttributes(savedAttributes);
                wrapPending = savedWrapPending;
                column = savedColumn;
                row = savedRow;
                g0Charset = savedG0Charset;
                g1Charset = savedG1Charset;
                activeCharset = savedActiveCharset;
                clampCursorColumn();
                return;

            // In VT52 mode 'H' homes the cursor. Otherwise it sets a tab stop at the cursor
            // column, since 0 marks a stop.
            case 72: // 'H'
                if (vt52Mode) {
                    column = 1;
                    row = 1;
                    clampCursorColumn();
                    return;
                }
                tabStops[column] = 0;
                return;

            // '<' leaves VT52 mode and forces ansiMode on and eightBitControls off.
            case 60: // '<'
                vt52Mode = false;
                ansiMode = true;
                eightBitControls = false;
                return;

            // '=' and '>' switch the keypad mode that translateKey consults.
            case 61: // '='
                applicationKeypad = true;
                return;

            case 62: // '>'
                applicationKeypad = false;
                return;

            // After ESC space, 'F' selects 7-bit controls and 'G' selects 8-bit ones, but only
            // outside VT52 mode and while ansiMode is off. In VT52 mode the pending flag stays
            // set.
            case 70: // 'F'
                if (!vt52Mode && charsetSelectPending) {
                    charsetSelectPending = false;
                    if (!ansiMode) {
                        eightBitControls = false;
                    }
                }
                return;

            case 71: // 'G'
                if (!vt52Mode && charsetSelectPending) {
                    charsetSelectPending = false;
                    if (!ansiMode) {
                        eightBitControls = true;
                    }
                }
                return;

            // 'c' is a full reset through hardReset.
            case 99: // 'c'
                hardReset();
                return;

            // 'A', 'B' and 'C' act only in VT52 mode. Each moves one step up, down or right, kept
            // within rows 1..ScreenBuffer.ROWS or columns 1..screen.columns, ignoring the margins.
            case 65: // 'A'
                if (vt52Mode) {
                    if (--row <= 0) {
                        row = 1;
                    }
                    clampCursorColumn();
                }
                return;

            case 66: // 'B'
                if (vt52Mode) {
                    if (++row > ScreenBuffer.ROWS) {
                        row--;
                    }
                    clampCursorColumn();
                }
                return;

            case 67: // 'C'
                if (vt52Mode) {
                    if (++column > screen.columns) {
                        column--;
                    }
                    clampCursorColumn();
                }
                return;

            case 73: // 'I'
                // in VT52 mode this is a reverse line feed, as ESC M
                if (vt52Mode) {
                    if (row == topMargin) {
                        screen.scrollDown(1, topMargin, bottomMargin);
                    } else {
                        row--;
                    }
                    clampCursorColumn();
                }
                return;

            // In VT52 mode, 'K' blanks from the cursor to the end of the row; 'J' does the same
            // and also blanks every row below.
            case 75: // 'K'
                if (vt52Mode) {
                    for (int i = column; i <= screen.columns; i++) {
                        screen.putChar(' ', row, i);
                    }

                }
                return;

            case 74: // 'J'
                if (vt52Mode) {
                    for (int j = column; j <= screen.columns; j++) {
                        screen.putChar(' ', row, j);
                    }

                    for (int k = row + 1; k <= ScreenBuffer.ROWS; k++) {
                        screen.fillLine(k, ' ', true);
                    }

                }
                return;

            // In VT52 mode, 'Y' starts the two-byte cursor address that state 6 reads.
            case 89: // 'Y'
                if (vt52Mode) {
                    parseState = 6;
                    paramBufferLength = 0;
                }
                return;

            // In VT52 mode, 'Z' replies with a fixed identify string; outside VT52 mode it is
            // ignored.
            case 90: // 'Z'
                if (vt52Mode) {
                    String s;
                    s = "\033/Z";
                    response = new byte[s.length()];
                    s.getBytes(0, s.length(), response, 0);
                    responseReady = true;
                }
                return;
        }
    }

    /**
     * Always uses half of screen.columns, unlike clampCursorColumn, because every caller has just
     * made the row double height or double width. With 80 columns, column 55 is pulled back to 40.
     */
    private void clampToHalfWidth() {
        if (column > screen.columns / 2) {
            column = screen.columns / 2;
        }
    }

    /**
     * Turns paramBuffer into params: each ';' closes a number, digits build it in base 10, and
     * other bytes are skipped. The last number is always stored, so an empty buffer gives
     * paramCount 1 with params[0] 0, and "5;;12" gives 5, 0, 12. params[1] is zeroed so a
     * one-number string reads 0 as its second value. A very long digit run wraps in int
     * arithmetic.
     */
    private void parseParams() {
        paramCount = 0;
        params[0] = 0;
        params[1] = 0;
        int value = 0;
        for (int index = 0; index < paramBufferLength; index++) {
            if (paramBuffer[index] == 59) {
                params[paramCount] = value;
                paramCount++;
                value = 0;
            } else if (paramBuffer[index] >= 48 && paramBuffer[index] <= 57) {
                value = (value * 10) + (paramBuffer[index] - 48);
            }
        }

        params[paramCount] = value;
        paramCount++;
    }

    /**
     * Reads the key code, char and modifiers from an AWT KeyEvent and delegates to translateKey.
     * Modifier bits 1 and 2 are KeyEvent's SHIFT_MASK and CTRL_MASK; other modifiers are ignored.
     */
    public final byte[] translateKeyEvent(KeyEvent keyevent) {
        int keyCode = keyevent.getKeyCode();
        int modifiers = keyevent.getModifiers();
        char keyChar = keyevent.getKeyChar();
        boolean shift = (modifiers & 1) != 0;
        boolean control = (modifiers & 2) != 0;
        // The euro sign is replaced by char 128, so if it reaches the raw-char path below it is
        // sent as the byte 0x80.
        if (keyChar == '\u20ac') {
            keyChar = '\u0080';
        }
        boolean rightLocation = false;
        // Location 4 is KeyEvent.KEY_LOCATION_NUMPAD, so rightLocation is true for numeric-keypad
        // keys; only Delete checks it.
        if (keyevent.getKeyLocation() == 4) {
            rightLocation = true;
        }
        byte sequence[];
        sequence = translateKey(keyCode, keyChar, shift, control, keyevent.isActionKey(), rightLocation);
        return sequence;
    }

    /**
     * Turns one key into the bytes to send. Arrows and Page Up/Down/End/Home may be built on the
     * fly from the current modes, while function and editing keys look up a slot in keySequences.
     * Anything else is sent as the low 8 bits of keyChar. Rows taken from the table are returned
     * as the stored arrays, not copies.
     */
    public final byte[] translateKey(int keyCode, char keyChar, boolean shift, boolean control, boolean actionKey, boolean rightLocation) {
        int keyIndex = -1;
        // The char takes priority over the key code for backspace and newline, so any key that
        // yields '\b' or '\n' is treated like Backspace or Enter.
        if (keyChar == '\b') {
            keyCode = 8;
        }
        if (keyChar == '\n') {
            keyCode = 10;
        }
        // Key codes are KeyEvent VK values: 37..40 are the arrows, 112..123 F1..F12, 61440..61447
        // F13..F24, and 33..36 Page Up, Page Down, End and Home. For an arrow, Ctrl in keypad mode
        // sends a keypad sequence and VT52 or keypad mode sends a cursor sequence; otherwise slots
        // 0..3 (up, down, right, left) are used.
        switch (keyCode) {
            case 39: // '\''
                if (applicationKeypad && control) {
                    return buildKeypadSequence((byte) 118);
                }
                if (vt52Mode || applicationKeypad) {
                    return buildCursorSequence((byte) 67);
                }
                keyIndex = 2;
                break;

            case 37: // '%'
                if (applicationKeypad && control) {
                    return buildKeypadSequence((byte) 116);
                }
                if (vt52Mode || applicationKeypad) {
                    return buildCursorSequence((byte) 68);
                }
                keyIndex = 3;
                break;

            case 38: // '&'
                if (applicationKeypad && control) {
                    return buildKeypadSequence((byte) 120);
                }
                if (vt52Mode || applicationKeypad) {
                    return buildCursorSequence((byte) 65);
                }
                keyIndex = 0;
                break;

            case 40: // '('
                if (applicationKeypad && control) {
                    return buildKeypadSequence((byte) 114);
                }
                if (vt52Mode || applicationKeypad) {
                    return buildCursorSequence((byte) 66);
                }
                keyIndex = 1;
                break;

            // Function keys pick one of four slot bands by modifier: plain 4..23, Shift 24..43,
            // Ctrl 44..63, Ctrl+Shift 64..83. For example, F5 with Shift gives 8 + 20 = 28.
            case 112: // 'p'
                keyIndex = selectByModifiers(shift, control, 4, 24, 44, 64);
                break;

            case 113: // 'q'
                keyIndex = selectByModifiers(shift, control, 5, 25, 45, 65);
                break;

            case 114: // 'r'
                keyIndex = selectByModifiers(shift, control, 6, 26, 46, 66);
                break;

            case 115: // 's'
                keyIndex = selectByModifiers(shift, control, 7, 27, 47, 67);
                break;

            case 116: // 't'
                keyIndex = selectByModifiers(shift, control, 8, 28, 48, 68);
                break;

            case 117: // 'u'
                keyIndex = selectByModifiers(shift, control, 9, 29, 49, 69);
                break;

            case 118: // 'v'
                keyIndex = selectByModifiers(shift, control, 10, 30, 50, 70);
                break;

            case 119: // 'w'
                keyIndex = selectByModifiers(shift, control, 11, 31, 51, 71);
                break;

            case 120: // 'x'
                keyIndex = selectByModifiers(shift, control, 12, 32, 52, 72);
                break;

            case 121: // 'y'
                keyIndex = selectByModifiers(shift, control, 13, 33, 53, 73);
                break;

            case 122: // 'z'
                keyIndex = selectByModifiers(shift, control, 14, 34, 54, 74);
                break;

            case 123: // '{'
                keyIndex = selectByModifiers(shift, control, 15, 35, 55, 75);
                break;

            case 61440:
                keyIndex = selectByModifiers(shift, control, 16, 36, 56, 76);
                break;

            case 61441:
                keyIndex = selectByModifiers(shift, control, 17, 37, 57, 77);
                break;

            case 61442:
                keyIndex = selectByModifiers(shift, control, 18, 38, 58, 78);
                break;

            case 61443:
                keyIndex = selectByModifiers(shift, control, 19, 39, 59, 79);
                break;

            case 61444:
                keyIndex = selectByModifiers(shift, control, 20, 40, 60, 80);
                break;

            case 61445:
                keyIndex = selectByModifiers(shift, control, 21, 41, 61, 81);
                break;

            case 61446:
                keyIndex = selectByModifiers(shift, control, 22, 42, 62, 82);
                break;

            case 61447:
                keyIndex = selectByModifiers(shift, control, 23, 43, 63, 83);
                break;

            // Delete uses slot 94, but from the numeric keypad it keeps index -1 and is sent as
            // its char.
            case 127: // '\177'
                if (!rightLocation) {
                    keyIndex = 94;
                }
                break;

            // The other fixed slots are Backspace 88, Pause 93, Print Screen 92, Insert 89 and
            // Scroll Lock 91.
            case 8: // '\b'
                keyIndex = 88;
                break;

            case 19: // '\023'
                keyIndex = 93;
                break;

            case 154: // '\232'
                keyIndex = 92;
                break;

            case 155: // '\233'
                keyIndex = 89;
                break;

            case 145: // '\221'
                keyIndex = 91;
                break;

            // Page Up, Page Down, End and Home send keypad sequences when Ctrl is held in keypad
            // mode; otherwise they use slots 86, 87, 85 and 84.
            case 33: // '!'
                if (applicationKeypad && control) {
                    return buildKeypadSequence((byte) 121);
                }
                keyIndex = 86;
                break;

            case 34: // '"'
                if (applicationKeypad && control) {
                    return buildKeypadSequence((byte) 115);
                }
                keyIndex = 87;
                break;

            case 35: // '#'
                if (applicationKeypad && control) {
                    return buildKeypadSequence((byte) 113);
                }
                keyIndex = 85;
                break;

            case 36: // '$'
                if (applicationKeypad && control) {
                    return buildKeypadSequence((byte) 119);
                }
                keyIndex = 84;
                break;

            // Enter without Ctrl sends CR, or CR LF in new-line mode. With Ctrl it leaves keyIndex
            // at -1 and is sent as its raw char.
            case 10: // '\n'
                if (!control) {
                    byte sequence[];
                    if (newLineMode) {
                        sequence = new byte[] {13, 10};
                    } else {
                        sequence = new byte[] {13};
                    }
                    return sequence;
                }
                break;
        }
        if (keyIndex != -1) {
            if (keyIndex >= 0 && keyIndex <= 94) {
                // ESC [ becomes the single 8-bit CSI byte
                if (!ansiMode && eightBitControls && keySequences[keyIndex][0] == 27 && keySequences[keyIndex][1] == 91) {
                    int length = keySequences[keyIndex].length;
                    byte converted[] = new byte[length - 1];
                    converted[0] = -101;
                    for (int k = 0; k < length - 2; k++) {
                        converted[k + 1] = keySequences[keyIndex][k + 2];
                    }

                    return converted;
                } else {
                    return keySequences[keyIndex];
                }
            }
            System.out.println("wrong typer " + keyIndex);
            return new byte[] {63};
        } else {
            // When no slot was chosen, the key's char is sent as one byte holding its low 8 bits;
            // for example, 'a' gives 97.
            return new byte[] {(byte) (0xff & keyChar)};
        }
    }

    /**
     * Parses a definition made of a name, spaces, then byte text, and stores the bytes in the slot
     * the name selects, using the same slot numbers as translateKey. s must not be empty, because
     * its first char is read before any length check. Definitions that start with a space or
     * control char, or are longer than 60 chars, are ignored. A first char with no case leaves
     * keyIndex at 0, the up-arrow slot.
     */
    public final void defineKeySequence(String s) {
        byte buffer[] = new byte[80];
        int keyIndex = 0;
        if (s.charAt(0) <= ' ' || s.length() > 60) {
            return;
        }
        // Slots are chosen from the first one to three chars. 'D' then 'O' gives 1, and any other
        // 'D' gives 94. 'E' then 'N' gives 85, otherwise 90. 'P' then 'A' gives 93, 'P' then 'R'
        // gives 92, a third char 'U' gives 86, and anything else gives 87.
        switch (s.charAt(0)) {
            case 66: // 'B'
                keyIndex = 88;
                break;

            case 68: // 'D'
                if (s.charAt(1) == 79) {
                    keyIndex = 1;
                } else {
                    keyIndex = 94;
                }
                break;

            case 85: // 'U'
                keyIndex = 0;
                break;

            case 76: // 'L'
                keyIndex = 3;
                break;

            case 82: // 'R'
                keyIndex = 2;
                break;

            case 73: // 'I'
                keyIndex = 89;
                break;

            case 72: // 'H'
                keyIndex = 84;
                break;

            case 69: // 'E'
                if (s.charAt(1) == 78) {
                    keyIndex = 85;
                } else {
                    keyIndex = 90;
                }
                break;

            case 80: // 'P'
                if (s.charAt(1) == 65) {
                    keyIndex = 93;
                } else if (s.charAt(1) == 82) {
                    keyIndex = 92;
                } else if (s.charAt(2) == 85) {
                    keyIndex = 86;
                } else {
                    keyIndex = 87;
                }
                break;

            // 'f' names carry a one- or two-digit number at positions 1..2. "f5 ..." gives 4 +
            // ('5' - '1') = 8, and "f12 ..." gives 4 + 10 + 2 - 1 = 15, the same slots
            // translateKey uses for F5 and F12.
            case 102: // 'f'
                if (s.charAt(2) == ' ') {
                    keyIndex = 4 + (s.charAt(1) - 49);
                } else {
                    keyIndex = 4 + (s.charAt(1) - 48) * 10 + (s.charAt(2) - 48) - 1;
                }
                break;

            // 'c' names hold their number at positions 2..3 and count from 44, the Ctrl band. When
            // the fourth char is a space, a '3' at position 2 gives 44 + 2 = 46, which is Ctrl+F3.
            case 99: // 'c'
                if (s.charAt(3) == ' ') {
                    keyIndex = 44 + (s.charAt(2) - 49);
                } else {
                    keyIndex = 44 + (s.charAt(2) - 48) * 10 + (s.charAt(3) - 48) - 1;
                }
                break;

            // 'F' names use the Shift band from 24, with the number at positions 1..2.
            case 70: // 'F'
                if (s.charAt(2) == ' ') {
                    keyIndex = 24 + (s.charAt(1) - 49);
                } else {
                    keyIndex = 24 + (s.charAt(1) - 48) * 10 + (s.charAt(2) - 48) - 1;
                }
                break;

            // 'C' names use the Ctrl+Shift band from 64, with the number at positions 2..3.
            case 67: // 'C'
                if (s.charAt(3) == ' ') {
                    keyIndex = 64 + (s.charAt(2) - 49);
                } else {
                    keyIndex = 64 + (s.charAt(2) - 48) * 10 + (s.charAt(3) - 48) - 1;
                }
                break;

            case 83: // 'S'
                keyIndex = 91;
                break;
        }
        int pos;
        // Skips the name and then the spaces after it, so the body starts at the first non-space
        // char.
        for (pos = 0; pos < s.length() && s.charAt(pos) != ' '; pos++) {
            ;
        }
        for (; pos < s.length() && s.charAt(pos) == ' '; pos++) {
            ;
        }
        // backslash starts octal escapes of up to three digits
        boolean escaped = false;
        boolean bFinished = false;
        int count = 0;
        int value = 0;
        int digits = 0;
        // The body ends at the first char at or below space, or at the end of s, and plain chars
        // are stored as themselves. For "\033\133": the first backslash opens an escape and 033
        // builds 27. The second backslash stores 27 and opens the next escape, 133 builds 91, and
        // the final flush stores 91, giving ESC [. Each input char adds at most one byte, so 60
        // chars fit the 80-byte buffer.
        for (; pos < s.length() && !bFinished; pos++) {
            char ch;
            if ((ch = s.charAt(pos)) > ' ') {
                if (ch == '\\') {
                    if (escaped) {
                        buffer[count++] = (byte) value;
                        value = 0;
                        digits = 0;
                    } else {
                        escaped = true;
                    }
                } else if (escaped) {
                    // A fourth digit or any non-octal char ends the escape. The value is stored,
                    // and pos-- makes the loop read that char again as plain text.
                    if (digits < 3 && ch >= '0' && ch <= '7') {
                        value = (value << 3) + (ch - 48);
                        digits++;
                    } else {
                        buffer[count++] = (byte) value;
                        value = 0;
                        digits = 0;
                        escaped = false;
                        pos--;
                    }
                } else {
                    buffer[count++] = (byte) ch;
                }
            } else {
                bFinished = true;
            }
        }

        if (escaped) {
            buffer[count++] = (byte) value;
        }
        // The slot is replaced by a new array of exactly count bytes, so its length is the length
        // that translateKey's 8-bit conversion sees.
        keySequences[keyIndex] = new byte[count];
        for (int index = 0; index < count; index++) {
            keySequences[keyIndex][index] = buffer[index];
        }
    }

    /**
     * Keypad form of a final byte: ESC ? code in VT52 mode, the single byte -113 then code with
     * 8-bit controls, and otherwise ESC O code.
     */
    private byte[] buildKeypadSequence(byte code) {
        if (vt52Mode) {
            return buildSequence(3, (byte) 27, (byte) 63, code);
        }
        if (eightBitControls) {
            return buildSequence(2, (byte) -113, code, (byte) 0);
        } else {
            return buildSequence(3, (byte) 27, (byte) 79, code);
        }
    }

    /**
     * Cursor-key form of a final byte: ESC code in VT52 mode, -113 then code with 8-bit controls,
     * and otherwise ESC O code. For Up this gives ESC A, -113 A or ESC O A.
     */
    private byte[] buildCursorSequence(byte code) {
        if (vt52Mode) {
            return buildSequence(2, (byte) 27, code, (byte) 0);
        }
        if (eightBitControls) {
            return buildSequence(2, (byte) -113, code, (byte) 0);
        } else {
            return buildSequence(3, (byte) 27, (byte) 79, code);
        }
    }

    /**
     * Builds an array of the given length from up to three values and ignores any value past that
     * length; the callers pass length 2 or 3.
     */
    private static byte[] buildSequence(int length, byte first, byte second, byte third) {
        byte sequence[];
        (sequence = new byte[length])[0] = first;
        if (length > 1) {
            sequence[1] = second;
        }
        if (length > 2) {
            sequence[2] = third;
        }
        return sequence;
    }

    /**
     * Ctrl chooses between the two Ctrl bands and the two plain bands, and Shift then picks within
     * the chosen pair, giving one of four values.
     */
    private static int selectByModifiers(boolean shift, boolean control, int plain, int shifted, int ctrl, int ctrlShift) {
        if (control) {
            if (shift) {
                return ctrlShift;
            } else {
                return ctrl;
            }
        }
        return shift ? shifted : plain;
    }

}
