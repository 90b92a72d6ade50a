/*
 * Draws text on a Canvas within a pixel width over at most maxLines rows, and computes
 * width-fitted prefixes and word-wrapped line lists. Each drawWrapped call handles one row. It
 * draws the first source line when it fits; otherwise, or when more source lines follow,
 * drawEllipsized cuts it at the last fitting space, or by character when no word fits, and
 * truncate picks the text and any ellipsis. drawTail then passes the leftover through drawRest
 * back to drawWrapped for the next row, which is drawn at y plus the row index times the font's
 * line height.
 */
package app.ui.helpers;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import app.util.StringUtil;

public class TextDrawer {

    private static void drawRest(final Canvas canvas, final float x, final float y,
                                 final int width, final int maxLines, final int currentLine,
                                 final Paint paint, final String[] lines, final String rest) {

        // An empty leftover with more source lines continues with the remaining lines joined again
        // by newlines, so the next row starts at the second source line.
        if (lines.length > 1 && StringUtil.isBlank(rest)) {

            final StringBuffer buffer = new StringBuffer();
            for (int i = 1; i < lines.length; i++) {
                buffer.append(lines[i]);
                if (i < lines.length - 1)
                    buffer.append("\n");
            }

            drawWrapped(canvas, buffer.toString(), x, y, width, maxLines, currentLine + 1, paint);

        } else {
            drawWrapped(canvas, rest, x, y, width, maxLines, currentLine + 1, paint);
        }
    }

    public static void draw(final Canvas canvas, final String text, final float x, final float y,
                            final int width, final Paint paint) {

        // Gives a single row, so wider text is truncated on that row, possibly with "...".
        drawWrapped(canvas, text, x, y, width, 1, 0, paint);
    }

    public static void drawWrapped(final Canvas canvas, final String text, final float x, final float y,
                                   final int width,
                                   final int maxLines,
                                   final int currentLine,
                                   final Paint paint) {

        // Recursion stops once currentLine reaches maxLines, so with maxLines 3 rows 0, 1 and 2
        // are drawn.
        if (currentLine + 1 > maxLines)
            return;

        final String[] lines = text.split("\\r?\\n");
        final String first = firstLine(lines);
        if (first == null)
            return;

        final float height;
        final String part = first + " ";
        boolean endOfText = false;

        height = lineHeight(paint);

        final float measureText = paint.measureText(part);
        if (measureText < width) {
            canvas.drawText(part, x, y + (currentLine * height), paint);
            if (lines.length == 1) {
                return;
            }
        }

        // endOfText marks the last permitted row, where truncate may add an ellipsis and drawTail
        // stops recursing.
        if (currentLine + 1 < maxLines || lines.length < 1) {
            endOfText = false;
        } else {
            endOfText = true;
        }

        drawEllipsized(canvas, x, y, width, maxLines, currentLine, paint, lines, part, height, endOfText);
    }

    private static void drawTail(final Canvas canvas, final float x, final float y, final int width, final int maxLines, final int currentLine, final Paint paint, final String[] lines, final String part, final boolean endOfText, final int end, final boolean noWSCut, final String truncated) {
        if (!endOfText) {

            // Without a word cut, the leftover starts right after the drawn characters; otherwise
            // it starts after the space at end, dropping that space.
            final String rest = noWSCut
                    ? part.substring(truncated.length())
                    : part.substring(end + 1);
            drawRest(canvas, x, y, width, maxLines, currentLine, paint, lines, rest);
        }
    }

    private static int fitLength(final Paint paint, final String text, final int width) {
        // Tries prefixes from the full text downward, one character shorter each time, and returns
        // the first length that fits. With 6 px per character and width 30, "abcdef" yields 5;
        // when no prefix fits, the result is 1.
        int measured = width + 1;
        final int length = text.length();
        for (int i = 0; measured > width && length > i; i++) {
            final int end2 = length - i;
            measured = (int) paint.measureText(text.substring(0, end2));
            if (measured <= width) {
                return end2;
            }
        }
        return 1;
    }

    public static String fitText(final String text, final Paint paint, final int width) {

        final String part = text.trim();
        String truncated = null;
        // The untrimmed text is measured first and returned unchanged when it is narrower than
        // width.
        final float measureText = paint.measureText(text);
        if (measureText < width) {
            return text;
        }

        // Runs a binary search over prefix length: the step halves, rounding up, each round. A
        // too-wide prefix moves pos back, and a fitting one moves it forward only if one more
        // character still fits; a prefix exactly width - 1 wide ends the search. With three or
        // fewer trimmed characters the loop never runs and null is returned.
        int pos = part.length() / 2;
        int delta = pos;
        int measured = 0;

        while (delta > 1) {

            delta = (int) Math.ceil(0.5D * delta);

            truncated = (part.substring(0, pos));
            measured = (int) paint.measureText(truncated);
            if (measured >= width) {
                pos -= delta;
            } else if (measured < width) {
                if (measured == width - 1) {
                    return truncated;
                } else {
                    final String prepositionStr = part.substring(0, pos + 1);

                    final float measurePrepositionStr = paint.measureText(prepositionStr);
                    if (measurePrepositionStr < width) {
                        pos += delta;
                    }
                }
            }
        }

        // If the last probe was still too wide, fitLength shortens it to fit width - 1.
        if (truncated != null && measured >= width) {
            truncated = truncated.substring(0, fitLength(paint, truncated, width - 1));
        }
        return truncated;
    }

