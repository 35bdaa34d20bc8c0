/*
 * Each test gets a fresh server folder, with chosen lines of the default config replaced. It then
 * drives the server with console lines: join, money, op, quit, sleep, tab, stop, reload and player
 * commands written as "Name: /cmd". Printed lines carry the receiver in brackets, so assertions
 * can tell who got each message. Balances, the active-flips file and config.yml in the data folder
 * are checked as well.
 */
package it.lanvefen.coinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * One test a job (J1 to J12), run through the stand-in server as an admin would.
 */
class JobsTest extends ServerHarness {

    @Test
    void startWritesConfigAndRefundsStakesLeftByAnEarlierRun() throws Exception {
        // Shutdown refund is off, so the stake is still on file at stop. The economy is new and
        // empty after restart, so Alice having 100 proves the startup refund paid the 100 stake
        // back.
        start("refund-active-on-shutdown: false");
        run("join Alice", "money Alice 1000", "Alice: /cf create heads 100", "stop");
        assertTrue(Files.readString(dataFile("active-coinflips.properties")).contains("|Alice|HEADS|100.0|"));
        // Deleting config.yml checks that enable writes the default file again.
        Files.delete(dataFile("config.yml"));
        restart();
        assertTrue(run("money Alice").contains("Alice has 100.00"));
        assertFalse(Files.exists(dataFile("active-coinflips.properties")));
        assertTrue(Files.readString(dataFile("config.yml")).contains("refund-stale-on-startup: true"));
    }

    @Test
    void helpUsesTheLabelTyped() throws Exception {
        start();
        String out = run("join Alice", "Alice: /cf", "Alice: /cf aiuto", "Alice: /coinflip bogus");
        // /cf and /cf aiuto both print help, so the create line is counted twice; /coinflip bogus
        // prints it under the label typed, counted once by its reload line.
        assertEquals(2, count(out, "[Alice] /cf create <heads|tails> <amount>"), out);
        assertEquals(1, count(out, "[Alice] /coinflip reload"), out);
    }

    @Test
    void createWithdrawsSavesAndBroadcasts() throws Exception {
        start();
        // 1,5k reads the comma as a decimal point: 1.5 × 1000 = 1500, leaving 2000 − 1500 = 500.
        String out = run("join Alice", "join Bob", "money Alice 2000", "Alice: /cf create testa 1,5k", "money Alice");
        assertTrue(out.contains("[Alice] Coin flip #1 opened: 1500.00 on Heads."), out);
        for (String receiver : new String[] {"Alice", "Bob", "CONSOLE"}) {
            assertTrue(out.contains("[" + receiver + "] Alice bets 1500.00 on Heads!"), out);
        }
        assertTrue(out.contains("Alice has 500.00"), out);
        assertTrue(Files.readString(dataFile("active-coinflips.properties")).contains("|Alice|HEADS|1500.0|"));
    }

    @Test
    void acceptPaysTheWinnerThePot() throws Exception {
        start();
        run("join Alice", "join Bob", "money Alice 1000", "money Bob 1000", "Alice: /cf create heads 100");
        String out = run("Bob: /cf accept 1", "money Alice", "money Bob");
        // The winner is random, so it is read from the broadcast. The winner gets the pot of 2 ×
        // 100 = 200, ending at 900 + 200 = 1100, and the loser stays at 900.
        boolean aliceWon = out.contains("Alice beats Bob");
        assertTrue(aliceWon || out.contains("Bob beats Alice"), out);
        String winner = aliceWon ? "Alice" : "Bob";
        String loser = aliceWon ? "Bob" : "Alice";
        assertTrue(out.contains("[" + winner + "] You won 200.00"), out);
        assertTrue(out.contains("[" + loser + "] You lost 100.00"), out);
        assertTrue(out.contains("[Bob] You accepted coin flip #1 of Alice"), out);
        assertTrue(out.contains(winner + " has 1100.00") && out.contains(loser + " has 900.00"), out);
        // With no open flips left, the active file is removed rather than left empty.
        assertFalse(Files.exists(dataFile("active-coinflips.properties")));
    }

    @Test
    void listShowsTheRequestedPage() throws Exception {
        start("list-page-size: 1");
        run("join Alice", "join Bob", "money Alice 1000", "money Bob 1000",
                "Alice: /cf create heads 100", "sleep 0.01", "Bob: /cf create tails 200");
        String out = run("/cf list 2");
        // With one flip per page, page 2 of 2 holds only Bob's flip.
        assertTrue(out.contains("(page 2/2)") && out.contains("#2 Bob - 200.00 on Tails"), out);
        assertFalse(out.contains("#1 Alice"), out);
    }

