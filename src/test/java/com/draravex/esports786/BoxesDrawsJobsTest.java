/*
 * Robolectric tests of the mystery boxes and lucky draws, played as the signed-in PLAYER on boxes,
 * draws and balances seeded before each test. Box tests go from the box grid through the info
 * sheet and Open Now to the opening screen. They then check the stake taken, the rewards stored as
 * Claimed and the winnings credited. Draw tests tap rows of each tab's list to join a draw, or let
 * an ended draw pick its winner, then check the stored participants, the winner and the balances.
 * The helpers force RecyclerView layout to reach rows and flatten a view tree into its texts.
 */
package com.draravex.esports786;

import static com.draravex.esports786.Given.PLAYER;
import static com.draravex.esports786.Given.SECOND_PLAYER;
import static com.draravex.esports786.Given.idleMillis;
import static com.draravex.esports786.Given.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draravex.esports786.Fragments.BoxInfoBottomSheet;
import com.draravex.esports786.Fragments.CompletedDrawFragment;
import com.draravex.esports786.Fragments.OngoingDrawFragment;
import com.draravex.esports786.Fragments.UpcomingDrawFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;


/** Mystery boxes and lucky draws, on the seeded boxes and draws of the stand-in database. */
@RunWith(RobolectricTestRunner.class)
public class BoxesDrawsJobsTest {

    @Before
    public void seed() throws Exception {
        Given.seed();
        // Every test here acts as PLAYER, whose seeded deposit is 500 and whose winnings are 100.
        Given.signedIn(PLAYER);
    }

    // ---- Mystery boxes ----

    @Test
    public void mysteryBoxesListWithBalanceShowInfoAndOpenTheBox() {
        MainActivity_MysteryBoxTournament boxes = Given.start(MainActivity_MysteryBoxTournament.class);
        // The wallet shows deposit plus winnings, 500 + 100 = 600.
        assertEquals("₹600.00", text(boxes.findViewById(R.id.tv_wallet_balance)));
        RecyclerView grid = boxes.findViewById(R.id.rv_mystery_boxes);
        assertEquals(2, grid.getAdapter().getItemCount());
        // The second box in the grid costs 200 to enter.
        assertTrue(text(row(grid, 1)).contains("Entry Fee: ₹200.00"));

        // The info button shows a sheet under the tag BoxInfoBottomSheet, which lists the box's
        // three rewards.
        row(grid, 0).findViewById(R.id.btn_info).performClick();
        Given.idle();
        BoxInfoBottomSheet info = (BoxInfoBottomSheet) boxes.getSupportFragmentManager().findFragmentByTag("BoxInfoBottomSheet");
        assertTrue(text(info.requireView()).contains("Box ID: box1"));
        RecyclerView rewards = info.requireView().findViewById(R.id.rv_rewards);
        assertEquals(3, rewards.getAdapter().getItemCount());
        assertTrue(text(row(rewards, 2)).contains("Diamond Vault"));

        Given.idleFor(1); // Info and Open Now share a 300 ms debounce
        // Open Now passes the box id and its entry fee of 50 to the opening screen.
        Intent open = openNow(boxes, 0);
        assertEquals("box1", open.getStringExtra("boxId"));
        assertEquals(50.0, open.getDoubleExtra("entryFee", 0), 0.001);
    }

