/*
 * Counts one teacher's scheduled lessons per weekday index, per class and per subject in a single
 * pass over the lessons.
 */
package com.ixmerel.schoolroutine;

import java.util.LinkedHashMap;
import java.util.Map;

/** Deterministic workload totals for one teacher. */
public final class TeacherStatistics {
    public final String teacherId; public final int[] daily=new int[7]; public final Map<String,int[]> classes=new LinkedHashMap<>(), subjects=new LinkedHashMap<>(); public int total;
    /**
     * Class rows are seeded in school order and subject rows appear in order of first lesson.
     * Every lesson's requirement and class must exist, because both lookups are dereferenced
     * directly.
     */
    public TeacherStatistics(Model.School s,String id){teacherId=id;for(String c:s.classes)classes.put(c,new int[7]);for(Model.Lesson l:s.lessons){Model.Requirement r=s.req(l.requirementId);if(!r.teacherId.equals(id))continue;total++;daily[l.day]++;classes.get(l.schoolClass)[l.day]++;subjects.computeIfAbsent(r.subject,k->new int[7])[l.day]++;}}
    public static int sum(int[] a){int n=0;for(int v:a)n+=v;return n;}
}
