/*
 * Keeps a school's bell times consistent with a single tiffin break. It locates the widest
 * existing gap and shifts every later bell so that exactly one chosen gap has the requested
 * length. The position and length are then recorded on the school.
 */
package com.ixmerel.schoolroutine;

import java.util.ArrayList;
import java.util.List;

public final class BellSchedule {
    private BellSchedule() {}

    /**
     * Returns the index of the bell that follows the widest gap, or 0 when there are fewer than
     * two bells or no gap is positive; a tie keeps the earlier bell.
     */
    public static int inferredAfter(Model.School s) {
        int best = 0, bestGap = 0;
        for (int i = 1; i < s.bells.size(); i++) {
            int gap = s.bells.get(i).start - s.bells.get(i - 1).end;
            if (gap > bestGap) {
                bestGap = gap;
                best = i;
            }
        }
        return best;
    }

    private static void shift(Model.School s, int from, int delta) {
        for (int i = from; i < s.bells.size(); i++) {
            s.bells.get(i).start += delta;
            s.bells.get(i).end += delta;
        }
    }

    public static void setTiffin(Model.School s, int after, int minutes) {
        if (after < 0 || after >= s.bells.size())
            throw new IllegalArgumentException("Choose tiffin after a period before the last bell.");
        if (minutes < 1 || minutes > 180)
            throw new IllegalArgumentException("Tiffin duration must be 1–180 minutes.");
        List<Model.Bell> before = new ArrayList<>();
        for (Model.Bell bell : s.bells) before.add(new Model.Bell(bell.start, bell.end));
        // Closes the old break first: end minus start is the negative of its gap, so with a period
        // ending at 610 and the next starting at 630, later bells move back by 20.
        if (s.tiffinAfter > 0 && s.tiffinAfter < s.bells.size() && s.tiffinAfter != after) {
            int oldPosition = s.tiffinAfter;
            int oldInsertedGap = s.bells.get(oldPosition - 1).end - s.bells.get(oldPosition).start;
            shift(s, oldPosition, oldInsertedGap);
        }
        // Sets the gap to exactly the requested minutes; with an end at 600, a next start at 610
        // and 30 minutes, later bells move forward by 20. An after of 0 only removes the old
        // break.
        if (after > 0)
            shift(s, after, minutes - (s.bells.get(after).start - s.bells.get(after - 1).end));
        if (s.bells.get(s.bells.size() - 1).end > 23 * 60 + 59) {
            // Puts the bells back as they were, so a refused tiffin changes nothing.
            s.bells = before;
            throw new IllegalArgumentException("The tiffin break moves the last bell beyond midnight. Revise bell times.");
        }
        s.tiffinAfter = after;
        s.tiffinMinutes = minutes;
    }

    public static String label(Model.School s) {
        if (s.tiffinAfter <= 0 || s.tiffinAfter >= s.bells.size()) return "No tiffin break";
        return "Tiffin after P" + s.tiffinAfter + " · " +
                Model.time(s.bells.get(s.tiffinAfter - 1).end) + "–" +
                Model.time(s.bells.get(s.tiffinAfter).start);
    }
}
