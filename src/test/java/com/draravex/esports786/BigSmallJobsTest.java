/*
 * Robolectric tests of the colour prediction screens, mostly the 1-minute one, played by the
 * signed-in PLAYER on seeded data. A test opens a screen, places bets through the bet dialog and
 * lets the period clock run past the period's end. It then reads the result stored in History and
 * checks each stored bet against the payout table that settled() recomputes, which counts 98% of
 * the stake. Period ids are a yyyyMMdd date followed by a four-digit slot of the day, and
 * oneMinutePeriod and next() work these out independently of the app. Stakes come off
 * accountBalance and payouts go to winningBalance, which starts at 100.
 */
package com.draravex.esports786;

import static com.draravex.esports786.Given.click;
import static com.draravex.esports786.Given.number;
import static com.draravex.esports786.Given.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Colour prediction: the 1-minute screen runs every job; the 5- and 10-minute screens their own
 * radio default, the 30-second screen its own clock kept in GameState.
 */
@RunWith(RobolectricTestRunner.class)
public class BigSmallJobsTest {
    /**
     * Every button that opens a bet. All of them must be disabled in a period's closing seconds
     * and enabled again in the next period.
     */
    private static final int[] BET_BUTTONS = {R.id.greenButton, R.id.violetButton, R.id.redButton,
            R.id.bigButton, R.id.smallButton, R.id.number0, R.id.number1, R.id.number2, R.id.number3,
            R.id.number4, R.id.number5, R.id.number6, R.id.number7, R.id.number8, R.id.number9};

    @Before
    public void seed() throws Exception {
        // Only seeding is shared. Each test signs in by itself, so the first test can check the
        // signed-out path.
        Given.seed();
    }

