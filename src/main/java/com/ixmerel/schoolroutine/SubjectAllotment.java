/*
 * Turns a request of weekly periods per teacher for one class and subject into edits on the
 * school's requirement records, working on a copy made by SchoolStore.copy and returning it.
 * forTeacher wraps a single-teacher request. apply checks its inputs, resolves the subject through
 * SubjectCatalog.canonical, and then compares each teacher's requested total with the total of the
 * matching records: equal totals are left alone, zero removes the records, and other values update
 * the one record or add a new one. The period caps and SubjectCatalog.ensure run last.
 */
package com.ixmerel.schoolroutine;

import com.ixmerel.schoolroutine.Model.Requirement;
import com.ixmerel.schoolroutine.Model.School;
import com.ixmerel.schoolroutine.Model.Teacher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Abstracts the practical “class + subject + teacher + weekly periods” task into
 *  editing the underlying per-teacher requirement records. */
public final class SubjectAllotment {
    private SubjectAllotment() {}

    public static List<String> subjects(School s) {
        return SubjectCatalog.choices(s, null);
    }

    /**
     * Teachers not in the map keep their current totals, so only this teacher's allocation can
     * change.
     */
    public static School forTeacher(School source, String teacherId, String className,
                                    String subject, int weeklyPeriods, int maximumPerDay) {
        Map<String, Integer> requested = new LinkedHashMap<>();
        requested.put(teacherId, weeklyPeriods);
        return apply(source, className, subject, requested, maximumPerDay);
    }

    public static School apply(School source, String className, String subject,
                               Map<String, Integer> requestedByTeacherId, int maximumPerDay) {
        // The trimmed subject must be 1–120 characters long and the daily limit must be 1–16.
        if (!source.classes.contains(className) || subject.trim().isEmpty()
                || subject.trim().length() > 120 || maximumPerDay < 1 || maximumPerDay > 16)
            throw new IllegalArgumentException("Choose a class, subject and valid daily limit.");
        for (String teacherId : requestedByTeacherId.keySet())
            if (source.teacher(teacherId) == null)
                throw new IllegalArgumentException("Unknown teacher.");
        School s = SchoolStore.copy(source);
        String cleanSubject = SubjectCatalog.canonical(s, subject.trim());
        if (cleanSubject == null)
            throw new IllegalArgumentException("Add this subject in Manage subjects first.");
        // The first record in any class with the same subject serves as a template, and a new
        // record starts as its copy. Its id, class, subject, teacher and daily limit are then
        // overwritten.
        Requirement template = null;
        for (Requirement old : source.requirements)
            if (old.subject.equalsIgnoreCase(cleanSubject)) { template = old; break; }

        for (Teacher teacher : s.teachers) {
            List<Requirement> matched = new ArrayList<>();
            int oldTotal = 0;
            for (Requirement r : s.requirements)
                if (r.schoolClass.equals(className) && r.subject.equalsIgnoreCase(cleanSubject)
                        && r.teacherId.equals(teacher.id)) {
                    matched.add(r);
                    oldTotal += r.count;
                }
            // When a teacher is missing from the map, desired equals oldTotal and the teacher is
            // skipped. If records of 3 and 2 periods exist, requesting 5 changes nothing, 0
            // removes both and 4 throws.
            int desired = requestedByTeacherId.getOrDefault(teacher.id, oldTotal);
            if (desired < 0 || desired > 112)
                throw new IllegalArgumentException(teacher.name + ": enter 0–112 weekly periods.");
            if (desired == oldTotal) continue;
            if (matched.size() > 1 && desired > 0)
                throw new IllegalArgumentException(teacher.name +
                        " has several assignments with separate conditions. Edit those cards individually.");
            if (desired == 0) { s.requirements.removeAll(matched); continue; }
            // An existing single record only has its count changed; maximumPerDay applies only to
            // newly created records.
            Requirement chosen = matched.isEmpty()
                    ? (template == null ? new Requirement() : template.copy()) : matched.get(0);
            if (matched.isEmpty()) {
                // Only new records need the subject to be active, so counts on existing records
                // can still be changed.
                if (!SubjectCatalog.active(s, cleanSubject))
                    throw new IllegalArgumentException(
                            "This subject was removed from the dropdown. Restore it in Manage subjects before making a new allocation.");
                chosen.id = Model.id();
                chosen.schoolClass = className;
                chosen.subject = cleanSubject;
                chosen.teacherId = teacher.id;
                chosen.perDay = maximumPerDay;
                s.requirements.add(chosen);
            }
            chosen.count = desired;
        }
        // Caps both the number of records and the total assigned periods at 1,600.
        if (s.requirements.size() > 1600 || s.required() > 1600)
            throw new IllegalArgumentException("Maximum 1,600 teaching periods.");
        SubjectCatalog.ensure(s);
        return s;
    }
}
