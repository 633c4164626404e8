/*
 * Exercises the five game hubs under Robolectric: each test reaches a hub through its card on Home
 * with openHub, then works the Upcoming, Ongoing, Results, Refer and Profile tabs, the mode chips,
 * the join dialogs and the notifications, and checks the screens and database nodes that result.
 * Every test starts from Given.seed with the seeded player signed in, and writes to the database
 * through Given.write to set up or change a match while a hub is open, so the hub's listeners must
 * react as the test goes on. The index constants pick the same game in GAME, SELECTION and CARD,
 * and a mode index picks the same entry in MODES and CHIP. Given.idleFor lets posted work and
 * database callbacks run before views are read, and rows measures and lays out a list so its rows
 * exist for reading.
 */
package com.draravex.esports786;

import static com.draravex.esports786.Given.click;
import static com.draravex.esports786.Given.prefs;
import static com.draravex.esports786.Given.text;
import static com.draravex.esports786.Given.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Fragments.ProfileFragment;
import com.draravex.esports786.Fragments.ReferFragment;
import com.skydoves.progressview.ProgressView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.iwgang.countdownview.CountdownView;

/** The five esports tournaments, each opened from its Home card on the seeded database. */
@RunWith(RobolectricTestRunner.class)
public class TournamentJobsTest {

    /**
     * Indexes shared by GAME, SELECTION and CARD; LONEWOLF also marks the one game whose list has
     * only the first two modes.
     */
    private static final int PUBG = 0, FREEFIRE = 1, COD = 2, LONEWOLF = 3, PROGUNS = 4;
    private static final String[] GAME = {"PUBG", "FreeFire", "COD", "LoneWolf", "ProGuns"};
    /**
     * The values the hubs store under TournamentSelection, compared exactly as written, case
     * included.
     */
    private static final String[] SELECTION = {"pubg", "freefire", "cod", "LoneWolf", "proguns"};
    private static final int[] CARD = {R.id.pubg_card_HomeActivity, R.id.freefire_card_HomeActivity,
            R.id.cod_card_HomeActivity, R.id.loneWolf_card_HomeActivity, R.id.proGuns_card_HomeActivity};
    private static final String[] MODES = {"Solo", "Duo", "Squad"};
    /**
     * Chip ids in the same order as MODES, so CHIP[m] selects MODES[m].
     */
    private static final int[] CHIP = {R.id.soloBtnChip_upcomingFragment, R.id.duoBtnChip_upcomingFragment, R.id.squadBtnChip_upcomingFragment};
    /**
     * Database path of the signed-in seeded player, used to read the balance and referral fields.
     */
    private static final String ME = "Accounts/" + Given.PLAYER;

    @Before
    public void seed() throws Exception {
        // Signing in here lets each test open a hub without the login screens.
        Given.seed();
        Given.signedIn(Given.PLAYER);
    }

    // ---- hub, ongoing list, results list: each game's own activity and fragments ----

    @Test
    public void eachHubRecordsItsGameShowsUpcomingFirstSwitchesTabsAndBackTwiceGoesHome() throws Exception {
        // Runs the same checks in every game, so one failing game fails the whole test, and the
        // failing title names it.
        for (int g = 0; g < GAME.length; g++) {
            AppCompatActivity hub = openHub(g);
            assertEquals(SELECTION[g], prefs("selectionPref").getString("TournamentSelection", null));
            assertEquals(GAME[g] + " Solo Match #1", title(upcoming(hub).get(0)));

            tab(hub, R.id.navigation_ongoing);
            assertEquals(GAME[g] + " Live Match", text(rows(hub, R.id.recyclerView_ongoingFragment).get(0), R.id.matchTitleTv_ongoingMatchItemCard));
            tab(hub, R.id.navigation_results);
            assertEquals(GAME[g] + " Solo Match #4", text(rows(hub, R.id.recyclerView_resultFragment).get(0), R.id.matchTitleTv_matchResultItemCard));
            tab(hub, R.id.navigation_refer);
            assertTrue(shown(hub) instanceof ReferFragment);
            tab(hub, R.id.navigation_profile);
            assertTrue(shown(hub) instanceof ProfileFragment);
            tab(hub, R.id.navigation_upcoming);
            assertTrue(shown(hub).getClass().getSimpleName().startsWith("UpcomingFragment_"));

            // The first Back, already on the Upcoming tab, must keep the hub open; only the second
            // Back starts Home and finishes the hub.
            hub.onBackPressed();
            Given.idle();
            assertTrue(shown(hub).getClass().getSimpleName().startsWith("UpcomingFragment_"));
            assertNull(Given.nextScreen(hub));
            hub.onBackPressed();
            assertEquals(HomeActivity.class, Given.nextScreen(hub));
            assertTrue(hub.isFinishing());
        }
    }

