/*
 * Shows a provisional class report for a date range in three tabs: teacher ranking, per-class
 * breakdown and individual period records. Every refresh rebuilds a ProvisionalReport from the
 * current field values and replaces all the tabs. Confirming a record edits a copy of the school,
 * saves it through the owner, then refreshes. The Excel export writes the same report data to a
 * file the user picks.
 */
package com.ixmerel.schoolroutine.desktop;

import com.ixmerel.schoolroutine.CoverHistory;
import com.ixmerel.schoolroutine.CoverPlanner;
import com.ixmerel.schoolroutine.CoverReportXlsx;
import com.ixmerel.schoolroutine.Model;
import com.ixmerel.schoolroutine.ProvisionalReport;
import com.ixmerel.schoolroutine.SchoolStore;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public final class DesktopReportPanel extends JPanel {
    private final DesktopFrame owner;
    /**
     * The range defaults to the first of this month through today.
     */
    private final JTextField start = DesktopUi.input(LocalDate.now().withDayOfMonth(1));
    private final JTextField end = DesktopUi.input(LocalDate.now());
    private final JCheckBox takenOnly = new JCheckBox("Rank confirmed taken classes only", true);
    private final JComboBox<String> order = new JComboBox<>(new String[]{"Most first", "Least first", "Teacher name"});
    private final JTabbedPane tabs = new JTabbedPane();
    private final JLabel summary = new JLabel();
    private JTable details;
    private ProvisionalReport report;

    public DesktopReportPanel(DesktopFrame owner) {
        super(new BorderLayout(8, 10)); this.owner = owner;
        JPanel top = DesktopUi.column();
        top.add(DesktopUi.title("Provisional class reports"));
        top.add(DesktopUi.note("Inclusive date range, YYYY-MM-DD. Assigned and confirmed taken counts are separate. Teacher ranking, class breakdown and individual records are exported together."));
        start.setColumns(11); end.setColumns(11);
        top.add(DesktopUi.row(new JLabel("From"), start, new JLabel("To"), end, order, takenOnly,
                DesktopUi.primary("Refresh", () -> owner.safe(this::refresh))));
        top.add(summary); add(top, BorderLayout.NORTH); add(tabs, BorderLayout.CENTER);
        add(DesktopUi.row(DesktopUi.button("Confirm selected class taken", () -> owner.safe(() -> confirmTaken(true))),
                DesktopUi.button("Mark unconfirmed", () -> owner.safe(() -> confirmTaken(false))),
                DesktopUi.primary("PDF / print…", () -> owner.safe(this::pdf)),
                DesktopUi.button("Export Excel (.xlsx)…", () -> owner.safe(this::xlsx))), BorderLayout.SOUTH);
        owner.safe(this::refresh);
    }

    private void refresh() {
        // Dates are passed as trimmed text. The order index follows the combo box: 0 is most
        // first, 1 is least first and 2 is teacher name.
        report = new ProvisionalReport(owner.school, start.getText().trim(), end.getText().trim(), takenOnly.isSelected(), order.getSelectedIndex());
        tabs.removeAll(); List<Object[]> teacher = new ArrayList<>(), classes = new ArrayList<>(), records = new ArrayList<>();
        // Ranks are consecutive positions in the order the report returns, so equal counts still
        // get different ranks.
        int rank = 1;
        for (ProvisionalReport.TeacherRow row : report.teachers) {
            teacher.add(new Object[]{rank++, row.name, row.counts.value(report.takenOnly), row.counts.taken, row.counts.assigned, row.counts.pending()});
            for (Map.Entry<String, ProvisionalReport.Counts> cls : row.classes.entrySet()) {
                ProvisionalReport.Counts c = cls.getValue(); classes.add(new Object[]{row.name, cls.getKey(), c.value(report.takenOnly), c.taken, c.assigned, c.pending()});
            }
        }
        // Periods are stored from zero and shown from one. The day name comes from Model.DAYS at
        // the record's weekday index.
        for (Model.CoverRecord record : report.records) records.add(new Object[]{record.date, Model.DAYS[CoverPlanner.weekday(record.date)], record.period + 1, record.schoolClass, record.subject, record.teacherName, record.originalName, record.completed ? "Taken" : "Unconfirmed"});
        tabs.addTab("Teacher ranking", new JScrollPane(DesktopUi.table(new String[]{"Rank", "Teacher", "Ranked count", "Taken", "Assigned", "Unconfirmed"}, DesktopUi.rows(teacher))));
        tabs.addTab("By class", new JScrollPane(DesktopUi.table(new String[]{"Teacher", "Class", "Ranked count", "Taken", "Assigned", "Unconfirmed"}, DesktopUi.rows(classes))));
        // Rows are built in report.records order, and confirmTaken maps the selected row index
        // straight back into that list.
        details = DesktopUi.table(new String[]{"Date", "Day", "P", "Class", "Subject", "Substitute", "Absent teacher", "Status"}, DesktopUi.rows(records));
        tabs.addTab("Period records", new JScrollPane(details));
        // Unconfirmed is assigned minus taken: for example, 12 assigned and 9 taken shows 3
        // unconfirmed.
        summary.setText(report.range() + " • " + report.taken + " taken / " + report.assigned + " assigned • "
                + (report.assigned - report.taken) + " unconfirmed");
    }

    private void confirmTaken(boolean value) throws Exception {
        // Index 2 is the Period records tab, the third tab added in refresh.
        owner.ensureIdle(); if (tabs.getSelectedIndex() != 2) throw new IllegalArgumentException("Open Period records and select a class first.");
        Model.CoverRecord record = report.records.get(DesktopUi.selectedRow(details));
        // refresh removes and re-adds all the tabs, which resets the selection to the first tab,
        // so Period records is selected again afterwards.
        Model.School copy = SchoolStore.copy(owner.school); CoverHistory.setCompleted(copy, record.key(), value); owner.save(copy); refresh(); tabs.setSelectedIndex(2);
    }

    private void pdf() { owner.showAndroidPdfHandoff(); }

    private void xlsx() throws Exception {
        // The panel refreshes first so the export matches the fields as they stand now, not the
        // last report shown. A null target ends the export without writing anything.
        refresh(); Path target = owner.choose(true, "Excel workbook", "xlsx", "provisional-class-report.xlsx"); if (target == null) return;
        // The workbook is built in memory and then written atomically, so a failed export leaves
        // any existing file unchanged.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); CoverReportXlsx.write(bytes, owner.school, report);
        DesktopFiles.atomicWrite(target, bytes.toByteArray());
        owner.message("Excel report saved", target.toString());
    }
}
