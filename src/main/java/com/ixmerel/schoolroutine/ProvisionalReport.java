/*
 * Builds a one-off summary of cover history between two ISO dates, counting assigned and completed
 * substitutions per teacher, per class within each teacher, and overall. The constructor does all
 * the work in one pass and sorts the results, leaving public lists and totals for a caller to
 * render; criterion and range supply caption text matching the chosen settings.
 */
package com.ixmerel.schoolroutine;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Tallies provisional substitution counts per teacher within a date range. */
public final class ProvisionalReport {
    public static final class Counts {
        public int assigned;
        public int taken;
        public int pending() { return assigned - taken; }
        public int value(boolean onlyTaken) { return onlyTaken ? taken : assigned; }
    }

    public static final class TeacherRow {
        public String id;
        public String name;
        public final Counts counts = new Counts();
        public final Map<String, Counts> classes = new TreeMap<>();
    }

    public final String start;
    public final String end;
    public final boolean takenOnly;
    /**
     * 0 ranks by count descending, 2 by name only, and any other value by count ascending.
     */
    public final int order;
    public final List<TeacherRow> teachers = new ArrayList<>();
    public final List<Model.CoverRecord> records = new ArrayList<>();
    public int assigned;
    public int taken;

    public ProvisionalReport(Model.School school, String start, String end,
                             boolean takenOnly, int order) {
        // Both dates must parse as ISO dates; equal dates are allowed and give a one-day report.
        if (LocalDate.parse(start).isAfter(LocalDate.parse(end))) {
            throw new IllegalArgumentException("Start date must not follow end date.");
        }
        this.start = start;
        this.end = end;
        this.takenOnly = takenOnly;
        this.order = order;
        Map<String, TeacherRow> rows = new LinkedHashMap<>();
        // Current staff are seeded first, so teachers with no covers still appear with zero
        // counts.
        for (Model.Teacher t : school.teachers) {
            TeacherRow row = new TeacherRow();
            row.id = t.id;
            row.name = t.name;
            rows.put(t.id, row);
        }
        for (Model.CoverRecord r : school.coverHistory) {
            // Plain string comparison orders yyyy-MM-dd dates correctly, and both ends are
            // included.
            if (r.date.compareTo(start) < 0 || r.date.compareTo(end) > 0) continue;
            records.add(r);
            TeacherRow row = rows.get(r.teacherId);
            if (row == null) {
                row = new TeacherRow();
                row.id = r.teacherId;
                // History can name teachers no longer on staff; each gets its own row, keyed by
                // the recorded id.
                row.name = r.teacherName + " (former staff)";
                rows.put(r.teacherId, row);
            }
            row.counts.assigned++;
            Counts classCounts = row.classes.computeIfAbsent(r.schoolClass,
                    unused -> new Counts());
            classCounts.assigned++;
            assigned++;
            if (r.completed) {
                row.counts.taken++;
                classCounts.taken++;
                taken++;
            }
        }
        teachers.addAll(rows.values());
        Comparator<TeacherRow> name = Comparator
                .comparing((TeacherRow row) -> row.name.toLowerCase(Locale.ROOT))
                .thenComparing(row -> row.id);
        Comparator<TeacherRow> byCount = Comparator
                .comparingInt((TeacherRow row) -> row.counts.value(takenOnly));
        if (order == 0) byCount = byCount.reversed();
        // Ties fall back to lowercase name, then id. Example: order 0 with takenOnly, where A took
        // 3 and B took 5, puts B first.
        teachers.sort(order == 2 ? name : byCount.thenComparing(name));
        records.sort(Comparator.comparing((Model.CoverRecord r) -> r.date)
                .thenComparingInt(r -> r.period)
                .thenComparing(r -> r.schoolClass));
    }

    public String criterion() {
        return takenOnly
                ? "Ranked count: confirmed taken classes"
                : "Ranked count: all assigned classes (includes unconfirmed)";
    }

    public String range() {
        return start + " to " + end + " (inclusive)";
    }
}
