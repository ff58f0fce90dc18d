/*
 * Collects the forbidden day/period slots for teachers and subjects, and checks whether two
 * schools have identical restrictions.
 */
package com.ixmerel.schoolroutine;

import java.util.LinkedHashSet;
import java.util.Set;

public final class WeeklyPolicy {
    private WeeklyPolicy(){}
    // Slots are encoded as day*16+period.
    public static Set<Integer> teacher(Model.Teacher t){Set<Integer>r=new LinkedHashSet<>(t.blockedSlots);for(int d=0;d<7;d++)for(int p:t.blockedPeriods)r.add(d*16+p);return r;}
    /**
     * A period is blocked when it is outside a non-empty allowed list, when it is explicitly
     * blocked, or, with avoidLast, when it is the class's last period that day. Periods run from 0
     * to 15.
     */
    public static Set<Integer> subject(Model.School s,Model.Requirement r){Set<Integer>out=new LinkedHashSet<>(r.blockedSlots);for(int d=0;d<7;d++)for(int p=0;p<16;p++)if((!r.allowedPeriods.isEmpty()&&!r.allowedPeriods.contains(p))||r.blockedPeriods.contains(p)||(r.avoidLast&&s.periods(r.schoolClass,d)>0&&p==s.periods(r.schoolClass,d)-1))out.add(d*16+p);return out;}
    /**
     * Entries are matched by id; the final size check catches extra entries in b.
     */
    public static boolean same(Model.School a,Model.School b){for(Model.Teacher t:a.teachers){Model.Teacher x=b.teacher(t.id);if(x==null||!teacher(t).equals(teacher(x)))return false;}for(Model.Requirement r:a.requirements){Model.Requirement x=b.req(r.id);if(x==null||!subject(a,r).equals(subject(b,x)))return false;}return a.teachers.size()==b.teachers.size()&&a.requirements.size()==b.requirements.size();}
}
