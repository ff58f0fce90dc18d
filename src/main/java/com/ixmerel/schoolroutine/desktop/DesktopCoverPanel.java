/*
 * Swing page for planning substitute cover on one date. The user types a date and selects absent
 * teachers. build() asks CoverPlanner for a plan against a copied snapshot, baseline, and load()
 * restores a saved CoverDay; both end in render(), which refreshes exception flags and rebuilds
 * the table. Editing and saving go through current(), which rejects the action when the live
 * school no longer matches baseline or the date or absent selection no longer matches the plan.
 * Saving and deleting write a new copy of the school through owner.save, with CoverHistory keeping
 * the dated records in step.
 */
package com.ixmerel.schoolroutine.desktop;

import com.ixmerel.schoolroutine.CoverHistory;
import com.ixmerel.schoolroutine.CoverPlanner;
import com.ixmerel.schoolroutine.DraftSession;
import com.ixmerel.schoolroutine.Model;
import com.ixmerel.schoolroutine.SchoolStore;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/** Desktop cover page: absent teachers, provisional substitutes and saved cover history. */
public final class DesktopCoverPanel extends JPanel {
    private final DesktopFrame owner;
    /**
     * The date field starts at today's date in ISO form.
     */
    private final JTextField date = DesktopUi.input(LocalDate.now());
    private final DefaultListModel<String> names = new DefaultListModel<>();
    private final JList<String> absent = new JList<>(names);
    private final JLabel summary = new JLabel("Select a date and absent teachers, then load or build a plan.");
    private final JTable table;
    /**
     * plan is null until a load or build, and again after a delete. baseline is the snapshot every
     * CoverPlanner call reads.
     */
    private Model.School baseline; private Model.CoverDay plan;

