/*
 * The school data that every other part reads and edits: bells, days, classes, teachers, weekly
 * requirements, the placed lessons, print and reminder settings, dated cover plans and cover
 * history. Fields are public and mutable; SchoolStore reads and writes them as JSON, and the
 * defaults here are what a new data folder starts with. Days run Monday = 0 to Sunday = 6, periods
 * from 0, and weekly slots are keyed day * 16 + period.
 */
package com.ixmerel.schoolroutine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Model {
    private Model() {}

    public static final String[] DAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
            "Saturday", "Sunday"};

    /** Minutes after midnight as HH:MM, so 545 gives "09:05". */
    public static String time(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    public static String id() {
        return UUID.randomUUID().toString();
    }

    /** The short label routine cells show: the code when there is one, else the name. */
    public static String teacherLabel(Teacher t) {
        return t.code.isEmpty() ? t.name : t.code;
    }

    public static final class Bell {
        public int start, end;
        public Bell(int start, int end) { this.start = start; this.end = end; }
    }

    public static final class Teacher {
        public String id = id(), name = "", code = "";
        public int[] max = {6, 6, 6, 6, 6, 6, 6};
        /** -1 is no exact target for that day, 0 an off-day. */
        public int[] target = {-1, -1, -1, -1, -1, -1, -1};
        public Set<Integer> blockedPeriods = new LinkedHashSet<>(), blockedSlots = new LinkedHashSet<>();
        /** ARGB; 0 lets TeacherColors generate one. */
        public int color;
        public int maxConsecutive = 2;

        /** The most periods allowed on a day: the exact target when one is set, else the maximum. */
        public int limit(int day) {
            return target[day] >= 0 ? target[day] : max[day];
        }
    }

    public static final class Requirement {
        public String id = id(), schoolClass = "", subject = "", teacherId = "", subjectCode = "";
        public int count = 1, perDay = 1;
        public Set<Integer> allowedPeriods = new LinkedHashSet<>(), blockedPeriods = new LinkedHashSet<>(),
                blockedSlots = new LinkedHashSet<>();
        public boolean avoidLast;

        public Requirement copy() {
            Requirement r = new Requirement();
            r.id = id; r.schoolClass = schoolClass; r.subject = subject; r.teacherId = teacherId;
            r.subjectCode = subjectCode; r.count = count; r.perDay = perDay; r.avoidLast = avoidLast;
            r.allowedPeriods = new LinkedHashSet<>(allowedPeriods);
            r.blockedPeriods = new LinkedHashSet<>(blockedPeriods);
            r.blockedSlots = new LinkedHashSet<>(blockedSlots);
            return r;
        }
    }

    public static final class Lesson {
        public String requirementId, schoolClass;
        public int day, period;
        public boolean locked, relaxed;

        public Lesson(String requirementId, String schoolClass, int day, int period) {
            this.requirementId = requirementId; this.schoolClass = schoolClass;
            this.day = day; this.period = period;
        }

        public Lesson copy() {
            Lesson l = new Lesson(requirementId, schoolClass, day, period);
            l.locked = locked; l.relaxed = relaxed;
            return l;
        }
    }

    public static final class PrintOptions {
        public String paper = "A3", language = "en";
        public boolean showPeriodTimes = true, landscape = true, fitText = true, matrix, splitMatrix = true,
                customDayNames;
        public int matrixRows, subjectSize = 12, mainSize = 16, labelSize = 14, margin = 14;
        public String[] dayNames = DAYS.clone();
    }

    public static final class CoverDay {
        /** ISO date, yyyy-MM-dd. */
        public String date;
        public Set<String> absent = new LinkedHashSet<>();
        public List<Cover> covers = new ArrayList<>();
    }

    public static final class Cover {
        public String schoolClass, subject, originalTeacherId;
        /** Empty while the lesson is uncovered. */
        public String substituteId = "";
        public int period;
        public boolean completed, sequenceException;
    }

    public static final class CoverRecord {
        public String date, schoolClass, subject, originalTeacherId, originalName, teacherId, teacherName;
        public int period;
        public boolean completed;

        /** One record per date, class, period and substitute. */
        public String key() {
            return date + "|" + schoolClass + "|" + period + "|" + teacherId;
        }
    }

    public static final class School {
        public String name = "My School";
        public int[] dayPeriods = {8, 8, 8, 8, 8, 0, 0};
        public Map<String, int[]> classPeriods = new LinkedHashMap<>();
        public int tiffinAfter = 4, tiffinMinutes = 30;
        public boolean avoidRepeatedAdjacent = true;
        /** Eight 40-minute periods from 10:00 with a 30-minute tiffin after the fourth. */
        public List<Bell> bells = new ArrayList<>(Arrays.asList(new Bell(600, 640), new Bell(640, 680),
                new Bell(680, 720), new Bell(720, 760), new Bell(790, 830), new Bell(830, 870),
                new Bell(870, 910), new Bell(910, 950)));
        public List<String> classes = new ArrayList<>(List.of("Class 1"));
        public List<Teacher> teachers = new ArrayList<>();
        public List<Requirement> requirements = new ArrayList<>();
        public List<Lesson> lessons = new ArrayList<>();
        public List<String> subjects = new ArrayList<>();
        /** Keyed by SubjectCatalog.key of the subject name. */
        public Map<String, String> subjectCodes = new LinkedHashMap<>();
        public Set<String> hiddenSubjects = new LinkedHashSet<>();
        public String reminderTeacher = "";
        public boolean reminders, reminderSound = true;
        public int leadMinutes = 5;
        public PrintOptions print = new PrintOptions();
        public List<CoverDay> coverDays = new ArrayList<>();
        public List<CoverRecord> coverHistory = new ArrayList<>();

        public Teacher teacher(String id) {
            for (Teacher t : teachers) if (t.id.equals(id)) return t;
            return null;
        }

        public Requirement req(String id) {
            for (Requirement r : requirements) if (r.id.equals(id)) return r;
            return null;
        }

        /** The class's own count for the day where it has one, else the school's. */
        public int periods(String schoolClass, int day) {
            int[] own = classPeriods.get(schoolClass);
            return own != null ? own[day] : dayPeriods[day];
        }

        public int weeklySlots() {
            int n = 0;
            for (int v : dayPeriods) n += v;
            return n;
        }

        public int weeklySlots(String schoolClass) {
            int n = 0;
            for (int d = 0; d < 7; d++) n += periods(schoolClass, d);
            return n;
        }

        public int totalClassSlots() {
            int n = 0;
            for (String c : classes) n += weeklySlots(c);
            return n;
        }

        public int required() {
            int n = 0;
            for (Requirement r : requirements) n += r.count;
            return n;
        }

        public Lesson at(String schoolClass, int day, int period) {
            for (Lesson l : lessons)
                if (l.day == day && l.period == period && l.schoolClass.equals(schoolClass)) return l;
            return null;
        }
    }
}