    @Test
    void cancelRefundsOwnAndNeedsPermissionForOthers() throws Exception {
        // Cooldown is off so Alice can open three flips at once, 1000 − 300 = 700. Her bare /cf
        // cancel refunds #1 (800). After op, Bob cancels #2 and the console cancels #3, each named
        // to Alice, bringing her back to 1000.
        start("cooldown-seconds: 0");
        run("join Alice", "join Bob", "money Alice 1000");
        run("Alice: /cf create heads 100", "Alice: /cf create heads 100", "Alice: /cf create heads 100");
        assertTrue(run("Bob: /cf cancel 1").contains("[Bob] You do not have permission"));
        assertTrue(run("Alice: /cf cancel", "money Alice").contains("Alice has 800.00"));
        String out = run("op Bob", "Bob: /cf cancel 2", "/cf cancel 3", "money Alice");
        assertTrue(out.contains("[Alice] Your coin flip #2 was cancelled by Bob"), out);
        assertTrue(out.contains("[Alice] Your coin flip #3 was cancelled by Console"), out);
        assertTrue(out.contains("[CONSOLE] Coin flip #3 cancelled") && out.contains("Alice has 1000.00"), out);
    }

    @Test
    void statsOfStoredPlayersSurviveARestart() throws Exception {
        start();
        // Bob has quit, so /cf stats Bob must come from the stored name. The winner's profit is
        // 200 − 100 = 100 and the loser's is −100.
        run("join Alice", "join Bob", "money Alice 1000", "money Bob 1000", "Alice: /cf create heads 100",
                "Bob: /cf accept 1", "quit Bob", "reload");
        String out = run("Alice: /cf stats Bob", "Alice: /cf stats", "Alice: /cf stats Nobody");
        assertTrue(out.contains("[Alice] Bob: 1 won, 0 lost, 1 played, profit 100.00, wagered 100.00")
                || out.contains("[Alice] Bob: 0 won, 1 lost, 1 played, profit -100.00, wagered 100.00"), out);
        assertTrue(out.contains("[Alice] Alice: ") && out.contains("1 played"), out);
        assertTrue(out.contains("[Alice] No coin flip stats for that player."), out);
    }

    @Test
    void reloadAppliesNewSettingsForOpsOnly() throws Exception {
        start();
        run("join Alice", "join Bob", "op Alice", "money Alice 1000");
        Path config = dataFile("config.yml");
        // The file on disk is edited after start, so only /cf reload can bring in min-bet 10 and
        // the new texts; the edited cancel text also drops the %amount% placeholder.
        Files.writeString(config, Files.readString(config).replace("min-bet: 100", "min-bet: 10")
                .replace("GeoCoinFlip configuration reloaded.", "Reloaded!").replace("cancelled; %amount%", "gone"));
        assertTrue(run("Bob: /cf reload").contains("[Bob] You do not have permission"));
        String out = run("Alice: /cf reload", "Alice: /cf create heads 50", "Alice: /cf cancel");
        assertTrue(out.contains("[Alice] Reloaded!") && out.contains("opened: 50.00"), out);
        assertEquals(2, count(out, "[Alice] Coin flip #1 gone refunded."), out);
    }

    @Test
    void tabCompletesWhatTheSenderMayUse() throws Exception {
        start();
        run("join Alice", "join Bob", "money Alice 1000", "Alice: /cf create heads 100", "Alice: /cf stats");
        String out = run("tab Bob /cf ", "tab Bob /cf create t", "tab Bob /cf accept ", "tab Bob /cf stats ");
        // Bob is not op, so reload is absent. "t" narrows to tails, accept offers both the id and
        // the creator of Alice's flip, and stats offers only Alice.
        assertEquals("[Bob] tab: accept cancel create list stats\n[Bob] tab: tails\n[Bob] tab: 1 Alice\n[Bob] tab: Alice\n",
                out.replace("\r", ""));
    }

    @Test
    void expiredFlipIsRefunded() throws Exception {
        start("expire-seconds: 10");
        run("join Alice", "money Alice 1000", "Alice: /cf create heads 100");
        // Waits just past the 10-second expire-seconds before checking the refund.
        String out = run("sleep 10.3", "money Alice");
        assertTrue(out.contains("[Alice] Your coin flip #1 expired; 100.00 refunded.") && out.contains("Alice has 1000.00"), out);
    }

    @Test
    void quitCancelsOpenFlipsWhenSet() throws Exception {
        start("cancel-on-quit: true");
        run("join Alice", "money Alice 1000", "Alice: /cf create heads 100");
        // Leaving refunds the stake (900 + 100 = 1000), and the then-empty active file is deleted.
        assertTrue(run("quit Alice", "money Alice").contains("Alice has 1000.00"));
        assertFalse(Files.exists(dataFile("active-coinflips.properties")));
    }

    @Test
    void shutdownRefundsOpenFlips() throws Exception {
        start();
        run("join Alice", "money Alice 1000", "Alice: /cf create heads 100");
        // Default settings refund on stop, unlike the first test, which turns this off.
        assertTrue(run("stop", "money Alice").contains("Alice has 1000.00"));
        assertFalse(Files.exists(dataFile("active-coinflips.properties")));
    }
}
