package it.lanvefen.coinflip;

import java.util.Locale;

/**
 * The two faces of the coin, typed in English or Italian.
 */
public enum Side {
    HEADS("Heads"),
    TAILS("Tails");

    private final String displayName;

    Side(String displayName) {
        this.displayName = displayName;
    }

    public Side opposite() {
        return this == HEADS ? TAILS : HEADS;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Returns null for anything but heads/testa or tails/croce, in any case.
     */
    public static Side parse(String input) {
        switch (input.toLowerCase(Locale.ROOT)) {
            case "heads":
            case "testa":
                return HEADS;
            case "tails":
            case "croce":
                return TAILS;
            default:
                return null;
        }
    }
}