    @Test
    public void withoutLoginTheScreenSendsToLogin() throws Exception {
        Activity screen = Given.start(MainActivity_BigSmallTournament_1min.class);
        // With no account signed in, the screen asks for a login, starts LoginActivity and
        // finishes itself.
        assertTrue(ShadowToast.showedToast("Please log in with your phone number"));
        assertEquals(LoginActivity.class, Given.nextScreen(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void balancesShowLive() {
        Given.signedIn(Given.PLAYER);
        Activity screen = Given.start(MainActivity_BigSmallTournament_1min.class);
        assertEquals("₹500.00", text(screen, R.id.depositBalanceText));
        assertEquals("₹100.00", text(screen, R.id.withdrawBalanceText));
        // A write made outside the screen reaches its balance listener, and 130.5 is shown to two
        // decimals as ₹130.50.
        FirebaseDatabase.getInstance().getReference("Accounts/" + Given.PLAYER + "/winningBalance").setValue(130.5);
        Given.idle();
        assertEquals("₹130.50", text(screen, R.id.withdrawBalanceText));
    }

    @Test
    public void periodClockClosesBettingInTheLastFiveSecondsThenStartsTheNextPeriod() throws Exception {
        Given.signedIn(Given.PLAYER);
        // The clock is read before and after the start because the minute can turn over while the
        // screen opens, so the shown period must match one of the two readings.
        Calendar before = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        Activity screen = Given.start(MainActivity_BigSmallTournament_1min.class);
        Calendar after = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        String period = text(screen, R.id.periodNumber).substring(1);
        assertTrue(period, period.equals(oneMinutePeriod(before)) || period.equals(oneMinutePeriod(after)));
        String[] left = text(screen, R.id.timerText).split(":");
        // Adds the timer's remaining seconds to the second of the minute at the start. If the
        // timer counts down to the minute boundary, the sum is a multiple of 60: started at second
        // 20 with 00:40 left gives (40 + 20) % 60 = 0. A timer computed a second or two after the
        // start, such as 00:38, gives 58. A timer rounded up gives a small value, which the
        // start's duration plus 2 allows.
        int toBoundary = (Integer.parseInt(left[0]) * 60 + Integer.parseInt(left[1]) + before.get(Calendar.SECOND)) % 60;
        long startSeconds = (after.getTimeInMillis() - before.getTimeInMillis()) / 1000; // the app reads the real clock
        assertTrue("timer " + text(screen, R.id.timerText), toBoundary <= startSeconds + 2 || toBoundary >= 58);

        // Moves forward one second at a time, for up to 70 seconds so a whole minute fits, until
        // the closing countdown appears.
        for (int s = 0; s < 70 && screen.findViewById(R.id.countdownText).getVisibility() != View.VISIBLE; s++) {
            Given.idleFor(1);
        }
        // Read again because the wait may have crossed into a later period before the countdown
        // showed.
        period = text(screen, R.id.periodNumber).substring(1);
        // Betting closes with 00:05 to 00:01 left, and every bet button is disabled meanwhile.
        assertTrue(text(screen, R.id.countdownText).matches("00:0[1-5]"));
        for (int id : BET_BUTTONS) assertFalse(screen.findViewById(id).isEnabled());

        // Six seconds cover the rest of the countdown. The next period, one slot higher as next()
        // works it out, has begun, and the closed period has a result from 0 to 9 in History.
        Given.idleFor(6);
        assertEquals("#" + next(period), text(screen, R.id.periodNumber));
        assertEquals(View.GONE, screen.findViewById(R.id.countdownText).getVisibility());
        for (int id : BET_BUTTONS) assertTrue(screen.findViewById(id).isEnabled());
        int result = Given.read("BigSmallGame_1min/History/" + period + "/randomNumber").getValue(Integer.class);
        assertTrue(result >= 0 && result <= 9);
        assertEquals(next(period), Given.read("BigSmallGame_1min/GameState/currentPeriod").getValue());
    }

    @Test
    public void betsAreTakenOffTheBalanceAndSettledWithThePayoutTable() {
        Given.signedIn(Given.PLAYER);
        Activity screen = openForBets(MainActivity_BigSmallTournament_1min.class);
        String period = text(screen, R.id.periodNumber).substring(1);

        // Preset 10, quantity raised to 2 and multiplier x5 give a stake of 10 x 2 x 5 = 100.
        Dialog dialog = bet(screen, R.id.bigButton, R.id.preset10, R.id.increaseQuantity, R.id.multiplier5);
        assertEquals("Place Bet on Big", text(dialog, R.id.betTitle));
        assertEquals("2", text(dialog, R.id.quantityText));
        assertEquals("₹100", text(dialog, R.id.betAmountDisplay));
        click(dialog.findViewById(R.id.confirmBetButton));
        assertEquals("Bet placed: ₹100.0 on Big", ShadowToast.getTextOfLatestToast());
        click(bet(screen, R.id.greenButton, R.id.preset1).findViewById(R.id.confirmBetButton));
        click(bet(screen, R.id.number7, R.id.preset10).findViewById(R.id.confirmBetButton));
        // Three stakes come off the deposit balance, 500 - 100 - 1 - 10 = 389, and the screen
        // shows the new value live.
        assertEquals(389.0, number("Accounts/" + Given.PLAYER + "/accountBalance"), 0);
        assertEquals("₹389.00", text(screen, R.id.depositBalanceText));
        DataSnapshot big = stored(period, "Big", 100);
        assertEquals("Pending", big.child("status").getValue());
        assertEquals(period, big.child("periodNumber").getValue());

        Given.idleFor(61);
        int result = Given.read("BigSmallGame_1min/History/" + period + "/randomNumber").getValue(Integer.class);
        // Each bet is checked against the payout table, and their winnings together are added to
        // the 100 already in winnings. The deposit balance stays at 389 because payouts go to
        // winnings.
        double won = settled(period, "Big", 100, result) + settled(period, "Green", 1, result) + settled(period, "7", 10, result);
        assertEquals(100 + won, number("Accounts/" + Given.PLAYER + "/winningBalance"), 1e-9);
        assertEquals(389.0, number("Accounts/" + Given.PLAYER + "/accountBalance"), 0);
    }

    @Test
    public void zeroTooMuchAndClosedBetsAreRefused() {
        Given.signedIn(Given.PLAYER);
        Activity screen = openForBets(MainActivity_BigSmallTournament_1min.class);
        Dialog dialog = bet(screen, R.id.redButton);
        // With no preset tapped the amount is 0. It is refused while the dialog stays open so the
        // amount can be corrected, and Cancel then closes the dialog.
        click(dialog.findViewById(R.id.confirmBetButton));
        assertEquals("Invalid bet amount", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        click(dialog.findViewById(R.id.cancelBetButton));

        // ₹1000 is more than the ₹500 deposit, so the balance is unchanged and no 1MinBets node is
        // created at all.
        click(bet(screen, R.id.redButton, R.id.preset1000).findViewById(R.id.confirmBetButton));
        assertEquals("Insufficient balance or transaction failed", ShadowToast.getTextOfLatestToast());
        assertEquals(500.0, number("Accounts/" + Given.PLAYER + "/accountBalance"), 0);
        assertFalse(Given.read("Accounts/" + Given.PLAYER + "/1MinBets").exists());

        for (int s = 0; s < 70 && screen.findViewById(R.id.countdownText).getVisibility() != View.VISIBLE; s++) Given.idleFor(1);
        // Once the countdown shows, tapping a bet button is refused with a toast and no dialog is
        // needed.
        screen.findViewById(R.id.violetButton).performClick();
        assertEquals("Betting is closed for this period", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyListsShowTheirRowsOrTheirEmptyMessage() {
        Given.signedIn(Given.PLAYER);
        Activity screen = Given.start(MainActivity_BigSmallTournament_1min.class);
        // Both histories start empty and say so with a toast. The game history toast appears as
        // the screen opens.
        assertTrue(ShadowToast.showedToast("No game history available"));
        click(screen.findViewById(R.id.myHistoryButton));
        assertEquals("No betting history available", ShadowToast.getTextOfLatestToast());

        Map<String, Object> bet = new HashMap<>();
        bet.put("option", "Green");
        bet.put("amount", 10);
        bet.put("periodNumber", "202401010001");
        bet.put("winnings", 19.6);
        bet.put("status", "Win");
        // A bet written straight to the store appears in the player's history as the second row of
        // the list. Amounts show two decimals: 10 becomes ₹10.00 and 19.6 becomes ₹19.60.
        FirebaseDatabase.getInstance().getReference("Accounts/" + Given.PLAYER + "/1MinBets/202401010001/Green").setValue(bet);
        Given.idle();
        assertEquals("#202401010001 Green ₹10.00 Win ₹19.60", rows(screen).get(1));

        // After switching to the game history, two results are written. The list then holds 3 rows
        // with the newer period first, and each row shows the number with its colour and size: 5
        // as Violet Big and 2 as Red Small.
        click(screen.findViewById(R.id.gameHistoryButton));
        history("202401010001", 2);
        history("202401010002", 5);
        List<String> rows = rows(screen);
        assertEquals(3, rows.size());
        assertEquals("#202401010002 5 Violet Big", rows.get(1));
        assertEquals("#202401010001 2 Red Small", rows.get(2));
    }

    @Test
    public void radioGroupChecksItsOwnVariantAndSwitchesKeepingTheChoice() throws Exception {
        Given.signedIn(Given.PLAYER);
        // Each variant checks its own radio button as it opens: 600 s for the 10-minute screen and
        // 300 s for the 5-minute one.
        RadioGroup tenMinutes = Given.start(MainActivity_BigSmallTournament_10min.class).findViewById(R.id.timePeriodGroup);
        assertEquals(R.id.time600s, tenMinutes.getCheckedRadioButtonId());
        Activity screen = Given.start(MainActivity_BigSmallTournament_5min.class);
        RadioGroup group = screen.findViewById(R.id.timePeriodGroup);
        assertEquals(R.id.time300s, group.getCheckedRadioButtonId());

        // Picking 3 minutes starts that screen, finishes this one and stores the choice under
        // radio_selection in accountPref. The new 3-minute screen then opens with 180 s checked.
        group.check(R.id.time180s);
        assertEquals(MainActivity_BigSmallTournament_3min.class, Given.nextScreen(screen));
        assertTrue(screen.isFinishing());
        assertEquals(R.id.time180s, Given.context().getSharedPreferences("accountPref", Context.MODE_PRIVATE)
                .getInt("radio_selection", 0));
        RadioGroup threeMinutes = Given.start(MainActivity_BigSmallTournament_3min.class).findViewById(R.id.timePeriodGroup);
        assertEquals(R.id.time180s, threeMinutes.getCheckedRadioButtonId());
    }

    @Test
    public void thirtySecondClockContinuesThePeriodKeptInGameState() {
        Given.signedIn(Given.PLAYER);
        Map<String, Object> state = new HashMap<>();
        state.put("currentPeriod", "202401010001");
        // The stored period started 65 s ago. With 30-second periods that is two whole periods
        // plus 5 s, so the screen goes on two slots later, at the period ending in 0003, with 30 -
        // 5 = 25 s left.
        state.put("serverTime", System.currentTimeMillis() - 65_000);
        state.put("isBettingOpen", true);
        state.put("isResultPhase", false);
        FirebaseDatabase.getInstance().getReference("BigSmallGame_30s/GameState").setValue(state);
        Activity screen = Given.start(MainActivity_BigSmallTournament_30s.class);
        assertEquals("#202401010003", text(screen, R.id.periodNumber));
        // 25 s left, less the real seconds the start took
        assertTrue(text(screen, R.id.timerText), text(screen, R.id.timerText).matches("00:(1[0-9]|2[0-5])"));

        // After 30 more seconds the period ending in 0004 is running, and the one ending in 0003
        // has its result stored in History.
        Given.idleFor(30);
        assertEquals("#202401010004", text(screen, R.id.periodNumber));
        assertTrue(Given.read("BigSmallGame_30s/History/202401010003").exists());
    }

    /** Starts the screen and, if it opens in a period's last seconds, waits for the next period. */
    private static Activity openForBets(Class<? extends Activity> variant) {
        Activity screen = Given.start(variant);
        // The closing countdown shows at most five seconds, so ten one-second steps are enough to
        // reach an open period.
        for (int s = 0; s < 10 && screen.findViewById(R.id.countdownText).getVisibility() == View.VISIBLE; s++) Given.idleFor(1);
        return screen;
    }

    /** Taps a bet button, then the given buttons of the bet dialog; returns the dialog. */
    private static Dialog bet(Activity screen, int option, int... dialogButtons) {
        // The option button opens the bet dialog, which is then picked up as the latest dialog
        // shown.
        click(screen.findViewById(option));
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : dialogButtons) click(dialog.findViewById(id));
        return dialog;
    }

    /** The stored bet is settled as the code's table says; returns its winnings. */
    private static double settled(String period, String option, int amount, int result) {
        double times;
        switch (option) {
            // Big pays 2x on 5 to 9. Green pays 1.5x on 5, 2x on any other odd number, and nothing
            // otherwise. A digit pays 9x on an exact match. Each payout is 98% of stake x
            // multiplier, so ₹10 on 7 with result 7 gives 10 x 0.98 x 9 = 88.2.
            case "Big": times = result >= 5 ? 2 : 0; break;
            case "Green": times = result == 5 ? 1.5 : result % 2 == 1 ? 2 : 0; break;
            // Only Big, Green and digit options are covered. Any other option fails to parse here.
            default: times = Integer.parseInt(option) == result ? 9 : 0;
        }
        DataSnapshot bet = stored(period, option, amount);
        assertEquals(option, times > 0 ? "Win" : "Loss", bet.child("status").getValue());
        assertEquals(option, amount * 0.98 * times, ((Number) bet.child("winnings").getValue()).doubleValue(), 1e-9);
        return amount * 0.98 * times;
    }

    /** The bet of amount on option stored for period. */
    private static DataSnapshot stored(String period, String option, int amount) {
        for (DataSnapshot bet : Given.read("Accounts/" + Given.PLAYER + "/1MinBets/" + period).getChildren()) {
            // Bets are matched by option and amount, so two bets on one option in a period need
            // different amounts. The amount is read as a Number because the store may hold it as a
            // whole or a decimal value.
            if (option.equals(bet.child("option").getValue()) && ((Number) bet.child("amount").getValue()).intValue() == amount) return bet;
        }
        throw new AssertionError("no bet of " + amount + " on " + option);
    }

    private static void history(String period, int number) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("periodNumber", period);
        entry.put("randomNumber", number);
        // Writes a result entry straight into the 1-minute History and idles so the screen's
        // listeners see it.
        FirebaseDatabase.getInstance().getReference("BigSmallGame_1min/History/" + period).setValue(entry);
        Given.idle();
    }

    private static String oneMinutePeriod(Calendar c) {
        // The date as yyyyMMdd, then the minute of the day plus one in four digits. At 13:05 that
        // is 13 x 60 + 5 + 1 = 786, giving slot 0786, so slots run from 0001 to 1440.
        return String.format("%tY%<tm%<td%04d", c, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + 1);
    }

    private static String next(String period) throws ParseException {
        int slot = Integer.parseInt(period.substring(8)) + 1;
        // Slot 1440 is the last slot of a day. The slot after it is 0001 of the next date.
        if (slot <= 1440) return period.substring(0, 8) + String.format("%04d", slot);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Adding 25 hours rather than 24 to the parsed midnight still lands on the next date when
        // the default time zone has a 23- or 25-hour day.
        return day.format(new Date(day.parse(period.substring(0, 8)).getTime() + 25 * 3_600_000L)) + "0001";
    }

    /** The rows the history list lays out, each as its texts joined by spaces. */
    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.historyRecyclerView);
        // A height of 4000 lets every row of these short lists be laid out, so each row exists as
        // a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            ViewGroup item = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < item.getChildCount(); j++) {
                // Only TextView children are joined, separated by spaces, so a bet row reads like
                // "#period option ₹amount status ₹winnings".
                if (item.getChildAt(j) instanceof TextView) {
                    row.append(j == 0 ? "" : " ").append(((TextView) item.getChildAt(j)).getText());
                }
            }
            rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void twoBetsOnOneOptionInAPeriodAreBothSettled() {
        Given.signedIn(Given.PLAYER);
        Activity screen = openForBets(MainActivity_BigSmallTournament_1min.class);
        String period = text(screen, R.id.periodNumber).substring(1);
        // Two Big bets in one period, 10 and 100, leave 500 - 110 = 390. Each bet is settled on
        // its own rather than one replacing the other.
        click(bet(screen, R.id.bigButton, R.id.preset10).findViewById(R.id.confirmBetButton));
        click(bet(screen, R.id.bigButton, R.id.preset100).findViewById(R.id.confirmBetButton));
        assertEquals(390.0, number("Accounts/" + Given.PLAYER + "/accountBalance"), 0);

        Given.idleFor(61);
        int result = Given.read("BigSmallGame_1min/History/" + period + "/randomNumber").getValue(Integer.class);
        double won = settled(period, "Big", 10, result) + settled(period, "Big", 100, result);
        assertEquals(100 + won, number("Accounts/" + Given.PLAYER + "/winningBalance"), 1e-9);
    }

    @Test
    public void aBetConfirmedAfterBettingClosedIsRefused() {
        Given.signedIn(Given.PLAYER);
        Activity screen = openForBets(MainActivity_BigSmallTournament_1min.class);
        Dialog dialog = bet(screen, R.id.redButton, R.id.preset10);
        // The dialog stays open while betting closes. Confirming after that is refused, and
        // nothing is taken from the balance.
        for (int s = 0; s < 70 && screen.findViewById(R.id.countdownText).getVisibility() != View.VISIBLE; s++) Given.idleFor(1);
        click(dialog.findViewById(R.id.confirmBetButton));
        assertEquals("Betting is closed for this period", ShadowToast.getTextOfLatestToast());
        assertEquals(500.0, number("Accounts/" + Given.PLAYER + "/accountBalance"), 0);
    }

    @Test
    public void thirtySecondClockKeepsThePeriodStartInGameStateWhenBettingCloses() {
        Given.signedIn(Given.PLAYER);
        // This period began 20 s ago, so betting closes within the next 10 s, 5 s before the 30 s
        // period ends.
        long start = System.currentTimeMillis() - 20_000;
        Map<String, Object> state = new HashMap<>();
        state.put("currentPeriod", "202401010001");
        state.put("serverTime", start);
        FirebaseDatabase.getInstance().getReference("BigSmallGame_30s/GameState").setValue(state);
        Activity screen = Given.start(MainActivity_BigSmallTournament_30s.class);
        for (int s = 0; s < 15 && screen.findViewById(R.id.countdownText).getVisibility() != View.VISIBLE; s++) Given.idleFor(1);
        // Closing betting marks the result phase in GameState but keeps the period start,
        // serverTime, within a second of its earlier value.
        assertEquals(true, Given.read("BigSmallGame_30s/GameState/isResultPhase").getValue());
        assertEquals(start, number("BigSmallGame_30s/GameState/serverTime"), 1000);
    }

    @Test
    public void aResultAlreadyStoredForThePeriodIsKeptAndSettlesTheBets() {
        Given.signedIn(Given.PLAYER);
        Activity screen = openForBets(MainActivity_BigSmallTournament_3min.class);
        String period = text(screen, R.id.periodNumber).substring(1);
        Map<String, Object> entry = new HashMap<>();
        entry.put("periodNumber", period);
        entry.put("randomNumber", 7);
        Given.write("BigSmallGame_3min/History/" + period, entry);
        click(bet(screen, R.id.number7, R.id.preset10).findViewById(R.id.confirmBetButton));

        // A result stored before the period ends is kept. After 181 s it is still 7, and the ₹10
        // bet on 7 pays 10 x 0.98 x 9 = 88.2, so winnings reach 188.2.
        Given.idleFor(181);
        assertEquals(Integer.valueOf(7), Given.read("BigSmallGame_3min/History/" + period + "/randomNumber").getValue(Integer.class));
        assertEquals(100 + 10 * 0.98 * 9, number("Accounts/" + Given.PLAYER + "/winningBalance"), 1e-9);
    }

    @Test
    public void aBetLeftPendingInAPeriodThatEndedIsSettledOnceWhenTheScreenOpensAgain() {
        Given.signedIn(Given.PLAYER);
        // Results of 7 for two past periods. Both ids compare below the period the screen opens
        // in, so both count as ended.
        history("202401010001", 7);
        history("202401010002", 7);
        // what leaving the screen before its period ended leaves behind: a bet still Pending
        Map<String, Object> bet = new HashMap<>();
        bet.put("option", "7");
        bet.put("amount", 10);
        bet.put("periodNumber", "202401010001");
        bet.put("status", "Pending");
        Given.write("Accounts/" + Given.PLAYER + "/1MinBets/202401010001/left", bet);
        // and a bet already settled and paid, not to be paid again
        bet.put("periodNumber", "202401010002");
        bet.put("status", "Win");
        Given.write("Accounts/" + Given.PLAYER + "/1MinBets/202401010002/paid", bet);

        // Opening the screen settles the Pending bet once and pays 88.2. The bet already marked
        // Win is not paid again, so winnings are 100 + 88.2 only.
        Given.start(MainActivity_BigSmallTournament_1min.class);
        assertEquals("Win", Given.read("Accounts/" + Given.PLAYER + "/1MinBets/202401010001/left/status").getValue());
        assertEquals(100 + 10 * 0.98 * 9, number("Accounts/" + Given.PLAYER + "/winningBalance"), 1e-9);
    }

    @Test
    public void aThirtySecondBetOnALeftScreenIsSettledWhenTheScreenOpensAfterItsPeriod() {
        Given.signedIn(Given.PLAYER);
        // Built through a controller so this first screen can be taken through pause, stop and
        // destroy once the bet is placed.
        ActivityController<MainActivity_BigSmallTournament_30s> first = Robolectric.buildActivity(MainActivity_BigSmallTournament_30s.class).setup();
        Given.idle();
        Activity screen = first.get();
        for (int s = 0; s < 10 && screen.findViewById(R.id.countdownText).getVisibility() == View.VISIBLE; s++) Given.idleFor(1);
        String period = text(screen, R.id.periodNumber).substring(1);
        Map<String, Object> entry = new HashMap<>();
        entry.put("periodNumber", period);
        entry.put("randomNumber", 7);
        // The result for the betting period is stored ahead of time, so the later settlement pays
        // a known 88.2.
        Given.write("BigSmallGame_30s/History/" + period, entry);
        click(bet(screen, R.id.number7, R.id.preset10).findViewById(R.id.confirmBetButton));
        first.pause().stop().destroy();

        // the period ends: the clock kept in GameState moves on 30 s
        Given.write("BigSmallGame_30s/GameState/serverTime", (long) number("BigSmallGame_30s/GameState/serverTime") - 30_000);
        Given.start(MainActivity_BigSmallTournament_30s.class);
        // Every bet of the left period is now Win. The stake stays taken, 500 - 10 = 490, and
        // winnings have gained 88.2.
        for (DataSnapshot left : Given.read("Accounts/" + Given.PLAYER + "/30SecBets/" + period).getChildren()) {
            assertEquals("Win", left.child("status").getValue());
        }
        assertEquals(490.0, number("Accounts/" + Given.PLAYER + "/accountBalance"), 0);
        assertEquals(100 + 10 * 0.98 * 9, number("Accounts/" + Given.PLAYER + "/winningBalance"), 1e-9);
    }
}