    // ---- blocked account ----

    @Test
    public void blockingTheUserWhileAHubIsOpenShowsTheReasonAndOkLogsOut() throws Exception {
        for (int g = 0; g < GAME.length; g++) {
            // Signs in again on each pass because OK on the previous pass logged the player out.
            Given.signedIn(Given.PLAYER);
            // Removes any block left from the previous pass before the hub opens, so the hub sees
            // the block appear only after it is open.
            write("BlockedAccounts/" + Given.PLAYER, null);
            AppCompatActivity hub = openHub(g);
            write("BlockedAccounts/" + Given.PLAYER + "/blockReason", "Cheating in " + GAME[g]);

            Dialog blocked = ShadowDialog.getLatestDialog();
            assertEquals("Cheating in " + GAME[g], text(blocked, R.id.blockReasonTv_userBlockedDialogLayout));
            click(blocked.findViewById(R.id.okBtn_userBlockedDialogLayout));
            // OK must empty the stored number and send the hub to Login.
            assertEquals("", prefs("accountPref").getString("mobileNumber", null));
            assertEquals(LoginActivity.class, Given.nextScreen(hub));
            write("BlockedAccounts/" + Given.SECOND_PLAYER + "/blockReason", "Later"); // no crash once logged out
        }
    }

    // ---- upcoming lists ----

    @Test
    public void theChipsListEachModeOfEachGameThroughItsAdapter() {
        for (int g = 0; g < GAME.length; g++) {
            AppCompatActivity hub = openHub(g);
            int modes = g == LONEWOLF ? 2 : 3;
            for (int m = 0; m < modes; m++) {
                click(hub.findViewById(CHIP[m]));
                // The chip's list is filled from the database, so the clock is advanced before
                // reading its first row.
                Given.idleFor(1);
                // Seeded match numbers follow the mode: Solo #1, Duo #2, Squad #3.
                assertEquals(GAME[g] + " " + MODES[m] + " Match #" + (m + 1), title(upcoming(hub).get(0)));
            }
            if (g == LONEWOLF) assertNull(hub.findViewById(R.id.squadBtnChip_upcomingFragment));
        }
    }

