/*
 * Immutable bid record. Its with-methods return copies that differ in one field, so a new check or
 * outcome keeps the player, time, amount and standing.
 */
package de.dormefen.bidding.auction;

/** One bid as it is stored; withOutcome allows removing an entry without losing its time or amount. */
public record Transaction(long timeMs, String player, long amount, long standing, Outcome outcome,
                          de.dormefen.bidding.auction.Transaction.Check check) {
    /**
     * The check defaults to NONE.
     */
    public Transaction(final long timeMs, final String player, final long amount, final long standing,
                       final Outcome outcome) {
        this(timeMs, player, amount, standing, outcome, Check.NONE);
    }

    public Transaction withCheck(final Check newCheck) {
        return new Transaction(this.timeMs, this.player, this.amount, this.standing,
                this.outcome, newCheck);
    }

    public enum Check {
        NONE,
        SIMULATED,
        MANUAL;

        /**
         * Needs an exact, case-sensitive name; null or unknown names give NONE instead of
         * throwing.
         */
        public static Check parse(final String name) {
            for (final Check check : values()) if (check.name().equals(name)) return check;
            return NONE;
        }
    }

    public enum Outcome { LEAD, ACCEPTED, BELOW_MINIMUM, LATE, REMOVED }

    public Transaction withOutcome(final Outcome newOutcome) {
        return new Transaction(this.timeMs, this.player, this.amount, this.standing, newOutcome,
                this.check);
    }
}
