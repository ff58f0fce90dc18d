/*
 * Lays out a provisional cover report as landscape pages 842 by 595 points on a
 * WallLayout.Surface. Every page carries the school header, and the last page's footer is written
 * by the final finish(). render() prints a totals line and then three tables: teacher ranking,
 * per-class breakdown, and every period record with its status. The cursor y, the page count and
 * the current section title are shared by page(), table() and draw(). Each out.start in page() is
 * matched by out.end in finish(), which page() calls for the previous page before opening a new
 * one.
 */
package com.ixmerel.schoolroutine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Paging only; every substitute assignment and every assignment status remains explicit. */
public final class CoverReportLayout {
    private final Model.School school; private final ProvisionalReport report; private final WallLayout.Surface out;
    /**
     * y is the top of the next thing to draw, pages counts started pages for the footer, and
     * section names the table being drawn so a continuation heading can repeat it.
     */
    private float y; private int pages; private String section="";
    /**
     * Rows must end above BOTTOM, and the footer sits below it at 578.
     */
    private static final float LEFT=30, RIGHT=812, BOTTOM=558;

    public CoverReportLayout(Model.School school, ProvisionalReport report, WallLayout.Surface out){this.school=school; this.report=report; this.out=out;}

    private void page(){
        if(pages>0)finish(); out.start(842,595); pages++;
        // The title shrinks to fit 782 points, capped at size 18; a title measuring 60 at size 1
        // gets 782/60 ≈ 13. The .01 floor avoids dividing by zero on an empty title.
        String title=school.name; text(title,LEFT,31,Math.min(18,782f/Math.max(.01f,out.measure(title,1f,true))),true);
        text("Provisional class report",LEFT,53,14,true); text(report.range(),LEFT,72,11,false); text(report.criterion(),LEFT,89,10,false); out.line(LEFT,100,RIGHT,100,1); y=114;
    }
    private void finish(){ text("SchoolRoutine · Page "+pages,LEFT,578,8,false); out.end(); }

    public void render(){
        page();
        // Unconfirmed is derived as assigned minus taken, e.g. 12 assigned and 9 taken gives 3.
        text("Taken: "+report.taken+"    Assigned: "+report.assigned+"    Unconfirmed: "+(report.assigned-report.taken),LEFT,y,11,true);y+=25;
        List<List<String>>r=new ArrayList<>(); int rank=1;
        // Rank follows list order, so report.teachers is printed in the order it arrives, and the
        // ranked count depends on report.takenOnly.
        for(ProvisionalReport.TeacherRow t:report.teachers) r.add(Arrays.asList(""+rank++,t.name,""+t.counts.value(report.takenOnly),""+t.counts.taken,""+t.counts.assigned,""+t.counts.pending()));
        table("Teacher ranking",new String[]{"Rank","Teacher","Ranked count","Taken","Assigned","Unconfirmed"},new float[]{45,277,115,90,105,150},r);
        r=new ArrayList<>();
        for(ProvisionalReport.TeacherRow t:report.teachers)for(Map.Entry<String,ProvisionalReport.Counts> e:t.classes.entrySet()){ProvisionalReport.Counts c=e.getValue();r.add(Arrays.asList(t.name,e.getKey(),""+c.value(report.takenOnly),""+c.taken,""+c.assigned,""+c.pending()));}
        table("Breakdown by class",new String[]{"Teacher","Class","Ranked count","Taken","Assigned","Unconfirmed"},new float[]{257,100,100,100,100,125},r);
        r=new ArrayList<>();
        for(Model.CoverRecord c:report.records)r.add(Arrays.asList(c.date,school.print.customDayNames?school.print.dayNames[CoverPlanner.weekday(c.date)]:Model.DAYS[CoverPlanner.weekday(c.date)],""+(c.period+1),c.schoolClass,c.subject,c.teacherName,c.originalName,c.completed?"Taken":"Unconfirmed"));
        table("Period records · all assignments, with status",new String[]{"Date","Day","P","Class","Subject","Substitute","Absent teacher","Status"},new float[]{75,100,27,55,110,155,155,105},r);
        finish();
    }

    /**
     * A table needs 70 points for its title, header and a first row, or it moves to a new page; an
     * empty table prints a notice under its header instead of rows.
     */
    private void table(String name,String[]h,float[]w,List<List<String>>rows){ section=name; if(y+70>BOTTOM)page(); text(name,LEFT,y,12,true); y+=12; draw(Arrays.asList(h),w,true); if(rows.isEmpty()){text("No records in this date range.",LEFT,y+17,10,false);y+=36;return;}
        // Each row's height is measured before drawing, so a row is never split; on overflow the
        // new page repeats the section title with "(continued)" and the header.
        for(List<String>row:rows){float rh=height(row,w,10);if(y+rh>BOTTOM){page();text(section+" (continued)",LEFT,y,12,true);y+=12;draw(Arrays.asList(h),w,true);} draw(row,w,false);} y+=22; }
    /**
     * Rows are at least 27 points; each wrapped line adds 13 plus 12 of padding, so a three-line
     * cell makes the row 51. An empty cell wraps to no lines and still counts as one.
     */
    private float height(List<String>cells,float[]w,float size){int need=1;for(int i=0;i<cells.size();i++)need=Math.max(need,wrap(cells.get(i),w[i]-10,size,false).size());return Math.max(27,need*13+12);}
    /**
     * Each cell draws its top, bottom and left borders, and the closing right border follows the
     * loop; text sits 5 points in, first baseline 15 below the row top.
     */
    private void draw(List<String>cells,float[]w,boolean b){float s=10,h=height(cells,w,s);float x=LEFT;for(int i=0;i<cells.size();i++){out.line(x,y,x+w[i],y,.5f);out.line(x,y+h,x+w[i],y+h,.5f);out.line(x,y,x,y+h,.5f);float ty=y+15;for(String l:wrap(cells.get(i),w[i]-10,s,b)){text(l,x+5,ty,s,b);ty+=13;}x+=w[i];}out.line(x,y,x,y+h,.5f);y+=h;}
    /**
     * The prefix shrinks one character at a time until it fits, never below one character, so the
     * loop always progresses; it then backs up to the last space if one exists past the start.
     */
    private List<String>wrap(String text,float max,float s,boolean b){List<String>lines=new ArrayList<>();String rest=text;while(!rest.isEmpty()){int end=rest.length();while(end>1&&out.measure(rest.substring(0,end),s,b)>max)end--;if(end<rest.length()){int sp=rest.lastIndexOf(' ',end);if(sp>0)end=sp;}lines.add(rest.substring(0,end).trim());rest=rest.substring(end).trim();}return lines;}
    private void text(String s,float x,float baseline,float fs,boolean b){ out.text(s,x,baseline,fs,b); }
}
