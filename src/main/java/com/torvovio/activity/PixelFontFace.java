/*
 * Measures, trims, wraps and rasterizes text with a bundled TrueType font at size 12. Widths come
 * from advance, which caches each code point's rounded width. Every text method treats a section
 * sign and the character after it as a zero-width format code: l adds one pixel to each visible
 * glyph, and r or a color code cancels that. trim and wrap use formatAt so that text cut from a
 * styled string keeps the color and styles active at the cut. page draws 256 code points into a 16
 * by 16 grid image.
 */
package com.torvovio.activity;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PixelFontFace {
    static final int HEIGHT = 12;
    static final int CELL = 16;
    static final int PAGE_SIZE = 256;
    static final int PADDING = 2;
    private static final String COLORS = "0123456789abcdef";
    private static final String STYLES = "klmno";
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, false, false);

    final Font font;
    final int ascent;
    private final Map<Integer, Integer> advances = new HashMap<Integer, Integer>();

    /**
     * try-with-resources accepts a null resource, so the null check inside runs and throws.
     * Otherwise the stream is closed even when font creation fails.
     */
    PixelFontFace(InputStream input) throws Exception {
        try (InputStream ignored = input) {
            if (input == null) {
                throw new IllegalStateException("Bundled Fusion Pixel font is missing");
            }
            font = Font.createFont(Font.TRUETYPE_FONT, input).deriveFont(Font.PLAIN, HEIGHT);
        }
        // Measured on a sample that mixes Latin and CJK glyphs, then rounded. page uses it to
        // place each baseline.
        ascent = Math.round(font.getLineMetrics("Ag国", CONTEXT).getAscent());
    }

    boolean supports(int codePoint) {
        return font.canDisplay(codePoint);
    }

    /**
     * Line breaks and control characters take no width. Unsupported code points fall back to 6 for
     * ASCII and 12 otherwise. Every result, fallbacks included, is cached per code point for the
     * life of the object.
     */
    int advance(int codePoint) {
        if (codePoint == '\n' || codePoint == '\r' || Character.isISOControl(codePoint)) {
            return 0;
        }
        Integer cached = advances.get(codePoint);
        if (cached != null) {
            return cached;
        }
        int value;
        if (supports(codePoint)) {
            value = (int) Math.round(font.getStringBounds(new String(Character.toChars(codePoint)), CONTEXT).getWidth());
        } else {
            value = codePoint < 128 ? 6 : HEIGHT;
        }
        value = Math.max(0, value);
        advances.put(codePoint, value);
        return value;
    }

    int width(String value) {
        if (value == null) {
            return 0;
        }
        int width = 0;
        int line = 0;
        boolean bold = false;
        for (int index = 0; index < value.length(); ) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint);
            // A section sign at the very end has no code after it, so it is measured as an
            // ordinary glyph.
            if (codePoint == '\u00a7' && index < value.length()) {
                char code = Character.toLowerCase(value.charAt(index++));
                if (code == 'l') {
                    bold = true;
                } else if (code == 'r' || COLORS.indexOf(code) >= 0) {
                    bold = false;
                }
                continue;
            }
            if (codePoint == '\n') {
                width = Math.max(width, line);
                line = 0;
                continue;
            }
            int glyphWidth = advance(codePoint);
            line += glyphWidth + (bold && glyphWidth > 0 ? 1 : 0);
        }
        return Math.max(width, line);
    }

    String trim(String value, int maxWidth, boolean fromEnd) {
        if (value == null || maxWidth <= 0) {
            return "";
        }
        // Records the start and width of each visible glyph, then walks backward, keeping glyphs
        // while they fit; cut ends at the earliest kept start. The codes before cut are replayed
        // through formatAt so the tail renders in the same style. The result is empty when not
        // even the last glyph fits.
        if (fromEnd) {
            List<Integer> starts = new ArrayList<Integer>();
            List<Integer> widths = new ArrayList<Integer>();
            boolean bold = false;
            for (int index = 0; index < value.length(); ) {
                int start = index;
                int codePoint = value.codePointAt(index);
                index += Character.charCount(codePoint);
                if (codePoint == '\u00a7' && index < value.length()) {
                    char code = Character.toLowerCase(value.charAt(index++));
                    if (code == 'l') {
                        bold = true;
                    } else if (code == 'r' || COLORS.indexOf(code) >= 0) {
                        bold = false;
                    }
                } else {
                    int glyphWidth = advance(codePoint);
                    starts.add(start);
                    widths.add(glyphWidth + (bold && glyphWidth > 0 ? 1 : 0));
                }
            }
            int used = 0;
            int cut = value.length();
            for (int index = starts.size() - 1; index >= 0; --index) {
                int glyphWidth = widths.get(index);
                if (used + glyphWidth > maxWidth) {
                    break;
                }
                used += glyphWidth;
                cut = starts.get(index);
            }
            return cut == value.length() ? "" : formatAt(value, cut) + value.substring(cut);
        }
        // Forward mode keeps format codes at no cost and stops at the first line break or at the
        // first glyph that would overflow. With 6-wide glyphs and maxWidth 13, "§lAB" keeps "§lA":
        // bold A costs 7, and B would bring the total to 14.
        int used = 0;
        boolean bold = false;
        int keep = 0;
        while (keep < value.length()) {
            int codePoint = value.codePointAt(keep);
            int next = keep + Character.charCount(codePoint);
            if (codePoint == '\u00a7' && next < value.length()) {
                char code = Character.toLowerCase(value.charAt(next));
                if (code == 'l') {
                    bold = true;
                } else if (code == 'r' || COLORS.indexOf(code) >= 0) {
                    bold = false;
                }
                keep = next + 1;
                continue;
            }
            if (codePoint == '\n' || codePoint == '\r') {
                break;
            }
            int glyphWidth = advance(codePoint);
            if (used + glyphWidth + (bold && glyphWidth > 0 ? 1 : 0) > maxWidth) {
                break;
            }
            used += glyphWidth + (bold && glyphWidth > 0 ? 1 : 0);
            keep = next;
        }
        return value.substring(0, keep);
    }

    /**
     * Replays the codes that lie before end. A color replaces the color and clears styles, r
     * clears both, and each style from klmno is added once. For "§a§lHi" with end 4 the result is
     * "§a§l". A section sign at end - 1 is skipped because its code lies past end.
     */
    static String formatAt(String value, int end) {
        String color = "";
        String styles = "";
        for (int index = 0; index + 1 < Math.min(end, value.length()); ++index) {
            if (value.charAt(index) != '\u00a7') {
                continue;
            }
            char code = Character.toLowerCase(value.charAt(++index));
            if (COLORS.indexOf(code) >= 0) {
                color = "\u00a7" + code;
                styles = "";
            } else if (code == 'r') {
                color = "";
                styles = "";
            } else if (STYLES.indexOf(code) >= 0 && styles.indexOf(code) < 0) {
                styles += "\u00a7" + code;
            }
        }
        return color + styles;
    }

    /**
     * Splits on newlines, keeping empty and trailing lines. Each line then repeatedly takes the
     * longest prefix that trim allows, backing up to the last space when the line was cut short.
     */
    List<String> wrap(String value, int maxWidth) {
        List<String> lines = new ArrayList<String>();
        if (value == null) {
            return lines;
        }
        for (String source : value.split("\n", -1)) {
            if (source.isEmpty()) {
                lines.add("");
                continue;
            }
            while (!source.isEmpty()) {
                String attempt = trim(source, Math.max(1, maxWidth), false);
                int length = attempt.length();
                // A zero-width prefix, either format codes only or nothing because the first glyph
                // is wider than maxWidth, is extended by one code point so the loop always
                // advances.
                if (width(attempt) == 0 && length < source.length()) {
                    length += Character.charCount(source.codePointAt(length));
                } else if (length < source.length()) {
                    int space = attempt.lastIndexOf(' ');
                    // A space at index 0 is ignored here, since breaking there would give an empty
                    // line.
                    if (space > 0) {
                        length = space;
                    }
                }
                if (length == 0) {
                    length = Character.charCount(source.codePointAt(0));
                }
                lines.add(source.substring(0, length));
                if (length >= source.length()) {
                    break;
                }
                // carry the active color and styles over to the next line
                String context = formatAt(source, length);
                String remainder = source.substring(length);
                // Leading spaces of the continuation are dropped, so the space at a break appears
                // on neither line. If nothing remains, no extra line is added.
                while (remainder.startsWith(" ")) {
                    remainder = remainder.substring(1);
                }
                source = remainder.isEmpty() ? "" : context + remainder;
            }
        }
        return lines;
    }

    /**
     * Page n covers code points n*256 to n*256+255, and slot s goes to column s%16 and row s/16.
     * For page 1, slot 17 is code point 273, drawn at x 18 with its baseline at y 18 + ascent.
     */
    BufferedImage page(int page) {
        BufferedImage image = new BufferedImage(CELL * CELL, CELL * CELL, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setFont(font);
        graphics.setColor(Color.WHITE);
        // Antialiasing and fractional metrics are off so that glyphs land on whole pixels.
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        for (int slot = 0; slot < PAGE_SIZE; ++slot) {
            int codePoint = page * PAGE_SIZE + slot;
            // Invalid, control and unsupported code points leave their cell transparent.
            if (!Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint) || !supports(codePoint)) {
                continue;
            }
            graphics.drawString(new String(Character.toChars(codePoint)), (slot % CELL) * CELL + PADDING,
                (slot / CELL) * CELL + PADDING + ascent);
        }
        graphics.dispose();
        return image;
    }
}