    @Test
    public void openingTwoBoxesTakesTheStakeAndCreditsTheDrawnRewards() {
        BoxOpeningActivity opening = Given.start(BoxOpeningActivity.class,
                openNow(Given.start(MainActivity_MysteryBoxTournament.class), 0));
        // x2 doubles the stake to 2 x 50 = 100. Opening takes the stake from winnings before the
        // deposit, so winnings go from 100 to 0 and the deposit stays at 500.
        opening.findViewById(R.id.btn_x2).performClick();
        assertEquals("Total Amount: ₹100.00", text(opening.findViewById(R.id.tv_total_amount)));
        opening.findViewById(R.id.btn_open_box).performClick();
        Given.idle();
        assertEquals(0.0, number(PLAYER, "winningBalance"), 0.001); // winnings first
        assertEquals(500.0, number(PLAYER, "accountBalance"), 0.001);

        // After 4 s both draws are done. There are two rewards, each stored as Claimed, and their
        // amounts together make up the new winnings.
        Given.idleFor(4);
        DataSnapshot won = Given.read("Accounts/" + PLAYER + "/rewards");
        assertEquals(2, won.getChildrenCount());
        double total = 0;
        String names = "";
        for (DataSnapshot reward : won.getChildren()) {
            assertEquals("Claimed", reward.child("status").getValue());
            total += reward.child("rewardAmount").getValue(Double.class);
            names += reward.child("rewardName").getValue() + ";";
        }
        // A draw for each box: a win gives a reward above the fee, a loss one below it.
        assertTrue(names, names.matches("((Gold Chest|Diamond Vault|Silver Pouch);){2}"));
        assertEquals(total, number(PLAYER, "winningBalance"), 0.001);
        // The result dialog's text is read from its whole window and must list the first reward as
        // its name followed by ": ₹" and the amount.
        String dialog = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog, dialog.contains("Rewards Unlocked!") && dialog.contains(names.split(";")[0] + ": ₹"));
    }

    @Test
    public void openingMoreBoxesThanTheBalanceCoversIsRefused() {
        BoxOpeningActivity opening = Given.start(BoxOpeningActivity.class,
                openNow(Given.start(MainActivity_MysteryBoxTournament.class), 1));
        opening.findViewById(R.id.btn_x4).performClick(); // 4 x 200 against 500 + 100
        opening.findViewById(R.id.btn_open_box).performClick();
        Given.idleFor(4);
        // The refusal leaves winnings at 100 and stores no reward.
        assertEquals("Insufficient balance", ShadowToast.getTextOfLatestToast());
        assertEquals(100.0, number(PLAYER, "winningBalance"), 0.001);
        assertFalse(Given.read("Accounts/" + PLAYER + "/rewards").exists());
    }

    // ---- Lucky draws ----

    @Test
    public void joiningADrawAsksToConfirmThenAddsTheUserAndTheirToken() {
        LuckyDrawerActivity draws = Given.start(LuckyDrawerActivity.class);
        Given.idleFor(1); // the lists lay out and bind their rows
        RecyclerView upcoming = list(draws, UpcomingDrawFragment.class);
        assertTrue(text(row(upcoming, 0)).contains("Weekend Bonanza"));

        // The upcoming tab's first draw costs 400 to join. Tapping Join Now first asks for
        // confirmation in an AlertDialog.
        row(upcoming, 0).findViewById(R.id.btnJoinNow).performClick();
        Given.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("confirm dialog", confirm);
        assertEquals("Entry fee ₹400. Join this draw?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Given.idle();

        // Confirming stores the player as a participant under the player's key, with a label of
        // name and number, and stores the device's messaging token beside it. It also takes 500 -
        // 400 = 100 from the deposit and relabels the button Joined.
        assertEquals("Player One - " + PLAYER, Given.read("LuckyDraws/draw1/participants/" + PLAYER).getValue());
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), Given.read("LuckyDraws/draw1/fcmTokens/" + PLAYER).getValue());
        assertEquals(100.0, number(PLAYER, "accountBalance"), 0.001);
        assertEquals("Joined", text(row(upcoming, 0).findViewById(R.id.btnJoinNow)));

        row(upcoming, 0).findViewById(R.id.tvParticipants).performClick();
        Given.idle();
        // The participants dialog lists one bulleted line per participant, the one already seeded
        // first and the new one after it.
        String names = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("• Player Two - " + SECOND_PLAYER + "\n• Player One - " + PLAYER, names);
    }

    @Test
    public void joiningWithTooLittleBalanceIsRefused() {
        // A deposit of 399 is one short of the 400 fee, so the player is not added and the balance
        // is unchanged.
        FirebaseDatabase.getInstance().getReference("Accounts/" + PLAYER + "/accountBalance").setValue(399);
        LuckyDrawerActivity draws = Given.start(LuckyDrawerActivity.class);
        Given.idleFor(1); // the lists lay out and bind their rows
        row(list(draws, UpcomingDrawFragment.class), 0).findViewById(R.id.btnJoinNow).performClick();
        Given.idle();
        assertEquals("Insufficient balance", ShadowToast.getTextOfLatestToast());
        assertFalse(Given.read("LuckyDraws/draw1/participants/" + PLAYER).exists());
        assertEquals(399.0, number(PLAYER, "accountBalance"), 0.001);
    }

    @Test
    public void aDrawPastItsEndPicksAWinnerWhoIsCreditedAndMovesToCompleted() {
        LuckyDrawerActivity draws = Given.start(LuckyDrawerActivity.class);
        Given.idleFor(1); // the lists lay out and bind their rows
        list(draws, UpcomingDrawFragment.class).scrollToPosition(1); // the Festival Draw, ended in January 2025
        Given.idleFor(1);
        // Once the ended draw is scrolled into view, a winner is stored within a second. The
        // winner must be one of the two players the test allows.
        String winner = (String) Given.read("LuckyDraws/draw4/winner").getValue();
        assertTrue(String.valueOf(winner), SECOND_PLAYER.equals(winner) || Given.BLOCKED.equals(winner));
        // The winner's balance is the seeded one the test assumes, 300 for SECOND_PLAYER or 0 for
        // BLOCKED, plus the prize of 250.
        assertEquals((SECOND_PLAYER.equals(winner) ? 300 : 0) + 250, number(winner, "accountBalance"), 0.001);
        assertEquals("completed", Given.read("LuckyDraws/draw4/status").getValue());

        // After the ended draw, the ongoing tab holds one draw. Once the completed tab is selected
        // it lists two draws, with the ended draw second.
        assertEquals(1, list(draws, OngoingDrawFragment.class).getAdapter().getItemCount());
        ((TabLayout) draws.findViewById(R.id.tabLayout)).getTabAt(2).select();
        idleMillis(500);
        RecyclerView completed = list(draws, CompletedDrawFragment.class);
        assertEquals(2, completed.getAdapter().getItemCount());
        assertTrue(text(row(completed, 1)).contains("Festival Draw"));
        assertEquals(winner, Given.read("LuckyDraws/draw4/winner").getValue()); // not drawn again
    }

    // ---- helpers ----

    /** Taps Open Now on a box of the grid; returns the screen it starts. */
    private static Intent openNow(MainActivity_MysteryBoxTournament boxes, int box) {
        row(boxes.findViewById(R.id.rv_mystery_boxes), box).findViewById(R.id.btn_open_now).performClick();
        // Open Now starts the opening screen, and its intent is taken from the activity's record
        // of started screens instead of being launched.
        Intent next = shadowOf(boxes).getNextStartedActivity();
        assertEquals(BoxOpeningActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The list of a lucky-draw tab. */
    private static RecyclerView list(FragmentActivity screen, Class<? extends Fragment> tab) {
        // Every tab uses the id recyclerViewUpcoming for its list, so the fragment class tells the
        // tabs apart, and the first matching fragment is used.
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(page)) return page.requireView().findViewById(R.id.recyclerViewUpcoming);
        }
        throw new AssertionError(tab.getSimpleName() + " not shown");
    }

    private static View row(RecyclerView list, int position) {
        // A measure spec of 0 is UNSPECIFIED, so the list takes its full content height. A
        // 6000-pixel layout then binds the wanted rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 1080, 6000);
        // Fails the test if the position has no bound row after layout.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(View v) {
        // Walks the tree depth first and takes each TextView's text, buttons included, one per
        // line. Each level's result is trimmed, which drops the final line break.
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString().trim();
    }

    @Test
    public void theRewardsMatchTheBoxCountPaidFor() {
        BoxOpeningActivity opening = Given.start(BoxOpeningActivity.class,
                openNow(Given.start(MainActivity_MysteryBoxTournament.class), 0));
        opening.findViewById(R.id.btn_open_box).performClick(); // one box of 50, from the winnings
        Given.idle();
        // Tapping x4 after the box has opened adds no boxes to that opening. One reward is stored,
        // and winnings are 100 - 50 + the reward.
        opening.findViewById(R.id.btn_x4).performClick();
        Given.idleFor(4);
        DataSnapshot won = Given.read("Accounts/" + PLAYER + "/rewards");
        assertEquals(1, won.getChildrenCount());
        DataSnapshot reward = won.getChildren().iterator().next();
        assertTrue(String.valueOf(reward.child("rewardName").getValue()),
                String.valueOf(reward.child("rewardName").getValue()).matches("Gold Chest|Diamond Vault|Silver Pouch"));
        assertEquals(50 + reward.child("rewardAmount").getValue(Double.class), number(PLAYER, "winningBalance"), 0.001);
    }

    @Test
    public void eachOpenedBoxDrawsItsOwnReward() {
        // A deposit of 5000 covers all five openings of 4 x 50 = 200.
        FirebaseDatabase.getInstance().getReference("Accounts/" + PLAYER + "/accountBalance").setValue(5000);
        BoxOpeningActivity opening = Given.start(BoxOpeningActivity.class,
                openNow(Given.start(MainActivity_MysteryBoxTournament.class), 0));
        Set<String> openings = new HashSet<>();
        for (int open = 0; open < 5; open++) {
            // Rewards stored before this opening are counted, so only the new ones are collected,
            // in stored order.
            long before = Given.read("Accounts/" + PLAYER + "/rewards").getChildrenCount();
            opening.findViewById(R.id.btn_x4).performClick();
            opening.findViewById(R.id.btn_open_box).performClick();
            Given.idleFor(4);
            Set<String> names = new HashSet<>();
            long n = 0;
            for (DataSnapshot reward : Given.read("Accounts/" + PLAYER + "/rewards").getChildren()) {
                if (n++ >= before) names.add((String) reward.child("rewardName").getValue());
            }
            openings.add(names.toString());
        }
        // four boxes of 50: each a win (Gold Chest or Diamond Vault) or a loss (Silver Pouch) of its own
        assertTrue(openings.toString(), openings.stream().anyMatch(names -> names.contains(",")));
    }

    @Test
    public void theBoxInfoSheetOutlivesTheScreenGoingToTheBackground() {
        // Built through a controller so the screen can go to the background with its state saved,
        // as the system does before it recreates a screen.
        ActivityController<MainActivity_MysteryBoxTournament> controller = Robolectric.buildActivity(MainActivity_MysteryBoxTournament.class).setup();
        Given.idle();
        row(controller.get().findViewById(R.id.rv_mystery_boxes), 0).findViewById(R.id.btn_info).performClick();
        Given.idle();

        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop();
        Parcel parcel = Parcel.obtain(); // as the system keeps the saved state
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A new screen built from the parceled state restores the info sheet by its tag, and the
        // sheet still lists the box's rewards.
        MainActivity_MysteryBoxTournament boxes = Robolectric.buildActivity(MainActivity_MysteryBoxTournament.class)
                .setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        Given.idle();
        BoxInfoBottomSheet info = (BoxInfoBottomSheet) boxes.getSupportFragmentManager().findFragmentByTag("BoxInfoBottomSheet");
        assertTrue(text(row(info.requireView().findViewById(R.id.rv_rewards), 2)).contains("Diamond Vault"));
    }

    @Test
    public void aDepositLandingWhileAJoinIsConfirmedIsKept() {
        LuckyDrawerActivity draws = Given.start(LuckyDrawerActivity.class);
        Given.idleFor(1); // the lists lay out and bind their rows
        row(list(draws, UpcomingDrawFragment.class), 0).findViewById(R.id.btnJoinNow).performClick();
        Given.idle();
        // The deposit changes to 1500 while the confirm dialog is open. The fee is taken from that
        // current value, 1500 - 400 = 1100, not from the 500 held when Join Now was tapped.
        Given.write("Accounts/" + PLAYER + "/accountBalance", 1500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Given.idle();

        assertEquals(1100.0, number(PLAYER, "accountBalance"), 0.001);
        assertEquals("Player One - " + PLAYER, Given.read("LuckyDraws/draw1/participants/" + PLAYER).getValue());
    }
}
