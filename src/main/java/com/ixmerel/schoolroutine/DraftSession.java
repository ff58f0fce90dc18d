/*
 * The routine editor's working copy: one card per required period of the base school, placed in a
 * class slot or parked in the tray (period -1). Every edit (park, move or swap, pin, grid
 * exception) first pushes a snapshot of all cards, so undo and redo simply swap snapshots. A move
 * into another row changes the card's class or teacher; applied() then lets the requirement
 * records follow the cards. conflicts() marks the placed cards that break a hard rule as they
 * stand, and applied() accepts the draft only when Rules.timetable finds nothing. json() and read()
 * keep the cards and the diagnostic across a restart; the undo history is not kept.
 */
package com.ixmerel.schoolroutine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DraftSession {
    public static final class Card {
        public String id, requirementId, schoolClass, teacherId;
        public int day = -1, period = -1;
        public boolean locked, relaxed;
        /** Why generation could not place this card, or "". */
        public String note = "";

        public boolean parked() { return period < 0; }

        private Card copy() {
            Card c = new Card();
            c.id = id; c.requirementId = requirementId; c.schoolClass = schoolClass; c.teacherId = teacherId;
            c.day = day; c.period = period; c.locked = locked; c.relaxed = relaxed; c.note = note;
            return c;
        }
    }

    public final Model.School base;
    public final List<Card> cards = new ArrayList<>();
    /** The failed generation's message, or "" for a draft opened on the saved routine. */
    public final String diagnostic;
    private final Deque<List<Card>> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();

    /** A card per lesson of base, and a parked card for each period a requirement still lacks. */
    public DraftSession(Model.School base) {
        this(base, "");
        fill(base.lessons, List.of());
    }

    /** The best partial routine of a failed generation, its unplaced cards carrying their reasons. */
    public DraftSession(Model.School base, TimetableEngine.Result failed) {
        this(base, failed.message);
        fill(failed.partial, failed.unplaced);
        for (Card c : cards) if (c.parked())
            c.note = GenerationPartial.reason(base, lesson(c), failed.partial, failed.relaxedSearch);
    }

    private DraftSession(Model.School base, String diagnostic) {
        this.base = base;
        this.diagnostic = diagnostic;
    }

    private void fill(List<Model.Lesson> placed, List<Model.Lesson> unplaced) {
        Map<String, Integer> missing = new LinkedHashMap<>();
        for (Model.Requirement r : base.requirements) missing.put(r.id, r.count);
        for (List<Model.Lesson> list : List.of(placed, unplaced))
            for (Model.Lesson l : list) {
                add(l);
                missing.merge(l.requirementId, -1, Integer::sum);
            }
        for (Map.Entry<String, Integer> e : missing.entrySet())
            for (int k = 0; k < e.getValue(); k++)
                add(new Model.Lesson(e.getKey(), base.req(e.getKey()).schoolClass, -1, -1));
    }

    private Card add(Model.Lesson l) {
        Card c = new Card();
        c.id = "c" + (cards.size() + 1);
        c.requirementId = l.requirementId;
        c.schoolClass = l.schoolClass;
        c.teacherId = base.req(l.requirementId).teacherId;
        c.day = l.period < 0 ? -1 : l.day;
        c.period = l.period;
        c.locked = l.locked;
        c.relaxed = l.relaxed && l.period >= 0;
        cards.add(c);
        return c;
    }

    public JSONObject json() {
        JSONArray list = new JSONArray();
        for (Card c : cards)
            list.put(new JSONObject().put("id", c.id).put("requirement", c.requirementId).put("class", c.schoolClass)
                    .put("teacher", c.teacherId).put("day", c.day).put("period", c.period).put("locked", c.locked)
                    .put("relaxed", c.relaxed).put("note", c.note));
        return new JSONObject().put("cards", list).put("diagnostic", diagnostic);
    }

    /** Reads a saved draft against base, refusing any card that no longer fits it. */
    public static DraftSession read(String text, Model.School base) throws JSONException {
        JSONObject o = new JSONObject(text);
        DraftSession d = new DraftSession(base, o.optString("diagnostic", ""));
        JSONArray list = o.getJSONArray("cards");
        for (int k = 0; k < list.length(); k++) {
            JSONObject x = list.getJSONObject(k);
            Card c = new Card();
            c.id = x.getString("id"); c.requirementId = x.getString("requirement"); c.schoolClass = x.getString("class");
            c.teacherId = x.getString("teacher"); c.day = x.getInt("day"); c.period = x.getInt("period");
            c.locked = x.optBoolean("locked"); c.relaxed = x.optBoolean("relaxed"); c.note = x.optString("note", "");
            if (base.req(c.requirementId) == null || !base.classes.contains(c.schoolClass) || base.teacher(c.teacherId) == null
                    || (c.period >= 0 ? !ClassSchedule.open(base, c.schoolClass, c.day, c.period) : c.day != -1))
                throw new JSONException("The saved draft no longer matches the school setup.");
            d.cards.add(c);
        }
        return d;
    }

    public Card card(String id) {
        for (Card c : cards) if (c.id.equals(id)) return c;
        return null;
    }

    /** The placed card in that cell of a class row (or a teacher row), other than except. */
    public Card at(boolean teacherRows, String rowId, int day, int period, Card except) {
        for (Card c : cards)
            if (c != except && !c.parked() && c.day == day && c.period == period
                    && (teacherRows ? c.teacherId : c.schoolClass).equals(rowId)) return c;
        return null;
    }

    private Card movable(String id) {
        Card c = card(id);
        if (c == null) throw new IllegalArgumentException("This card is no longer in the draft.");
        if (c.locked) throw new IllegalArgumentException("Unpin this card before moving it.");
        return c;
    }

    public void park(String id) {
        Card c = movable(id);
        if (c.parked()) return;
        remember();
        c.day = c.period = -1;
        c.relaxed = false;
    }

    /**
     * Puts the card in that cell of the row; a card already there swaps into the moved card's old
     * place, the tray included. Both lose their grid exception, which held for the old slot only.
     */
    public void move(String id, boolean teacherRows, String rowId, int day, int period) {
        Card c = movable(id);
        if (teacherRows ? base.teacher(rowId) == null : !base.classes.contains(rowId))
            throw new IllegalArgumentException("Choose an existing " + (teacherRows ? "teacher." : "class."));
        int count = day < 0 || day > 6 ? 0 : teacherRows ? base.dayPeriods[day] : Math.min(base.periods(rowId, day), base.dayPeriods[day]);
        if (period < 0 || period >= count)
            throw new IllegalArgumentException((day < 0 || day > 6 ? "This day" : Model.DAYS[day]) + " has no period " + (period + 1)
                    + (teacherRows ? "." : " for class " + rowId + "."));
        Card other = at(teacherRows, rowId, day, period, c);
        if (other != null && other.locked) throw new IllegalArgumentException("The card in that cell is pinned.");
        remember();
        if (other != null) {
            other.day = c.day; other.period = c.period; other.relaxed = false;
            if (!c.parked()) {
                if (teacherRows) other.teacherId = c.teacherId; else other.schoolClass = c.schoolClass;
            }
        }
        c.day = day; c.period = period; c.relaxed = false;
        if (teacherRows) c.teacherId = rowId; else c.schoolClass = rowId;
    }

    public void pin(String id) {
        Card c = card(id);
        if (c == null) throw new IllegalArgumentException("This card is no longer in the draft.");
        remember();
        c.locked = !c.locked;
    }

    public void exception(String id) {
        Card c = card(id);
        if (c == null || c.parked()) throw new IllegalArgumentException("Place the card in the routine first.");
        remember();
        c.relaxed = !c.relaxed;
    }

    private void remember() {
        undo.push(snapshot());
        redo.clear();
    }

    private List<Card> snapshot() {
        List<Card> copy = new ArrayList<>();
        for (Card c : cards) copy.add(c.copy());
        return copy;
    }

    private boolean restore(Deque<List<Card>> from, Deque<List<Card>> to) {
        if (from.isEmpty()) return false;
        to.push(snapshot());
        cards.clear();
        cards.addAll(from.pop());
        return true;
    }

    public boolean undo() { return restore(undo, redo); }
    public boolean redo() { return restore(redo, undo); }
    public boolean canUndo() { return !undo.isEmpty(); }
    public boolean canRedo() { return !redo.isEmpty(); }

    public int parkedCount() {
        int n = 0;
        for (Card c : cards) if (c.parked()) n++;
        return n;
    }

    public int exceptions() {
        int n = 0;
        for (Card c : cards) if (!c.parked() && c.relaxed) n++;
        return n;
    }

    public boolean reallocates() {
        for (Card c : cards) {
            Model.Requirement r = base.req(c.requirementId);
            if (!r.schoolClass.equals(c.schoolClass) || !r.teacherId.equals(c.teacherId)) return true;
        }
        return false;
    }

    /** The card's requirement as it would stand in its current class and with its current teacher. */
    private Model.Requirement effective(Card c) {
        Model.Requirement r = base.req(c.requirementId).copy();
        r.schoolClass = c.schoolClass;
        r.teacherId = c.teacherId;
        return r;
    }

    /** Ids of placed cards that break a hard rule as they stand. */
    public Set<String> conflicts() {
        Set<String> out = new HashSet<>();
        Map<String, List<Card>> groups = new HashMap<>();
        Map<String, Model.Requirement[]> rows = new HashMap<>();
        for (Card c : cards) if (!c.parked()) {
            Model.Requirement r = effective(c);
            String subject = SubjectCatalog.key(r.subject);
            for (String key : new String[] {"class:" + c.schoolClass + ":" + c.day + ":" + c.period,
                    "teacher:" + c.teacherId + ":" + c.day + ":" + c.period, "load:" + c.teacherId + ":" + c.day,
                    "subject:" + c.schoolClass + ":" + subject + ":" + c.teacherId + ":" + c.day})
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
            rows.computeIfAbsent(c.teacherId + ":" + c.day, k -> new Model.Requirement[base.bells.size()])[c.period] = r;
        }
        for (Map.Entry<String, List<Card>> e : groups.entrySet()) {
            List<Card> group = e.getValue();
            Card first = group.get(0);
            int limit = e.getKey().startsWith("load:") ? base.teacher(first.teacherId).limit(first.day)
                    : e.getKey().startsWith("subject:") ? base.req(first.requirementId).perDay : 1;
            if (group.size() > limit) for (Card c : group) out.add(c.id);
        }
        for (Card c : cards) if (!c.parked()) {
            Model.Requirement r = effective(c);
            Model.Teacher t = base.teacher(c.teacherId);
            if (!ClassSchedule.open(base, c.schoolClass, c.day, c.period) || !Rules.hardAllowed(base, t, c.day, c.period)
                    || (!c.relaxed && !Rules.restrictionsAllow(base, r, t, c.day, c.period))
                    || !TeachingRules.fits(base, t, r, c.period, rows.get(c.teacherId + ":" + c.day)))
                out.add(c.id);
        }
        return out;
    }

    private static Model.Lesson lesson(Card c) {
        Model.Lesson l = new Model.Lesson(c.requirementId, c.schoolClass, c.day, c.period);
        l.locked = c.locked;
        l.relaxed = c.relaxed;
        return l;
    }

    /**
     * A new school from base whose lessons are the cards. After cross-row moves, each class,
     * subject and teacher keeps one requirement record carrying its card count, made from the
     * moved card's record when none exists yet, and records left with no card go.
     */
    public Model.School applied() {
        if (parkedCount() > 0)
            throw new IllegalArgumentException(parkedCount() + " card(s) are still parked. Place them in the routine before applying.");
        Model.School result = SchoolStore.copy(base);
        List<Model.Lesson> lessons = new ArrayList<>();
        Map<String, Integer> counts = new HashMap<>();
        for (Card c : cards) {
            Model.Requirement own = result.req(c.requirementId), target = own;
            if (!own.schoolClass.equals(c.schoolClass) || !own.teacherId.equals(c.teacherId)) {
                target = null;
                for (Model.Requirement r : result.requirements)
                    if (r.schoolClass.equals(c.schoolClass) && r.teacherId.equals(c.teacherId)
                            && SubjectCatalog.key(r.subject).equals(SubjectCatalog.key(own.subject))) { target = r; break; }
                if (target == null) {
                    target = own.copy();
                    target.id = Model.id();
                    target.schoolClass = c.schoolClass;
                    target.teacherId = c.teacherId;
                    result.requirements.add(target);
                }
            }
            Model.Lesson l = lesson(c);
            l.requirementId = target.id;
            lessons.add(l);
            counts.merge(target.id, 1, Integer::sum);
        }
        if (reallocates()) {
            result.requirements.removeIf(r -> !counts.containsKey(r.id));
            for (Model.Requirement r : result.requirements) r.count = counts.get(r.id);
        }
        List<String> errors = Rules.timetable(result, lessons, true);
        if (!errors.isEmpty()) throw new IllegalArgumentException(String.join("\n", errors));
        result.lessons = lessons;
        return result;
    }

    /**
     * The two schools agree on everything the routine rests on; cover plans, cover history, print
     * and reminder settings are left out.
     */
    public static boolean sameBaseline(Model.School a, Model.School b) {
        return baseline(a).similar(baseline(b));
    }

    private static JSONObject baseline(Model.School s) {
        JSONObject o = SchoolStore.encode(s);
        for (String key : new String[] {"coverDays", "coverHistory", "print", "reminderTeacher", "reminders",
                "reminderSound", "leadMinutes"}) o.remove(key);
        return o;
    }
}
