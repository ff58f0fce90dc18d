/*
 * Finishes a failed or interrupted generation result by choosing which draft to keep and listing
 * every card still unplaced. complete() may first build a greedy draft in a State when weekly
 * checks are pending and the data passes structural(), keeping it only if it holds more cards than
 * the search's partial. It then counts what each requirement still needs, reports locked cards
 * missing from the draft individually, and fills the rest with generic unplaced cards. reason()
 * separately explains one unplaced card from the slots its requirement may use.
 */
package com.ixmerel.schoolroutine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Prepares the optional draft retained by interrupted or unsuccessful generation. */
public final class GenerationPartial {
    private GenerationPartial() {}

    public static void complete(Model.School school, TimetableEngine.Result result, boolean offered, boolean weeklyPending) {
        List<Model.Lesson> retained=new ArrayList<>(result.partial);
        if(weeklyPending&&structural(school)){
            // Greedy fill: locked cards first, then the most constrained requirements, each card
            // going to the lowest-scoring free slot. Kept only if it places more than the search did.
            State s=new State(school,offered); Map<String,Integer>count=new HashMap<>();
            for(Model.Requirement r:school.requirements)count.put(r.id,r.count);
            // Locked cards use up their requirement's count first, and copies are added so the
            // school's own lessons are not changed.
            for(Model.Lesson l:school.lessons)if(l.locked&&count.getOrDefault(l.requirementId,0)>0){count.put(l.requirementId,count.get(l.requirementId)-1);s.add(l.copy());}
            List<Model.Requirement>ordered=new ArrayList<>(school.requirements);
            // Requirements with the fewest allowed slots are placed first.
            ordered.sort(Comparator.comparingInt(r->domain(school,r,offered)));
            for(Model.Requirement r:ordered)for(int k=0;k<count.get(r.id);k++){
                Model.Lesson best=null;int score=Integer.MAX_VALUE;
                for(int d=0;d<7;d++)for(int p=0;p<school.dayPeriods[d];p++){
                    Model.Lesson c=new Model.Lesson(r.id,r.schoolClass,d,p);
                    if(!s.can(c))continue;
                    Model.Teacher t=school.teacher(r.teacherId);int load=s.daily.getOrDefault(t.id+":"+d,0);
                    // Example: one card of this requirement already that day (+100), teacher load
                    // 2 (+10), target 4 (−60), day 1 (+1) scores 51. Slots allowed only by
                    // relaxing restrictions add 1000000, so they win only when nothing else fits;
                    // strict < keeps the earliest tie.
                    int est=(s.subjectDaily.getOrDefault(r.id+":"+d,0)*100)+load*5-Math.max(0,t.target[d]-load)*30+d+(offered&&!Rules.restrictionsAllow(school,r,t,d,p)?1000000:0);
                    if(est<score){score=est;best=c;}
                }
                // A card with no fitting slot is skipped and later reported as unplaced.
                if(best!=null)s.add(best);
            }
            if(s.placed.size()>retained.size())retained=s.placed;
        }
        result.partial=new ArrayList<>(retained);
        Map<String,Integer> remaining=new LinkedHashMap<>();
        for(Model.Requirement r:school.requirements)remaining.put(r.id,Math.max(0,r.count));
        // Each kept card lowers its requirement's remaining count by one, never below zero.
        for(Model.Lesson l:retained)remaining.put(l.requirementId,Math.max(0,remaining.getOrDefault(l.requirementId,0)-1));
        result.unplaced=new ArrayList<>();
        // A locked card that does not fit is reported as unplaced instead of being overwritten or lost.
        for(Model.Lesson l:school.lessons) if(l.locked&&remaining.getOrDefault(l.requirementId,0)>0){
            // A locked card counts as kept only if a locked card of the same requirement sits at
            // the same day and period.
            boolean kept=false; for(Model.Lesson k:retained) if(k.locked&&k.requirementId.equals(l.requirementId)&&k.day==l.day&&k.period==l.period){kept=true;break;}
            // The locked card is reported without a slot, and remaining drops so the generic pass
            // below does not count it twice.
            if(!kept){ Model.Lesson u=l.copy(); u.period=-1; u.day=-1; u.relaxed=false; result.unplaced.add(u); remaining.put(l.requirementId,remaining.get(l.requirementId)-1); }
        }
        // Example: count 4, two kept cards and one missing locked card leaves one generic unplaced
        // card.
        for(Model.Requirement r:school.requirements)for(int k=0;k<remaining.getOrDefault(r.id,0);k++)result.unplaced.add(new Model.Lesson(r.id,r.schoolClass,-1,-1));
        // Whole-week checks run only when the result failed yet every card was placed.
        if(!result.success()&&result.unplaced.isEmpty()&&!retained.isEmpty()){
            List<String> issues=Rules.timetable(school,retained,true);
            if(!issues.isEmpty())result.message=(result.message==null?"The retained draft has all cards, but the complete routine still needs adjustment.":result.message)+"\nPending whole-week checks: "+String.join("; ",issues);
        }
    }

