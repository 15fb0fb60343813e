/*
 * Queues undecided searches in arrival order, each tagged with the current record number, and sets
 * aside those that end unsatisfiable. lateFailures() then hands each owner the reasons of its
 * failures and removes them.
 */
package ac.epsilon.player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Queues pending searches and latches the ones that turn out unsatisfiable. */
public final class Verification {
    public enum Owner { SIMULATION, INTERACTION, INVENTORY }

    private record Job(Owner owner, String reason, long record, StateDomain.Pending search) {}

    private final ArrayDeque<Job> jobs = new ArrayDeque<>();
    private final List<Job> failed = new ArrayList<>();
    private long record;
    /**
     * Cleared only by beginRecord, so it stays true once a search was queued in this record, even
     * if that search has since finished.
     */
    private boolean undecidedInRecord;

    void beginRecord() { record++; undecidedInRecord = false; }
    void add(Owner owner, String reason, StateDomain.Pending search) {
        jobs.add(new Job(owner, reason, record, search));
        undecidedInRecord = true;
    }
    public boolean undecidedInRecord() { return undecidedInRecord; }
    /** Charge at most one domain quantum to the head while later jobs wait behind it. */
    void advance() {
        boolean spent = false;
        for (Job job; !jobs.isEmpty();) {
            var answer = jobs.peek().search().answer();
            // A head that is already decided is removed without spending, so finished jobs behind
            // it drain in the same call.
            if (answer == Relation.Answer.PENDING) {
                if (spent) return;
                spent = true;
                if ((answer = jobs.peek().search().advanceQuantum()) == Relation.Answer.PENDING) return;
            }
            job = jobs.poll();
            // Any other decided answer simply drops the job.
            if (answer == Relation.Answer.UNSAT) failed.add(job);
        }
    }

    public List<String> lateFailures(Owner owner) {
        var consequences = new ArrayList<String>();
        long previous = -1;
        Iterator<Job> iterator = failed.iterator();
        while (iterator.hasNext()) {
            var job = iterator.next();
            if (job.owner() != owner) continue;
            iterator.remove();
            // Same-record jobs sit together in failed, so one reason is kept per record: records
            // 4, 4, 5 yield two.
            if (job.record() != previous) { previous = job.record(); consequences.add(job.reason()); }
        }
        return consequences;
    }
}
