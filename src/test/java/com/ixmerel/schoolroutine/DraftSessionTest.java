/*
 * Exercises DraftSession, the editable working copy of a school's routine. Each test builds a tiny
 * Monday-only school with school(...) and looks up cards through card(...). It then moves, parks,
 * pins or excepts cards and checks conflicts(), the undo/redo history, applied() and the JSON
 * round trip. The last test checks which school changes sameBaseline treats as a different
 * starting point.
 */
package com.ixmerel.schoolroutine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.junit.jupiter.api.Test;

class DraftSessionTest {
    /** Monday only, two periods; each class has Math and English, every lesson already placed. */
    private static Model.School school(String... classes) {
        Model.School s = new Model.School();
        s.dayPeriods = new int[] {2, 0, 0, 0, 0, 0, 0};
        s.classes = new java.util.ArrayList<>(java.util.List.of(classes));
        for (String name : new String[] {"T1", "T2"}) {
            Model.Teacher t = new Model.Teacher();
            t.id = t.name = name;
            s.teachers.add(t);
        }
        for (int c = 0; c < classes.length; c++)
            for (int k = 0; k < 2; k++) {
                Model.Requirement r = new Model.Requirement();
                r.id = classes[c] + (k == 0 ? "-Math" : "-English");
                r.schoolClass = classes[c];
                r.subject = k == 0 ? "Math" : "English";
                // With one class, both subjects go to T1. With two classes, the teacher alternates
                // on (c + k) % 2, so A gets T1 Math and T2 English, and B gets T2 Math and T1
                // English.
                r.teacherId = classes.length == 1 ? "T1" : "T" + (1 + (c + k) % 2);
                s.requirements.add(r);
                // Math sits in P1 and English in P2 on Monday, so every requirement starts with
                // exactly one placed lesson.
                s.lessons.add(new Model.Lesson(r.id, classes[c], 0, k));
            }
        // The helper hands back SchoolStore.copy of the built school rather than the instance it
        // filled in.
        return SchoolStore.copy(s);
    }

    private static DraftSession.Card card(DraftSession d, String requirement) {
        // Fails the test with the requirement id when no card matches, instead of returning null.
        for (DraftSession.Card c : d.cards) if (c.requirementId.equals(requirement)) return c;
        throw new AssertionError(requirement);
    }

    @Test void moveOntoAFilledCellSwapsAndUndoRedoStepThroughIt() {
        DraftSession d = new DraftSession(school("A", "B"));
        // A-English already fills A's P2, so moving A-Math there swaps the two cards.
        d.move(card(d, "A-Math").id, false, "A", 0, 1);
        assertEquals(1, card(d, "A-Math").period);
        assertEquals(0, card(d, "A-English").period);
        // T1 now teaches A and B in P2 and T2 both in P1.
        assertEquals(4, d.conflicts().size());
        // applied() refuses while any conflict remains.
        assertThrows(IllegalArgumentException.class, d::applied);
        assertTrue(d.undo());
        assertTrue(d.conflicts().isEmpty() && card(d, "A-Math").period == 0);
        // The history holds only the one move, so a second undo has nothing to step back.
        assertFalse(d.undo());
        assertTrue(d.redo() && card(d, "A-Math").period == 1);
        assertFalse(d.canRedo());
    }

    @Test void parkedCardsBlockApplyAndPinnedCardsAndClosedPeriodsRefuseMoves() {
        DraftSession d = new DraftSession(school("A"));
        String math = card(d, "A-Math").id;
        d.park(math);
        assertEquals(1, d.parkedCount());
        assertThrows(IllegalArgumentException.class, d::applied);
        // Monday has only periods 0 and 1, so period 2 is closed and the move is refused.
        assertThrows(IllegalArgumentException.class, () -> d.move(math, false, "A", 0, 2));
        d.pin(math);
        // Once pinned, the card cannot move even into the open period 0.
        assertThrows(IllegalArgumentException.class, () -> d.move(math, false, "A", 0, 0));
        Model.School empty = school("A");
        empty.lessons.clear();
        // A school with no placed lessons starts with both of its cards parked.
        assertEquals(2, new DraftSession(empty).parkedCount());
    }

    @Test void aRestrictedSlotConflictsUnlessTheCardCarriesAGridException() {
        Model.School s = school("A");
        // Blocking period 1 for A-Math makes the swap into P2 a restricted slot.
        s.req("A-Math").blockedPeriods.add(1);
        DraftSession d = new DraftSession(s);
        String math = card(d, "A-Math").id;
        d.move(math, false, "A", 0, 1);
        // Only the card in the restricted slot conflicts. A-English, swapped into P1, is free.
        assertEquals(Set.of(math), d.conflicts());
        d.exception(math);
        assertTrue(d.conflicts().isEmpty());
        assertEquals(1, d.exceptions());
        // The exception travels into the applied routine as the relaxed flag on A's Monday P2
        // lesson.
        assertTrue(d.applied().at("A", 0, 1).relaxed);
    }

    @Test void crossRowMovesReallocateAndTheRecordsFollowTheCards() {
        DraftSession d = new DraftSession(school("A", "B"));
        // T2 teaches A English in P2; putting it in T1's row swaps it with T1's B English there.
        d.move(card(d, "A-English").id, true, "T1", 0, 1);
        assertTrue(d.reallocates());
        assertTrue(d.conflicts().isEmpty());
        Model.School applied = d.applied();
        Set<String> records = new TreeSet<>();
        for (Model.Requirement r : applied.requirements) records.add(r.schoolClass + "/" + r.subject + "/" + r.teacherId + "/" + r.count);
        // Each class and subject keeps one record with count 1. Only the English teachers swap: A
        // English goes to T1 and B English goes to T2.
        assertEquals(Set.of("A/Math/T1/1", "A/English/T1/1", "B/Math/T2/1", "B/English/T2/1"), records);
        assertEquals(4, applied.lessons.size());
    }

    @Test void aSavedDraftReadsBackOnlyAgainstTheSchoolItFits() {
        Model.School s = school("A", "B");
        DraftSession d = new DraftSession(s);
        d.park(card(d, "B-Math").id);
        // Reading the saved JSON against the same school restores the parked card.
        DraftSession again = DraftSession.read(d.json().toString(), s);
        assertEquals(1, again.parkedCount());
        Model.School changed = SchoolStore.copy(s);
        changed.requirements.removeIf(r -> r.id.equals("B-English"));
        changed.lessons.removeIf(l -> l.requirementId.equals("B-English"));
        // The saved draft names B-English, which the changed school no longer has, so reading it
        // throws JSONException.
        assertThrows(JSONException.class, () -> DraftSession.read(d.json().toString(), changed));
    }

    @Test void theBaselineIgnoresCoverPrintAndReminderSettingsButNotTheRoutine() {
        Model.School a = school("A"), b = SchoolStore.copy(a);
        b.print.paper = "A4";
        b.reminders = true;
        b.reminderTeacher = "T1";
        b.coverDays.add(CoverPlanner.affected(b, "2026-12-14", Set.of("T1")));
        // Paper size, reminder settings and cover days all differ from a, yet the baseline still
        // matches.
        assertTrue(DraftSession.sameBaseline(a, b));
        b.lessons.get(0).locked = true;
        // Locking a lesson is a routine change, so the baseline no longer matches.
        assertFalse(DraftSession.sameBaseline(a, b));
    }
}
