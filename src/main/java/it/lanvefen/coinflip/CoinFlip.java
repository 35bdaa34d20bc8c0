/*
 * Holds one coin-flip offer as a set of values fixed at construction: who created it, which side
 * they picked, the stake and its creation and expiry times in epoch milliseconds.
 */
package it.lanvefen.coinflip;

import java.util.UUID;

public final class CoinFlip {

    private final int id;
    private final UUID creatorUuid;
    private final String creatorName;
    private final Side creatorSide;
    private final double amount;
    private final long createdAtMillis;
    private final long expiresAtMillis;

    public CoinFlip(int id,
                    UUID creatorUuid,
                    String creatorName,
                    Side creatorSide,
                    double amount,
                    long createdAtMillis,
                    long expiresAtMillis) {
        this.id = id;
        this.creatorUuid = creatorUuid;
        this.creatorName = creatorName;
        this.creatorSide = creatorSide;
        this.amount = amount;
        this.createdAtMillis = createdAtMillis;
        this.expiresAtMillis = expiresAtMillis;
    }

    public int getId() {
        return id;
    }

    public UUID getCreatorUuid() {
        return creatorUuid;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public Side getCreatorSide() {
        return creatorSide;
    }

    /**
     * The acceptor's side is not stored; it is derived from the creator's side each time it is
     * asked for.
     */
    public Side getAcceptorSide() {
        return creatorSide.opposite();
    }

    public double getAmount() {
        return amount;
    }

    public long getCreatedAtMillis() {
        return createdAtMillis;
    }

    public long getExpiresAtMillis() {
        return expiresAtMillis;
    }

    /**
     * Truncates toward zero and floors at zero, so 2500 ms left gives 2, and an expiry 1500 ms in
     * the past gives -1, which is clamped to 0.
     */
    public long secondsLeft() {
        return Math.max(0L, (expiresAtMillis - System.currentTimeMillis()) / 1000L);
    }
}
