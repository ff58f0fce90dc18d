/*
 * Edits a set of blocked slot keys for seven days, working on a copy of the given set and handing
 * out another copy from value(). Each button changes blocked and then calls refresh, which redraws
 * every cell from the set. Open periods per day come from the school, or from the chosen class
 * when cls is set; cells past that count are disabled, but their keys may stay in the set.
 */
package com.ixmerel.schoolroutine.desktop;

import com.ixmerel.schoolroutine.Model;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Tick/cross weekly availability editor; slots are keyed as day * 16 + period. */
public final class WeeklyGrid extends JPanel {
    private final Model.School school; private final Set<Integer> blocked; private final Map<Integer, JButton> cells = new HashMap<>(); private String cls;
    /**
     * Eight rows: the header row plus one per day; the extra column holds the day buttons.
     */
    public WeeklyGrid(Model.School school, Set<Integer> blocked, String cls) { super(new BorderLayout(5,5)); this.school=school; this.cls=cls; this.blocked=new LinkedHashSet<>(blocked); JPanel grid=new JPanel(new GridLayout(8,school.bells.size()+1,2,2)); grid.add(new JLabel("Day / period"));
        // Toggles a whole period column: if every open cell in it is already blocked they are all
        // unblocked, otherwise all are blocked. Days where this period is closed are skipped, so
        // if Mon P3 is blocked and Tue P3 is not, a click blocks both.
        for(int p=0;p<school.bells.size();p++){final int period=p; grid.add(DesktopUi.button("P"+(p+1),()->{boolean all=true;for(int d=0;d<7;d++)if(period<count(d)&&!this.blocked.contains(d*16+period))all=false;for(int d=0;d<7;d++)if(period<count(d)){if(all)this.blocked.remove(d*16+period);else this.blocked.add(d*16+period);} refresh();}));} 
        // Day buttons use the same rule across that day's open periods. A cell click toggles,
        // because remove returns false when the key is absent and add then runs.
        for(int d=0;d<7;d++){final int day=d; grid.add(DesktopUi.button(Model.DAYS[d].substring(0,3),()->{boolean all=true;for(int p=0;p<count(day);p++)if(!this.blocked.contains(day*16+p))all=false;for(int p=0;p<count(day);p++)if(all)this.blocked.remove(day*16+p);else this.blocked.add(day*16+p);refresh();})); for(int p=0;p<school.bells.size();p++){final int cell=d*16+p; JButton b=DesktopUi.button("",()->{if(!this.blocked.remove(cell))this.blocked.add(cell);refresh();}); b.setPreferredSize(new Dimension(52,36)); cells.put(cell,b); grid.add(b);} }
        add(DesktopUi.note("Weekly availability: green tick allows a slot, red cross restricts it. Closed class/school slots are grey. Teacher off-days and class end times are always mandatory."),BorderLayout.NORTH); add(new JScrollPane(grid),BorderLayout.CENTER);
        // "Block all" covers only open periods, while "First period only" blocks periods 1–15 on
        // every day, closed or not; "Block last periods" adds each day's last open period and
        // skips days with none.
        JPanel tools=DesktopUi.row(DesktopUi.button("Allow all",()->{this.blocked.clear();refresh();}),DesktopUi.button("Block all",()->{for(int d=0;d<7;d++)for(int p=0;p<count(d);p++)this.blocked.add(d*16+p);refresh();}),DesktopUi.button("First period only",()->{this.blocked.clear();for(int d=0;d<7;d++)for(int p=1;p<16;p++)this.blocked.add(d*16+p);refresh();}),DesktopUi.button("Block last periods",()->{for(int d=0;d<7;d++)if(count(d)>0)this.blocked.add(d*16+count(d)-1);refresh();})); add(tools,BorderLayout.SOUTH); setPreferredSize(new Dimension(Math.max(600,70+school.bells.size()*60),410)); refresh(); }
    /**
     * setClass redraws so cells closed for the new class turn grey, but keys already blocked for
     * them remain in the set.
     */
    private int count(int day){return cls==null?school.dayPeriods[day]:school.periods(cls,day);} public void setClass(String value){cls=value;refresh();} public Set<Integer> value(){return new LinkedHashSet<>(blocked);}
    /**
     * Splits each key back into day and period, e.g. 35 gives day 2 and period 3, shown as P4;
     * closed cells are disabled and show a dash on grey whatever the set holds.
     */
    private void refresh(){for(Map.Entry<Integer,JButton> entry:cells.entrySet()){int day=entry.getKey()/16,period=entry.getKey()%16;boolean enabled=period<count(day),allowed=!blocked.contains(entry.getKey());JButton b=entry.getValue();b.setEnabled(enabled);b.setText(!enabled?"–":allowed?"✔":"✖");b.setBackground(!enabled?new Color(225,231,228):allowed?new Color(219,244,229):new Color(255,220,218));b.setForeground(allowed?new Color(20,111,65):new Color(165,35,35));b.setOpaque(true);b.setToolTipText(Model.DAYS[day]+" P"+(period+1)+(enabled?(allowed?": allowed":": restricted"):": closed"));}}
}
