/*
 * Plans substitute cover for one date when teachers are absent. affected turns the absent set into
 * a sorted list of covers, and unavailableReason and sequenceAllowed decide whether a teacher can
 * take one. candidates ranks the teachers who can, assign records a choice, and validate checks a
 * saved plan against the current routine. suggest fills a whole plan with a min-cost flow and then
 * a greedy pass. After any assignment changes, refreshExceptions must run, because each cover's
 * sequenceException flag depends on the other covers in the plan.
 */
package com.ixmerel.schoolroutine;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Date-specific provisional teacher absence planner. */
public final class CoverPlanner {
    private CoverPlanner() {}

    public static int weekday(String iso) {
        // A Sunday date gives 6, matching the seven-slot day arrays.
        return LocalDate.parse(iso).getDayOfWeek().getValue() - 1;  // Monday = 0
    }

    /**
     * Counts the teacher's routine lessons on that weekday, across all periods.
     */
    public static int regularLoad(Model.School s, String teacherId, int day) {
        int n = 0;
        for (var l : s.lessons)
            if (l.day == day && s.req(l.requirementId).teacherId.equals(teacherId)) n++;
        return n;
    }

    /**
     * Leaves out the cover being considered, so ranking a teacher for cover c does not count c
     * itself; passing null counts every cover.
     */
    public static int coverLoad(Model.CoverDay day, String teacherId, Model.Cover except) {
        int n = 0;
        for (var c : day.covers) if (c != except && teacherId.equals(c.substituteId)) n++;
        return n;
    }

    public static boolean sameSubject(Model.School s, String teacherId, String subject) {
        for (var r : s.requirements)
            if (r.teacherId.equals(teacherId) && r.subject.equalsIgnoreCase(subject)) return true;
        return false;
    }

    /**
     * Builds a fresh plan with one cover per open lesson taught by an absent teacher that weekday;
     * no substitute is set here. Sorting by period and then class gives a stable order that
     * validate can rebuild and compare.
     */
    public static Model.CoverDay affected(Model.School s, String date, Set<String> absent) {
        Model.CoverDay d = new Model.CoverDay();
        d.date = date; d.absent.addAll(absent);
        int day = weekday(date);
        for (var l : s.lessons) {
            var r = s.req(l.requirementId);
            if (l.day == day && ClassSchedule.open(s, l.schoolClass, l.day, l.period) &&
                    absent.contains(r.teacherId)) {
                var c = new Model.Cover();
                c.schoolClass = l.schoolClass; c.subject = r.subject;
                c.originalTeacherId = r.teacherId; c.period = l.period;
                d.covers.add(c);
            }
        }
        d.covers.sort(Comparator.comparingInt((Model.Cover c) -> c.period)
                .thenComparing(c -> c.schoolClass));
        return d;
    }

    /**
     * Checks run in order and the first failing one is reported; an empty string means the teacher
     * is free. blockedSlots uses day*16+period, so day 2, period 3 is 35. Other covers in the same
     * period block the teacher, but c itself does not, so reassigning it is allowed.
     */
    public static String unavailableReason(Model.School s, Model.CoverDay plan, Model.Cover c,
                                           Model.Teacher t) {
        int day = weekday(plan.date);
        if (t == null) return "Teacher no longer exists";
        if (!ClassSchedule.open(s, c.schoolClass, day, c.period)) return "Class is closed at this period";
        if (plan.absent.contains(t.id)) return "Absent on this date";
        if (t.limit(day) == 0) return "Teacher off-day";
        if (t.blockedPeriods.contains(c.period) || t.blockedSlots.contains(day * 16 + c.period))
            return "Teacher availability is restricted at this time";
        for (var l : s.lessons)
            if (l.day == day && l.period == c.period && s.req(l.requirementId).teacherId.equals(t.id))
                return "Already teaching class " + l.schoolClass;
        for (var x : plan.covers)
            if (x != c && x.period == c.period && t.id.equals(x.substituteId))
                return "Already covering class " + x.schoolClass;
        return "";
    }

