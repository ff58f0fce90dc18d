/*
 * Mirrors substitute assignments from dated cover plans into the school's cover history and keeps
 * both sides in step. Records are matched through key(); a record's completed flag marks the class
 * as taken. Untaken records are removed whenever their plan is removed or rebuilt, while completed
 * ones are kept.
 */
package com.ixmerel.schoolroutine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CoverHistory {
    private CoverHistory() {}

    public static void sync(Model.School s, Model.CoverDay day) {
        Set<String> visible = new HashSet<>();
        List<Model.CoverRecord> before = new ArrayList<>(s.coverHistory);
        for (var c : day.covers) {
            // Unassigned covers produce no history record.
            if (c.substituteId.isEmpty()) continue;
            if (c.completed && java.time.LocalDate.parse(day.date).isAfter(java.time.LocalDate.now())) {
                // Puts back the records already replaced, so a refused plan leaves the history as it was.
                s.coverHistory = before;
                throw new IllegalArgumentException("A future provisional class cannot be marked as taken.");
            }
            var r = new Model.CoverRecord();
            r.date = day.date;
            r.schoolClass = c.schoolClass;
            r.subject = c.subject;
            r.period = c.period;
            r.originalTeacherId = c.originalTeacherId;
            var original = s.teacher(c.originalTeacherId);
            var substitute = s.teacher(c.substituteId);
            r.originalName = original == null ? "Unknown" : original.name;
            r.teacherId = c.substituteId;
            r.teacherName = substitute == null ? "Unknown" : substitute.name;
            r.completed = c.completed;
            visible.add(r.key());
            // Replaces any record with the same key, so re-syncing a plan never duplicates
            // entries.
            s.coverHistory.removeIf(old -> old.key().equals(r.key()));
            s.coverHistory.add(r);
        }
        // Drop untaken records of this date that the plan no longer lists.
        s.coverHistory.removeIf(old -> old.date.equals(day.date) && !old.completed && !visible.contains(old.key()));
    }

    public static void invalidatePlans(Model.School s) {
        s.coverDays.clear();
        var today = java.time.LocalDate.now().toString();
        // ISO date strings sort in date order, so this removes untaken records dated today or
        // later; completed and past records stay.
        s.coverHistory.removeIf(r -> !r.completed && r.date.compareTo(today) >= 0);
    }

    public static void deletePlan(Model.School s, String date) {
        s.coverDays.removeIf(d -> d.date.equals(date));
        s.coverHistory.removeIf(r -> r.date.equals(date) && !r.completed);
    }

    /**
     * Only marking as taken is refused for future dates; clearing the flag is always allowed. The
     * first record with the key is updated, and the method returns right after it.
     */
    public static void setCompleted(Model.School s, String key, boolean completed) {
        for (var r : s.coverHistory) if (r.key().equals(key)) {
            if (completed && java.time.LocalDate.parse(r.date).isAfter(java.time.LocalDate.now()))
                throw new IllegalArgumentException("A future class cannot be marked as taken.");
            r.completed = completed;
            // Copies the flag onto the matching cover in the plan for the same date, matched by
            // class, period and substitute, so the plan and the history agree.
            for (var d : s.coverDays) if (d.date.equals(r.date))
                for (var c : d.covers) if (c.schoolClass.equals(r.schoolClass) &&
                        c.period == r.period && c.substituteId.equals(r.teacherId))
                    c.completed = completed;
            return;
        }
        throw new IllegalArgumentException("Record no longer exists.");
    }
}
