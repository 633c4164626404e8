/*
 * Robolectric tests of the home screen and the screens it leads to, run against the seeded
 * database with PLAYER signed in. Each test writes database or preference values, starts screens
 * through Given, and checks views, started intents, dialogs and toasts. Some values are written
 * after a screen is up, to show that the screen follows live changes. The helpers at the end lay
 * out a RecyclerView so its rows can be read in on-screen order, open the profile tab, and close
 * the home poster dialog.
 */
package com.draravex.esports786;

import static com.draravex.esports786.Given.prefs;
import static com.draravex.esports786.Given.text;
import static com.draravex.esports786.Given.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Home, its cards, notifications, the profile tab, ads; and the ProGuns title. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Runs before each test. It reloads the database, clears stored prefs and resets the poster
     * flag, then stores PLAYER's login so screens that look up the signed-in mobile number find
     * it.
     */
    @Before
    public void seed() throws Exception {
        Given.seed();
        Given.signedIn(Given.PLAYER);
    }

    /**
     * The writes come before the start so the first read already sees them. The card flags use a
     * boolean false, a removed node and the string "false", and each of these must hide its card.
     */
    @Test
    public void homeShowsCardsFromAppControlAndTheNotice() throws Exception {
        write("AppControl/pubgCardTitle", "PUBG Mobile");
        write("AppControl/enableCallOfDutyCard", false);
        write("AppControl/freefireCardImageLink", null);
        write("AppControl/triviaCardEnabled", "false");
        HomeActivity home = Given.start(HomeActivity.class);

        assertEquals("PUBG Mobile", text(home, R.id.pubgCardTitleTextView));
        assertEquals(View.VISIBLE, home.findViewById(R.id.pubg_card_HomeActivity).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.cod_card_HomeActivity).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.freefire_card_HomeActivity).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.trivia_card_HomeActivity).getVisibility());
        // No flag is written for this card, so it stays visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.brainTeaser_card_HomeActivity).getVisibility());
        // This title and the notice below come from the seeded data, because this test never
        // writes them.
        assertEquals("Dragon Tower", text(home, R.id.rouletteCardTitleTextView));
        assertEquals("Welcome to Esports 786! New tournaments every day.", text(home, R.id.publicNotificationTv_HomeActivity));

        // Setting values after start shows that Home listens for changes. Here the string "true"
        // turns the COD card back on.
        write("AppControl/publicNotification", "Server maintenance tonight.");
        write("AppControl/enableCallOfDutyCard", "true");
        assertEquals("Server maintenance tonight.", text(home, R.id.publicNotificationTv_HomeActivity));
        assertEquals(View.VISIBLE, home.findViewById(R.id.cod_card_HomeActivity).getVisibility());
    }

    @Test
    public void bannerSlideOpensItsLinkOnlyWhenClickable() throws Exception {
        HomeActivity home = Given.start(HomeActivity.class);
        // Closes the poster that Home shows on its first start in a run.
        closePoster();
        ViewGroup slider = home.findViewById(R.id.imageSlider);
        slider.getChildAt(0).performClick();
        assertEquals("https://esports786.example/offer", shadowOf(home).getNextStartedActivity().getDataString());

        Given.idleFor(2); // the slider moves on to slider2, which is not clickable
        slider.getChildAt(0).performClick();
        // Each getNextStartedActivity call removes the intent it returns. A null here therefore
        // means the second click started nothing new.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void posterShowsOnceARunAndKnowMoreOpensItsLink() throws Exception {
        HomeActivity home = Given.start(HomeActivity.class);
        // The latest dialog shown is the poster that Home opened when it started.
        Dialog poster = ShadowDialog.getLatestDialog();
        assertTrue(poster.isShowing());
        // Know More starts a view intent with the poster's link while the poster stays open; the
        // close button then hides it.
        poster.findViewById(R.id.btnKnowMore).performClick();
        assertEquals("https://esports786.example/news", shadowOf(home).getNextStartedActivity().getDataString());
        poster.findViewById(R.id.closeBtn).performClick();
        assertFalse(poster.isShowing());

        // A second Home in the same run shows no new dialog, so the latest dialog is still the
        // first poster.
        Given.start(HomeActivity.class);
        assertEquals(poster, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backAsksBeforeClosingTheApp() throws Exception {
        HomeActivity home = Given.start(HomeActivity.class);
        closePoster();
        // Back opens a confirmation dialog instead of finishing at once.
        home.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Exit App?", ((TextView) ask.findViewById(R.id.titleTv_confirmationDialog)).getText().toString());
        ask.findViewById(R.id.noBtnChip_confirmationDialog).performClick();
        assertFalse(home.isFinishing());

        home.onBackPressed();
        // The second back press creates a new dialog, so the latest dialog is fetched again before
        // Yes is clicked.
        ShadowDialog.getLatestDialog().findViewById(R.id.yesBtnChip_confirmationDialog).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void everyCardIconAndTitleOpensItsScreen() throws Exception {
        // Written before Home starts, so the low-entry screen can show it at the end of the test.
        write("AppControl/lowEntryCardTitle", "Low Entry Cup");
        HomeActivity home = Given.start(HomeActivity.class);
        closePoster();
        // Each pair holds a clickable view id and the activity class it must start. Some ids share
        // a target, for example trivia, brain teaser and duo all open the quiz screen.
        Object[][] targets = {
                {R.id.pubg_card_HomeActivity, MainActivity_PubgTournament.class},
                {R.id.freefire_card_HomeActivity, MainActivity_FreefireTournament.class},
                {R.id.cod_card_HomeActivity, MainActivity_CodTournament.class},
                {R.id.loneWolf_card_HomeActivity, MainActivity_LoneWolfTournament.class},
                {R.id.proGuns_card_HomeActivity, MainActivity_ProGunsTournament.class},
                {R.id.lowEntry_card_HomeActivity, MainActivity_LowEntryTournament.class},
                {R.id.highEntry_card_HomeActivity, MainActivity_HighEntryTournament.class},
                {R.id.nightMode_card_HomeActivity, MainActivity_NightModeTournament.class},
                {R.id.freeMatch_card_HomeActivity, MainActivity_FreeMatchTournament.class},
                {R.id.privateLoneWolf_card_HomeActivity, MainActivity_PrivateLoneWolfTournament.class},
                {R.id.privateClashSquad_card_HomeActivity, MainActivity_PrivateClashSquadTournament.class},
                {R.id.mines_card_HomeActivity, MainActivity_MinesTournament.class},
                {R.id.roulette_card_HomeActivity, MainActivity_DragonTower.class},
                {R.id.trivia_card_HomeActivity, MainActivity_QuizTournament.class},
                {R.id.brainTeaser_card_HomeActivity, MainActivity_QuizTournament.class},
                {R.id.squadMatch_card_HomeActivity, BetSelectionActivity.class},
                {R.id.duoMatch_card_HomeActivity, MainActivity_QuizTournament.class},
                {R.id.leaderboardIconImageView, FullLeaderboardActivity.class},
                {R.id.leaderboardCardTitleTextView, FullLeaderboardActivity.class},
                {R.id.luckyDrawerIconImageView, ComingSoonActivity.class},
                {R.id.luckyDrawerCardTitleTextView, ComingSoonActivity.class},
                {R.id.notificationIcon, NotificationsActivity.class}};
        // For each pair: click, take the started intent, and compare its class name. The class
        // string is the failure message, so a failure names the row that broke.
        for (Object[] target : targets) {
            home.findViewById((Integer) target[0]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(target[1].toString(), ((Class<?>) target[1]).getName(), next.getComponent().getClassName());
            // The target is then started with that same intent, to check that it opens without
            // throwing.
            assertNotNull(Given.start(((Class<?>) target[1]).asSubclass(Activity.class), next));
        }
        Activity lowEntry = Given.start(MainActivity_LowEntryTournament.class);
        assertEquals("Low Entry Cup", text(lowEntry, R.id.titleTv_plainTournament));
    }

    @Test
    public void leaderboardListsAccountsByCoinsWon() throws Exception {
        // These two totals decide the order, 250 above 40.
        write("Accounts/" + Given.SECOND_PLAYER + "/totalWonCoins", 250);
        write("Accounts/" + Given.PLAYER + "/totalWonCoins", 40);
        FullLeaderboardActivity board = Given.start(FullLeaderboardActivity.class);
        List<View> rows = rows(board.findViewById(R.id.recyclerView_leaderboardPage));
        // Three accounts give three rows, sorted by coins won from high to low.
        assertEquals(3, rows.size());
        assertEquals("Player Two", text(rows.get(0), R.id.userNameTv_leaderboardItem));
        assertEquals("250", text(rows.get(0), R.id.totalWonCoinsTv_leaderboardItem));
        assertEquals("Player One", text(rows.get(1), R.id.userNameTv_leaderboardItem));
    }

    @Test
    public void notificationsListNewestFirst() throws Exception {
        // The key a0 would sort first by key, yet its row must land in the middle. This shows the
        // list is ordered by notificationDate, newest first, and its date falls between the two
        // seeded ones.
        write("Notifications/a0/notificationTitle", "Mid month");
        write("Notifications/a0/notificationMessage", "Halfway there.");
        write("Notifications/a0/notificationDate", "2026-12-05 10:00");
        NotificationsActivity page = Given.start(NotificationsActivity.class);
        List<View> rows = rows(page.findViewById(R.id.recyclerView_NotificationsPage));
        assertEquals(3, rows.size());
        assertEquals("New season", text(rows.get(0), R.id.notificationTitleTv_notificationItemLayout));
        assertEquals("Mid month", text(rows.get(1), R.id.notificationTitleTv_notificationItemLayout));
        assertEquals("Welcome", text(rows.get(2), R.id.notificationTitleTv_notificationItemLayout));
        assertEquals(View.GONE, page.findViewById(R.id.notFoundLayout_notificationPage).getVisibility());
    }

    @Test
    public void notificationsShowEmptyLayoutWhenThereAreNone() throws Exception {
        // Writing null removes the whole node, which leaves the list empty.
        write("Notifications", null);
        NotificationsActivity page = Given.start(NotificationsActivity.class);
        assertEquals(View.VISIBLE, page.findViewById(R.id.notFoundLayout_notificationPage).getVisibility());
        // The list is made INVISIBLE, not GONE, while the empty layout shows.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.recyclerView_NotificationsPage).getVisibility());
    }

    @Test
    public void profileTabMenuOpensEachScreenAndLogsOut() throws Exception {
        Activity hub = profileTab();
        // Ordered to match rows 0 to 4 of the profile menu. Row 5 is not exercised here, and row 6
        // logs out.
        Class<?>[] screens = {MyProfileActivity.class, WalletActivity.class, TutorialActivity.class,
                AboutUsActivity.class, PrivacyPolicyActivity.class};
        for (int i = 0; i < screens.length; i++) {
            profileRow(hub, i).performClick();
            Intent next = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Given.start(screens[i].asSubclass(Activity.class), next);
        }
        // Logout starts LoginActivity with a cleared task. It stores an empty mobile number rather
        // than removing the key, so the null default is not returned.
        profileRow(hub, 6).performClick();
        Given.idle();
        Intent login = shadowOf(hub).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", prefs("accountPref").getString("mobileNumber", null));
        assertTrue(hub.isFinishing());
    }

    @Test
    public void myProfileShowsAccountAndSavesEdits() throws Exception {
        // Written before the screen starts, so its first read shows them.
        write("Accounts/" + Given.PLAYER + "/totalKills", 12);
        write("Accounts/" + Given.PLAYER + "/teamName", "Wolves");
        MyProfileActivity profile = Given.start(MyProfileActivity.class);
        assertEquals(Given.PLAYER, text(profile, R.id.phoneNumberText));
        assertEquals("PLAYER1", text(profile, R.id.referralCodeText));
        assertEquals("12", text(profile, R.id.totalKillsText));
        assertEquals("Wolves", text(profile, R.id.teamNameEditText));

        ((TextView) profile.findViewById(R.id.teamNameEditText)).setText("Tigers");
        ((TextView) profile.findViewById(R.id.gameUidEditText)).setText("5123");
        profile.findViewById(R.id.saveButton).performClick();
        Given.idle();
        DataSnapshot account = Given.read("Accounts/" + Given.PLAYER);
        assertEquals("Tigers", account.child("teamName").getValue());
        assertEquals("5123", account.child("gameUid").getValue());
        // The balance keeps its seeded 500. Saving updates only the edited fields and does not
        // overwrite the whole account.
        assertEquals(500L, ((Number) account.child("accountBalance").getValue()).longValue());
        assertEquals("Profile updated successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myProfileRefusesAnEmptyName() throws Exception {
        MyProfileActivity profile = Given.start(MyProfileActivity.class);
        ((TextView) profile.findViewById(R.id.userNameEditText)).setText(" ");
        ((TextView) profile.findViewById(R.id.teamNameEditText)).setText("Tigers");
        profile.findViewById(R.id.saveButton).performClick();
        Given.idle();
        assertEquals("Name cannot be empty", ((TextView) profile.findViewById(R.id.userNameEditText)).getError().toString());
        // Validation stops the save, so the team name typed with it is never written.
        assertFalse(Given.read("Accounts/" + Given.PLAYER + "/teamName").exists());
    }

    @Test
    public void aboutUsContactsTheAdminFromAppControl() throws Exception {
        // Called directly so the app-control preferences that AboutUs reads are filled before it
        // starts.
        SplashActivity.getAppControlDetails(Given.context());
        Given.idle();
        AboutUsActivity about = Given.start(AboutUsActivity.class);
        assertEquals("Play esports tournaments and win coins.", text(about, R.id.about_detailsTv));
        about.findViewById(R.id.whatsapp_container).performClick();
        assertEquals("https://wa.me/919800000000", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.email_container).performClick();
        // Email uses ACTION_SEND, with the admin address as the first entry of the EXTRA_EMAIL
        // array.
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("admin@esports786.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // An empty admin email in the preferences hides the email row on the next start.
        prefs("appControlPref").edit().putString("adminEmail", "").commit();
        about = Given.start(AboutUsActivity.class);
        assertEquals(View.GONE, about.findViewById(R.id.email_container).getVisibility());
    }

    @Test
    public void tutorialsListTheNodeAndATapOpensTheLink() throws Exception {
        TutorialActivity tutorials = Given.start(TutorialActivity.class);
        List<View> rows = rows(tutorials.findViewById(R.id.tutorialsRecyclerView));
        assertEquals("How to join a match", text(rows.get(0), R.id.tutorialTypeText));
        // Tapping a row starts a view intent with that tutorial's link.
        rows.get(0).performClick();
        assertEquals("https://youtube.example/watch?v=howtojoin", shadowOf(tutorials).getNextStartedActivity().getDataString());

        // Removing the Tutorials node brings up the no-tutorials text.
        write("Tutorials", null);
        tutorials = Given.start(TutorialActivity.class);
        assertEquals(View.VISIBLE, tutorials.findViewById(R.id.noTutorialsText).getVisibility());
    }

    @Test
    public void withAdFlagsSetEveryScreenGoesOnWithoutAnAd() throws Exception {
        HomeActivity home = Given.start(HomeActivity.class);
        // With no ad flags stored, both banners are hidden.
        assertEquals(View.GONE, home.findViewById(R.id.admobBannerAdView).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.startappBannerAd).getVisibility());

        for (String flag : new String[]{"admobEnabled", "startappEnabled"}) {
            // Each pass clears adsPref and sets one flag only, so exactly one ad network is on and
            // only its banner should show.
            prefs("adsPref").edit().clear().putBoolean(flag, true).commit();
            int shown = flag.equals("admobEnabled") ? R.id.admobBannerAdView : R.id.startappBannerAd;
            home = Given.start(HomeActivity.class);
            assertEquals(flag, View.VISIBLE, home.findViewById(shown).getVisibility());
            // The click must still reach the tournament screen with an ad network on and no ad
            // loaded.
            home.findViewById(R.id.pubg_card_HomeActivity).performClick();
            Given.idle();
            assertEquals(flag, MainActivity_PubgTournament.class, Given.nextScreen(home));

            NotificationsActivity page = Given.start(NotificationsActivity.class);
            assertEquals(flag, View.VISIBLE, page.findViewById(shown).getVisibility());
            Activity hub = Given.start(MainActivity_PubgTournament.class);
            // Switches through these tabs with ads on. The loop passes as long as no tab throws.
            for (int tab : new int[]{R.id.navigation_ongoing, R.id.navigation_results, R.id.navigation_refer}) {
                ((BottomNavigationView) hub.findViewById(R.id.bottomNavigationBar)).setSelectedItemId(tab);
                Given.idle();
            }
        }
    }

    // The ProGuns title fault
    @Test
    public void proGunsTabsShowTheCardTitle() throws Exception {
        // Written before Home and the hub start, so both read the new title.
        write("AppControl/proGunsCardTitle", "Pro Guns Arena");
        Given.start(HomeActivity.class);
        Activity hub = Given.start(MainActivity_ProGunsTournament.class);
        assertEquals("Pro Guns Arena", text(hub, R.id.upComingMatchesTitle));
        ((BottomNavigationView) hub.findViewById(R.id.bottomNavigationBar)).setSelectedItemId(R.id.navigation_ongoing);
        Given.idle();
        assertEquals("Pro Guns Arena", text(hub, R.id.onGoingMatchesTitle));
    }

    private static Activity profileTab() {
        Activity hub = Given.start(MainActivity_PubgTournament.class);
        ((BottomNavigationView) hub.findViewById(R.id.bottomNavigationBar)).setSelectedItemId(R.id.navigation_profile);
        Given.idle();
        return hub;
    }

    private static View profileRow(Activity hub, int position) {
        // Takes the row at that on-screen position, then the inner layout that holds its click
        // listener.
        return rows(hub.findViewById(R.id.recyclerView_profileFragment)).get(position).findViewById(R.id.profileItemLayout);
    }

    /** The list's rows from top to bottom, laid out tall enough to hold them all. */
    private static List<View> rows(RecyclerView list) {
        // A RecyclerView only creates rows that fit. An exact 1080 by 8000 size lays out every row
        // these tests use at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        // Sorting by top edge makes list index match on-screen order, whatever the child order is.
        rows.sort(Comparator.comparingInt(View::getTop));
        return rows;
    }

    private static void closePoster() {
        Dialog poster = ShadowDialog.getLatestDialog();
        // Checks for null and for showing, so it also works when no poster appeared, such as on a
        // later start in the same run.
        if (poster != null && poster.isShowing()) poster.findViewById(R.id.closeBtn).performClick();
    }
}
