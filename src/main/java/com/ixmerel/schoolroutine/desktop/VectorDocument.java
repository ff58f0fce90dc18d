/*
 * Records drawing calls as a list of pages, each holding filled text outlines and stroked lines,
 * so a layout can be replayed later. start opens a page and adds it to pages at once, text and
 * line append to that open page, and end closes it; start refuses to open a new page while one is
 * still open. Text becomes outline shapes through ScriptFonts using one shared FontRenderContext,
 * so measure and text agree on widths. preview repaints a recorded page into a bitmap scaled to a
 * requested width.
 */
package com.ixmerel.schoolroutine.desktop;

import com.ixmerel.schoolroutine.WallLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Java 2D surface that records pages of shapes and renders page previews. */
public final class VectorDocument implements WallLayout.Surface {
    public static final class Page {
        public final int width, height;
        private final List<Draw> drawing = new ArrayList<>(); 
        Page(int width, int height) { this.width = width; this.height = height; }
        /**
         * Paints a white background, then replays every recorded item in black in recording order,
         * so later items cover earlier ones; fills ignore the stroke, and lines get a fresh
         * BasicStroke of their own width.
         */
        public void paint(Graphics2D g) { g.setColor(Color.WHITE); g.fillRect(0, 0, width, height); g.setColor(Color.BLACK); for (Draw d : drawing) if (d.fill) g.fill(d.s); else { g.setStroke(new BasicStroke(d.stroke)); g.draw(d.s); } }
    }
    /**
     * A recorded shape plus whether it is filled or stroked; text is recorded with fill set and a
     * stroke of 0, which paint never reads.
     */
    private static final class Draw { Shape s; boolean fill; float stroke; Draw(Shape s, boolean f, float w) { this.s = s; fill = f; stroke = w; } }
    public final List<Page> pages = new ArrayList<>(); private Page current;
    /**
     * No transform, with antialiasing and fractional metrics on; measure and text both use it, so
     * a measured advance matches the drawn outline.
     */
    private final FontRenderContext metrics = new FontRenderContext(null, true, true);
    private Font font(float size, boolean bold) { return new Font(Font.DIALOG, bold ? Font.BOLD : Font.PLAIN, 1).deriveFont(size); }
    /**
     * Empty strings return 0 directly instead of being laid out.
     */
    @Override public float measure(String value, float size, boolean bold) { return value.isEmpty() ? 0 : ScriptFonts.layout(value, size, bold, metrics).getAdvance(); }
    /**
     * Callers must call end between pages; the new page joins pages immediately, so a page that is
     * never ended still appears in the list.
     */
    @Override public void start(int w, int h) { if (current != null) throw new IllegalStateException("Finish the current page first."); current = new Page(w, h); pages.add(current); }
    @Override public void end() { current = null; }
    /**
     * The outline is translated so its layout origin sits at (x, y) and stored as a fill; empty
     * text records nothing and does not require an open page.
     */
    @Override public void text(String value, float x, float y, float size, boolean bold) { if (value.isEmpty()) return; requirePage(); Shape outline = ScriptFonts.layout(value, size, bold, metrics).getOutline(AffineTransform.getTranslateInstance(x, y)); current.drawing.add(new Draw(outline, true, 0)); }
    @Override public void line(float x1, float y1, float x2, float y2, float weight) { requirePage(); current.drawing.add(new Draw(new Line2D.Float(x1, y1, x2, y2), false, weight)); }
    private void requirePage() { if (current == null) throw new IllegalStateException("No PDF page is open."); }
    /**
     * Height keeps the page's aspect ratio and is rounded up, e.g. a 595 x 842 page at width 300
     * gives ceil(424.5) = 425 rows; one factor, width / page width, scales both axes. The page
     * index must exist in pages.
     */
    public BufferedImage preview(int page, int width) { Page p = pages.get(page); BufferedImage image = new BufferedImage(width, (int) Math.ceil(width * (double) p.height / p.width), BufferedImage.TYPE_INT_RGB); Graphics2D g = image.createGraphics(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); g.scale(width / (double) p.width, width / (double) p.width); p.paint(g); g.dispose(); return image; }
    public void write(OutputStream stream) throws IOException { throw new IOException("Desktop PDF export is unavailable. Export a JSON backup and use SchoolRoutine for Android."); }
    public void save(Path output) throws IOException { throw new IOException("Desktop PDF saving is unavailable. Export a JSON backup and use SchoolRoutine for Android."); }
    public void print(Component parent) throws PrinterException { throw new PrinterException("Desktop printing is unavailable. Save the PDF in SchoolRoutine for Android and print it there."); }
    private static byte[] bytes(String value) { return value.getBytes(StandardCharsets.ISO_8859_1); }
    /**
     * Locale.ROOT keeps '.' as the decimal point in any default locale, and magnitudes below
     * 0.0005 print as 0 so tiny negatives do not appear as "-0.000".
     */
    private static String number(double value) { return String.format(Locale.ROOT, "%.3f", Math.abs(value) < .0005 ? 0 : value); }
    /**
     * Flips y with y' = height - y to move the origin to the bottom-left, then emits PDF path
     * operators m, l, c and h. A quadratic becomes a cubic with controls at current + 2/3(control
     * - current) and end + 2/3(control - end): from (0,0) with control (3,3) to (6,0) this gives
     * (2,2) and (4,2). x and y track the current point, and a close resets them to the subpath
     * start, because the next quadratic needs them.
     */
    private static void appendPath(StringBuilder out, Shape shape, int height) { PathIterator it = shape.getPathIterator(new AffineTransform(1, 0, 0, -1, 0, height)); double[] c = new double[6]; double x = 0, y = 0, sx = 0, sy = 0; while (!it.isDone()) { switch (it.currentSegment(c)) { case PathIterator.SEG_MOVETO -> { out.append(number(c[0])).append(' ').append(number(c[1])).append(" m\n"); x = sx = c[0]; y = sy = c[1]; } case PathIterator.SEG_LINETO -> { out.append(number(c[0])).append(' ').append(number(c[1])).append(" l\n"); x = c[0]; y = c[1]; } case PathIterator.SEG_QUADTO -> { out.append(number(x + 2 * (c[0] - x) / 3)).append(' ').append(number(y + 2 * (c[1] - y) / 3)).append(' ').append(number(c[2] + 2 * (c[0] - c[2]) / 3)).append(' ').append(number(c[3] + 2 * (c[1] - c[3]) / 3)).append(' ').append(number(c[2])).append(' ').append(number(c[3])).append(" c\n"); x = c[2]; y = c[3]; } case PathIterator.SEG_CUBICTO -> { for (int i = 0; i < 6; i++) out.append(number(c[i])).append(' '); out.append("c\n"); x = c[4]; y = c[5]; } case PathIterator.SEG_CLOSE -> { out.append("h\n"); x = sx; y = sy; } default -> { } } it.next(); } }
}
