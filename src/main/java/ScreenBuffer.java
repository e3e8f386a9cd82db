/**
 * The screen model: 24 rows of up to 132 cells, 1-based, plus the scroll-back. A cell holds the
 * character in its low 8 bits and the attributes above them. Cell 0 of each row holds the row's
 * line attributes, so they move with the line.
 */
public final class ScreenBuffer {

    /**
     * Visible rows; every method here numbers rows from 1 to ROWS.
     */
    static final int ROWS = 24;
    // the mouse maps to rows up to 27 and columns up to 132
    private static final int ROW_SLOTS = 28;
    /**
     * Slot 0 of each line holds the line attribute, leaving character columns 1 to 132.
     */
    private static final int COLUMN_SLOTS = 133;

    /**
     * Attribute bits sit above the character byte and are or-ed into each stored cell. For
     * example, a bold underlined 'A' is 0x100 | 0x200 | 0x41 = 0x341.
     */
    static final short BOLD = 0x100;
    static final short UNDERLINE = 0x200;
    static final short BLINK = 0x400;
    static final short INVERSE = 0x800;
    static final short GRAPHICS = 0x2000;
    static final short SELECTED = 0x4000;
    /**
     * The cast is needed because 0x8000 exceeds the short range. The value is negative, but tests
     * with & still isolate the bit.
     */
    private static final short PROTECTED = (short) 0x8000;

    /**
     * Line attribute values kept in slot 0 of a line; zero means single width and height.
     */
    private static final short DOUBLE_WIDTH = 1;
    private static final short DOUBLE_HEIGHT_TOP = 2;
    private static final short DOUBLE_HEIGHT_BOTTOM = 4;

    /**
     * The line arrays keep all 132 columns whatever this is set to, and putChar and the fills do
     * not consult it.
     */
    public int columns = 80;
    /**
     * Indexed by row number; this class only sets entries and never clears them.
     */
    public boolean[] dirtyRows = new boolean[ROW_SLOTS];

    private telnet owner;
    private short[][] lines;
    /**
     * Scroll-back lines, oldest at index 0 and newest at the end. A line leaving the top is stored
     * as the same array, not a copy.
     */
    private short[][] history;
    /**
     * How many lines the view is scrolled back: 0 shows the live screen, and history.length the
     * oldest position.
     */
    private int viewOffset;
    private short attributes;
    private boolean graphics;
    private boolean protect;

    /**
     * Must run before any other method, since the owner and every line array are set here. Row
     * slots 0 and 25 to 27 are allocated too, so indexes up to 27 exist.
     */
    public final void init(telnet owner, int scrollBack) {
        this.owner = owner;
        lines = new short[ROW_SLOTS][];
        for (int row = 0; row < ROW_SLOTS; row++) {
            lines[row] = blankLine();
        }
        history = new short[scrollBack][];
        for (int row = 0; row < scrollBack; row++) {
            history[row] = blankLine();
        }
        viewOffset = 0;
        attributes = 0;
        markDirty(1, ROWS);
    }

    private static short[] blankLine() {
        short[] line = new short[COLUMN_SLOTS];
        // Column 0 stays 0, which means single width and height; columns 1 to 132 hold plain
        // spaces.
        for (int col = 1; col < COLUMN_SLOTS; col++) {
            line[col] = ' ';
        }
        return line;
    }

    private void markDirty(int top, int bottom) {
        for (int row = top; row <= bottom; row++) {
            dirtyRows[row] = true;
        }
    }

    /**
     * Only the row test follows ROWS; the column test admits all 132 columns regardless of
     * columns.
     */
    private static boolean inScreen(int row, int col) {
        return row >= 1 && row <= ROWS && col >= 1 && col < COLUMN_SLOTS;
    }

    public final short getAttributes() {
        return attributes;
    }

    public final void setAttributes(short value) {
        attributes = value;
    }

    public final void resetAttributes() {
        attributes = 0;
    }