    private static boolean free(Model.School s, Model.CoverDay plan, Model.Cover c,
                                Model.Teacher t) { return unavailableReason(s, plan, c, t).isEmpty(); }
    /**
     * An id that matches no teacher is never eligible.
     */
    public static boolean eligible(Model.School s, Model.CoverDay plan, Model.Cover c, String teacherId) {
        var t = s.teacher(teacherId); return t != null && free(s, plan, c, t); }
    public static boolean sequenceAllowed(Model.School s, Model.CoverDay plan, Model.Cover c,
                                          Model.Teacher t) {
        int day = weekday(plan.date);
        Model.Requirement[] work = new Model.Requirement[s.bells.size()];
        for (var l : s.lessons) {
            var r = s.req(l.requirementId);
            if (l.day == day && r.teacherId.equals(t.id)) work[l.period] = r;
        }
        for (var x : plan.covers)
            if (x != c && t.id.equals(x.substituteId)) {
                var q = new Model.Requirement();
                q.schoolClass = x.schoolClass; q.subject = x.subject;
                work[x.period] = q;
            }
        Model.Requirement candidate = new Model.Requirement();
        candidate.schoolClass = c.schoolClass;
        candidate.subject = c.subject;
        return TeachingRules.fits(s, t, candidate, c.period, work);
    }

    /**
     * Ordering: sequence-compatible teachers first, then subject matches, then the lowest
     * regular-plus-other-cover load, then name. Two teachers equal on the first two keys with
     * loads 4 and 5 rank 4 first.
     */
    public static List<Model.Teacher> candidates(Model.School s, Model.CoverDay plan,
                                                 Model.Cover c) {
        List<Model.Teacher> out = new ArrayList<>();
        for (var t : s.teachers) if (eligible(s, plan, c, t.id)) out.add(t);
        int day = weekday(plan.date);
        out.sort(Comparator.comparingInt((Model.Teacher t) -> sequenceAllowed(s, plan, c, t) ? 0 : 1)
                .thenComparingInt(t -> sameSubject(s, t.id, c.subject) ? 0 : 1)
                .thenComparingInt(t -> regularLoad(s, t.id, day) + coverLoad(plan, t.id, c))
                .thenComparing(t -> t.name));
        return out;
    }

    public static String candidateLabel(Model.School s, Model.CoverDay plan, Model.Cover c,
                                        Model.Teacher t) {
        int normal = regularLoad(s, t.id, weekday(plan.date));
        int provisional = coverLoad(plan, t.id, c);
        String match = sameSubject(s, t.id, c.subject) ? "subject match" : "supervision";
        String sequence = sequenceAllowed(s, plan, c, t) ? "" :
                " · review consecutive-period exception";
        return t.name + " · " + match + " · " + normal + " regular + "
                + provisional + " cover" + sequence;
    }

    public static String availabilityReport(Model.School s, Model.CoverDay plan, Model.Cover c) {
        StringBuilder out = new StringBuilder();
        for (var t : s.teachers) {
            String reason = unavailableReason(s, plan, c, t);
            out.append(t.name).append(": ")
                    .append(reason.isEmpty() ? candidateLabel(s, plan, c, t) : reason).append('\n');
        }
        return out.toString();
    }

    /**
     * Recomputes every cover, because a new assignment changes the day that sequenceAllowed builds
     * for the same teacher's other covers. Unassigned covers and covers whose teacher is gone get
     * false.
     */
    public static void refreshExceptions(Model.School s, Model.CoverDay plan) {
        for (var c : plan.covers)
            c.sequenceException = !c.substituteId.isEmpty() && s.teacher(c.substituteId) != null &&
                    !sequenceAllowed(s, plan, c, s.teacher(c.substituteId));
    }

    /**
     * An empty id clears the cover; any other id must be eligible, or the reason is thrown. The
     * completed flag resets only when the substitute actually changes.
     */
    public static void assign(Model.School s, Model.CoverDay plan, Model.Cover c, String teacherId) {
        if (!teacherId.isEmpty() && !eligible(s, plan, c, teacherId))
            throw new IllegalArgumentException(unavailableReason(s, plan, c, s.teacher(teacherId)));
        if (!teacherId.equals(c.substituteId)) { c.substituteId = teacherId; c.completed = false; }
        refreshExceptions(s, plan);
    }

    /** Advisory workload review for the selected provisional plan. */
    public static List<String> reviewNotes(Model.School s, Model.CoverDay plan) {
        List<String> out = new ArrayList<>();
        int day = weekday(plan.date);
        for (var t : s.teachers) {
            int provisional = coverLoad(plan, t.id, null);
            int regular = regularLoad(s, t.id, day);
            if (provisional > 0 && regular + provisional > t.max[day])
                out.add(t.name + ": " + regular + " regular + " + provisional +
                        " provisional periods (normal maximum " + t.max[day] + ").");
        }
        for (var c : plan.covers)
            if (c.sequenceException && !c.substituteId.isEmpty())
                out.add(s.teacher(c.substituteId).name + " · Class " + c.schoolClass +
                        " P" + (c.period + 1) + ": provisional consecutive-period exception.");
        return out;
    }

