/*
 * Swing component that paints its text centred both ways, in one of two modes. By default each
 * newline-separated paragraph is wrapped at the content width. In compact mode each row stays on
 * one line: rows are ellipsized, the font shrinks in half-point steps while the rows overflow the
 * height, and any leftover width overflow is squeezed horizontally. Neither setter calls repaint,
 * so callers trigger it themselves.
 */
package com.ixmerel.schoolroutine.desktop;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/** Wrapped, centered text; optionally one shrunk line per text line. */
public class CenteredText extends JComponent {
    /**
     * text is never null, because setText maps null to an empty string.
     */
    private String text = ""; private boolean compactLines;
    /** Draws every text line on a single line, shrinking and ellipsizing it to fit. */
    public void setCompactLines(boolean lines) { compactLines = lines; }
    public CenteredText() { setOpaque(true); }
    public void setText(String text) { this.text = text == null ? "" : text; }
    public String getText() { return text; }
    @Override protected void paintComponent(Graphics g2) {
        // Painting works on a copy of the Graphics so clip, hints and colour stay local. The copy
        // is disposed on every exit path.
        Graphics2D g = (Graphics2D) g2.create();
        if (isOpaque()) { g.setColor(getBackground()); g.fillRect(0, 0, getWidth(), getHeight()); }
        if (compactLines) { paintCompact(g); g.dispose(); return; }
        // Leaves 2 px padding inside the insets on each side.
        Insets in = getInsets(); int width = getWidth() - in.left - in.right - 4;
        int height = getHeight() - in.top - in.bottom - 4;
        if (text.isEmpty() || width <= 0 || height <= 0) { g.dispose(); return; }
        g.clipRect(in.left + 2, in.top + 2, width, height);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        List<TextLayout> layouts = new ArrayList<>(); float total = 0;
        // The limit of -1 keeps trailing empty paragraphs, so a final newline still adds a blank
        // line. Empty paragraphs become a space, which AttributedString requires.
        for (String paragraph : text.split("\n", -1)) {
            AttributedString as = new AttributedString(paragraph.isEmpty() ? " " : paragraph);
            as.addAttribute(TextAttribute.FONT, getFont());
            LineBreakMeasurer m = new LineBreakMeasurer(as.getIterator(), g.getFontRenderContext());
            while (m.getPosition() < as.getIterator().getEndIndex()) {
                TextLayout l = m.nextLayout(width); if (l == null) break; layouts.add(l);
                total += l.getAscent() + l.getDescent() + l.getLeading();
            }
        }
        // Centres the block vertically. When total exceeds the height, drawing starts at the top
        // and the clip cuts off the bottom.
        float y = in.top + 2 + Math.max(0, (height - total) / 2f);
        g.setColor(getForeground()); for (TextLayout l : layouts) {
            float base = y + l.getAscent();
            l.draw(g, in.left + 2 + (width - l.getAdvance()) / 2f, base);
            y = base + l.getDescent() + l.getLeading();
        }
        g.dispose();
    }

    private void paintCompact(Graphics2D g) {
        if (text.isEmpty()) return;
        // Compact mode uses 1 px padding instead of 2.
        Insets in = getInsets(); float width = getWidth() - in.left - in.right - 2;
        float height = getHeight() - in.top - in.bottom - 2;
        if (width <= 0 || height <= 0) return; g.clipRect(in.left + 1, in.top + 1, (int) width, (int) height);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        String[] rows = text.split("\\n", -1); float fontSize = getFont().getSize2D();
        List<TextLayout> layouts = new ArrayList<>(); float total;
        do {
            // total starts at rows-1 to count the 1 px gap between rows that the draw loop adds.
            layouts.clear(); total = Math.max(0, rows.length - 1);
            Font f = getFont().deriveFont(fontSize);
            for (String row : rows) {
                String clipped = row.isEmpty() ? " " : row;
                // A row is clipped only while its advance exceeds width/0.85 (about 118% of
                // width), because the remaining overflow is later squeezed horizontally. With
                // width 100, clipping stops once the advance is at most about 117.6.
                while (clipped.length() > 1 && new TextLayout(clipped, f, g.getFontRenderContext())
                        .getAdvance() > width / .85f) {
                    // Drops one code point, or two when the row already ends in "…" so the old
                    // ellipsis goes too, then appends "…". Counting code points avoids splitting
                    // surrogate pairs.
                    clipped = clipped.substring(0, clipped.offsetByCodePoints(0,
                            Math.max(0, clipped.codePointCount(0, clipped.length()) - (clipped.endsWith("…") ? 2 : 1)))) + "…";
                    if (clipped.equals("…")) break;
                }
                TextLayout l = new TextLayout(clipped, f, g.getFontRenderContext()); layouts.add(l);
                // Row height is the glyphs' visual bounds rather than ascent plus descent, so rows
                // pack tightly. Each row counts as at least 1 px.
                total += Math.max(1, (float) l.getBounds().getHeight());
            }
        } while (total > height && fontSize > 8 && (fontSize -= .5f) > 0);
        float y = in.top + 1 + Math.max(0, (height - total) / 2f); g.setColor(getForeground());
        for (TextLayout l : layouts) {
            Rectangle2D b = l.getBounds();
            // Scale is at most 1 and applies to x only, fitting the row's advance into width.
            float scale = Math.min(1, width / Math.max(1, l.getAdvance()));
            Graphics2D t = (Graphics2D) g.create();
            // Translating by -b.getY() puts the top of the glyph bounds at y.
            t.translate(in.left + 1 + (width - l.getAdvance() * scale) / 2f, y - b.getY());
            t.scale(scale, 1); l.draw(t, 0, 0); t.dispose();
            y += Math.max(1, (float) b.getHeight()) + 1;
        }
    }
}
