/*
 * Draws school timetables as page-coordinate text and line calls on a Surface. render chooses
 * per-class, per-teacher or per-day posters, or a compact matrix with one row per class or
 * teacher. Every page is bracketed by start, which draws the school name and title, and end, which
 * draws the footer and closes the page. All text goes through block, which wraps with wrap and,
 * when fitText is on, shrinks in 10% steps. pageNote is shared state: matrix sets it to the page
 * counter, end appends it to the footer, and it is cleared again afterwards.
 */
package com.ixmerel.schoolroutine;

import java.text.BreakIterator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class WallLayout {
    /**
     * block passes text a y one font size below the top of each line, so y is treated as the
     * baseline; measure must scale with size, because closed() measures at size 1 and multiplies.
     */
    public interface Surface { void start(int width,int height); void end(); float measure(String text,float size,boolean bold); void text(String text,float x,float y,float size,boolean bold); void line(float x1,float y1,float x2,float y2,float width); }
    /**
     * top holds the subject name; bottom holds either the teacher label or the class name,
     * depending on the routine type.
     */
    private static final class Pair { String top,bottom; Pair(String t,String b){top=t;bottom=b;} }
    private final Model.School school; private final Model.PrintOptions options; private final Surface out; private final int width,height; private final float margin; private String pageNote="";
    /**
     * Page size is chosen by paper name, and any unknown name falls back to 842x1191; landscape
     * swaps the two, so A4 landscape gives width 842 and height 595.
     */
    public WallLayout(Model.School s,Model.PrintOptions o,Surface out){school=s;options=o;this.out=out;int[]sz=switch(o.paper){case "A2"->new int[]{1191,1684};case "A1"->new int[]{1684,2384};case "A4"->new int[]{595,842};case "Letter"->new int[]{612,792};default->new int[]{842,1191};};width=o.landscape?sz[1]:sz[0];height=o.landscape?sz[0]:sz[1];margin=o.margin;}
    /**
     * A null lesson yields an empty pair, which pair() draws as a bare box; teacher routines show
     * the class underneath, class routines show the teacher.
     */
    private Pair lesson(Model.Lesson l,boolean teacherRoutine){if(l==null)return new Pair("","");Model.Requirement r=school.req(l.requirementId);return new Pair(SubjectCatalog.printName(school,r),teacherRoutine?l.schoolClass:Model.teacherLabel(school.teacher(r.teacherId)));}

    /**
     * A null selected means everything; the matrix is used only when nothing is selected and the
     * matrix option is set. Day mode compares selected with the day index as text ("0" to "6") and
     * skips days that have no periods.
     */
    public void render(PdfExporter.Mode mode,String selected){ if(mode==PdfExporter.Mode.CLASS){if(selected==null&&options.matrix)matrix(false);else for(String c:school.classes) if(selected==null||selected.equals(c))poster(Languages.text(options.language,"Class")+" "+c,c,null,-1);}else if(mode==PdfExporter.Mode.TEACHER){if(selected==null&&options.matrix)matrix(true);else for(Model.Teacher t:school.teachers) if(selected==null||selected.equals(t.id))poster(t.name,null,t.id,-1);}else for(int d=0;d<7;d++) if(school.dayPeriods[d]>0&&(selected==null||selected.equals(d+"")))poster(dayName(d,false),null,null,d);}
    private float start(String title){return start(title,false);}
    /**
     * Returns the y where content starts: margin + 20 for the name band + titleH + 5. matrix
     * repeats this sum to plan rows before drawing, so the two must change together. With
     * fitTitle, the size comes from all active day names, so every day poster gets the same title
     * size.
     */
    private float start(String title,boolean fitTitle){out.start(width,height);block(school.name,margin,margin,width-2*margin,20,Math.max(10,options.labelSize),false);float titleH=Math.max(34,options.mainSize*1.5f);block(title,margin,margin+20,width-2*margin,titleH,fitTitle?uniformDaySize(width-2*margin,titleH,Math.min(48,options.mainSize*1.7f),true,false):Math.min(48,options.mainSize*1.7f),true);return margin+20+titleH+5;}
    /**
     * With custom names the short flag is ignored, and the same custom name is used in both
     * places.
     */
    private String dayName(int d,boolean shortForm){return options.customDayNames?options.dayNames[d]:Languages.day(options.language,d,shortForm);}
    // Largest size (shrinking by 10% steps) at which every active day name fits the given box.
    private float uniformDaySize(float w,float h,float max,boolean bold,boolean shortForm){if(!options.fitText)return max;float size=max;while(true){boolean fits=true;for(int d=0;d<7;d++)if(school.dayPeriods[d]>0){String[] lines=dayName(d,shortForm).split("\n",-1);if(lines.length*size*1.15f>h){fits=false;break;}for(String line:lines)if(out.measure(line,size,bold)>w){fits=false;break;}if(!fits)break;}if(fits)return size;if(size<=3.1f)throw new IllegalArgumentException("Day names do not fit. Choose larger paper or shorter printed names.");size=Math.max(3,size*.9f);}}
    /**
     * used is the most periods on the filtered day, or on any day. When tiffinAfter is set and no
     * day goes past it, the footer says there is no tiffin: with tiffinAfter 4 and a longest day
     * of 4 periods, that message replaces the bell label.
     */
    private void end(){end(-1,null);} private void end(int filterDay,String className){int used=filterDay>=0?(className==null?school.dayPeriods[filterDay]:school.periods(className,filterDay)):0;if(filterDay<0)for(int d=0;d<7;d++)used=Math.max(used,className==null?school.dayPeriods[d]:school.periods(className,d));String foot=school.tiffinAfter>0&&used<=school.tiffinAfter?"No tiffin after the final period":BellSchedule.label(school);block("SchoolRoutine · "+LocalDate.now()+" · "+foot+pageNote,margin,height-margin-12,width-2*margin,12,8,false);out.end();}

    /**
     * columns is the filtered day's period count, or the weekly maximum taken from class periods
     * when a class is filtered. Day posters have one row per class; the others have one row per
     * active day. Bells are read by column index, so bells must have at least columns entries.
     */
    private void poster(String title,String filterClass,String filterTeacher,int filterDay){pageNote="";float top=start(title,filterDay>=0);float bottom=height-margin-18;int columns=filterDay<0?0:school.dayPeriods[filterDay];if(filterDay<0)for(int d=0;d<7;d++)columns=Math.max(columns,filterClass==null?school.dayPeriods[d]:school.periods(filterClass,d));if(columns==0)throw new IllegalArgumentException("This class has no open periods to print.");List<Integer> activeDays=new ArrayList<>();for(int d=0;d<7;d++)if(school.dayPeriods[d]>0)activeDays.add(d);int rows=filterDay>=0?school.classes.size():activeDays.size();if(rows==0)throw new IllegalArgumentException("No rows to print.");float labelW=(width-2*margin)*.115f,cellW=(width-2*margin-labelW)/columns;float headH=options.showPeriodTimes?Math.max(45,options.labelSize*3.1f):Math.max(28,options.labelSize*1.8f),rowH=(bottom-top-headH)/rows;box(margin,top,labelW,headH,1);for(int c=0;c<columns;c++){float x=margin+labelW+c*cellW;box(x,top,cellW,headH,1);Model.Bell b=school.bells.get(c);block((c+1)+"",x+2,top+3,cellW-4,options.showPeriodTimes?headH*.43f:headH-6,options.labelSize*1.3f,true);if(options.showPeriodTimes)block(Model.time(b.start)+" - "+Model.time(b.end),x+2,top+headH*.45f,cellW-4,headH*.5f,options.labelSize,false);}
        // Teacher posters treat every period within the day's count as open and pick the first
        // lesson at that slot whose requirement names the teacher. Class and day posters use
        // ClassSchedule.open and school.at.
        for(int r=0;r<rows;r++){int day=filterDay>=0?filterDay:activeDays.get(r);String cls=filterDay>=0?school.classes.get(r):filterClass;float y=top+headH+r*rowH;box(margin,y,labelW,rowH,1);block(filterDay>=0?cls:dayName(day,true),margin+3,y+3,labelW-6,rowH-6,filterDay>=0?options.mainSize*1.7f:uniformDaySize(labelW-6,rowH-6,options.mainSize*1.7f,true,true),true);for(int p=0;p<columns;p++){Model.Lesson l=null;boolean open=filterTeacher!=null?p<school.dayPeriods[day]:ClassSchedule.open(school,cls,day,p);if(open){if(filterTeacher!=null){for(Model.Lesson x:school.lessons)if(x.day==day&&x.period==p&&school.req(x.requirementId).teacherId.equals(filterTeacher)){l=x;break;}}else l=school.at(cls,day,p);}if(!open)closed(margin+labelW+p*cellW,y,cellW,rowH);else pair(lesson(l,filterTeacher!=null),margin+labelW+p*cellW,y,cellW,rowH);}}
        // The thick break line is drawn only when it falls inside the grid: with tiffinAfter 4 and
        // 8 columns it sits at the left edge of the fifth column.
        if(school.tiffinAfter>0&&school.tiffinAfter<columns){float breakX=margin+labelW+school.tiffinAfter*cellW;out.line(breakX,top,breakX,bottom,2.2f);}end(filterDay,filterClass);} 

    /**
     * One matrix column: a period on a particular day.
     */
    private static final class Slot { final int day,period; Slot(int day,int period){this.day=day;this.period=period;} }
    // Splits the week's slots into pages of at most limit columns, keeping a day on one page when it fits.
    private List<List<Slot>> columnPages(int limit){List<List<Slot>>pages=new ArrayList<>();List<Slot>cur=new ArrayList<>();for(int d=0;d<7;d++){int n=school.dayPeriods[d];if(n==0)continue;if(n<=limit&&!cur.isEmpty()&&cur.size()+n>limit){pages.add(cur);cur=new ArrayList<>();}for(int p=0;p<n;p++){if(cur.size()==limit){pages.add(cur);cur=new ArrayList<>();}cur.add(new Slot(d,p));}}if(!cur.isEmpty())pages.add(cur);return pages;}
    /**
     * The widest row label at main size plus 12 of padding, at least 80 but never more than a
     * quarter of the printable width; the cap wins if the two conflict.
     */
    private float labelWidth(boolean teacherRows){float w=0;for(int i=0;i<(teacherRows?school.teachers.size():school.classes.size());i++){String s=teacherRows?Model.teacherLabel(school.teachers.get(i)):school.classes.get(i);w=Math.max(w,out.measure(s,options.mainSize,true)+12);}return Math.min((width-2*margin)*.25f,Math.max(80,w));}
    /**
     * Lines are spaced at 1.15 times the size, so two lines at size 10 need 23.
     */
    private float lineHeight(String text,float available,float size,boolean bold){if(text.isEmpty())return 0;List<String>lines=wrap(text,available,size,bold);if(lines==null)throw new IllegalArgumentException("Text is wider than a printable cell. Reduce font size or choose larger paper.");return lines.size()*size*1.15f;}
    /**
     * Inverts pair()'s layout, where the top band is 45% of the height minus 3 and the bottom is
     * 51% minus 2. One subject line at size 10 is 11.5 high, so it needs (11.5+3)/.45 ≈ 32.2. The
     * result is rounded up, plus 1.
     */
    private float requiredRowHeight(boolean teacherRows,float cellW,float labelW){float h=Math.max(30,Math.max((options.subjectSize*1.15f+3)/.45f,(options.mainSize*1.15f+2)/.51f));for(int i=0;i<(teacherRows?school.teachers.size():school.classes.size());i++)h=Math.max(h,lineHeight(teacherRows?Model.teacherLabel(school.teachers.get(i)):school.classes.get(i),labelW-4,options.mainSize,true)+6);for(Model.Lesson l:school.lessons){Pair p=lesson(l,teacherRows);h=Math.max(h,Math.max((lineHeight(p.top,cellW-4,options.subjectSize,false)+3)/.45f,(lineHeight(p.bottom,cellW-4,options.mainSize,true)+2)/.51f));}return(float)Math.ceil(h+1);}    
    /**
     * Only single words matter, since wrap can break between words; "16" stands in for the widest
     * period number.
     */
    private float requiredCellWidth(boolean teacherRows){float w=Math.max(18,out.measure("16",options.labelSize,false)+4);if(options.showPeriodTimes)w=Math.max(w,out.measure("\u201323:59",options.labelSize*.72f,false)+4);for(Model.Lesson l:school.lessons){Pair p=lesson(l,teacherRows);for(String s:p.top.split("\\s+"))w=Math.max(w,out.measure(s,options.subjectSize,false)+4);for(String s:p.bottom.split("\\s+"))w=Math.max(w,out.measure(s,options.mainSize,true)+4);}return w;}

    /**
     * Split mode fits as many columns per page as the widest word allows; otherwise every slot
     * goes on one page. rowChunks is a ceiling division, so 25 rows with at most 10 per page give
     * 3 chunks. minDayWidth is the narrowest span any day gets on any page, so one day-header font
     * fits them all. The local width shadows the page-width field.
     */
    private void matrix(boolean teacherRows){int rows=teacherRows?school.teachers.size():school.classes.size();int scheduleSlots=school.weeklySlots();if(scheduleSlots==0||rows==0)throw new IllegalArgumentException("No routine rows to print.");float labelW=options.splitMatrix?labelWidth(teacherRows):(width-2*margin)*.065f;float gridW=width-2*margin-labelW;List<List<Slot>>pages=columnPages(options.splitMatrix?Math.max(1,(int)Math.floor(gridW/requiredCellWidth(teacherRows))):scheduleSlots);int maxSlots=0;for(List<Slot>p:pages)maxSlots=Math.max(maxSlots,p.size());float cellW=gridW/maxSlots,dayH=Math.max(25,options.labelSize*1.8f),periodH=options.showPeriodTimes?Math.max(44,options.labelSize*3.6f):Math.max(24,options.labelSize*1.7f);float top=margin+20+Math.max(34,options.mainSize*1.5f)+5,bottom=height-margin-18,available=bottom-top-dayH-periodH;int maxRows=rows;if(options.splitMatrix){float worst=requiredRowHeight(teacherRows,cellW,labelW);maxRows=(int)Math.floor(available/worst);if(maxRows<1)throw new IllegalArgumentException("A row does not fit at these font sizes. Reduce fonts or choose larger paper.");}maxRows=Math.max(1,Math.min(rows,Math.min(maxRows,options.matrixRows>0&&options.splitMatrix?options.matrixRows:rows)));int rowChunks=(rows+maxRows-1)/maxRows;int total=rowChunks*pages.size();int page=0;float minDayWidth=Float.MAX_VALUE;for(List<Slot>pageSlots:pages){float width=gridW/pageSlots.size();int s=0;while(s<pageSlots.size()){int d=pageSlots.get(s).day,e=s+1;while(e<pageSlots.size()&&pageSlots.get(e).day==d)e++;minDayWidth=Math.min(minDayWidth,width*(e-s));s=e;}}
             // One shared size for every day header across all pages.
             float dayFont=uniformDaySize(minDayWidth-4,dayH-4,options.labelSize*1.2f,true,false);
             // Slot pages form the outer loop and row chunks the inner one. chunk*rows/rowChunks
             // spreads rows evenly: 25 rows in 3 chunks gives 8, 8 and 9. rowHeight is recomputed
             // so each chunk fills its page.
             for(List<Slot>pageSlots:pages)for(int chunk=0;chunk<rowChunks;chunk++){int rowStart=chunk*rows/rowChunks,rowEnd=(chunk+1)*rows/rowChunks;page++;pageNote=" · Page "+page+"/"+total;float y0=start(teacherRows?Languages.text(options.language,"Teacher routine"):Languages.text(options.language,"Class routine"));float rowHeight=(bottom-y0-dayH-periodH)/(rowEnd-rowStart);float w=gridW/pageSlots.size();box(margin,y0,labelW,dayH+periodH,1);for(int s=0;s<pageSlots.size();){int day=pageSlots.get(s).day,e=s+1;while(e<pageSlots.size()&&pageSlots.get(e).day==day)e++;float x=margin+labelW+s*w,cw=(e-s)*w;box(x,y0,cw,dayH,1.2f);block(dayName(day,false),x+2,y0+2,cw-4,dayH-4,dayFont,true);s=e;}
             // Bells are indexed by period number, not by slot position.
             for(int s=0;s<pageSlots.size();s++){Slot sl=pageSlots.get(s);float x=margin+labelW+s*w;box(x,y0+dayH,w,periodH,.6f);block((sl.period+1)+"",x+1,y0+dayH+1,w-2,options.showPeriodTimes?periodH*.32f:periodH-2,options.labelSize,false);if(options.showPeriodTimes){Model.Bell b=school.bells.get(sl.period);block(Model.time(b.start)+"\n–"+Model.time(b.end),x+1,y0+dayH+periodH*.34f,w-2,periodH*.63f,options.labelSize*.72f,false);}}
             // Teacher rows never show closed cells; class rows mark periods closed for that
             // class.
             for(int row=rowStart;row<rowEnd;row++){String key=teacherRows?school.teachers.get(row).id:school.classes.get(row);float y=y0+dayH+periodH+(row-rowStart)*rowHeight;box(margin,y,labelW,rowHeight,1);block(teacherRows?Model.teacherLabel(school.teachers.get(row)):key,margin+2,y+2,labelW-4,rowHeight-4,options.mainSize,true);for(int s=0;s<pageSlots.size();s++){Slot sl=pageSlots.get(s);Model.Lesson l=teacherRows?school.lessons.stream().filter(x->x.day==sl.day&&x.period==sl.period&&school.req(x.requirementId).teacherId.equals(key)).findFirst().orElse(null):school.at(key,sl.day,sl.period);if(!teacherRows&&!ClassSchedule.open(school,key,sl.day,sl.period))closed(margin+labelW+s*w,y,w,rowHeight);else pair(lesson(l,teacherRows),margin+labelW+s*w,y,w,rowHeight);}}
             // A thin full-height line starts each day; thicker break lines start below the day
             // header, before periods flagged by breakBefore.
             for(int s=0;s<pageSlots.size();s++){Slot sl=pageSlots.get(s);float x=margin+labelW+s*w;if(s==0||pageSlots.get(s-1).day!=sl.day)out.line(x,y0,x,bottom,1.1f);if(sl.period>0&&TeachingRules.breakBefore(school,sl.period))out.line(x,y0+dayH,x,bottom,2.2f);}end();}
        // Cleared so that pages drawn afterwards carry no stale page counter.
        pageNote="";}

    /**
     * "Closed" is measured at size 1 and scaled to fit the cell, capped at 10 and labelSize; below
     * 3 it throws. The width is measured on the English word while the localized label is printed.
     */
    private void closed(float x,float y,float w,float h){box(x,y,w,h,.55f);float fitted=Math.min(Math.min(10,options.labelSize),(w-4)/(out.measure("Closed",1,false)+.05f));if(fitted<3)throw new IllegalArgumentException("Closed-cell labels do not fit. Choose larger paper.");block(Languages.text(options.language,"Closed"),x+2,y+2,w-4,h-4,fitted,false);}    
    /**
     * An empty pair leaves just the border, so unused slots stay blank.
     */
    private void pair(Pair p,float x,float y,float w,float h){box(x,y,w,h,.55f);if(p.top.isEmpty()&&p.bottom.isEmpty())return;block(p.top,x+2,y+2,w-4,h*.45f-3,options.subjectSize,false);block(p.bottom,x+2,y+h*.46f,w-4,h*.51f-2,options.mainSize,true);}
    private void box(float x,float y,float w,float h,float t){out.line(x,y,x+w,y,t);out.line(x,y+h,x+w,y+h,t);out.line(x,y,x,y+h,t);out.line(x+w,y,x+w,y+h,t);}
    // Returns null when a single character is already wider than w.
    private List<String> wrap(String text,float w,float size,boolean bold){List<String>lines=new ArrayList<>();for(String raw:text.split("\n",-1)){String s=raw;while(!s.isEmpty()){int end=s.length();BreakIterator boundaries=BreakIterator.getCharacterInstance(Locale.forLanguageTag(options.language));boundaries.setText(s);while(end>0&&out.measure(s.substring(0,end),size,bold)>w){end=boundaries.preceding(end);if(end==BreakIterator.DONE)end=0;}if(end<1)return null;if(end<s.length()){int space=s.lastIndexOf(' ',end);if(space>0)end=space;}lines.add(s.substring(0,end).trim());s=s.substring(end).trim();}}return lines;}
    /**
     * Starts at size and shrinks by 10% (10, 9, 8.1 and so on), never below 3. The lines are
     * centered vertically and each one horizontally. It throws at once when fitText is off and the
     * first size fails, and once it has shrunk to 3.1 or less.
     */
    private void block(String text,float x,float y,float w,float h,float size,boolean bold){if(text.isEmpty())return;if(w<=0||h<=0)throw new IllegalArgumentException("Paper is too small. Choose a larger paper or smaller font.");for(float fit=size;;fit=Math.max(3,fit*.9f)){List<String>lines=wrap(text,w,fit,bold);if(lines!=null&&lines.size()*fit*1.15f<=h){float yy=y+(h-lines.size()*fit*1.15f)/2+fit;for(String line:lines){out.text(line,x+(w-out.measure(line,fit,bold))/2,yy,fit,bold);yy+=fit*1.15f;}return;}if(!options.fitText||fit<=3.1f)throw new IllegalArgumentException("Text does not fit at the chosen font size. Enable Fit long text, choose larger paper, use short teacher/subject codes or reduce the font.");}}
}
