/*
 * Each test sets only the config lines it depends on and checks exact replies and balances for
 * amount parsing, limits, tax, flip lookup and console use.
 */
package it.lanvefen.coinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules that creating, accepting and cancelling rest on.
 */
class RulesTest extends ServerHarness {

    @Test
    void amountFormsAndBadAmounts() throws Exception {
        // No cooldown and a limit of 10 let all six creates reach the parser: 2k and 2_000 give
        // 2000, 1,5k gives 1500, and 0, abc and k are refused.
        start("cooldown-seconds: 0", "max-active-per-player: 10");
        run("join Alice", "money Alice 100000");
        String out = run("Alice: /cf create heads 2k", "Alice: /cf create heads 1,5k", "Alice: /cf create heads 2_000",
                "Alice: /cf create heads 0", "Alice: /cf create heads abc", "Alice: /cf create heads k");
        assertEquals(2, count(out, "opened: 2000.00"), out);
        assertEquals(1, count(out, "opened: 1500.00"), out);
        assertEquals(3, count(out, "[Alice] Invalid amount."), out);
    }

    @Test
    void creationLimits() throws Exception {
        start("max-active-per-player: 1");
        run("join Alice", "money Alice 100000");
        // 99 is under the minimum of 100 and 2m = 2,000,000 is over the maximum. The tails flip
        // opens, the next is stopped by the limit of 1, and after cancel the 5 s cooldown still
        // blocks. The balance ends at 100000.
        String out = run("Alice: /cf create heads 99", "Alice: /cf create heads 2m", "Alice: /cf create tails 100",
                "Alice: /cf create heads 100", "Alice: /cf cancel", "Alice: /cf create heads 100", "money Alice");
        assertTrue(out.contains("[Alice] The minimum bet is 100.00."), out);
        assertTrue(out.contains("[Alice] The maximum bet is 1000000.00."), out);
        assertTrue(out.contains("[Alice] You already have 1 open coin flips."), out);
        assertTrue(out.contains("[Alice] Wait 5s before opening another coin flip."), out);
        assertTrue(out.contains("Alice has 100000.00"), out);
    }

    @Test
    void taxIsTakenFromThePayout() throws Exception {
        start("tax-percent: 10");
        run("join Alice", "join Bob", "money Alice 1000", "money Bob 1000", "Alice: /cf create heads 100");
        String out = run("Bob: /cf accept 1", "money Alice", "money Bob");
        // Tax comes off the pot, not each stake: 10% of 200 = 20, so the winner gets 180 and ends
        // at 900 + 180 = 1080.
        assertTrue(out.contains("You won 180.00 (tax 20.00)."), out);
        assertTrue(out.contains("has 1080.00") && out.contains("has 900.00"), out);
    }

    @Test
    void flipsAreFoundByHashIdOrByASingleCreatorName() throws Exception {
        start("cooldown-seconds: 0");
        run("join Alice", "join Bob", "join Carol", "money Alice 1000", "money Bob 1000", "money Carol 1000",
                "Alice: /cf create heads 100", "Alice: /cf create heads 100", "Carol: /cf create tails 100");
        // Alice owns two flips, so her name is refused. "carol" matches Carol ignoring case, and
        // #2 is read as id 2.
        String out = run("Bob: /cf accept Alice", "Bob: /cf accept carol", "Bob: /cf accept #2");
        assertTrue(out.contains("[Bob] No such open coin flip."), out);
        assertTrue(out.contains("[Bob] You accepted coin flip #3 of Carol"), out);
        assertTrue(out.contains("[Bob] You accepted coin flip #2 of Alice"), out);
    }

    @Test
    void acceptRefusesOwnFlipAndShortBalance() throws Exception {
        start();
        run("join Alice", "join Bob", "money Alice 1000", "money Bob 50", "Alice: /cf create heads 100");
        // Bob's 50 is under the 100 stake, so nothing is withdrawn and the flip stays open.
        String out = run("Alice: /cf accept 1", "Bob: /cf accept 1", "money Bob", "/cf list");
        assertTrue(out.contains("[Alice] You cannot accept your own coin flip."), out);
        assertTrue(out.contains("[Bob] You do not have 100.00.") && out.contains("Bob has 50.00"), out);
        assertTrue(out.contains("[CONSOLE] #1 Alice - 100.00 on Heads"), out);
    }

    @Test
    void consoleGetsUsageLines() throws Exception {
        start();
        String out = run("/cf create heads 100", "/cf accept 1", "/cf cancel", "/cf stats");
        // Create and accept need a player; cancel and stats without arguments show the console
        // usage instead.
        assertEquals(2, count(out, "[CONSOLE] Only players can do that."), out);
        assertTrue(out.contains("[CONSOLE] Console usage: /cf cancel <id>"), out);
        assertTrue(out.contains("[CONSOLE] Console usage: /cf stats <player>"), out);
    }
}