    @Test
    public void anUpcomingCardShowsTheMatchAndAnAbsentModeShowsNotFound() {
        AppCompatActivity hub = openHub(PUBG);
        View card = upcoming(hub).get(0);
        assertEquals("31/12/2099 at 06:00 PM", text(card, R.id.matchDateTv_upcomingMatchItemCard));
        assertEquals("500", text(card, R.id.matchPrizePoolTv_upcomingMatchItemCard));
        assertEquals("5", text(card, R.id.perKillTv_upcomingMatchItemCard));
        assertEquals("Free", text(card, R.id.entryFeeTv_upcomingMatchItemCard));
        assertEquals("Solo", text(card, R.id.matchTypeTv_upcomingMatchItemCard));
        assertEquals("TPP", text(card, R.id.matchVersionTv_upcomingMatchItemCard));
        assertEquals("Erangel", text(card, R.id.matchMapTv_upcomingMatchItemCard));
        // With 0 of 100 joined, the card reports 100 spots left, and the progress bar shows 0/100
        // on a maximum of 100.
        assertEquals("Only 100 spots left", text(card, R.id.matchSpotsLeftTv_upcomingMatchItemCard));
        ProgressView joined = card.findViewById(R.id.joiningsProgressView_upcomingMatchItemCard);
        assertEquals("0/100", joined.getLabelText().toString());
        assertEquals(100f, joined.getMax(), 0);
        // The seeded start lies in 2099, so the countdown is still running.
        assertTrue(((CountdownView) card.findViewById(R.id.timeCountDownView)).getRemainTime() > 0);
        // A free match that is neither full nor started offers Join.
        assertEquals("Join", button(card).getText().toString());

        click(hub.findViewById(CHIP[1]));
        Given.idleFor(1);
        // The Duo match costs 20, unlike the free Solo match.
        assertEquals("20", text(upcoming(hub).get(0), R.id.entryFeeTv_upcomingMatchItemCard));

        // Deleting the whole Squad node makes its list show the not-found layout in place of the
        // list.
        write("UpComingMatches_PUBG/SquadMatches", null);
        click(hub.findViewById(CHIP[2]));
        Given.idleFor(1);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.notFoundLayout_squadUpcomingFragment).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.recyclerView_squadUpcomingFragment).getVisibility());
    }

    // ---- prizes and preview ----

    @Test
    public void thePrizeDropdownAndThePreviewShowTheMatchsPrizesRulesAndParticipants() {
        // Set before the hub opens, a prize of "0" hides the third-prize line in the dropdown,
        // while the other prizes stay visible.
        write("UpComingMatches_PUBG/SoloMatches/1/thirdPrize", "0");
        // Adds one participant so the preview has a row to number.
        write("UpComingMatches_PUBG/SoloMatches/1/MatchJoiningsList/" + Given.SECOND_PLAYER + "/gameId", "Ghost");
        AppCompatActivity hub = openHub(PUBG);
        View card = upcoming(hub).get(0);

        click(card.findViewById(R.id.prizePoolDropdownBtn));
        Dialog prizes = ShadowDialog.getLatestDialog();
        assertEquals("200", text(prizes, R.id.firstPrizeTv));
        assertEquals("180", text(prizes, R.id.secondPrizeTv));
        assertEquals(View.GONE, prizes.findViewById(R.id.thirdPrizeTv).getVisibility());
        assertEquals("20", text(prizes, R.id.tenthPrizeTv));
        assertEquals("5", text(prizes, R.id.restPerKillPrizeTv));

        click(card.findViewById(R.id.headerImage_upcomingMatchItemCard));
        Given.idleFor(1);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("PUBG Solo Match #1", text(preview, R.id.cardTitleTv_cardPreview));
        assertEquals(List.of("No hacks or emulators.", "Join the room 10 minutes before the start."),
                texts(rows(preview.findViewById(R.id.recyclerViewForRules_cardPreview)), R.id.ruleTv_matchRuleItemLayout));
        View participant = rows(preview.findViewById(R.id.recyclerView_cardPreview)).get(0);
        // The participant row reads its number and the game id side by side, here "1" and "Ghost".
        assertEquals("1 - Ghost", text(participant, R.id.participantsNumberTv_participantsItemLayout) + " "
                + text(participant, R.id.participantsGameIdTv_participantsItemLayout));
    }

    @Test
    public void loneWolfShowsOnlyTheFirstPrizeAndADuoPreviewReadsTheDuoMatch() {
        AppCompatActivity hub = openHub(LONEWOLF);
        click(hub.findViewById(CHIP[1]));
        Given.idleFor(1);
        View card = upcoming(hub).get(0);

        // On LoneWolf's Duo card only the first prize is shown, and the second-prize line is
        // hidden.
        click(card.findViewById(R.id.prizePoolDropdownBtn));
        Dialog prizes = ShadowDialog.getLatestDialog();
        assertEquals("200", text(prizes, R.id.firstPrizeTv));
        assertEquals(View.GONE, prizes.findViewById(R.id.secondPrizeTv).getVisibility());

        click(card.findViewById(R.id.headerImage_upcomingMatchItemCard));
        Given.idleFor(1);
        Dialog preview = ShadowDialog.getLatestDialog();
        // The Duo preview shows the rules list and hides the participants list.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.recyclerViewForRules_cardPreview).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.recyclerView_cardPreview).getVisibility());
    }

    // ---- joining ----

    @Test
    public void joiningEachModeTakesAGameIdChargesTheFeeAndThenShowsTheRoom() {
        AppCompatActivity hub = openHub(PROGUNS);
        for (int m = 0; m < MODES.length; m++) {
            // Each mode has its own match node, numbered m + 1, whose joinings are checked after
            // the submit.
            String match = "UpComingMatches_ProGuns/" + MODES[m] + "Matches/" + (m + 1);
            click(hub.findViewById(CHIP[m]));
            Given.idleFor(1);
            View card = upcoming(hub).get(0);

            Dialog submit = confirmAndOpenSubmit(card);
            TextView gameId = submit.findViewById(R.id.gameIDNameTb_submitGameIDDialog);
            // An empty game id is refused with a field error and nothing is written to the match.
            click(submit.findViewById(R.id.submitIDBtn_submitGameIDDialog));
            assertEquals("Enter Game ID Name", gameId.getError().toString());
            assertFalse(Given.read(match + "/MatchJoiningsList").exists());

            gameId.setText("Ace" + m);
            click(submit.findViewById(R.id.submitIDBtn_submitGameIDDialog));
            assertEquals("Ace" + m, Given.read(match + "/MatchJoiningsList/" + Given.PLAYER + "/gameId").getValue());
            assertEquals(Given.PLAYER, Given.read(match + "/MatchJoiningsList/" + Given.PLAYER + "/accountNumber").getValue());
            // Each mode costs 20 and the charges add up: with 500 to start, the balance is 480
            // after Solo, 460 after Duo and 440 after Squad.
            assertEquals(480L - 20 * m, Given.read(ME + "/accountBalance").getValue());
            // The joined-player count goes up from 0 to 1.
            assertEquals(1L, Given.read(match + "/matchJoinedPlayer").getValue());
            assertEquals("Match Joined Successfully", text(ShadowDialog.getLatestDialog(), R.id.messageTv_successDialog));

            // After the join the row is bound again from the new data, so the card is fetched anew
            // instead of reusing the old view.
            Given.idleFor(1);
            card = upcoming(hub).get(0);
            assertEquals("Room\nDetails", button(card).getText().toString());
        }
        // The loop ended on the Squad chip, so the first row is Squad match 3 and the written room
        // details reach its button.
        write("UpComingMatches_ProGuns/SquadMatches/3/matchRoomId", "R-77");
        write("UpComingMatches_ProGuns/SquadMatches/3/matchRoomPassword", "pw9");
        Given.idleFor(1);
        click(button(upcoming(hub).get(0)));
        Dialog room = ShadowDialog.getLatestDialog();
        // The room dialog puts two spaces before each label.
        assertEquals("  Room ID: R-77", text(room, R.id.roomID_roomDetailsDialog));
        assertEquals("  Room Password: pw9", text(room, R.id.roomPassword_roomDetailsDialog));
    }

    @Test
    public void aLoneWolfDuoJoinWritesAndChargesTheDuoMatch() {
        AppCompatActivity hub = openHub(LONEWOLF);
        click(hub.findViewById(CHIP[1]));
        Given.idleFor(1);
        Dialog submit = confirmAndOpenSubmit(upcoming(hub).get(0));
        ((TextView) submit.findViewById(R.id.gameIDNameTb_submitGameIDDialog)).setText("Wolf");
        click(submit.findViewById(R.id.submitIDBtn_submitGameIDDialog));

        String duo = "UpComingMatches_LoneWolf/DuoMatches/2";
        assertEquals("Wolf", Given.read(duo + "/MatchJoiningsList/" + Given.PLAYER + "/gameId").getValue());
        // The join is recorded and counted on the Duo match, and charges 20 from 500.
        assertEquals(1L, Given.read(duo + "/matchJoinedPlayer").getValue());
        assertEquals(480L, Given.read(ME + "/accountBalance").getValue());
        // Nothing is written under a Solo match with the same number.
        assertFalse(Given.read("UpComingMatches_LoneWolf/SoloMatches/2").exists());
        Given.idleFor(1);
        assertEquals("Room\nDetails", button(upcoming(hub).get(0)).getText().toString());
    }

    @Test
    public void tooLittleBalanceOffersTheWalletAndFullOrTimedOutMatchesCantBeJoined() throws Exception {
        // A balance of 10 is below the Squad fee, so the Squad join leads to the
        // insufficient-balance dialog.
        write(ME + "/accountBalance", 10);
        // 100 joined players fill the 100 spots, so the Solo button reads Full and is disabled.
        write("UpComingMatches_ProGuns/SoloMatches/1/matchJoinedPlayer", 100);
        // A start time in the past turns the Duo button into a disabled Time Out.
        write("UpComingMatches_ProGuns/DuoMatches/2/countDownDate", "01-01-2020 10:00:00");
        AppCompatActivity hub = openHub(PROGUNS);

        Button full = button(upcoming(hub).get(0));
        assertEquals("Full", full.getText().toString());
        assertFalse(full.isEnabled());

        click(hub.findViewById(CHIP[1]));
        Given.idleFor(1);
        Button late = button(upcoming(hub).get(0));
        assertEquals("Time Out", late.getText().toString());
        assertFalse(late.isEnabled());

        click(hub.findViewById(CHIP[2]));
        Given.idleFor(1);
        click(button(upcoming(hub).get(0)));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.depositCoinsBtn_insufficientBalanceDialog));
        assertEquals(WalletActivity.class, Given.nextScreen(hub));
        // Going to the wallet must neither join the match nor change the balance.
        assertFalse(Given.read("UpComingMatches_ProGuns/SquadMatches/3/MatchJoiningsList").exists());
        assertEquals(10L, Given.read(ME + "/accountBalance").getValue());
    }

    @Test
    public void aRowThatWasFullCanBeJoinedOnceASpotOpens() {
        for (int g : new int[]{PROGUNS, LONEWOLF}) {
            // Opens the hub with the match full, then frees a spot while the hub is open.
            write("UpComingMatches_" + GAME[g] + "/SoloMatches/1/matchJoinedPlayer", 100);
            AppCompatActivity hub = openHub(g);
            recycler(hub.findViewById(R.id.frameLayout_upcomingFragment)).setItemAnimator(null); // the change rebinds the row's own holder, as a recycled row is
            assertFalse(button(upcoming(hub).get(0)).isEnabled());

            // 99 of 100 joined is no longer full, so the same row must become a working Join
            // button.
            write("UpComingMatches_" + GAME[g] + "/SoloMatches/1/matchJoinedPlayer", 99);
            Given.idleFor(1);
            Button join = button(upcoming(hub).get(0));
            assertEquals("Join", join.getText().toString());
            assertTrue(join.isEnabled());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRowScrolledOntoAFullMatchStaysFullWhenItsEarlierMatchChanges() {
        for (int g : new int[]{PROGUNS, LONEWOLF}) {
            String solo = "UpComingMatches_" + GAME[g] + "/SoloMatches/";
            for (int n = 2; n <= 3; n++) {
                // Copies match 1 into matches 2 and 3 so they differ only in number, title and
                // count; match 3 alone is full.
                Map<String, Object> match = new HashMap<>((Map<String, Object>) Given.read(solo + "1").getValue());
                match.put("matchNumber", "" + n);
                match.put("matchTitle", GAME[g] + " Solo Match #" + n);
                match.put("matchJoinedPlayer", n == 3 ? 100 : 0);
                write(solo + n, match);
            }
            AppCompatActivity hub = openHub(g);
            RecyclerView list = recycler(hub.findViewById(R.id.frameLayout_upcomingFragment));
            list.setItemViewCacheSize(0); // a row scrolled off goes straight back to be bound again
            // A list 1 pixel tall holds only one row, so the two scrolls by a row's height move
            // the first row's holder onto match 3.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1);
            View firstRow = list.getChildAt(0);
            list.scrollBy(0, firstRow.getHeight());
            list.scrollBy(0, firstRow.getHeight());
            Given.idle();
            assertEquals(GAME[g] + " Solo Match #3", title(firstRow)); // the row of match 1 now shows match 3
            assertEquals("Full", button(firstRow).getText().toString());

            // A change to match 1, whose row has been reused, must not bring back its Join state
            // on the row now showing full match 3.
            write(solo + "1/MatchJoiningsList/" + Given.SECOND_PLAYER + "/gameIdName", "Two");
            assertEquals("Full", button(firstRow).getText().toString());
            assertFalse(button(firstRow).isEnabled());
        }
    }

    @Test
    public void aFreeMatchGoesThroughTheAdGateToTheSameConfirm() {
        // Each pass enables exactly one ad network, because the preferences are cleared before the
        // flag is set.
        for (String network : new String[]{"admobEnabled", "startappEnabled"}) {
            prefs("adsPref").edit().clear().putBoolean(network, true).commit();
            AppCompatActivity hub = openHub(PUBG);
            click(button(upcoming(hub).get(0)));
            Given.idleFor(1);
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn_confirmJoiningDialog));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // After the loop the confirm dialog of the last pass is still showing, so it is answered
        // without tapping the card again.
        Dialog submit = confirmAndOpenSubmit(null);
        ((TextView) submit.findViewById(R.id.gameIDNameTb_submitGameIDDialog)).setText("Free");
        click(submit.findViewById(R.id.submitIDBtn_submitGameIDDialog));
        assertEquals("Free", Given.read("UpComingMatches_PUBG/SoloMatches/1/MatchJoiningsList/" + Given.PLAYER + "/gameId").getValue());
        // Joining the free match leaves the seeded balance of 500 untouched.
        assertEquals(500L, Given.read(ME + "/accountBalance").getValue());
    }

    // ---- after a Pro Guns join ----

    @Test
    public void aProGunsJoinNotifiesSchedulesTheRemindersAndPaysTheReferralOnce() throws Exception {
        // Lets the shadow AlarmManager accept exact alarms, so the join's reminders show up among
        // the scheduled alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Gives the player the second player's code as a referral, so the first paid join pays the
        // reward.
        write(ME + "/referralNumber", "PLAYER2");
        AppCompatActivity hub = openHub(PROGUNS);
        join(hub, 0, "Ace");

        NotificationManager notifications = (NotificationManager) Given.context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertOpensHub(shadowOf(notifications).getAllNotifications(), "\ud83c\udfae Match Joined Successfully!");

        AlarmManager alarms = (AlarmManager) Given.context().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The seeded start time is parsed in the default time zone, as the alarm times compared
        // below are.
        long start = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse("31-12-2099 18:00:00").getTime();
        String[] titles = {"\ud83c\udfae Match Reminder!", "\ud83c\udfae Match Started Successfully!"};
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // The alarm at the start itself is kind 1; the other must be 10 minutes earlier, kind
            // 0, which indexes titles.
            int kind = alarm.getTriggerAtMs() == start ? 1 : 0;
            assertEquals(start - 10 * 60_000L * (1 - kind), alarm.getTriggerAtMs());
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(MatchReminderReceiver.class.getName(), fired.getComponent().getClassName());
            Given.idleFor(1); // alarms go off later; a notification's id is the time it is posted
            // Delivers the saved alarm intent by hand, since the alarm itself never fires in the
            // test.
            new MatchReminderReceiver().onReceive(Given.context(), fired);
            assertOpensHub(shadowOf(notifications).getAllNotifications(), titles[kind]);
        }

        // The referrer goes from 300 to 320, and the player pays 20 and gets 10 back: 500 − 20 +
        // 10 = 490.
        assertEquals(320L, Given.read("Accounts/" + Given.SECOND_PLAYER + "/accountBalance").getValue());
        assertEquals(490L, Given.read(ME + "/accountBalance").getValue());
        // Rewriting the referral field marks the reward as paid, which is why the next join pays
        // nothing.
        assertEquals("Refer Reward Paid - PLAYER2", Given.read(ME + "/referralNumber").getValue());
        assertEquals("20 Coins Received", Given.read("Accounts/" + Given.SECOND_PLAYER + "/ReferListHistory/" + Given.PLAYER + "/referralReward").getValue());

        join(hub, 1, "Ace");
        assertEquals(320L, Given.read("Accounts/" + Given.SECOND_PLAYER + "/accountBalance").getValue());
        // The second join only charges its 20: 490 − 20 = 470, and the referrer stays at 320.
        assertEquals(470L, Given.read(ME + "/accountBalance").getValue());
    }

    @Test
    public void aFractionalBalanceAsAConvertLeavesItJoinsEveryModeAndKeepsTheFraction() {
        // Half-coin balances on both sides: 489.5 − 20 + 10 = 479.5 for the player and 300.5 + 20
        // = 320.5 for the referrer.
        write(ME + "/accountBalance", 489.5);
        write("Accounts/" + Given.SECOND_PLAYER + "/accountBalance", 300.5);
        write(ME + "/referralNumber", "PLAYER2");
        AppCompatActivity hub = openHub(PROGUNS);
        join(hub, 0, "Ace");
        assertEquals(479.5, Given.read(ME + "/accountBalance").getValue()); // the fee, then half the referral reward
        assertEquals(320.5, Given.read("Accounts/" + Given.SECOND_PLAYER + "/accountBalance").getValue());
        join(hub, 1, "Ace");
        // Two more joins of 20 each: 479.5 − 40 = 439.5.
        join(hub, 2, "Ace");
        assertEquals(439.5, Given.read(ME + "/accountBalance").getValue());

        // A LoneWolf Solo join costs 20 too, leaving 419.5, with the half coin still kept.
        join(openHub(LONEWOLF), 0, "Wolf");
        assertEquals(419.5, Given.read(ME + "/accountBalance").getValue());
    }

    // ---- ongoing ----

    @Test
    public void ongoingListsTheNewestFirstAndWatchOpensItsLink() throws Exception {
        // A new match written before the hub opens must be listed above the seeded live match.
        write("OnGoingMatches_PUBG/match10/matchTitle", "PUBG Final");
        write("OnGoingMatches_PUBG/match10/matchDate", "15/12/2026 at 06:00 PM");
        write("OnGoingMatches_PUBG/match10/watchLink", "https://youtube.example/final");
        AppCompatActivity hub = openHub(PUBG);
        tab(hub, R.id.navigation_ongoing);

        List<View> rows = rows(hub, R.id.recyclerView_ongoingFragment);
        assertEquals(List.of("PUBG Final", "PUBG Live Match"), texts(rows, R.id.matchTitleTv_ongoingMatchItemCard));
        click(rows.get(0).findViewById(R.id.matchWatchBtn_ongoingMatchItemCard));
        Intent watch = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals(Uri.parse("https://youtube.example/final"), watch.getData());

        // Deleting all ongoing matches while the tab is shown must switch it to the not-found
        // layout.
        write("OnGoingMatches_PUBG", null);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.notFoundLayout_ongoingFragment).getVisibility());
    }

    // ---- results ----

    @Test
    public void eachGamesResultButtonRanksTheRowsByWinnings() {
        for (int g = 0; g < GAME.length; g++) {
            AppCompatActivity hub = openHub(g);
            tab(hub, R.id.navigation_results);
            click(rows(hub, R.id.recyclerView_resultFragment).get(0).findViewById(R.id.ResultBtn_matchResultItemCard));
            Given.idleFor(1);
            List<View> rows = rows(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView_matchResults));
            // Rows are ranked by winnings, highest first: 235, 65 and 0, in every game.
            assertEquals(GAME[g], List.of("#1", "#2", "#3"), texts(rows, R.id.resultNumberTv_matchResultItemLayout));
            assertEquals(List.of("Player Two", "Player One", "Player Three"), texts(rows, R.id.playerNameTv_matchResultItemLayout));
            assertEquals(List.of("235", "65", "0"), texts(rows, R.id.playerWinningsTv_matchResultItemLayout));
            assertEquals("7", text(rows.get(0), R.id.playerKillsTv_matchResultItemLayout));
        }
    }

    @Test
    public void aMatchWithoutRowsAndAGameWithoutResultsShowNotFound() {
        // Removing only this match's result rows leaves the match listed, but its results dialog
        // shows not found.
        write("MatchResults_COD/4/MatchResult", null);
        AppCompatActivity hub = openHub(COD);
        tab(hub, R.id.navigation_results);
        click(rows(hub, R.id.recyclerView_resultFragment).get(0).findViewById(R.id.ResultBtn_matchResultItemCard));
        Given.idleFor(1);
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.notFoundLayout_ResultRecordLayout).getVisibility());

        // Removing the game's whole results node while the tab is shown hides the list and shows
        // not found.
        write("MatchResults_COD", null);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.notFoundLayout_resultFragment).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.recyclerView_resultFragment).getVisibility());
    }

    // ---- blocked account again: a hub that was left and reopened ----

    @Test
    public void aBlockAfterTheHubWasLeftAndReopenedShowsOneDialog() {
        for (int g = 0; g < GAME.length; g++) {
            write("BlockedAccounts/" + Given.PLAYER, null);
            HomeActivity home = Given.start(HomeActivity.class);
            click(home.findViewById(CARD[g]));
            Intent next = shadowOf(home).getNextStartedActivity();
            ActivityController<AppCompatActivity> hub = Robolectric.buildActivity(activityClass(next), next).setup();
            // Cycles the hub through stop and restart, so a block listener added again on start
            // would show a second dialog.
            hub.pause().stop().restart().start().resume();
            int before = ShadowDialog.getShownDialogs().size();
            write("BlockedAccounts/" + Given.PLAYER + "/blockReason", "Cheating");
            // Counts only the block dialogs shown after the write, and exactly one is required for
            // each game.
            assertEquals(GAME[g], 1, ShadowDialog.getShownDialogs().stream().skip(before).filter(d -> d.findViewById(R.id.blockReasonTv_userBlockedDialogLayout) != null).count());
            // Destroys the hub so it cannot react to the next game's write.
            hub.pause().stop().destroy();
        }
    }

    // ---- no connection ----

    @Test
    public void aHubOpenedOfflineShowsOneErrorScreenForEachScreenThatChecks() {
        HomeActivity home = Given.start(HomeActivity.class);
        click(home.findViewById(CARD[PUBG]));
        Intent next = shadowOf(home).getNextStartedActivity();
        // Going offline after Home starts but before the hub is built leaves Home unaffected, so
        // only the hub and its fragments start error screens.
        shadowOf((ConnectivityManager) Given.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppCompatActivity hub = Robolectric.buildActivity(activityClass(next), next).setup().get();
        Given.idleFor(1);
        // one each from the hub, its Upcoming tab and that tab's Solo list
        int errorScreens = 0;
        // Takes every started intent in turn, so the count includes error screens started from any
        // of the hub's parts.
        for (Intent started; (started = shadowOf(hub).getNextStartedActivity()) != null; ) {
            if (InternetErrorActivity.class.getName().equals(started.getComponent().getClassName())) errorScreens++;
        }
        assertEquals(3, errorScreens);
    }

    // ---- helpers ----

    /** Home, then the game's card, then the screen it starts. */
    private static AppCompatActivity openHub(int game) {
        // Starts a fresh Home each time, so several hubs can be opened in one test.
        HomeActivity home = Given.start(HomeActivity.class);
        click(home.findViewById(CARD[game]));
        Intent next = shadowOf(home).getNextStartedActivity();
        // Builds the activity named by the card's intent and passes it that intent, which setup
        // then takes through create, start and resume.
        AppCompatActivity hub = (AppCompatActivity) Robolectric.buildActivity(activityClass(next), next).setup().get();
        // Lets the hub's database listeners deliver before the caller reads the lists.
        Given.idleFor(1);
        return hub;
    }

    @SuppressWarnings("unchecked")
    private static Class<AppCompatActivity> activityClass(Intent intent) {
        try {
            // A missing class becomes an AssertionError, so the test fails without declaring a
            // checked exception.
            return (Class<AppCompatActivity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Join, Yes: the game-id dialog (card null: the confirm dialog already on screen). */
    private static Dialog confirmAndOpenSubmit(View card) {
        if (card != null) {
            click(button(card));
            Given.idleFor(1);
        }
        // After Yes, the latest dialog is the game-id dialog, which is returned.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.yesBtn_confirmJoiningDialog));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Selects the mode's chip and joins the first match listed under it with the given game id.
     */
    private static void join(AppCompatActivity hub, int mode, String gameId) {
        click(hub.findViewById(CHIP[mode]));
        Given.idleFor(1);
        Dialog submit = confirmAndOpenSubmit(upcoming(hub).get(0));
        ((TextView) submit.findViewById(R.id.gameIDNameTb_submitGameIDDialog)).setText(gameId);
        click(submit.findViewById(R.id.submitIDBtn_submitGameIDDialog));
    }

    private static void assertOpensHub(List<Notification> posted, String title) {
        for (Notification n : posted) {
            // Only the first notification with a matching title is checked; none at all fails the
            // test.
            if (!title.equals(n.extras.getString(Notification.EXTRA_TITLE))) continue;
            Intent opens = shadowOf(n.contentIntent).getSavedIntent();
            // The notification must open the Pro Guns hub, so this helper is meant for Pro Guns
            // joins.
            assertEquals(MainActivity_ProGunsTournament.class.getName(), opens.getComponent().getClassName());
            return;
        }
        throw new AssertionError("no notification " + title);
    }

    private static void tab(AppCompatActivity hub, int item) {
        click(hub.findViewById(item));
        Given.idleFor(1);
    }

    private static Fragment shown(AppCompatActivity hub) {
        // Returns whichever fragment the hub currently shows in its main frame, or null if none.
        return hub.getSupportFragmentManager().findFragmentById(R.id.mainFrameLayout);
    }

    /** The rows of the mode list shown under the chips. */
    private static List<View> upcoming(AppCompatActivity hub) {
        // The mode list sits somewhere inside the Upcoming frame, so it is found by searching the
        // views below it.
        return rows(recycler(hub.findViewById(R.id.frameLayout_upcomingFragment)));
    }

    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        // Depth-first and in child order: the first RecyclerView met is returned, and null if a
        // branch holds none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static List<View> rows(AppCompatActivity screen, int list) {
        return rows((RecyclerView) screen.findViewById(list));
    }

    /** The list's rows as they stand on screen, top first. */
    private static List<View> rows(RecyclerView list) {
        // Laying the list out on a 1080 by 1920 area makes it create the rows that fit, and only
        // those are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        // Sorts by top edge because the child order need not match the order on screen after
        // scrolling or rebinding.
        rows.sort(Comparator.comparingInt(View::getTop));
        return rows;
    }

    private static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) texts.add(text(row, id));
        return texts;
    }

    private static String title(View card) {
        return text(card, R.id.matchTitleTv_upcomingMatchItemCard);
    }

    private static Button button(View card) {
        return card.findViewById(R.id.matchJoinBtn_upcomingMatchItemCard);
    }
}
