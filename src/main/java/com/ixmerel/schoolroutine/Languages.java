/*
 * Holds the app's language list as parallel tables of codes, display names and a few translated
 * labels, and turns a language code into weekday names and font choices. Every lookup goes through
 * index, which maps unknown codes to English, so callers can pass stored or missing codes without
 * checking them first. fontAt and font pick a font family for each character, so mixed-script text
 * can be drawn run by run.
 */
package com.ixmerel.schoolroutine;

import java.text.DateFormatSymbols;
import java.util.Locale;

/** Supported app languages and locale-aware display helpers. */
public final class Languages {
    private Languages() {}
    /**
     * CODES, NAMES and the rows of LABELS share positions: entry i of each belongs to the same
     * language, so adding a language means inserting it at the same place in all three.
     */
    public static final String[] CODES = {"en", "bn", "hi", "mr", "gu", "pa",
            "ta", "te", "kn", "ml", "ur", "ar", "es", "pt", "fr", "de", "ru", "id"};
    public static final String[] NAMES = {"English", "বাংলা — Bengali",
            "हिन्दी — Hindi", "मराठी — Marathi", "ગુજરાતી — Gujarati",
            "ਪੰਜਾਬੀ — Punjabi", "தமிழ் — Tamil", "తెలుగు — Telugu",
            "ಕನ್ನಡ — Kannada", "മലയാളം — Malayalam", "اردو — Urdu",
            "العربية — Arabic", "Español — Spanish", "Português — Portuguese",
            "Français — French", "Deutsch — German", "Русский — Russian",
            "Bahasa Indonesia"};
    /**
     * Row 0 is English and doubles as the lookup key in text; every row keeps the same column
     * order.
     */
    private static final String[][] LABELS = {
        {"Class", "Teacher routine", "Class routine", "Closed"},
        {"শ্রেণি", "শিক্ষকদের রুটিন", "শ্রেণির রুটিন", "বন্ধ"},
        {"कक्षा", "शिक्षक समय सारणी", "कक्षा समय सारणी", "बंद"},
        {"वर्ग", "शिक्षक वेळापत्रक", "वर्ग वेळापत्रक", "बंद"},
        {"વર્ગ", "શિક્ષક સમયપત્રક", "વર્ગ સમયપત્રક", "બંધ"},
        {"ਜਮਾਤ", "ਅਧਿਆਪਕ ਸਮਾਂ ਸਾਰਣੀ", "ਜਮਾਤ ਸਮਾਂ ਸਾਰਣੀ", "ਬੰਦ"},
        {"வகுப்பு", "ஆசிரியர் அட்டவணை", "வகுப்பு அட்டவணை", "விடுமுறை"},
        {"తరగతి", "ఉపాధ్యాయ సమయపట్టిక", "తరగతి సమయపట్టిక", "సెలవు"},
        {"ತರಗತಿ", "ಶಿಕ್ಷಕರ ವೇಳಾಪಟ್ಟಿ", "ತರಗತಿ ವೇಳಾಪಟ್ಟಿ", "ರಜೆ"},
        {"ക്ലാസ്", "അധ്യാപക സമയക്രമം", "ക്ലാസ് സമയക്രമം", "അവധി"},
        {"جماعت", "اساتذہ کا ٹائم ٹیبل", "جماعت کا ٹائم ٹیبل", "بند"},
        {"الصف", "جدول المعلمين", "جدول الصفوف", "مغلق"},
        {"Clase", "Horario de profesores", "Horario de clases", "Cerrado"},
        {"Turma", "Horário dos professores", "Horário das turmas", "Fechado"},
        {"Classe", "Emploi du temps des enseignants", "Emploi du temps des classes", "Fermé"},
        {"Klasse", "Stundenplan der Lehrkräfte", "Klassenstundenplan", "Geschlossen"},
        {"Класс", "Расписание учителей", "Расписание классов", "Закрыто"},
        {"Kelas", "Jadwal guru", "Jadwal kelas", "Tutup"}};

    /**
     * Linear search; a null or unlisted code returns 0, which is English, rather than failing.
     */
    public static int index(String code) {
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        return 0;
    }

    public static String valid(String code) { return CODES[index(code)]; }

    /**
     * Finds the column of the English label in row 0 and returns that column from the language's
     * row, e.g. text("de", "Closed") gives "Geschlossen"; a label not in the table comes back
     * unchanged.
     */
    public static String text(String code, String english) {
        String[] base = LABELS[0];
        for (int i = 0; i < base.length; i++) if (base[i].equals(english)) return LABELS[index(code)][i];
        return english;
    }

    public static String day(String code, int monday, boolean shortForm) {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance(
                Locale.forLanguageTag(valid(code)));
        String[] days = shortForm ? symbols.getShortWeekdays() : symbols.getWeekdays();
        // monday counts from Monday as 0, while the weekday arrays are indexed by Calendar
        // constants with Sunday at 1 and slot 0 empty: Monday 0 gives (1 % 7) + 1 = 2, and Sunday
        // 6 gives (7 % 7) + 1 = 1.
        return days[(monday + 1) % 7 + 1];
    }

    /** Resolves the font family for one character; joiners and marks follow the preceding script. */
    public static String fontAt(String text, int offset) {
        int cp = text.codePointAt(offset);
        int type = Character.getType(cp);
        if (cp == 0x200C || cp == 0x200D || type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK) {
            // Walks back over whole code points, stepping by charCount so surrogate pairs stay
            // intact, until it finds a character with a real script; if none precedes, the
            // character's own script decides.
            for (int i = offset; i > 0; ) {
                int previous = text.codePointBefore(i);
                i -= Character.charCount(previous);
                Character.UnicodeScript script = Character.UnicodeScript.of(previous);
                if (script != Character.UnicodeScript.COMMON
                        && script != Character.UnicodeScript.INHERITED) return font(previous);
            }
        }
        return font(cp);
    }

    /** Returns the Noto font family for the character's script. */
    public static String font(int cp) {
        return switch (Character.UnicodeScript.of(cp)) {
            case BENGALI -> "NotoSansBengali";
            case DEVANAGARI -> "NotoSansDevanagari";
            case GUJARATI -> "NotoSansGujarati";
            case GURMUKHI -> "NotoSansGurmukhi";
            case TAMIL -> "NotoSansTamil";
            case TELUGU -> "NotoSansTelugu";
            case KANNADA -> "NotoSansKannada";
            case MALAYALAM -> "NotoSansMalayalam";
            case ARABIC -> "NotoSansArabic";
            default -> "NotoSans";
        };
    }
}
