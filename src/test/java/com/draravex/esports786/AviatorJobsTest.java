/*
 * Robolectric tests that drive the Aviator screen as the signed-in PLAYER. Each test seeds the
 * database, signs in and opens the screen, then fills inputs, taps buttons and lets time pass with
 * the Given idle helpers before it checks toasts, view texts and stored values. A round has a
 * 10-second betting phase, then a flight in which the multiplier rises until it crashes, then a
 * new betting phase about 2 seconds later. Stakes come off accountBalance and cash-outs are
 * credited to winningBalance, which starts at 100 in the seeded data, so a payout p reads as 100 +
 * p.
 */
package com.draravex.esports786;

import static com.draravex.esports786.Given.idleMillis;
import static com.draravex.esports786.Given.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Aviator: betting phase, flight, cash-out, crash, Stats tab, for the signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class AviatorJobsTest {
    private static final String ACCOUNT = "Accounts/" + Given.PLAYER + "/";

    private Activity screen;

    @Before
    public void openSignedIn() throws Exception {
        // Seeding and signing in come before the start so the screen opens on this account's
        // seeded balance of ₹500.
        Given.seed();
        Given.signedIn(Given.PLAYER);
        screen = Given.start(MainActivity_Aviator.class);
    }

    @Test
    public void betIsTakenOffAndAutoCashOutCreditsBetTimesTargetThenANewRoundStarts() {
        assertEquals("Betting: 10s", text(screen, R.id.multiplier_text));
        assertEquals("Balance: ₹500", text(screen, R.id.balance_text));
        assertEquals(1L, Given.read("GameState/roundNumber").getValue());
        bet(R.id.bet1_input, "100", R.id.bet1_button);
        assertEquals("Bet 1 placed: ₹100.0", ShadowToast.getTextOfLatestToast());
        // The stake comes off the deposit balance, 500 - 100 = 400, and the bet counts as one
        // match played.
        assertEquals(400L, Given.read(ACCOUNT + "accountBalance").getValue());
        assertEquals(1L, Given.read(ACCOUNT + "totalMatchesPlayed").getValue());
        assertEquals("Balance: ₹400", text(screen, R.id.balance_text));
        ((EditText) screen.findViewById(R.id.auto_cashout_input)).setText("1.05");
        ((Switch) screen.findViewById(R.id.auto_cashout_switch)).setChecked(true);
        assertEquals("Auto-cashout set to 1.05x", ShadowToast.getTextOfLatestToast());

        // Ten seconds end the betting phase: bets are locked, cash-out opens, and GameState
        // records that betting is over.
        Given.idleFor(10);
        assertFalse(screen.findViewById(R.id.bet1_button).isEnabled());
        assertTrue(screen.findViewById(R.id.cashout_button).isEnabled());
        assertEquals(false, Given.read("GameState/isBettingPeriod").getValue());
        // Another 100 ms of flight reaches the 1.05x target, so auto cash-out pays 100 x 1.05 =
        // 105 into winnings, 100 + 105 = 205, and the deposit balance stays at 400.
        idleMillis(100);
        assertEquals("Cashed out: ₹105.00", ShadowToast.getTextOfLatestToast());
        assertEquals(205L, Given.read(ACCOUNT + "winningBalance").getValue());
        assertEquals(400L, Given.read(ACCOUNT + "accountBalance").getValue());

        // Within 2 seconds of the cash-out a new betting phase shows, and the stored round number
        // has moved from 1 to 2.
        Given.idleFor(2);
        assertEquals("Betting: 10s", text(screen, R.id.multiplier_text));
        assertEquals(2L, Given.read("GameState/roundNumber").getValue());
    }

    @Test
    public void aSecondAviatorScreenGoesOnFromTheStoredRoundNumber() {
        // The setup's screen stored round 1. This second screen takes that value and moves it to 2
        // rather than starting again at 1.
        Given.start(MainActivity_Aviator.class);
        assertEquals(2L, Given.read("GameState/roundNumber").getValue());
    }

    @Test
    public void cashOutButtonCreditsTheBetAtTheCurrentMultiplier() {
        bet(R.id.bet2_input, "50", R.id.bet2_button);
        Given.idleFor(10);
        // Tapped just as the flight starts, while the multiplier is still 1.00x, so the ₹50 stake
        // comes back as ₹50.00 and winnings go from 100 to 150.
        screen.findViewById(R.id.cashout_button).performClick();
        Given.idle();
        assertEquals("Cashed out: ₹50.00", ShadowToast.getTextOfLatestToast());
        assertEquals(150L, Given.read(ACCOUNT + "winningBalance").getValue());
        Given.idleFor(2);
        assertEquals("Betting: 10s", text(screen, R.id.multiplier_text));
    }

    @Test
    public void eachCrashIsStoredAndShownInTheStatsTab() {
        Given.idleFor(10);
        // Steps forward 100 ms at a time, for at most 5000 steps, until the screen shows the
        // crash.
        for (int tick = 0; tick < 5000 && !text(screen, R.id.multiplier_text).equals("Crashed!"); tick++) idleMillis(100);
        assertEquals("Game crashed!", ShadowToast.getTextOfLatestToast());
        assertEquals(1L, Given.read("GameState/rounds/1/roundNumber").getValue());
        double multiplier = ((Number) Given.read("GameState/rounds/1/multiplier").getValue()).doubleValue();
        assertTrue(multiplier > 1);

        RecyclerView stats = screen.findViewById(R.id.stats_recycler_view);
        // Rows exist only after the list is measured and laid out, so both are forced here at a
        // fixed size before row 0 is read.
        stats.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        stats.layout(0, 0, 1080, 1000);
        ViewGroup row = (ViewGroup) stats.getChildAt(0);
        assertEquals("Round 1", ((TextView) row.getChildAt(0)).getText().toString());
        // The second text of the row is the stored multiplier to two decimals, so 1.5 reads
        // "1.50x".
        assertEquals(String.format("%.2fx", multiplier), ((TextView) row.getChildAt(1)).getText().toString());
        Given.idleFor(2);
        assertEquals("Betting: 10s", text(screen, R.id.multiplier_text));
    }

    @Test
    public void wrongBetsAndTargetsAreRefused() {
        // Three refusals in turn: an empty amount, 9.5 below the ₹10 minimum, and 501 above the
        // ₹500 balance. None of them changes the stored balance.
        bet(R.id.bet1_input, "", R.id.bet1_button);
        assertEquals("Invalid bet amount", ShadowToast.getTextOfLatestToast());
        bet(R.id.bet1_input, "9.5", R.id.bet1_button);
        assertEquals("Minimum bet is ₹10", ShadowToast.getTextOfLatestToast());
        bet(R.id.bet2_input, "501", R.id.bet2_button);
        assertEquals("Insufficient balance", ShadowToast.getTextOfLatestToast());
        assertEquals(500L, Given.read(ACCOUNT + "accountBalance").getValue());

        ((EditText) screen.findViewById(R.id.auto_cashout_input)).setText("1.00");
        Switch auto = screen.findViewById(R.id.auto_cashout_switch);
        auto.setChecked(true);
        assertFalse(auto.isChecked());
        assertEquals("Auto-cashout must be at least 1.01x", ShadowToast.getTextOfLatestToast());

        Given.idleFor(10);
        bet(R.id.bet1_input, "100", R.id.bet1_button);
        assertEquals("Betting period is over", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Types the amount, taps the bet button and idles, so the stored writes and the toast are in
     * place before the caller checks them.
     */
    private void bet(int input, String amount, int button) {
        ((EditText) screen.findViewById(input)).setText(amount);
        screen.findViewById(button).performClick();
        Given.idle();
    }

    @Test
    public void secondTapOnABetAddsItsStakeToTheBetThatPlays() {
        bet(R.id.bet1_input, "100", R.id.bet1_button);
        bet(R.id.bet1_input, "50", R.id.bet1_button);
        // A second tap on the same bet during betting adds to it: 500 - 100 - 50 = 350. A cash-out
        // at 1.00x then pays the combined 150, so winnings reach 250.
        assertEquals(350L, Given.read(ACCOUNT + "accountBalance").getValue());
        Given.idleFor(10);
        screen.findViewById(R.id.cashout_button).performClick();
        Given.idle();
        assertEquals("Cashed out: ₹150.00", ShadowToast.getTextOfLatestToast());
        assertEquals(250L, Given.read(ACCOUNT + "winningBalance").getValue());
    }

    @Test
    public void twoBetsTappedTogetherTakeBothStakes() {
        ((EditText) screen.findViewById(R.id.bet1_input)).setText("100");
        // The first tap is not idled before the second bet, so both writes are pending together.
        // The balance still ends at 500 - 100 - 50 = 350.
        screen.findViewById(R.id.bet1_button).performClick();
        bet(R.id.bet2_input, "50", R.id.bet2_button);
        assertEquals(350L, Given.read(ACCOUNT + "accountBalance").getValue());
    }

    @Test
    public void autoCashOutWithoutABetLetsTheRoundFlyOnToTheNextOne() {
        ((EditText) screen.findViewById(R.id.auto_cashout_input)).setText("1.05");
        ((Switch) screen.findViewById(R.id.auto_cashout_switch)).setChecked(true);
        // Auto cash-out is on but no stake was placed, so nothing is paid. The round flies until
        // it crashes, and then betting opens again.
        Given.idleFor(10);
        for (int tick = 0; tick < 5000 && !text(screen, R.id.multiplier_text).equals("Crashed!"); tick++) idleMillis(100);
        Given.idleFor(2);
        assertEquals("Betting: 10s", text(screen, R.id.multiplier_text));
    }
}
