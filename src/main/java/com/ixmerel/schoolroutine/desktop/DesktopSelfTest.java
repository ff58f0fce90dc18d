/*
 * Runs an end-to-end desktop check against the bundled example school and writes its artefacts and
 * a pass log into the given output folder. It loads and validates the example, generates a strict
 * timetable, and then reuses that timetable for every later step: persistence and recovery, draft
 * editing, reminders, wall and daywise layouts, cover planning, and report export and transfer.
 * Each assertion goes through a shared counter and log, so the first failure aborts the run with
 * its message. Steps mutate the same school in order, so later checks depend on earlier ones
 * having run.
 */
package com.ixmerel.schoolroutine.desktop;

import com.ixmerel.schoolroutine.CoverHistory;
import com.ixmerel.schoolroutine.CoverPlanner;
import com.ixmerel.schoolroutine.CoverReportLayout;
import com.ixmerel.schoolroutine.CoverReportXlsx;
import com.ixmerel.schoolroutine.DraftSession;
import com.ixmerel.schoolroutine.Model;
import com.ixmerel.schoolroutine.NextReminder;
import com.ixmerel.schoolroutine.PdfExporter;
import com.ixmerel.schoolroutine.ProvisionalReport;
import com.ixmerel.schoolroutine.Rules;
import com.ixmerel.schoolroutine.SchoolStore;
import com.ixmerel.schoolroutine.TeacherColors;
import com.ixmerel.schoolroutine.TimetableEngine;

import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Static-only harness; the log and counter are shared by every call, so two overlapping runs would
 * interleave into one log.
 */
public final class DesktopSelfTest {
    /**
     * Collects one PASS line per successful check and is written to the summary file at the end.
     */
    private static final StringBuilder log = new StringBuilder();
    private static int checks;

