import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one MIDP font and colour; lines are split at '\n'.
 */
final class TextRenderer
{
    int lineHeight;
    /** Text handed over with setText, shown by the game for the frame that set it. */
    String text;
    private Font font;
    private int color;

    TextRenderer(Font font, int color)
    {
        this.font = font;
        this.color = color;
        lineHeight = font.getHeight();
    }

    void draw(Graphics g, String s, int x, int y, int anchor)
    {
        draw(g, s.toCharArray(), x, y, anchor);
    }

    /** Draws the lines as a block placed at (x, y) by a Graphics anchor, VCENTER included. */
    void draw(Graphics g, char text[], int x, int y, int anchor)
    {
        // The height counts every line, so vertical anchors place the whole block.
        int h = textHeight(text);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= h >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        int horizontal = anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
        g.setFont(font);
        g.setColor(color);
        int start = 0;
        // Runs to text.length inclusive so the last line, with no trailing '\n', is drawn; an
        // empty array draws one empty line.
        for (int i = 0; i <= text.length; i++)
            if (i == text.length || text[i] == '\n')
            {
                // Each line is anchored at its top, with LEFT when the anchor gives no horizontal
                // bit.
                g.drawChars(text, start, i - start, x, y, Graphics.TOP | (horizontal == 0 ? Graphics.LEFT : horizontal));
                y += lineHeight;
                start = i + 1;
            }
    }

    /** Breaks the text into lines no wider than width, at spaces where it can. */
    char[] wrap(String s, int width)
    {
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            out.append(c);
            if (c == '\n')
            {
                // An explicit newline starts a fresh line, and spaces before it are no longer
                // break points.
                lineStart = out.length();
                lastSpace = -1;
                continue;
            }
            if (c == ' ')
                lastSpace = out.length() - 1;
            // A one-character line is never broken even when too wide, so every line holds at
            // least one character.
            if (font.substringWidth(out.toString(), lineStart, out.length() - lineStart) > width && out.length() - lineStart > 1)
            {
                // A space at lineStart would leave an empty line, so only a later space is used.
                if (lastSpace > lineStart)
                {
                    out.setCharAt(lastSpace, '\n');
                    lineStart = lastSpace + 1;
                } else
                {
                    // With no usable space, the break goes before the character that overflowed,
                    // which starts the new line.
                    out.insert(out.length() - 1, '\n');
                    lineStart = out.length() - 1;
                }
                lastSpace = -1;
            }
        }
        return out.toString().toCharArray();
    }

    int textHeight(char text[])
    {
        int lines = 1;
        for (int i = 0; i < text.length; i++)
            if (text[i] == '\n')
                lines++;
        // One line more than there are newlines; empty text is still one line high.
        return lines * lineHeight;
    }

    /** Width in pixels of the given line of the text. */
    int textWidth(char text[], int line)
    {
        int start = 0;
        for (int i = 0; i <= text.length; i++)
            if (i == text.length || text[i] == '\n')
            {
                // Counts line down from 0; a line past the last gives width 0.
                if (line-- == 0)
                    return font.charsWidth(text, start, i - start);
                start = i + 1;
            }
        return 0;
    }

    void setText(String s, int width)
    {
        text = new String(wrap(s, width));
    }
}
