/*
 * Turns the typed search time in seconds into a millisecond budget.
 */
package com.ixmerel.schoolroutine;

/** Parses the user-chosen search time. */
public final class GenerationOptions {
    private GenerationOptions() {}

    public static long budgetMillis(String rawSeconds) {
        try {
            int seconds = Integer.parseInt(rawSeconds.trim());
            // The 1000L factor makes the product long, e.g. 90 gives 90000.
            if (seconds >= 1 && seconds <= 3600) return seconds * 1000L;
        } catch (NumberFormatException ignored) {}
        throw new IllegalArgumentException("Search time must be 1–3600 seconds (up to 60 minutes).");
    }
}
