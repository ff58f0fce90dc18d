/*
 * Checks teaching against two rules for each teacher: a cap on consecutive periods, which the
 * tiffin break resets, and optionally no back-to-back periods of the same class and subject. fits
 * tests one candidate period against a teacher's day row. canAdd builds that row from a lesson
 * list, and errors lists every violation in a finished set of lessons. staffingErrors screens
 * three-period windows for too few teachers.
 */
package com.ixmerel.schoolroutine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Validation for formal teacher responsibilities. Consecutive periods are separated only by tiffin.
 */
public final class TeachingRules {
    private TeachingRules(){}

    /** A tiffin break begins immediately before this zero-based period. */
    public static boolean breakBefore(Model.School s,int p){return s.tiffinAfter>0&&p==s.tiffinAfter;}
    /**
     * A null side never matches, so an empty neighbouring period never counts as a repeat.
     */
    public static boolean samePair(Model.Requirement a,Model.Requirement b){return a!=null&&b!=null&&a.schoolClass.equals(b.schoolClass)&&a.subject.trim().equalsIgnoreCase(b.subject.trim());}
    /**
     * busy is the teacher's day, indexed by period and holding the requirement taught there;
     * period p is counted as taught.
     */
    public static boolean fits(Model.School s,Model.Teacher t,Model.Requirement r,int p,Model.Requirement[] busy){
        // Neighbours on opposite sides of tiffin are not adjacent, so a repeat across the break is
        // allowed.
        if(s.avoidRepeatedAdjacent){if(p>0&&!breakBefore(s,p)&&samePair(r,busy[p-1]))return false; if(p+1<busy.length&&!breakBefore(s,p+1)&&samePair(r,busy[p+1]))return false;}
        // A limit at least as long as the day can never be exceeded. Otherwise the run through p
        // is counted outward until an empty period or tiffin: with maxConsecutive 3 and periods 1
        // and 2 busy, p=3 gives c=3 and passes, but if period 4 is also busy then c=4 and it
        // fails.
        if(t.maxConsecutive>=busy.length)return true; int c=1; for(int i=p-1;i>=0&&!breakBefore(s,i+1)&&busy[i]!=null;i--)c++; for(int i=p+1;i<busy.length&&!breakBefore(s,i)&&busy[i]!=null;i++)c++; return c<=t.maxConsecutive;
    }
    /**
     * Lessons with an unknown requirement or a period outside the bell schedule are ignored; a
     * later lesson in the same period overwrites an earlier one.
     */
    public static boolean canAdd(Model.School s,List<Model.Lesson>lessons,Model.Requirement r,int d,int p){Model.Requirement[]row=new Model.Requirement[s.bells.size()];for(Model.Lesson l:lessons){Model.Requirement x=s.req(l.requirementId);if(l.day==d&&x!=null&&x.teacherId.equals(r.teacherId)&&l.period>=0&&l.period<row.length)row[l.period]=x;}return fits(s,s.teacher(r.teacherId),r,p,row);}
    /**
     * Rows are keyed "teacherId:day", and lessons with a missing requirement or teacher, or a day
     * or period out of range, are skipped. The run message is added only when the count reaches
     * exactly maxConsecutive+1, so each run is reported once. Messages use one-based periods and
     * follow teacher order, then day.
     */
    public static List<String> errors(Model.School s,List<Model.Lesson>lessons){List<String>out=new ArrayList<>();Map<String,Model.Requirement[]>rows=new LinkedHashMap<>();for(Model.Lesson l:lessons){Model.Requirement r=s.req(l.requirementId);if(r==null||s.teacher(r.teacherId)==null||l.day<0||l.day>6||l.period<0||l.period>=s.bells.size())continue;rows.computeIfAbsent(r.teacherId+":"+l.day,k->new Model.Requirement[s.bells.size()])[l.period]=r;}for(Model.Teacher t:s.teachers)for(int d=0;d<7;d++){Model.Requirement[]row=rows.get(t.id+":"+d);if(row==null)continue;int c=0;for(int p=0;p<row.length;p++){if(breakBefore(s,p))c=0;if(row[p]==null)c=0;else{c++;if(c==t.maxConsecutive+1)out.add(t.name+": more than "+t.maxConsecutive+" consecutive teaching periods on "+Model.DAYS[d]+" ending at P"+(p+1)+". Tiffin resets the count.");if(s.avoidRepeatedAdjacent&&p>0&&!breakBefore(s,p)&&samePair(row[p-1],row[p]))out.add(t.name+": consecutive "+row[p].schoolClass+" / "+row[p].subject+" periods on "+Model.DAYS[d]+", P"+p+"–P"+(p+1)+".");}}
        }
        return out;
    }

