/*
 * Builds a fixed-width card image for a lesson card and shows it in a borderless, non-focusable
 * popup that trails the pointer during a drag. image() first measures wrapped text lines with a
 * throwaway graphics context, then paints the background, border and centred text into a new ARGB
 * image. show() replaces any earlier window, places it near the pointer and registers a motion
 * listener on the shared default DragSource. hide() must follow every show(), because it alone
 * removes that listener and disposes the window. Both held in w and motion.
 */
package com.ixmerel.schoolroutine.desktop;

import com.ixmerel.schoolroutine.DraftSession;
import com.ixmerel.schoolroutine.Model;
import com.ixmerel.schoolroutine.TeacherColors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/** Raster drag preview window that follows DnD motion. */
final class CardDragPreview {
    private JWindow w;
    private DragSourceMotionListener motion;
    /**
     * The teacher line falls back to "Unknown teacher" when the id does not resolve. The code is
     * appended only when it is non-empty and differs from the name, so name N with code K reads
     * "Teacher: N (K)".
     */
    static BufferedImage image(Model.School s, DraftSession.Card c) {
        Model.Teacher t = s.teacher(c.teacherId);
        String name = t == null ? "Unknown teacher" : t.name;
        if (t != null && !t.code.isEmpty() && !t.code.equals(name)) name += " (" + t.code + ")";
        Model.Requirement r = s.req(c.requirementId);
        String[] lines = { r == null ? "Subject" : r.subject, "Class " + c.schoolClass, "Teacher: " + name };
        int width = 224, inset = 11;
        List<TextLayout> layouts = new ArrayList<>(); List<Float> tops = new ArrayList<>();
        // The 1x1 image exists only to supply a FontRenderContext for measuring. It is disposed
        // once layouts are built.
        Graphics2D meter = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        float y = inset;
        for (int i = 0; i < lines.length; i++) {
            // An empty line becomes a single space because AttributedString rejects attributes on
            // an empty string.
            AttributedString a = new AttributedString(lines[i].isEmpty() ? " " : lines[i]);
            a.addAttribute(TextAttribute.FONT, new Font(Font.DIALOG, i == 0 ? Font.BOLD : Font.PLAIN,
                    i == 0 ? 14 : 12));
            LineBreakMeasurer m = new LineBreakMeasurer(a.getIterator(), meter.getFontRenderContext());
            // Wrap width is 224 - 2*11 = 202 px. Each layout's baseline is stored in tops, y
            // advances by ascent + descent + leading, and each source line is followed by a 4 px
            // gap.
            while (m.getPosition() < a.getIterator().getEndIndex()) {
                TextLayout l = m.nextLayout(width - inset * 2); float top = y + l.getAscent();
                layouts.add(l); tops.add(top); y = top + l.getDescent() + l.getLeading();
            } y += 4;
        }
        meter.dispose();
        // y already holds the 4 px gap after the last line, so subtracting 4 and adding the inset
        // makes the bottom padding equal the top. The height never drops below 82.
        BufferedImage img = new BufferedImage(width, Math.max(82, (int)Math.ceil(y + inset - 4)),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The teacher colour is taken as ARGB, so its alpha channel is kept.
        g.setColor(new Color(TeacherColors.color(s, c.teacherId), true)); g.fillRect(0, 0, width, img.getHeight());
        // Relaxed cards get an amber border instead of ink. Drawing from (1,1) with width-3 keeps
        // the 2 px stroke inside the image.
        g.setStroke(new BasicStroke(2f)); g.setColor(c.relaxed ? new Color(180, 110, 0) : DesktopUi.INK);
        g.drawRect(1, 1, width - 3, img.getHeight() - 3); g.setColor(DesktopUi.INK);
        for (int i = 0; i < layouts.size(); i++) {
            TextLayout l = layouts.get(i); l.draw(g, (width - l.getAdvance()) / 2f, tops.get(i));
        } g.dispose(); return img;
    }
    void show(JComponent anchor, BufferedImage image, Point p) {
        // Calling hide first means a repeated show never leaves an orphan window or a second
        // listener. In a headless environment no window is made at all.
        hide(); if (GraphicsEnvironment.isHeadless()) return;
        w = new JWindow(SwingUtilities.getWindowAncestor(anchor)); w.setName("routine-drag-preview");
        w.setFocusableWindowState(false); w.setAutoRequestFocus(false); w.setType(Window.Type.POPUP);
        w.setContentPane(new JLabel(new ImageIcon(image))); w.pack(); move(p); w.setVisible(true);
        // The drag location is captured in the listener and the move is queued on the event
        // thread.
        motion = event -> { Point q = event.getLocation(); SwingUtilities.invokeLater(() -> move(q)); };
        DragSource.getDefaultDragSource().addDragSourceMotionListener(motion);
    }
    private void move(Point p) {
        // A move queued before hide() can still run afterwards, and w being null turns it into a
        // no-op.
        if (w == null) return;
        // Uses the screen that contains the pointer, falling back to the window's current screen.
        Rectangle bounds = w.getGraphicsConfiguration().getBounds();
        GraphicsDevice[] devs = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (GraphicsDevice d : devs) { Rectangle b = d.getDefaultConfiguration().getBounds();
            if (b.contains(p)) { bounds = b; break; } }
        // The window is offset 18/20 px down-right and flipped to the other side when it would
        // overflow. For example, on a 1920-wide screen with the pointer at x=1800, 1818+224 >
        // 1920, so x becomes 1800-224-18 = 1558.
        int x = p.x + 18, y = p.y + 20;
        if (x + w.getWidth() > bounds.x + bounds.width) x = p.x - w.getWidth() - 18;
        if (y + w.getHeight() > bounds.y + bounds.height) y = p.y - w.getHeight() - 20; w.setLocation(x, y);
    }
    void hide() {
        if (motion != null) { DragSource.getDefaultDragSource().removeDragSourceMotionListener(motion); motion = null; }
        // w is cleared before dispose so any later move sees null.
        if (w != null) { JWindow old = w; w = null; old.dispose(); }
    }
}
