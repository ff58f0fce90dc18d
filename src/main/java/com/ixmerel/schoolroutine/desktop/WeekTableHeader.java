/*
 * Paints a two-band table header: a dark band per day spanning that day's adjacent columns and
 * showing the day name, and under it one cell per column labelled with its 1-based period. slots
 * holds {day, period} for each column index; groups merges runs of equal day into column ranges,
 * which paintComponent walks, and the tooltips read the same slots.
 */
package com.ixmerel.schoolroutine.desktop;

import com.ixmerel.schoolroutine.Model;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/** Two-row weekly timetable header: day names above period numbers. */
public final class WeekTableHeader extends JTableHeader {
    public static final int DAY_HEIGHT = 28, PERIOD_HEIGHT = 27; private final List<int[]> slots;
    public WeekTableHeader(TableColumnModel model, List<int[]> slots) { super(model); this.slots=slots; setReorderingAllowed(false); setResizingAllowed(true); setFont(new Font(Font.DIALOG, Font.BOLD,13)); }
    public static final class DayGroup { public final int day, firstColumn, lastColumn; DayGroup(int day,int first,int last){this.day=day;firstColumn=first;lastColumn=last;} }
    /**
     * Only adjacent columns merge, so day values 0,0,1,1,1,0 give groups (0, 0–1), (1, 2–4) and
     * (0, 5–5); empty slots give an empty list.
     */
    public List<DayGroup> groups(){ List<DayGroup> out=new ArrayList<>(); for(int i=0;i<slots.size();){int j=i+1; while(j<slots.size()&&slots.get(j)[0]==slots.get(i)[0])j++; out.add(new DayGroup(slots.get(i)[0],i,j-1)); i=j;} return out; }
    @Override public Dimension getPreferredSize(){ return new Dimension(getColumnModel().getTotalColumnWidth(),DAY_HEIGHT+PERIOD_HEIGHT);} 
    @Override protected void paintComponent(Graphics graphics){ Graphics2D g=(Graphics2D)graphics.create(); g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON); g.setColor(new Color(230,239,234)); g.fillRect(0,0,getWidth(),getHeight());
        // Stops at the first group reaching past the column model's count; the band runs from the
        // first column's left edge to the last column's right edge, so it follows resized columns.
        for(DayGroup group:groups()){ if(group.lastColumn>=getColumnModel().getColumnCount())break; Rectangle first=getHeaderRect(group.firstColumn), last=getHeaderRect(group.lastColumn); int x=first.x,w=last.x+last.width-x; g.setColor(DesktopUi.INK); g.fillRect(x,0,w,DAY_HEIGHT); centre(g,Model.DAYS[group.day],new Rectangle(x,0,w,DAY_HEIGHT),getFont(),Color.WHITE); g.setColor(Color.WHITE); g.drawLine(x+w-1,0,x+w-1,DAY_HEIGHT-1);
            // Label size is a third of the column width clamped to 9–13, e.g. width 30 gives 10
            // and width 60 gives 13; max(0, …) keeps a zero-width column from getting a negative
            // rectangle.
            for(int column=group.firstColumn;column<=group.lastColumn;column++){ Rectangle r=getHeaderRect(column), p=new Rectangle(r.x,DAY_HEIGHT,r.width,PERIOD_HEIGHT); int font=Math.max(9,Math.min(13,r.width/3)); centre(g,"P"+(slots.get(column)[1]+1),p,getFont().deriveFont((float)font),DesktopUi.INK); g.setColor(new Color(155,174,167)); g.drawRect(p.x,p.y,Math.max(0,p.width-1),p.height-1);}
            g.setColor(DesktopUi.INK); g.drawLine(x,DAY_HEIGHT,x,getHeight()-1);}
        g.dispose(); }
    /**
     * Draws on a copy clipped to r so long text cannot spill into neighbouring cells; the baseline
     * is top + (height − line height) / 2 + ascent, which centres the whole line box vertically.
     */
    private static void centre(Graphics2D g,String text,Rectangle r,Font font,Color color){Graphics2D c=(Graphics2D)g.create(); c.clip(r); c.setFont(font); c.setColor(color); FontMetrics fm=c.getFontMetrics(); c.drawString(text,r.x+(r.width-fm.stringWidth(text))/2,r.y+(r.height-fm.getHeight())/2+fm.getAscent()); c.dispose();}
    /**
     * columnAtPoint returns -1 off the columns, and the slots-size check covers columns with no
     * slot entry.
     */
    @Override public String getToolTipText(MouseEvent e){int i=columnAtPoint(e.getPoint()); return i>=0&&i<slots.size()?Model.DAYS[slots.get(i)[0]]+" · Period "+(slots.get(i)[1]+1):null;}
}
