/*
 * Tests the emulation end to end by feeding escape sequences and text to the applet's emulator.
 * Each test then checks row text, cell bits, line attributes, selection marks or the emulator's
 * answers. One applet is opened for the whole class. Before each test the selection is cleared,
 * the view returns to the live screen, 80-column mode and normal video are restored and the
 * terminal is fully reset, so the tests do not rely on their order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The emulation job: host output fed to TerminalEmulator lands in ScreenBuffer as a VT220 shows it. */
public class EmulationTest {

    private static telnet applet;

    @BeforeClass
    public static void open() throws Exception {
        // The response parameter supplies the text that answersTheHost expects after ENQ.
        applet = TestSupport.open("response=ANSWER");
    }

    @AfterClass
    public static void close() throws Exception {
        TestSupport.close(applet);
    }

    @Before
    public void reset() {
        applet.hasSelection = false;
        // A large positive count clamps the view back to the live screen, whatever a previous test
        // scrolled.
        applet.screen.scrollBy(1000);
        feed("\033[?3l\033[?5l\033c");
    }

    private static void feed(String text) {
        applet.terminal.feed(text);
    }

    private static String row(int row) {
        return TestSupport.rowText(applet, row);
    }

    private static short cell(int row, int col) {
        // Reads through getRow, so cells carry the SELECTED bit while a selection is set.
        return applet.screen.getRow(row)[col];
    }

    private static String response() {
        return new String(applet.terminal.takeResponse());
    }

    @Test
    public void wrapsAndScrollsIntoTheScrollBack() {
        for (int n = 1; n <= 30; n++) {
            feed("line " + n + "\r\n");
        }
        assertEquals("line 8", row(1));
        assertEquals("line 30", row(23));
        assertEquals("", row(24));
        applet.screen.scrollBy(-3);
        assertEquals("line 5", row(1));
        assertEquals("line 27", row(23));
        applet.screen.scrollBy(-1000);
        assertEquals("", row(24));
        applet.screen.scrollBy(1000);
        assertEquals("line 8", row(1));

        // 85 characters written from column 1 wrap after column 80, leaving 5 on row 2.
        feed("\033[2J\033[1;1H" + "x".repeat(85));
        assertEquals("x".repeat(80), row(1));
        assertEquals("xxxxx", row(2));
    }

    @Test
    public void scrollRegionKeepsTheRowsOutsideIt() {
        // After the region 5 to 10 is set, the cursor is expected on row 5, its top.
        feed("\033[2Jtop\033[24;1Hbottom\033[5;10r");
        assertEquals(5, applet.terminal.row);
        // The region scrolls three times, so r1 to r3 leave its top and r4 to r8 fill rows 5 to 9,
        // with row 10 blank. Rows 1 and 24 lie outside the region and keep their text.
        for (int n = 1; n <= 8; n++) {
            feed("r" + n + "\r\n");
        }
        assertEquals("top", row(1));
        assertEquals("r4", row(5));
        assertEquals("r8", row(9));
        assertEquals("", row(10));
        assertEquals("bottom", row(24));
        // Reverse index at the region's top scrolls the region down, opening a blank row 5.
        feed("\033[5;1H\033M");
        assertEquals("", row(5));
        assertEquals("r4", row(6));
        assertEquals("bottom", row(24));
        // Lines scrolled out of a region below row 1 never reach the scroll-back, so one step back
        // shows no r line.
        applet.screen.scrollBy(-1);
        assertFalse(row(2).startsWith("r"));
    }

    @Test
    public void insertsAndDeletesCharactersAndLines() {
        // Inserting 2 blanks at column 2 pushes BCDEF right. Deleting 3 at column 2 then removes
        // both blanks and B.
        feed("\033[2JABCDEF\033[1;2H\033[2@");
        assertEquals("A  BCDEF", row(1));
        feed("\033[1;2H\033[3P");
        assertEquals("ACDEF", row(1));
        // In insert mode, X typed at column 1 shifts the row right instead of overwriting.
        feed("\033[4h\033[1;1HX\033[4l");
        assertEquals("XACDEF", row(1));

        // Inserting 2 lines at row 2 pushes rows 2 and 3 down to rows 4 and 5; deleting 2 lines
        // there brings them back.
        feed("\033[2;1H2\033[3;1H3\033[2;1H\033[2L");
        assertEquals("", row(3));
        assertEquals("2", row(4));
        assertEquals("3", row(5));
        feed("\033[2;1H\033[2M");
        assertEquals("2", row(2));
        assertEquals("3", row(3));
    }