    /**
     * Clears the log and counter first so each run reports only its own checks.
     */
    public static void run(Path output) throws Exception { Files.createDirectories(output); log.setLength(0); checks = 0;
        Model.School source;
        // Try-with-resources closes the example stream before any check runs, even if decoding
        // throws.
        try (InputStream input = Files.newInputStream(DesktopFrame.installation().resolve("examples/Mangal_Chandi_High_School_Test.json"))) {
            source = SchoolStore.decode(SchoolStore.readText(input));
        }
        check(source.name.equals("Mangal Chandi High School"), "Android version-6 example imports");
        // Equal lesson demand and class slots means a valid timetable must fill every slot with no
        // spare capacity.
        check(source.required() == 193 && source.totalClassSlots() == 193, "193 weekly lessons and 193 available class slots");
        check(source.tiffinAfter == 3, "Tiffin after P3");
        // Day indexes start at Monday as 0, so index 5 checks the shorter Saturday limit for class
        // V.
        check(source.periods("V", 0) == 5 && source.periods("V", 4) == 5 && source.periods("VI", 0) == 6 && source.periods("V", 5) == 3, "Class-specific daily period limits");
        check(Rules.setup(source).isEmpty(), "Example setup validates");
        long started = System.nanoTime();
        // Allows up to 30,000 ms, passes a cancel supplier that never cancels, and asks for strict
        // mode; elapsed time is converted from nanoseconds to milliseconds for the log.
        TimetableEngine.Result generated = new TimetableEngine().generate(source, 30_000L, () -> false, TimetableEngine.Mode.STRICT);
        long elapsed = (System.nanoTime() - started) / 1_000_000L;
        check(generated.success(), "Strict generation completes in " + elapsed + " ms: " + generated.message);
        // Every later step works on this generated timetable, not on the imported lessons.
        source.lessons = generated.lessons;
        check(source.lessons.size() == 193 && Rules.timetable(source, source.lessons, true).isEmpty(), "All 193 lessons validate without conflicts");
        // For each class and day, every lesson must fall below that day's limit and the count must
        // equal the limit. For example, if class V has 5 periods on day 0, exactly five lessons
        // must sit in P1 to P5, so there are no gaps.
        for (String schoolClass : source.classes) for (int day = 0; day < 7; day++) { int count = 0; for (Model.Lesson lesson : source.lessons) if (lesson.day == day && lesson.schoolClass.equals(schoolClass)) { count++; check(lesson.period < source.periods(schoolClass, day), "Class " + schoolClass + " " + Model.DAYS[day] + " P" + (lesson.period + 1) + " is open"); } check(count == source.periods(schoolClass, day), "Class " + schoolClass + " / " + Model.DAYS[day] + " has " + count + " periods"); }
        // Matches on either code or name, so the two teachers are found whichever field holds the
        // short label.
        for (Model.Teacher teacher : source.teachers) if (teacher.code.equals("S.P") || teacher.code.equals("A.G") || teacher.name.equals("S.P") || teacher.name.equals("A.G")) {
            check(teacher.limit(5) == 0, teacher.name + " Saturday is a hard off-day");
            check(source.lessons.stream().noneMatch(l -> l.day == 5 && source.req(l.requirementId).teacherId.equals(teacher.id)), teacher.name + " has no Saturday teaching");
        }
        check(DraftSession.sameBaseline(source, SchoolStore.copy(source)), "Android-compatible JSON round trip");
        Path storePath = output.resolve("isolated-store/school.json");
        // Two saves happen so that the store holds an earlier valid version behind the latest one.
        SchoolStore store = new SchoolStore(storePath); store.save(source); Model.School saved = SchoolStore.copy(source); saved.name = "Second save"; store.save(saved); check(store.load().name.equals("Second save"), "Atomic persistence saves and reloads");
        Files.writeString(storePath, "corrupt test input");
        // After the primary is overwritten with non-JSON text, a fresh store must load the earlier
        // saved name and set its recovered flag.
        SchoolStore recovered = new SchoolStore(storePath); check(recovered.load().name.equals(source.name) && recovered.recovered, "Corrupt primary recovers previous valid backup");
        recovered.save(source); check(new SchoolStore(storePath).load().name.equals(source.name), "Recovered store saves safely");
        DraftSession draft = new DraftSession(SchoolStore.copy(source));
        // Records the card's original slot before parking so it can be returned there.
        DraftSession.Card card = draft.cards.get(0); String id = card.id; int oldDay = card.day, oldPeriod = card.period;
        draft.park(id); check(draft.parkedCount() == 1, "Parking tray removes card from routine");
        // Only IllegalArgumentException counts as the expected rejection; if apply succeeds, the
        // IllegalStateException escapes and ends the run.
        try { draft.applied(); throw new IllegalStateException("Parked draft applied"); } catch (IllegalArgumentException ignored) { check(true, "Apply rejects unplaced cards"); }
        draft.move(id, false, card.schoolClass, oldDay, oldPeriod); check(draft.parkedCount() == 0 && draft.conflicts().isEmpty(), "Parked card can return to original slot");
        check(draft.undo() && draft.parkedCount() == 1, "Draft undo restores parked state");
        // Serialises the draft and reads it back against the source, so the parked card must
        // survive a restart alongside the other cards.
        DraftSession reopened = DraftSession.read(draft.json().toString(), source); check(reopened.parkedCount() == 1 && reopened.cards.size() == 193, "Draft restart preserves all 193 cards");
        // The undo at the previous check already reverted the move, so this second undo reverts
        // the park and puts the card back in place, which lets apply succeed.
        draft.undo();
        Model.School applied = draft.applied(); check(applied.lessons.size() == 193, "Apply validates completed draft");
        // The set drops duplicate colours, so its size equals the teacher count only when no two
        // teachers share a colour.
        Set<Integer> teacherColors = new HashSet<>(); for (Model.Teacher teacher : source.teachers) teacherColors.add(TeacherColors.color(source, teacher.id));
        check(teacherColors.size() == source.teachers.size(), "Every example teacher has a distinct card colour");
        Path generatedJson = output.resolve("Generated-Mangal-Chandi.json");
        // Writes the generated school as indented JSON so it can be inspected or imported
        // elsewhere.
        DesktopFiles.atomicWrite(generatedJson, SchoolStore.encode(source).toString(2).getBytes(StandardCharsets.UTF_8));
        // Two polls five seconds apart must give the same first reminder key and a minute-aligned start time.
        Model.School reminderSchool = SchoolStore.copy(source); reminderSchool.reminders = true; reminderSchool.reminderTeacher = reminderSchool.teachers.get(0).id;
        // The clock is set a few seconds and milliseconds past a whole minute in the default time
        // zone, so a start time computed from the raw instant would fail the minute-alignment
        // test.
        Calendar reminderNow = Calendar.getInstance(); reminderNow.set(2026, Calendar.OCTOBER, 19, 8, 0, 3); reminderNow.set(Calendar.MILLISECOND, 100);
        List<NextReminder.Event> firstPoll = DesktopReminders.events(reminderSchool, reminderNow.getTimeInMillis());
        List<NextReminder.Event> secondPoll = DesktopReminders.events(reminderSchool, reminderNow.getTimeInMillis() + 5_000L);
        check(!firstPoll.isEmpty() && firstPoll.get(0).key.equals(secondPoll.get(0).key) && firstPoll.get(0).start % 60_000L == 0L, "Reminder keys and start times stay stable across five-second polls");

        // These print settings stay on the source school and shape every layout below; a non-split
        // A3 matrix must fit on one page.
        source.print.paper = "A3"; source.print.matrix = true; source.print.splitMatrix = false;
        VectorDocument classWall = new PdfExporter(source).document(PdfExporter.Mode.CLASS, null); check(classWall.pages.size() == 1, "All-class wall PDF uses one A3 page"); checkPdfUnavailable(classWall, output.resolve("QA-Class-Routine.pdf")); ImageIO.write(classWall.preview(0, 1600), "png", output.resolve("QA-Class-Routine.png").toFile());
        VectorDocument teacherWall = new PdfExporter(source).document(PdfExporter.Mode.TEACHER, null); check(teacherWall.pages.size() == 1, "All-teacher wall PDF uses one A3 page"); checkPdfUnavailable(teacherWall, output.resolve("QA-Teacher-Routine.pdf"));
        // Turning the matrix off switches to one page per day, and the test expects six pages.
        source.print.matrix = false; VectorDocument daywise = new PdfExporter(source).document(PdfExporter.Mode.DAY, null); check(daywise.pages.size() == 6, "Daywise PDF contains six school days"); checkPdfUnavailable(daywise, output.resolve("QA-Day-Routine.pdf"));

        // Ten days back always lands in an earlier week. For example, a Wednesday ten days ago
        // maps to the Monday two days before it.
        Model.Teacher absentTeacher = source.teachers.get(0); LocalDate weekDate = LocalDate.now().minusDays(10); String monday = weekDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();
        Model.CoverDay cover = CoverPlanner.suggest(source, monday, Collections.singleton(absentTeacher.id)); check(!cover.covers.isEmpty() && CoverPlanner.validate(source, cover).isEmpty(), "Absence suggestion validates");
        // Counts only covers that have a substitute and marks just the first as completed, so the
        // report must show one taken lesson.
        int assigned = 0; for (Model.Cover c : cover.covers) { if (c.substituteId.isEmpty()) continue; assigned++; if (assigned == 1) c.completed = true; }
        // The cover day is stored and synced into history before the report is built, because the
        // report's counts come from the school state.
        check(assigned > 0, "An eligible provisional teacher is suggested"); source.coverDays.add(cover); CoverHistory.sync(source, cover); ProvisionalReport weekReport = new ProvisionalReport(source, monday, monday, true, 0); check(weekReport.assigned == assigned && weekReport.taken == 1, "Date-range report distinguishes assigned and confirmed taken");
        VectorDocument reportPdf = new VectorDocument(); new CoverReportLayout(source, weekReport, reportPdf).render(); checkPdfUnavailable(reportPdf, output.resolve("QA-Provisional-Report.pdf"));
        // The workbook must exceed 2,000 bytes before the check passes; its bytes are also written
        // to disk for inspection.
        ByteArrayOutputStream workbook = new ByteArrayOutputStream(); CoverReportXlsx.write(workbook, source, weekReport); DesktopFiles.atomicWrite(output.resolve("QA-Provisional-Report.xlsx"), workbook.toByteArray()); check(workbook.size() > 2_000, "Native Excel workbook exports");

        // Encoding and decoding the school must keep the generated lessons, so a receiving device
        // needs no regeneration.
        Model.School transferred = SchoolStore.decode(SchoolStore.encode(source).toString()); check(transferred.lessons.size() == 193, "JSON transfer preserves all 193 generated lessons without regeneration");
        check(transferred.coverHistory.size() == source.coverHistory.size() && transferred.coverHistory.stream().anyMatch(c -> c.completed), "JSON transfer preserves confirmed provisional history for Android reports");
        // Invalidating routine plans must keep history entries already confirmed as completed.
        CoverHistory.invalidatePlans(source); check(source.coverHistory.stream().anyMatch(c -> c.completed), "Confirmed historical cover survives routine-plan invalidation");

        log.append("\n").append(checks).append(" desktop checks passed. Generation: ").append(elapsed).append(" ms.\n");
        // Only the last 300 characters of the log go to standard output; the full log goes to the
        // text file.
        Files.writeString(output.resolve("desktop-self-test.txt"), log.toString()); System.out.println(log.substring(Math.max(0, log.length()-300)));
    }

