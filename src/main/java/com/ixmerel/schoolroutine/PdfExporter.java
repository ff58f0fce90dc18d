/*
 * Wraps the wall-print layout: each call creates a fresh VectorDocument, lets WallLayout draw the
 * page chosen by mode and id using the school's print settings, then returns it or writes it to a
 * stream.
 */
package com.ixmerel.schoolroutine;

import com.ixmerel.schoolroutine.desktop.VectorDocument;

import java.io.IOException;
import java.io.OutputStream;

/** Exports routines as vector documents. */
public final class PdfExporter {
    public enum Mode { CLASS, TEACHER, DAY }

    private final Model.School school;

    public PdfExporter(Model.School school) {
        this.school = school;
    }

    /** Builds the vector document for the requested wall-print page. */
    public VectorDocument document(Mode mode, String id) {
        VectorDocument out = new VectorDocument();
        new WallLayout(school, school.print, out).render(mode, id);
        return out;
    }

    public void write(OutputStream output, Mode mode, String id) throws IOException {
        document(mode, id).write(output);
    }
}
