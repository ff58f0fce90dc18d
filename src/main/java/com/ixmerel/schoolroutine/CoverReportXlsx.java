/*
 * Writes a provisional cover report as an Excel workbook (.xlsx) using java.util.zip alone. The
 * workbook has three sheets matching the Cover reports tabs: teacher ranking, per-class breakdown
 * and period records. Each sheet opens with the school name, the report's range and criterion
 * lines, then a header row and the data rows. Text goes in inline string cells and counts in
 * numeric cells; no styles part is written.
 */
package com.ixmerel.schoolroutine;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Exports a ProvisionalReport as a plain three-sheet SpreadsheetML workbook. */
public final class CoverReportXlsx {
    private CoverReportXlsx() {}

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
    private static final String MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    private static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String PKG = "http://schemas.openxmlformats.org/package/2006/";
    private static final String TYPE = "application/vnd.openxmlformats-";
    private static final String[] NAMES = {"Teacher ranking", "By class", "Period records"};

    /** Writes the finished zip to out; the stream itself is left open for the caller. */
    public static void write(OutputStream out, Model.School school, ProvisionalReport report) throws IOException {
        List<List<Object>> ranking = new ArrayList<>(), classes = new ArrayList<>(), records = new ArrayList<>();
        ranking.add(Arrays.asList("Rank", "Teacher", "Ranked count", "Taken", "Assigned", "Unconfirmed"));
        classes.add(Arrays.asList("Teacher", "Class", "Ranked count", "Taken", "Assigned", "Unconfirmed"));
        records.add(Arrays.asList("Date", "Day", "P", "Class", "Subject", "Substitute", "Absent teacher", "Status"));
        // Same rows as DesktopReportPanel.refresh(): ranks are consecutive list positions.
        int rank = 1;
        for (ProvisionalReport.TeacherRow row : report.teachers) {
            ranking.add(Arrays.asList(rank++, row.name, row.counts.value(report.takenOnly), row.counts.taken, row.counts.assigned, row.counts.pending()));
            for (Map.Entry<String, ProvisionalReport.Counts> cls : row.classes.entrySet()) {
                ProvisionalReport.Counts c = cls.getValue();
                classes.add(Arrays.asList(row.name, cls.getKey(), c.value(report.takenOnly), c.taken, c.assigned, c.pending()));
            }
        }
        for (Model.CoverRecord r : report.records) records.add(Arrays.asList(r.date, Model.DAYS[CoverPlanner.weekday(r.date)], r.period + 1, r.schoolClass, r.subject, r.teacherName, r.originalName, r.completed ? "Taken" : "Unconfirmed"));
        List<List<List<Object>>> sheets = List.of(ranking, classes, records);

        StringBuilder types = new StringBuilder(HEAD + "<Types xmlns=\"" + PKG + "content-types\">"
                + "<Default Extension=\"rels\" ContentType=\"" + TYPE + "package.relationships+xml\"/>"
                + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                + "<Override PartName=\"/xl/workbook.xml\" ContentType=\"" + TYPE + "officedocument.spreadsheetml.sheet.main+xml\"/>");
        StringBuilder book = new StringBuilder(HEAD + "<workbook xmlns=\"" + MAIN + "\" xmlns:r=\"" + REL + "\"><sheets>");
        StringBuilder rels = new StringBuilder(HEAD + "<Relationships xmlns=\"" + PKG + "relationships\">");
        for (int i = 1; i <= sheets.size(); i++) {
            types.append("<Override PartName=\"/xl/worksheets/sheet").append(i).append(".xml\" ContentType=\"").append(TYPE).append("officedocument.spreadsheetml.worksheet+xml\"/>");
            book.append("<sheet name=\"").append(NAMES[i - 1]).append("\" sheetId=\"").append(i).append("\" r:id=\"rId").append(i).append("\"/>");
            rels.append("<Relationship Id=\"rId").append(i).append("\" Type=\"").append(REL).append("/worksheet\" Target=\"worksheets/sheet").append(i).append(".xml\"/>");
        }
        ZipOutputStream zip = new ZipOutputStream(out);
        part(zip, "[Content_Types].xml", types.append("</Types>").toString());
        part(zip, "_rels/.rels", HEAD + "<Relationships xmlns=\"" + PKG + "relationships\"><Relationship Id=\"rId1\" Type=\"" + REL + "/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>");
        part(zip, "xl/workbook.xml", book.append("</sheets></workbook>").toString());
        part(zip, "xl/_rels/workbook.xml.rels", rels.append("</Relationships>").toString());
        for (int i = 0; i < sheets.size(); i++) part(zip, "xl/worksheets/sheet" + (i + 1) + ".xml", sheet(school, report, sheets.get(i)));
        zip.finish();
    }

    /** The three caption lines sit in column A above the header row, which is the first table row. */
    private static String sheet(Model.School school, ProvisionalReport report, List<List<Object>> table) {
        List<List<Object>> rows = new ArrayList<>(List.of(List.of(school.name), List.of(report.range()), List.of(report.criterion())));
        rows.addAll(table);
        StringBuilder x = new StringBuilder(HEAD + "<worksheet xmlns=\"" + MAIN + "\"><sheetData>");
        for (int r = 0; r < rows.size(); r++) {
            x.append("<row r=\"").append(r + 1).append("\">");
            List<Object> cells = rows.get(r);
            for (int c = 0; c < cells.size(); c++) {
                // At most eight columns, so a single letter names every column.
                String ref = (char) ('A' + c) + String.valueOf(r + 1);
                Object v = cells.get(c);
                if (v instanceof Integer) x.append("<c r=\"").append(ref).append("\"><v>").append(v).append("</v></c>");
                else x.append("<c r=\"").append(ref).append("\" t=\"inlineStr\"><is><t xml:space=\"preserve\">").append(escape(v.toString())).append("</t></is></c>");
            }
            x.append("</row>");
        }
        return x.append("</sheetData></worksheet>").toString();
    }

    private static void part(ZipOutputStream zip, String name, String xml) throws IOException {
        zip.putNextEntry(new ZipEntry(name)); zip.write(xml.getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
    }

    /** Escapes markup characters and drops code points XML 1.0 does not allow, such as U+0001 or a lone surrogate. */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        s.codePoints().forEach(cp -> {
            if (cp == '&') b.append("&amp;");
            else if (cp == '<') b.append("&lt;");
            else if (cp == '>') b.append("&gt;");
            else if (cp == '"') b.append("&quot;");
            else if (cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF) || (cp >= 0xE000 && cp <= 0xFFFD) || cp >= 0x10000) b.appendCodePoint(cp);
        });
        return b.toString();
    }
}
