/*
 * Draws the client's visible screen on a single printed page. Each cell's character is placed on a
 * grid from the imageable area's corner, stepping printCharWidth across and printLineHeight down.
 * Each row's baseline sits at the row number times the line height.
 */
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/**
 * Prints the screen's rows on one page, one character per cell, with the font and sizes that
 * computePrintFont has set.
 */
final class PagePrinter implements Printable
{
    private telnet client;

    PagePrinter(telnet client)
    {
        this.client = client;
    }

    public final int print(Graphics g, PageFormat pageFormat, int pageIndex)
    {
        // Only page 0 exists; returning NO_SUCH_PAGE for later indexes ends the job.
        if (pageIndex > 0)
            return NO_SUCH_PAGE;
        int x = (int) pageFormat.getImageableX();
        int y = (int) pageFormat.getImageableY();
        g.setFont(client.printFont);
        char[] text = new char[1];
        for (int row = 1; row <= ScreenBuffer.ROWS; row++)
        {
            short[] line = client.screen.getRow(row);
            for (int col = 1; col <= client.screen.columns; col++)
            {
                // Only the low 8 bits hold the character, so attribute bits are dropped and bold
                // or inverse text prints plain.
                text[0] = (char) (line[col] & 255);
                g.drawChars(text, 0, 1, x + (col - 1) * client.printCharWidth, y + row * client.printLineHeight);
            }
        }
        return PAGE_EXISTS;
    }
}