    @Test
    public void eraseSparesProtectedCellsOnlyWhenSelective() {
        // The protected attribute is set around PROT. A selective erase of the line spares it and
        // clears " free", while a normal line erase clears everything.
        feed("\033[2J\033[1\"qPROT\033[0\"q free\033[?2K");
        assertEquals("PROT", row(1));
        feed("\033[2K");
        assertEquals("", row(1));

        // Erase to line start clears columns 1 to 3, cursor included. Erase below from row 1
        // column 5 clears the rest of row 1 and every row under it.
        feed("\033[1;1Habcdef\033[1;3H\033[1K");
        assertEquals("   def", row(1));
        feed("\033[2;1Hnext\033[1;5H\033[J");
        assertEquals("   d", row(1));
        assertEquals("", row(2));
    }

    @Test
    public void lineAttributesMoveWithTheirLines() {
        // #6, #3 and #4 set double width, the top half and the bottom half. A line feed on row 24
        // then scrolls everything up, so the attributes follow their lines to rows 1 and 2, and #5
        // makes row 1 single width again.
        feed("\033[2J\033[1;1H\033#6wide\033[2;1H\033#3top\033[3;1H\033#4top");
        assertTrue(applet.screen.isDoubleWidth(1));
        assertTrue(applet.screen.isDoubleHeightTop(2));
        assertTrue(applet.screen.isDoubleHeightBottom(3));
        assertFalse(applet.screen.isDoubleWidth(4));
        feed("\033[24;1H\n");
        assertTrue(applet.screen.isDoubleHeightTop(1));
        assertTrue(applet.screen.isDoubleHeightBottom(2));
        feed("\033[1;1H\033#5");
        assertFalse(applet.screen.isDoubleWidth(1));
    }

    @Test
    public void characterAttributesAndLineGraphics() {
        feed("\033[2J\033[1;4;5;7mA\033[0mB\033(0q\033(Bq");
        // SGR 1, 4, 5 and 7 set the four attribute bits on A, and SGR 0 clears them for B. ESC ( 0
        // sets the graphics bit on the next cell, and ESC ( B clears it again.
        assertEquals(0x100 | 0x200 | 0x400 | 0x800 | 'A', cell(1, 1));
        assertEquals('B', cell(1, 2));
        assertEquals(0x2000 | 'q', cell(1, 3));
        assertEquals('q', cell(1, 4));
    }

    @Test
    public void selectionIsMarkedInReadingOrder() throws Exception {
        feed("\033[2Jabcdef\r\nghijkl\r\nmnopqr");
        // The selection runs backwards, from row 2 column 5 to row 1 column 3, and is marked as
        // columns 3 to 5 on both rows.
        applet.selStartRow = 2;
        applet.selStartCol = 5;
        applet.selEndRow = 1;
        applet.selEndCol = 3;
        applet.hasSelection = true;
        assertEquals(0, cell(1, 2) & 0x4000);
        assertEquals(0x4000, cell(1, 3) & 0x4000);
        assertEquals(0x4000, cell(2, 5) & 0x4000);
        assertEquals(0, cell(2, 6) & 0x4000);
        assertEquals(0, cell(3, 4) & 0x4000);

        // on several rows the columns run left to right too, from either end
        applet.selStartRow = 1;
        // Now from row 1 column 5 to row 2 column 2, columns 2 to 5 are marked on both rows;
        // copySelection then puts bcde and hijk on the clipboard.
        applet.selEndRow = 2;
        applet.selEndCol = 2;
        assertEquals(0x4000, cell(2, 2) & 0x4000);
        applet.copySelection();
        assertEquals("bcde\nhijk\0", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void columnsReverseScreenAndTabStops() {
        // In 132-column mode 100 characters fit on one row. Switching back to 80 is expected to
        // leave row 1 empty.
        feed("\033[?3h");
        assertEquals(132, applet.screen.columns);
        feed("x".repeat(100));
        assertEquals("x".repeat(100), row(1));
        feed("\033[?3l");
        assertEquals(80, applet.screen.columns);
        assertEquals("", row(1));
        feed("\033[?5h");
        assertTrue(applet.reverseVideo);
        feed("\033[?5l");
        assertFalse(applet.reverseVideo);

        // A tab from column 1 reaches the default stop at 9, where A is written. ESC [3g clears
        // every stop and ESC H sets one at column 4, so the next tab puts B there.
        feed("\033[1;1H\tA\033[3g\033[1;4H\033H\033[1;1H\tB");
        assertEquals("   B    A", row(1));
    }

    @Test
    public void answersTheHost() {
        feed("\033[c");
        // Device attributes answer as level 62 with two options. The position report gives row 3,
        // column 7, and ENQ returns the configured answerback.
        assertEquals("\033[?62;1;6c", response());
        feed("\033[3;7H\033[6n");
        assertEquals("\033[3;7R", response());
        feed("\005");
        assertEquals("ANSWER", response());
        // a conformance level request with 7-bit controls keeps the 7-bit answers
        feed("\033[1;2H\033[62;1\"p\033[c");
        assertEquals("\033[?62;1;6c", response());
    }
}
