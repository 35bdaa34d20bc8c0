package it.lanvefen.coinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * One test a job (J1 to J12), run through the stand-in server as an admin would.
 */
class JobsTest extends ServerHarness {

    @Test
    void acceptPaysTheWinnerThePot() throws Exception {
        start();
        run("join Alice", "join Bob", "money Alice 1000", "money Bob 1000", "Alice: /cf create heads 100");
        String out = run("Bob: /cf accept 1", "money Alice", "money Bob");
        boolean aliceWon = out.contains("Alice beats Bob");
        assertTrue(aliceWon || out.contains("Bob beats Alice"), out);
        String winner = aliceWon ? "Alice" : "Bob";
        String loser = aliceWon ? "Bob" : "Alice";
        assertTrue(out.contains("[" + winner + "] You won 200.00"), out);
        assertTrue(out.contains("[" + loser + "] You lost 100.00"), out);
        assertTrue(out.contains("[Bob] You accepted coin flip #1 of Alice"), out);
        assertTrue(out.contains(winner + " has 1100.00") && out.contains(loser + " has 900.00"), out);
    }
}