    public static List<String> validate(Model.School s, Model.CoverDay plan) {
        return validate(s, plan, true);
    }

    /**
     * The plan is checked against affected rebuilt from its date and absent set. A different cover
     * count, an unknown or duplicated class:period:teacher:subject key, or an unavailable
     * substitute each add an issue. A sequence conflict is reported only when checkExceptions is
     * set and the cover has no accepted exception.
     */
    public static List<String> validate(Model.School s, Model.CoverDay plan, boolean checkExceptions) {
        List<String> issues = new ArrayList<>();
        Model.CoverDay rebuilt = affected(s, plan.date, plan.absent);
        Set<String> current = new HashSet<>();
        for (var c : rebuilt.covers)
            current.add(c.schoolClass + ":" + c.period + ":" + c.originalTeacherId + ":" + c.subject);
        if (rebuilt.covers.size() != plan.covers.size())
            issues.add("The routine has changed. Rebuild this day's cover plan.");
        Set<String> seen = new HashSet<>();
        for (var c : plan.covers) {
            String key = c.schoolClass + ":" + c.period + ":" + c.originalTeacherId + ":" + c.subject;
            if (!current.contains(key) || !seen.add(key))
                issues.add("A provisional lesson no longer matches the current routine.");
            if (c.substituteId.isEmpty()) continue;
            var substitute = s.teacher(c.substituteId);
            String reason = unavailableReason(s, plan, c, substitute);
            if (!reason.isEmpty())
                issues.add(c.schoolClass + " P" + (c.period + 1) + ": " + reason + ".");
            else if (checkExceptions && !c.sequenceException && !sequenceAllowed(s, plan, c, substitute))
                issues.add(c.schoolClass + " P" + (c.period + 1) +
                        ": review the provisional consecutive-period exception before saving.");
        }
        return issues;
    }

    private static final class Edge {
        /**
         * The reverse field is the index of the paired edge in the adjacency list of node to, so
         * augmenting can adjust both edges directly.
         */
        int to, reverse, capacity, cost;
        Edge(int to, int reverse, int capacity, int cost) {
            this.to = to; this.reverse = reverse; this.capacity = capacity; this.cost = cost;
        }
    }

    private static final class Flow {
        final List<List<Edge>> g = new ArrayList<>();
        int node() { g.add(new ArrayList<>()); return g.size() - 1; }
        /**
         * The forward edge is paired with a zero-capacity backward edge of negated cost. The
         * forward edge is returned so that, after solving, a capacity of 0 shows it carried flow.
         */
        Edge edge(int a, int b, int cap, int cost) {
            Edge forward = new Edge(b, g.get(b).size(), cap, cost);
            Edge backward = new Edge(a, g.get(a).size(), 0, -cost);
            g.get(a).add(forward); g.get(b).add(backward);
            return forward;
        }
        /**
         * Successive shortest paths: each round finds the cheapest source-to-sink path over edges
         * with remaining capacity, using queue-based Bellman-Ford so negative reverse costs are
         * handled, and pushes one unit along it. Rounds continue until the sink is unreachable, so
         * as many covers as possible are filled at the lowest cost path by path.
         */
        void solve(int source, int sink) {
            int nodes = g.size();
            while (true) {
                int[] dist = new int[nodes], via = new int[nodes], edgeNo = new int[nodes];
                // A quarter of the int range serves as infinity, so adding a cost to it cannot
                // overflow.
                Arrays.fill(dist, Integer.MAX_VALUE / 4);
                boolean[] queued = new boolean[nodes];
                Deque<Integer> q = new ArrayDeque<>();
                dist[source] = 0; q.add(source); queued[source] = true;
                while (!q.isEmpty()) {
                    int a = q.remove(); queued[a] = false;
                    var edges = g.get(a);
                    for (int i = 0; i < edges.size(); i++) {
                        var e = edges.get(i);
                        if (e.capacity <= 0 || dist[e.to] <= dist[a] + e.cost) continue;
                        dist[e.to] = dist[a] + e.cost;
                        via[e.to] = a; edgeNo[e.to] = i;
                        if (!queued[e.to]) { q.add(e.to); queued[e.to] = true; }
                    }
                }
                if (dist[sink] >= Integer.MAX_VALUE / 4) return;
                // Walks back from the sink through the recorded predecessors, using one unit of
                // each forward edge and returning it to the paired reverse edge.
                for (int v = sink; v != source; v = via[v]) {
                    var e = g.get(via[v]).get(edgeNo[v]);
                    e.capacity--; g.get(v).get(e.reverse).capacity++;
                }
            }
        }
    }

