/*
 * Aggregates one class's weekly lessons into per-day totals, per-teacher and per-subject day
 * arrays, the class's slot capacity, and the periods left free.
 */
package com.ixmerel.schoolroutine;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ClassStatistics {
    public final String schoolClass;
    public final int[] daily = new int[7], capacity = new int[7], free = new int[7];
    public final Map<String, int[]> teachers = new LinkedHashMap<>();
    public final Map<String, int[]> subjects = new LinkedHashMap<>();
    public int total, allotted, slots, freeTotal;

    public ClassStatistics(Model.School s, String schoolClass) {
        if (!s.classes.contains(schoolClass)) throw new IllegalArgumentException("Unknown class: " + schoolClass);
        this.schoolClass = schoolClass;
        for (int d = 0; d < 7; d++) {
            capacity[d] = s.periods(schoolClass, d);
            slots += capacity[d];
        }
        // Allotted sums the requirement counts for the class, while total counts the lessons
        // actually placed, so the two can be compared.
        for (var r : s.requirements) if (schoolClass.equals(r.schoolClass)) allotted += r.count;
        for (var l : s.lessons) {
            if (!schoolClass.equals(l.schoolClass)) continue;
            var r = s.req(l.requirementId);
            // Lessons whose requirement cannot be found are left out of every count.
            if (r == null) continue;
            total++;
            daily[l.day]++;
            teachers.computeIfAbsent(r.teacherId, k -> new int[7])[l.day]++;
            subjects.computeIfAbsent(r.subject, k -> new int[7])[l.day]++;
        }
        for (int d = 0; d < 7; d++) {
            // Clamped at zero, so an overfull day (7 lessons in 6 slots) shows 0 free rather than
            // -1.
            free[d] = Math.max(0, capacity[d] - daily[d]);
            freeTotal += free[d];
        }
    }
}