    /**
     * Conservative solvability screening over every three-period window of each day.
     * A failure proves that not enough compatible teachers can cover the lessons that
     * must fall in that window; passing does not guarantee that a complete timetable
     * can be found.
     */
    public static List<String> staffingErrors(Model.School s,boolean ignoreSoftRestrictions){
        List<String> out=new ArrayList<>(); Map<String,List<Model.Requirement>> byTeacher=new HashMap<>();
        for(Model.Requirement r:s.requirements) byTeacher.computeIfAbsent(r.teacherId,k->new ArrayList<>()).add(r);
        // Windows cover periods start to start+2 of each day; days with fewer than three periods
        // are skipped.
        for(int d=0;d<7;d++) for(int start=0;start+2<s.dayPeriods[d];start++){
            int need=0;
            // The lessons that cannot fit in the class's slots outside the window must fall inside
            // it. With 30 lessons, 32 weekly slots and 3 slots in the window, 30-(32-3)=1 lesson
            // is needed there. The window is clamped to the class's own period count that day.
            for(String c:s.classes){ int classLessons=0; for(Model.Requirement r:s.requirements) if(r.schoolClass.equals(c)) classLessons+=r.count; int availableInWindow=Math.max(0,Math.min(s.periods(c,d),start+3)-start); need+=Math.max(0,classLessons-(s.weeklySlots(c)-availableInWindow)); }
            if(need==0) continue;
            int max=0;
            for(Model.Teacher t:s.teachers){
                // Teachers with no requirements or a day limit of zero add nothing.
                List<Model.Requirement> mine=byTeacher.get(t.id); if(mine==null||t.limit(d)==0) continue;
                boolean[] usable=new boolean[s.dayPeriods[d]]; int remaining=0;
                for(Model.Requirement r:mine) remaining+=r.count;
                // A window period is usable if any of the teacher's requirements is allowed there;
                // restrictions are skipped when ignoreSoftRestrictions is set. Periods outside the
                // window stay false.
                for(int p=start;p<start+3;p++) for(Model.Requirement r:mine) if(Rules.allowed(s,r,t,d,p,ignoreSoftRestrictions)){usable[p]=true;break;}
                int cap=capacity(s,usable,t.maxConsecutive);
                // Each teacher contributes the smallest of their total weekly lessons, their day
                // limit, and the most periods capacity allows without exceeding their consecutive
                // limit.
                max+=Math.min(remaining,Math.min(t.limit(d),cap));
            }
            if(max<need) out.add(Model.DAYS[d]+" P"+(start+1)+"–P"+(start+3)+" needs at least "+need+" lessons, but available teachers can cover at most "+max+" under off-days and consecutive-period rules. Revise staff allocations, period counts or tiffin position.");
        }
        return out;
    }

    /** Maximum additional teaching placements this teacher could add around the fixed lessons, disregarding other teachers. */
    public static int additionalCapacity(Model.School s,Model.Teacher teacher,Model.Requirement[] fixed,boolean[] usable){
        // best[r] holds the most added lessons whose current run has length r; -1000 marks an
        // unreachable state.
        int maxRun=Math.min(teacher.maxConsecutive,fixed.length); int[]best=new int[maxRun+1]; Arrays.fill(best,-1000); best[0]=0;
        // At tiffin, all runs end: the best total so far carries into run length 0.
        for(int p=0;p<usable.length;p++){ if(breakBefore(s,p)){int carry=Arrays.stream(best).max().getAsInt(); Arrays.fill(best,-1000); best[0]=carry;} int[]next=new int[maxRun+1]; Arrays.fill(next,-1000);
            // A period can stay untaught only if no lesson is fixed there.
            if(fixed[p]==null) next[0]=Arrays.stream(best).max().getAsInt();
            // A fixed lesson extends the run without adding to the total; a usable free period
            // extends it and adds one. A run already at maxRun cannot extend.
            if(fixed[p]!=null||usable[p]) for(int r=0;r<maxRun;r++) next[r+1]=best[r]+(fixed[p]==null?1:0);
            best=next; }
        return Arrays.stream(best).max().getAsInt();
    }
    /** Most periods that can be taught in the usable slots without exceeding the consecutive-run limit. */
    public static int capacity(Model.School s,boolean[]free,int maxConsecutive){ int[]best=new int[maxConsecutive+1]; Arrays.fill(best,-1000); best[0]=0; for(int p=0;p<free.length;p++){ if(breakBefore(s,p)){int carry=Arrays.stream(best).max().getAsInt(); Arrays.fill(best,-1000); best[0]=carry;} int[] next=new int[maxConsecutive+1]; Arrays.fill(next,-1000); next[0]=Arrays.stream(best).max().getAsInt(); if(free[p]) for(int r=0;r<maxConsecutive;r++) next[r+1]=best[r]+1; best=next;} return Arrays.stream(best).max().getAsInt(); }
}