    /**
     * The greedy fill runs only with 1–16 bells, day lengths within the bell count, a valid class
     * schedule, and requirements naming a known teacher and class with count 1–112 and perDay at
     * least 1.
     */
    private static boolean structural(Model.School school){
        if(school.bells.isEmpty()||school.bells.size()>16)return false;
        for(int limit:school.dayPeriods) if(limit<0||limit>school.bells.size())return false;
        if(!ClassSchedule.validate(school).isEmpty())return false;
        for(Model.Requirement r:school.requirements)if(school.teacher(r.teacherId)==null||!school.classes.contains(r.schoolClass)||r.count<1||r.count>112||r.perDay<1)return false;
        return true;
    }
    private static int domain(Model.School school,Model.Requirement r,boolean offered){
        int n=0; Model.Teacher t=school.teacher(r.teacherId);
        for(int day=0;day<7;day++)for(int p=0;p<school.dayPeriods[day];p++) if(Rules.allowed(school,r,t,day,p,offered))n++;
        return n;
    }
    /**
     * Occupancy is keyed by strings: class:day:period, teacher:day:period, teacher:day for load,
     * requirement:day for the per-day count. rows holds each teacher-day's periods, sized to the
     * bell count, for TeachingRules.fits.
     */
    private static final class State{
        Model.School school; boolean offered; List<Model.Lesson>placed=new ArrayList<>(); Set<String>classSlots=new HashSet<>(),teacherSlots=new HashSet<>();
        Map<String,Integer>daily=new HashMap<>(),subjectDaily=new HashMap<>(); Map<String,Model.Requirement[]>rows=new HashMap<>();
        State(Model.School s,boolean o){school=s;offered=o;}
        boolean can(Model.Lesson l){ Model.Requirement r=school.req(l.requirementId); Model.Teacher t=school.teacher(r.teacherId); return Rules.allowed(school,r,t,l.day,l.period,offered)&&!classSlots.contains(l.schoolClass+":"+l.day+":"+l.period)&&!teacherSlots.contains(t.id+":"+l.day+":"+l.period)&&daily.getOrDefault(t.id+":"+l.day,0)<t.limit(l.day)&&subjectDaily.getOrDefault(r.id+":"+l.day,0)<r.perDay&&TeachingRules.fits(school,t,r,l.period,rows.computeIfAbsent(t.id+":"+l.day,x->new Model.Requirement[school.bells.size()])); }
        /**
         * add re-checks can() and changes nothing when it fails; a placed card is marked relaxed
         * when it breaks restrictions under offered.
         */
        boolean add(Model.Lesson l){ if(!can(l))return false; Model.Requirement r=school.req(l.requirementId); Model.Teacher t=school.teacher(r.teacherId); l.relaxed=offered&&!Rules.restrictionsAllow(school,r,t,l.day,l.period); placed.add(l); rows.computeIfAbsent(t.id+":"+l.day,x->new Model.Requirement[school.bells.size()])[l.period]=r; classSlots.add(l.schoolClass+":"+l.day+":"+l.period); teacherSlots.add(t.id+":"+l.day+":"+l.period); daily.put(t.id+":"+l.day,daily.getOrDefault(t.id+":"+l.day,0)+1); subjectDaily.put(r.id+":"+l.day,subjectDaily.getOrDefault(r.id+":"+l.day,0)+1); return true; }
    }

    public static String reason(Model.School school,Model.Lesson l,List<Model.Lesson>placed,boolean offered){
        Model.Requirement r=school.req(l.requirementId); Model.Teacher t=school.teacher(r.teacherId);
        int allowed=0,busyClass=0,busyTeacher=0;
        for(int day=0;day<7;day++)for(int p=0;p<school.dayPeriods[day];p++) if(Rules.allowed(school,r,t,day,p,offered)){
            allowed++; boolean bc=false,bt=false;
            // Flags let a slot count once per category even when several lessons share it, and a
            // slot may be busy for both class and teacher.
            for(Model.Lesson q:placed)if(q.day==day&&q.period==p){ if(q.schoolClass.equals(r.schoolClass))bc=true; if(school.req(q.requirementId).teacherId.equals(t.id))bt=true; }
            if(bc)busyClass++; if(bt)busyTeacher++;
        }
        return "Unplaced "+r.schoolClass+" / "+r.subject+" / "+t.name+".\nAllowed weekly time slots: "+allowed+"; class occupied in "+busyClass+"; teacher occupied in "+busyTeacher+" (categories may overlap).\nClass daily period counts, daily loads, consecutive-period rules, tiffin position, subject daily limits, pinned periods and other pending cards may also prevent placement. A time-limited search does not prove impossibility.";
    }
}