    private void setFlag(short flag, boolean on) {
        attributes = (short) (on ? attributes | flag : attributes & ~flag);
    }

    public final void setBold(boolean on) {
        setFlag(BOLD, on);
    }

    public final void setUnderline(boolean on) {
        setFlag(UNDERLINE, on);
    }

    public final void setBlink(boolean on) {
        setFlag(BLINK, on);
    }

    public final void setInverse(boolean on) {
        setFlag(INVERSE, on);
    }

    public final void setProtected(boolean on) {
        protect = on;
    }

    public final void setGraphicsCharset(boolean on) {
        graphics = on;
    }

    private short cell(char c) {
        // Only the character's low 8 bits are kept, so 0xE9 survives but a char above 255 loses
        // its high byte. The current attributes and the graphics and protect modes are captured at
        // write time, so later changes do not alter stored cells.
        return (short) ((c & 0xff) | attributes | (graphics ? GRAPHICS : 0) | (protect ? PROTECTED : 0));
    }

    public final void putChar(char c, int row, int col) {
        if (inScreen(row, col)) {
            lines[row][col] = cell(c);
            dirtyRows[row] = true;
        }
    }

    public final void putCharSelective(char c, int row, int col) {
        // A cell written while protect was on carries PROTECTED and is left unchanged. The new
        // cell takes the current protect mode.
        if (inScreen(row, col) && (lines[row][col] & PROTECTED) == 0) {
            putChar(c, row, col);
        }
    }

    /** The flag also resets the row to single width and height. */
    public final void fillLine(int row, char c, boolean resetLineAttributes) {
        for (int col = 1; col < COLUMN_SLOTS; col++) {
            putChar(c, row, col);
        }
        if (resetLineAttributes) {
            setSingleWidth(row);
        }
    }

    public final void fillLineSelective(int row, char c, boolean resetLineAttributes) {
        for (int col = 1; col < COLUMN_SLOTS; col++) {
            putCharSelective(c, row, col);
        }
        if (resetLineAttributes) {
            setSingleWidth(row);
        }
    }

    public final void insertChar(int row, int col) {
        if (inScreen(row, col)) {
            // Cells from col to 131 move one place right, and the cell in column 132 is lost. For
            // example, inserting at 2 in ABCDEF gives "A BCDEF"; the inserted blank is a plain
            // space without attributes.
            System.arraycopy(lines[row], col, lines[row], col + 1, COLUMN_SLOTS - col - 1);
            lines[row][col] = ' ';
            dirtyRows[row] = true;
        }
    }

    public final void deleteChar(int row, int col) {
        if (inScreen(row, col)) {
            // The mirror of insertChar: columns col+1 to 132 move one place left, and column 132
            // becomes a plain space.
            System.arraycopy(lines[row], col + 1, lines[row], col, COLUMN_SLOTS - col - 1);
            lines[row][COLUMN_SLOTS - 1] = ' ';
            dirtyRows[row] = true;
        }
    }

    /** Lines leaving the top of the whole screen go to the scroll-back. */
    public final void scrollUp(int count, int top, int bottom) {
        // The n <= bottom - top guard caps the loop at the region's height, since further steps
        // would only shift blank lines.
        for (int n = 0; n < count && n <= bottom - top; n++) {
            if (top == 1) {
                // Shifting the history drops its oldest line at index 0.
                System.arraycopy(history, 1, history, 0, history.length - 1);
                history[history.length - 1] = lines[top];
            }
            // Line arrays are moved, not copied, so each line's slot 0 attribute travels with it,
            // and a new blank line fills the bottom. Only a region starting at row 1 feeds the
            // scroll-back; lines leaving a lower region are discarded.
            System.arraycopy(lines, top + 1, lines, top, bottom - top);
            lines[bottom] = blankLine();
        }
        markDirty(top, bottom);
    }