    private static float lineHeight(final Paint paint) {

        final Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative above the baseline, so ascent -28 and descent 7 give a row height of
        // 35.
        return -fm.ascent + fm.descent;
    }

    private static String truncate(final int width, final Paint paint, final String[] lines, final String part, final boolean endOfText, final int end, final int nextSpace, final boolean noWSCut) {

        String truncated = null;

        if (noWSCut) {
            try {
                final String firstStr = part.substring(0, nextSpace);
                truncated = fitText(firstStr, paint, width);
            } catch (Exception e) {
                e.printStackTrace();
                truncated = "";
            }
        } else {
            if (endOfText) {

                final String prepositionStr = part.substring(0, end) + "...";
                final int measuredLastPart = (int) paint.measureText(prepositionStr);

                // On the last row, the cut plus "..." is used when it fits and more source lines
                // follow. Otherwise, when end is at least 3, the whole part is refitted to width
                // minus the ellipsis width before "..." is added.
                if (lines.length > 1 && measuredLastPart < width) {
                    truncated = part.substring(0, end) + "...";
                } else if (end - 3 >= 0) {
                    final int length = fitLength(paint, part, width - (int) paint.measureText("..."));
                    truncated = part.substring(0, length) + "...";
                } else {
                    truncated = part.substring(0, end);
                }
            } else {
                truncated = part.substring(0, end);
            }
        }
        return truncated;
    }

    private static String firstLine(final String[] lines) {

        // Trailing whitespace of the first line is dropped. An empty first line returns null only
        // when it is the only line, so a leading blank line does not stop drawing.
        String first = lines[0].replaceFirst("\\s+$", "");
        if (first.length() == 0 && lines.length < 2)
            return null;

        return first;
    }

    private static String cut(final String part, final int end) {

        if (end != -1)
            return part.substring(0, end);
        else
            return part;
    }

    public static List<String> wrapLines(final Canvas canvas, final String text,
                                         final int width,
                                         final Paint paint) {

        final List<String> lines = new ArrayList<String>();
        if (StringUtil.isBlank(text)) {
            return lines;
        }

        final String[] textParts = text.split("\\r?\\n");
        for (int i = 0; i < textParts.length; i++) {

            // Tabs become four spaces, and spaces come back as tokens, so spacing is kept. A token
            // joins the current line while line + " " + token stays narrower than width; otherwise
            // the line is emitted and the token starts the next one. Each source line adds at
            // least one entry.
            final StringTokenizer lineTokenizer = new StringTokenizer(textParts[i].replace("\t", "    "), " ", true);
            final StringBuffer line = new StringBuffer();
            while (lineTokenizer.hasMoreTokens()) {
                final String token = lineTokenizer.nextToken();

                final float measureLine = paint.measureText(line.toString() + " " + token);
                if (measureLine < width) {
                    line.append(token);
                } else {
                    lines.add(line.toString());
                    line.delete(0, line.length());
                    line.append(token);
                }
            }

            lines.add(line.toString());
        }

        return lines;
    }

    private static void drawEllipsized(final Canvas canvas, final float x, final float y, final int width, final int maxLines, final int currentLine, final Paint paint, final String[] lines, final String part, final float height, final boolean endOfText) {
        String truncated;
        // Spaces are scanned left to right, and end becomes the last space whose preceding text
        // fits. For example, "hello big world " with room for "hello big" gives end 9, draws
        // "hello big" and leaves "world ". On the last row an overflowing word sets end from
        // fitLength instead.
        int space = part.indexOf(' ');
        int measured = 0;
        int end = -1;

        while (measured < width && space >= 0) {
            final String firstStr = cut(part, space);
            measured = (int) paint.measureText(firstStr);
            if (measured < width) {
                end = space;
                space = part.indexOf(' ', end + 1);
            } else {
                if (endOfText) {
                    end = fitLength(paint, firstStr, width);
                }
            }
        }

        // noWSCut holds when no cut point was found, which sends truncate to character-level
        // fitting.
        final boolean noWSCut = end == -1;
        truncated = truncate(width, paint, lines, part, endOfText, end, space, noWSCut);
        if (truncated == null) {
            truncated = "";
        }

        canvas.drawText(truncated, x, y + (currentLine * height), paint);

        drawTail(canvas, x, y, width, maxLines, currentLine, paint, lines, part, endOfText, end, noWSCut, truncated);
    }
}
