/*
 * Lays out text for PDF rendering by splitting it into runs of code points that Languages.fontAt
 * assigns to the same bundled font family, and setting that family's font on each run. Fonts are
 * loaded once per family from the /fonts resources and cached; size and weight are derived on each
 * call.
 */
package com.ixmerel.schoolroutine.desktop;

import com.ixmerel.schoolroutine.Languages;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.io.IOException;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

/** Bundled Unicode fonts used for text-run-level PDF font fallback. */
final class ScriptFonts {
    /**
     * The cache is keyed by family name and accessed only inside the synchronized font method.
     */
    private static final Map<String, Font> fonts = new HashMap<>();

    /**
     * A missing or unreadable resource becomes an IllegalStateException; failed loads are not
     * cached, so later calls try again.
     */
    private static synchronized Font font(String family, float size, boolean bold) {
        Font base = fonts.get(family);
        if (base == null) {
            try (InputStream in = ScriptFonts.class.getResourceAsStream(
                    "/fonts/" + family + ".ttf")) {
                if (in == null) throw new IOException("Missing bundled font " + family);
                base = Font.createFont(Font.TRUETYPE_FONT, in);
                fonts.put(family, base);
            } catch (Exception e) {
                throw new IllegalStateException("Could not load PDF font " + family, e);
            }
        }
        return base.deriveFont(bold ? Font.BOLD : Font.PLAIN, size);
    }

    static TextLayout layout(String text, float size, boolean bold, FontRenderContext frc) {
        AttributedString formatted = new AttributedString(text);
        // The loop steps by code point so surrogate pairs stay inside one run, and each run
        // extends while the next code point maps to the same family, so every contiguous
        // same-family stretch gets a single FONT attribute.
        for (int i = 0; i < text.length();) {
            String family = Languages.fontAt(text, i);
            int end = i + Character.charCount(text.codePointAt(i));
            while (end < text.length() && Languages.fontAt(text, end).equals(family)) {
                end += Character.charCount(text.codePointAt(end));
            }
            formatted.addAttribute(TextAttribute.FONT, font(family, size, bold), i, end);
            i = end;
        }
        return new TextLayout(formatted.getIterator(), frc);
    }
}