    public final void scrollDown(int count, int top, int bottom) {
        for (int n = 0; n < count && n <= bottom - top; n++) {
            // Lines in the region move down by one and the region's bottom line is dropped;
            // scrollDown never touches the scroll-back.
            System.arraycopy(lines, top, lines, top + 1, bottom - top);
            lines[top] = blankLine();
        }
        markDirty(top, bottom);
    }

    private void setLineAttribute(int row, short value) {
        // Column 1 is passed only so that inScreen checks the row.
        if (inScreen(row, 1)) {
            lines[row][0] = value;
            dirtyRows[row] = true;
        }
    }

    public final void setDoubleHeightTop(int row) {
        setLineAttribute(row, DOUBLE_HEIGHT_TOP);
    }

    public final void setDoubleHeightBottom(int row) {
        setLineAttribute(row, DOUBLE_HEIGHT_BOTTOM);
    }

    public final void setDoubleWidth(int row) {
        setLineAttribute(row, DOUBLE_WIDTH);
    }

    public final void setSingleWidth(int row) {
        setLineAttribute(row, (short) 0);
    }

    /** Any double width or double height row, as it is in view. */
    public final boolean isDoubleWidth(int row) {
        // True for any nonzero line attribute, so both halves of a double-height row also count as
        // double width.
        return viewLine(row)[0] != 0;
    }

    /** The upper half of a double height row. */
    public final boolean isDoubleHeightTop(int row) {
        return viewLine(row)[0] == DOUBLE_HEIGHT_TOP;
    }

    /** The lower half of a double height row. */
    public final boolean isDoubleHeightBottom(int row) {
        return viewLine(row)[0] == DOUBLE_HEIGHT_BOTTOM;
    }

    public final void setReverseVideo(boolean on) {
        // The buffer stores no reverse-video state; the flag is only passed on to the owner.
        owner.markAllRowsDirty(on);
    }

    public final void setColumns(int count) {
        columns = count;
        // The owner recomputes its font for the new column count before every visible row is
        // flagged.
        owner.recalcFontSize();
        markDirty(1, ROWS);
    }

    /** Moves the view back (negative) or forward through the scroll-back, up to either end. */
    public final void scrollBy(int count) {
        // A positive count moves toward the live screen, and the result is clamped. For example,
        // with 100 history lines and viewOffset 98, scrollBy(-5) stops at 100, and scrollBy(1000)
        // returns to 0.
        viewOffset = Math.max(0, Math.min(history.length, viewOffset - count));
        markDirty(1, ROWS);
    }

    private short[] viewLine(int row) {
        if (row < 1 || row > ROWS) {
            return lines[0];
        }
        int back = row - 1 - viewOffset;
        return back >= 0 ? lines[back + 1] : history[history.length + back];
    }

    /**
     * A copy of the row in view, with the owner's selection marked. The selection is taken as
     * copySelection takes it: the rows top to bottom, on each the columns left to right.
     */
    public final short[] getRow(int row) {
        // A clone, so adding SELECTED never reaches the stored cells.
        short[] copy = viewLine(row).clone();
        if (owner.hasSelection) {
            int startRow = owner.selStartRow, startCol = owner.selStartCol;
            int endRow = owner.selEndRow, endCol = owner.selEndCol;
            // The ends are swapped when the end comes first in reading order, so dragging in
            // either direction marks the same cells.
            if (startRow > endRow || (startRow == endRow && startCol > endCol)) {
                startRow = owner.selEndRow;
                startCol = owner.selEndCol;
                endRow = owner.selStartRow;
                endCol = owner.selStartCol;
            }
            if (row >= startRow && row <= endRow) {
                // The same column span applies to every row in range, from the smaller to the
                // larger column. For example, from row 1 column 3 to row 2 column 5, both rows get
                // columns 3 to 5; columns are clamped to 1 to 132.
                for (int col = Math.max(1, Math.min(startCol, endCol)); col <= Math.max(startCol, endCol) && col < COLUMN_SLOTS; col++) {
                    copy[col] |= SELECTED;
                }
            }
        }
        return copy;
    }
}