    public DesktopCoverPanel(DesktopFrame owner) {
        super(new BorderLayout(10, 10)); this.owner = owner;
        JPanel head = DesktopUi.column();
        head.add(DesktopUi.title("Absent teachers and provisional classes"));
        head.add(DesktopUi.note("Use YYYY-MM-DD. Provisional classes may exceed regular daily quotas. "
                + "Off-days, clashes and availability remain mandatory. Review highlighted teaching-run exceptions before saving. "
                + "Confirm Taken only after the class happens; history is retained when the routine changes."));
        date.setColumns(12); head.add(DesktopUi.row(new JLabel("Date"), date,
                DesktopUi.button("Load saved day", () -> owner.safe(this::load)),
                DesktopUi.button("Show affected classes", () -> owner.safe(() -> build(false))),
                DesktopUi.primary("Suggest cover", () -> owner.safe(() -> build(true)))));
        add(head, BorderLayout.NORTH);
        // The list is filled once, in owner.school.teachers order. selectedAbsent and load map
        // list indices straight onto that teacher list, so they rely on its order and size.
        for (Model.Teacher t : owner.school.teachers) names.addElement(t.name);
        absent.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); absent.setVisibleRowCount(12);
        JPanel left = new JPanel(new BorderLayout(5, 5)); left.add(new JLabel(
                "Absent teachers • Ctrl / Shift to select"), BorderLayout.NORTH);
        left.add(new JScrollPane(absent)); left.setPreferredSize(new Dimension(260, 400));
        table = DesktopUi.table(new String[] { "P", "Time", "Class", "Subject", "Absent teacher",
            "Substitute", "Taken" }, new Object[0][]);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, new JScrollPane(table));
        split.setResizeWeight(.23); split.setDividerLocation(260); add(split, BorderLayout.CENTER);
        JPanel foot = DesktopUi.column(); foot.add(summary); foot.add(DesktopUi.row(
                DesktopUi.button("Choose substitute…", () -> owner.safe(this::chooseTeacher)),
                DesktopUi.button("Mark taken / unconfirmed", () -> owner.safe(this::toggleTaken)),
                DesktopUi.primary("Save day and history", () -> owner.safe(this::save)),
                DesktopUi.button("Delete saved plan", () -> owner.safe(this::delete)),
                DesktopUi.button("Cover reports", () -> owner.showPage("Cover reports"))));
        add(foot, BorderLayout.SOUTH);
    }

    /**
     * Accepts only ISO yyyy-MM-dd after trimming. Other input throws a DateTimeParseException.
     */
    private String day() { return LocalDate.parse(date.getText().trim()).toString(); }
    /**
     * A LinkedHashSet keeps selection order and drops duplicates. It is compared with plan.absent
     * in current().
     */
    private Set<String> selectedAbsent() { Set<String> ids = new LinkedHashSet<>();
        for (int index : absent.getSelectedIndices()) ids.add(owner.school.teachers.get(index).id); return ids; }
    private void baseline() { baseline = SchoolStore.copy(owner.school); }

    /**
     * Searches a copy so the loaded plan is not shared with owner.school. If several saved days
     * have the same date, the last one wins.
     */
    private void load() throws Exception { owner.ensureIdle(); String selectedDay = day(); Model.School loaded =
        SchoolStore.copy(owner.school); Model.CoverDay found = null;
        for (Model.CoverDay candidate : loaded.coverDays) if (candidate.date.equals(selectedDay)) found = candidate;
        if (found == null) { owner.message("No saved plan", "There is no saved cover plan for " + selectedDay
                + ". Select absent teachers and show affected classes or suggest cover."); return; }
        // Unlike build, loading replaces the working plan without asking. The absent list is then
        // reselected from the saved plan.
        baseline = loaded; plan = found; absent.clearSelection();
        for (int index = 0; index < loaded.teachers.size(); index++)
            if (plan.absent.contains(loaded.teachers.get(index).id))
                absent.addSelectionInterval(index, index); render();
    }

    private void build(boolean suggest) throws Exception { owner.ensureIdle(); String selectedDay = day();
        // Cover needs lessons to replace, so an empty routine is rejected before asking anything.
        if (owner.school.lessons.isEmpty()) throw new IllegalArgumentException("Generate and apply a routine first.");
        // Confirmation is asked only when a plan is already shown.
        if (plan != null && !DesktopUi.confirm(owner, "Rebuild working plan?",
                "Replace the cover selections currently displayed? Saved history is changed only when you save the day.")) return;
        baseline(); Set<String> absentIds = selectedAbsent(); plan = suggest ? CoverPlanner.suggest(baseline, selectedDay, absentIds) : CoverPlanner.affected(baseline, selectedDay, absentIds);
        // Keep Taken marks already recorded in history for the same class, period and substitute.
        for (Model.Cover cover : plan.covers) for (Model.CoverRecord old : baseline.coverHistory)
            if (old.date.equals(selectedDay) && old.schoolClass.equals(cover.schoolClass)
                    && old.period == cover.period && old.teacherId.equals(cover.substituteId)) cover.completed = old.completed;
        render(); }

    /**
     * Checks, in order: a plan exists, the routine is still the one the plan was built on, and the
     * date and absent selection are unchanged.
     */
    private void current() throws Exception { owner.ensureIdle(); if (plan == null)
        throw new IllegalArgumentException("Load or build a plan first.");
        if (!DraftSession.sameBaseline(owner.school, baseline)) throw new IllegalArgumentException(
            "The routine changed. Rebuild the cover plan."); if (!(day().equals(plan.date)
                && selectedAbsent().equals(plan.absent))) throw new IllegalArgumentException(
                    "The date or absent teachers changed. Rebuild the plan before editing or saving."); }
    /**
     * The table row index maps directly onto plan.covers because render adds rows in that order.
     */
    private Model.Cover selected() throws Exception { current(); return plan.covers.get(DesktopUi.selectedRow(table)); }
    /**
     * Exceptions are refreshed before rows are built so "review exception" reflects the current
     * assignments. Periods are zero-based indices into bells and are shown plus one.
     */
    private void render() { CoverPlanner.refreshExceptions(baseline, plan); List<Object[]> rows = new ArrayList<>();
        int covered = 0, taken = 0; for (Model.Cover cover : plan.covers) { Model.Teacher absentTeacher =
            baseline.teacher(cover.originalTeacherId); Model.Teacher substitute = baseline.teacher(cover.substituteId);
            if (substitute != null) covered++; if (cover.completed) taken++; Model.Bell bell = baseline.bells.get(cover.period);
            rows.add(new Object[] { cover.period + 1, Model.time(bell.start) + "–" + Model.time(bell.end),
                cover.schoolClass, cover.subject, absentTeacher == null ? "Unknown" : absentTeacher.name,
                substitute == null ? "Uncovered — view availability" : substitute.name
                        + (cover.sequenceException ? " · review exception" : ""),
                cover.completed ? "Taken" : "Unconfirmed" }); }
        // Each render installs a fresh model whose cells are never editable.
        table.setModel(new DefaultTableModel(DesktopUi.rows(rows), new String[] { "P", "Time", "Class", "Subject",
            "Absent teacher", "Substitute", "Taken" }) { public boolean isCellEditable(int r, int c) { return false; } });
        // Uncovered equals affected minus allocated. For example, 6 covers with 4 substitutes show
        // "2 uncovered".
        summary.setText(plan.date + " • " + plan.covers.size() + " affected • " + covered + " allocated • "
            + (plan.covers.size() - covered) + " uncovered • " + taken + " taken • Save to record changes"); }

    /**
     * When no teacher is free, the availability report is shown instead of the chooser.
     */
    private void chooseTeacher() throws Exception { Model.Cover cover = selected(); List<Model.Teacher> choices =
        CoverPlanner.candidates(baseline, plan, cover); if (choices.isEmpty()) {
            owner.message("No free teacher for this period", CoverPlanner.availabilityReport(baseline, plan, cover));
            return; }
        // Index 0 clears the substitute, so candidate i sits at combo index i+1.
        List<String> labels = new ArrayList<>(); labels.add("Uncovered / clear substitute");
        for (Model.Teacher teacher : choices) labels.add(CoverPlanner.candidateLabel(baseline, plan, cover, teacher));
        JComboBox<String> choice = new JComboBox<>(labels.toArray(new String[0]));
        // With no substitute yet, the first candidate is preselected; otherwise the current
        // substitute's entry is selected.
        if (cover.substituteId.isEmpty()) choice.setSelectedIndex(1); for (int index = 0; index < choices.size(); index++)
            if (choices.get(index).id.equals(cover.substituteId)) choice.setSelectedIndex(index + 1);
        JPanel body = DesktopUi.column(); body.add(DesktopUi.note(plan.date + " • Class " + cover.schoolClass + " • P"
            + (cover.period + 1) + " • " + cover.subject + "\nFree teachers are listed with current regular/provisional "
            + "load. Teaching-run exceptions are marked and must be reviewed at final Save. A change resets Taken for this period.")); body.add(choice);
        // current() runs again inside the dialog action because the date, selection or routine may
        // have changed while the dialog was open.
        DesktopUi.dialog(owner, "Choose provisional teacher", body, () -> { current(); String id =
            choice.getSelectedIndex() == 0 ? "" : choices.get(choice.getSelectedIndex() - 1).id;
            CoverPlanner.assign(baseline, plan, cover, id); render(); }); }

    private void toggleTaken() throws Exception { Model.Cover cover = selected(); if (cover.substituteId.isEmpty())
        throw new IllegalArgumentException("Choose a substitute before confirming a class.");
        // Only marking as taken is blocked for a future date; unmarking is always allowed.
        if (!cover.completed && LocalDate.parse(plan.date).isAfter(LocalDate.now()))
            throw new IllegalArgumentException("A future class cannot be confirmed as taken.");
        cover.completed = !cover.completed; render(); }

    /**
     * Validation issues abort the save with all messages joined. Review notes only need the user's
     * confirmation.
     */
    private void save() throws Exception { current(); CoverPlanner.refreshExceptions(baseline, plan); List<String> issues =
        CoverPlanner.validate(baseline, plan); if (!issues.isEmpty())
            throw new IllegalArgumentException(String.join("\n", issues)); List<String> reviews =
                CoverPlanner.reviewNotes(baseline, plan); if (!reviews.isEmpty() && !DesktopUi.confirm(owner,
                    "Review provisional workload", String.join("\n", reviews) + "\n\nAccept these dated provisional "
                    + "assignments and save? The weekly routine is unchanged.")) return; Model.School next = SchoolStore.copy(owner.school);
        // Any saved day with the same date is replaced by the plan before history is synced. A
        // further copy is what gets saved.
        next.coverDays.removeIf(day -> day.date.equals(plan.date)); next.coverDays.add(plan); CoverHistory.sync(next, plan);
        owner.save(SchoolStore.copy(next)); summary.setText(plan.date + " • Plan and historical records saved. Uncovered classes remain visible."); }

    /**
     * Deletion uses the date field, not the loaded plan, so it works with no plan shown.
     * Afterwards the table is reset to an empty model.
     */
    private void delete() throws Exception { owner.ensureIdle(); String selectedDay = day(); if (!DesktopUi.confirm(owner,
        "Delete cover plan", "Delete the plan for " + selectedDay + " and its unconfirmed records? Confirmed taken records stay in history.")) return;
        Model.School next = SchoolStore.copy(owner.school); CoverHistory.deletePlan(next, selectedDay); owner.save(next);
        plan = null; table.setModel(new DefaultTableModel(new String[] { "P", "Time", "Class", "Subject",
            "Absent teacher", "Substitute", "Taken" }, 0)); summary.setText("Plan deleted. Confirmed historical records were retained."); }
}