    // Writing, saving and printing the document must all be blocked: no PDF bytes, no file created or changed,
    // and no native print dialog.
    private static void checkPdfUnavailable(VectorDocument document, Path saved) throws Exception {
        // The in-memory stream must stay empty, which shows no bytes were written before the
        // refusal.
        ByteArrayOutputStream blocked = new ByteArrayOutputStream();
        try { document.write(blocked); throw new AssertionError("PDF writing must be blocked"); }
        catch (IOException expected) { check(blocked.size() == 0, "PDF byte output is blocked"); }
        // Snapshots any existing file (or null when absent) so a refused save can be shown to have
        // left it untouched.
        byte[] previous = Files.exists(saved) ? Files.readAllBytes(saved) : null;
        try { document.save(saved); throw new AssertionError("PDF saving must be blocked"); }
        catch (IOException expected) { check(previous == null ? !Files.exists(saved) : Arrays.equals(previous, Files.readAllBytes(saved)), "Blocked PDF saving creates or changes no file"); }
        // Passing null reaches no printer, and the call must refuse with PrinterException before
        // any dialog opens.
        try { document.print(null); throw new AssertionError("Printing must be blocked"); }
        catch (PrinterException expected) { check(true, "Native printing is blocked before any print dialog"); }
    }

    /**
     * The first false condition throws with a FAIL message and stops the run; only passing checks
     * are counted and logged.
     */
    private static void check(boolean condition, String message) { if (!condition) throw new IllegalStateException("FAIL: " + message); checks++; log.append("PASS ").append(message).append('\n'); }
}
