/*
 * Checks and maintains each class's per-day period counts against the school's daily period
 * limits, and answers whether a class meets in a given day and period slot.
 */
package com.ixmerel.schoolroutine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ClassSchedule {
    private ClassSchedule() {}
    /**
     * Collects readable problems instead of stopping at the first one; an empty list means every
     * entry names a known class and has seven counts between 0 and that day's school limit.
     */
    public static List<String> validate(Model.School s) {
        List<String> problems = new ArrayList<>();
        for (var e : s.classPeriods.entrySet()) {
            String schoolClass = e.getKey();
            int[] periods = e.getValue();
            if (!s.classes.contains(schoolClass)) {
                problems.add("Unknown class in daily period settings: " + schoolClass);
                continue;
            }
            if (periods == null || periods.length != 7) {
                problems.add("Class " + schoolClass + ": enter seven daily period counts.");
                continue;
            }
            for (int d = 0; d < 7; d++)
                if (periods[d] < 0 || periods[d] > s.dayPeriods[d])
                    problems.add("Class " + schoolClass + " / " + Model.DAYS[d] +
                            ": periods must be 0–" + s.dayPeriods[d] + ".");
        }
        return problems;
    }

    /**
     * A slot is open only when it lies below both the class's own count and the school-wide count;
     * with 4 class periods and 8 school periods on a day, periods 0–3 are open.
     */
    public static boolean open(Model.School s, String schoolClass, int day, int period) {
        return day >= 0 && day < 7 && period >= 0 &&
                period < s.periods(schoolClass, day) && period < s.dayPeriods[day];
    }

    /**
     * Drops entries for removed classes, then lowers counts in place to the current daily limits,
     * so later validation passes after classes or limits shrink.
     */
    public static void reconcile(Model.School s) {
        s.classPeriods.keySet().retainAll(new HashSet<>(s.classes));
        for (int[] periods : s.classPeriods.values())
            for (int d = 0; d < 7; d++) periods[d] = Math.min(periods[d], s.dayPeriods[d]);
    }
}
