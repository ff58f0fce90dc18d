package com.ixmerel.schoolroutine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class CoverReportXlsxTest {
    @Test
    void writesThreeSheetsWithReportRows() throws Exception {
        Model.School school = new Model.School();
        school.name = "Hill & Dale\u0001 School";
        Model.Teacher ann = new Model.Teacher(), ben = new Model.Teacher();
        ann.name = "Ann <A&B>"; ben.name = "Ben";
        school.teachers.add(ann); school.teachers.add(ben);
        school.coverHistory.add(record(ann, ben, "2025-03-03", 0, "7A", true));
        school.coverHistory.add(record(ann, ben, "2025-03-04", 2, "8B", false));
        ProvisionalReport report = new ProvisionalReport(school, "2025-03-01", "2025-03-31", true, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CoverReportXlsx.write(out, school, report);

        Map<String, String> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) parts.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        NodeList sheets = parse(parts.get("xl/workbook.xml")).getElementsByTagName("sheet");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sheets.getLength(); i++) names.add(((Element) sheets.item(i)).getAttribute("name"));
        assertEquals(List.of("Teacher ranking", "By class", "Period records"), names);

        List<List<String>> ranking = rows(parts.get("xl/worksheets/sheet1.xml"));
        assertEquals(List.of(List.of("Hill & Dale School"), List.of(report.range()), List.of(report.criterion())), ranking.subList(0, 3));
        assertEquals(List.of("Rank", "Teacher", "Ranked count", "Taken", "Assigned", "Unconfirmed"), ranking.get(3));
        assertEquals(List.of("1", "Ann <A&B>", "1", "1", "2", "1"), ranking.get(4));
        assertEquals(List.of("2", "Ben", "0", "0", "0", "0"), ranking.get(5));
        assertTrue(parts.get("xl/worksheets/sheet1.xml").contains("<c r=\"E5\"><v>2</v></c>"), "counts are numeric cells");

        assertEquals(List.of(List.of("Ann <A&B>", "7A", "1", "1", "1", "0"), List.of("Ann <A&B>", "8B", "0", "0", "1", "1")),
                rows(parts.get("xl/worksheets/sheet2.xml")).subList(4, 6));

        assertEquals(List.of(List.of("2025-03-03", "Monday", "1", "7A", "Maths", "Ann <A&B>", "Ben", "Taken"),
                List.of("2025-03-04", "Tuesday", "3", "8B", "Maths", "Ann <A&B>", "Ben", "Unconfirmed")),
                rows(parts.get("xl/worksheets/sheet3.xml")).subList(4, 6));
    }

    private static Model.CoverRecord record(Model.Teacher sub, Model.Teacher off, String date, int p, String cls, boolean taken) {
        Model.CoverRecord r = new Model.CoverRecord();
        r.date = date; r.period = p; r.schoolClass = cls; r.subject = "Maths"; r.completed = taken;
        r.teacherId = sub.id; r.teacherName = sub.name; r.originalTeacherId = off.id; r.originalName = off.name;
        return r;
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<List<String>> rows(String xml) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        NodeList nodes = parse(xml).getElementsByTagName("row");
        for (int r = 0; r < nodes.getLength(); r++) {
            NodeList cells = ((Element) nodes.item(r)).getElementsByTagName("c");
            rows.add(new ArrayList<>());
            for (int c = 0; c < cells.getLength(); c++) rows.get(r).add(cells.item(c).getTextContent());
        }
        return rows;
    }
}
