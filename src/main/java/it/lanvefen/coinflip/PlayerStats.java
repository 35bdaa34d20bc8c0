/*
 * A mutable tally that StatsStore builds either from the stats file or from zero; played is never
 * stored but is derived as wins plus losses.
 */
package it.lanvefen.coinflip;

/**
 * One player's coin flip record. Profit is the net gain: payouts won less stakes lost.
 */
public final class PlayerStats {
    private String lastName;
    private long wins;
    private long losses;
    private double profit;
    private double totalWagered;

    PlayerStats(String lastName, long wins, long losses, double profit, double totalWagered) {
        this.lastName = lastName;
        this.wins = wins;
        this.losses = losses;
        this.profit = profit;
        this.totalWagered = totalWagered;
    }

    /**
     * The stake always adds to wagered, while profitChange is signed. For example, a won 100 stake
     * with a 200 payout passes +100, and a lost one passes -100.
     */
    void record(boolean won, double stake, double profitChange) {
        if (won) {
            wins++;
        } else {
            losses++;
        }
        profit += profitChange;
        totalWagered += stake;
    }

    void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public long getWins() {
        return wins;
    }

    public long getLosses() {
        return losses;
    }

    public long getPlayed() {
        return wins + losses;
    }

    public double getProfit() {
        return profit;
    }

    public double getTotalWagered() {
        return totalWagered;
    }
}