    private static final class Choice {
        Model.Cover cover; String teacherId; Edge edge;
        Choice(Model.Cover c, String t, Edge e) { cover = c; teacherId = t; edge = e; }
    }

    /** Suggests a substitute for every affected lesson on one date. */
    public static Model.CoverDay suggest(Model.School s, String date, Set<String> absent) {
        var plan = affected(s, date, absent);
        int day = weekday(date);
        var flow = new Flow();
        int source = flow.node(), sink = flow.node();
        Map<String, Integer> teacherNode = new HashMap<>();
        Map<String, Integer> slotNode = new HashMap<>();
        // A teacher outside the subject, with 4 regular lessons and no sequence conflict, costs
        // 500 + 3·4 = 512 for a cover. A sequence conflict adds 10,000, so it is used only when
        // nothing else fills the cover.
        int subjectCost = 500, loadCost = 3, extraSlotCost = 40, sequencePenalty = 10_000;
        for (var t : s.teachers) {
            if (absent.contains(t.id) || t.limit(day) == 0) continue;
            int capacity = 0;
            for (int p = 0; p < s.dayPeriods[day]; p++) {
                boolean teaching = false;
                for (var l : s.lessons)
                    if (l.day == day && l.period == p && s.req(l.requirementId).teacherId.equals(t.id))
                        { teaching = true; break; }
                if (!teaching && !t.blockedPeriods.contains(p) &&
                        !t.blockedSlots.contains(day * 16 + p)) capacity++;
            }
            // Teachers with no free period get no node, so they are skipped when choices are
            // built.
            if (capacity == 0) continue;
            int tn = flow.node(); teacherNode.put(t.id, tn);
            for (int n = 0; n < capacity; n++) flow.edge(tn, sink, 1, n * extraSlotCost);
        }
        List<Choice> choices = new ArrayList<>();
        for (var c : plan.covers) {
            int position = flow.node();
            flow.edge(source, position, 1, 0);
            for (var t : s.teachers) {
                if (!teacherNode.containsKey(t.id) || !free(s, plan, c, t)) continue;
                String key = t.id + ":" + c.period;
                int slot = slotNode.computeIfAbsent(key, k -> {
                    int n = flow.node(); flow.edge(n, teacherNode.get(t.id), 1, 0); return n;
                });
                // No substitutes exist in the plan yet, so sequenceAllowed here sees only the
                // teacher's routine lessons.
                int cost = (sameSubject(s, t.id, c.subject) ? 0 : subjectCost) +
                        (sequenceAllowed(s, plan, c, t) ? 0 : sequencePenalty) +
                        loadCost * regularLoad(s, t.id, day);
                choices.add(new Choice(c, t.id, flow.edge(position, slot, 1, cost)));
            }
        }
        flow.solve(source, sink);
        // A choice edge whose capacity fell from 1 to 0 carries the flow for its cover.
        for (var choice : choices)
            if (choice.edge.capacity == 0) choice.cover.substituteId = choice.teacherId;
        // Greedy pass in plan order, using the assignments made so far. Covers the flow left empty
        // get the top-ranked candidate. Covers whose flow pick fails the sequence check move to
        // the first candidate that passes, if there is one.
        for (var c : plan.covers) {
            var candidates = candidates(s, plan, c);
            if (c.substituteId.isEmpty()) {
                if (!candidates.isEmpty()) c.substituteId = candidates.get(0).id;
            } else {
                var chosen = s.teacher(c.substituteId);
                if (!sequenceAllowed(s, plan, c, chosen))
                    for (var candidate : candidates)
                        if (sequenceAllowed(s, plan, c, candidate)) {
                            c.substituteId = candidate.id; break;
                        }
            }
        }
        refreshExceptions(s, plan);
        return plan;
    }
}
