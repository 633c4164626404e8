/*
 * Robolectric tests that play the Mines, Dragon Tower, Dice and Flip coin screens through their
 * real views and then check the player's balances and history nodes read back from the database.
 * Every test starts from seeded data with PLAYER signed in; the assertions treat a deposit balance
 * of 500 and winnings of 100 as that starting point. Hidden boards are read by reflection, so a
 * test can tap a tile it knows is safe or losing, and cellId turns an r * 10 + c code into that
 * cell's view id. Timing is driven by idling the main looper between steps, and waitForText covers
 * dice auto mode, which moves on outside the looper. Menu items are picked from the popup's
 * ListView, found in the newest window root.
 */
package com.draravex.esports786;

import static com.draravex.esports786.Given.PLAYER;
import static com.draravex.esports786.Given.allText;
import static com.draravex.esports786.Given.click;
import static com.draravex.esports786.Given.idleMillis;
import static com.draravex.esports786.Given.text;
import static com.draravex.esports786.Given.type;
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
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Locale;

/** Mines, Dragon Tower, Dice and Flip coin, played on the stand-in database. */
@RunWith(RobolectricTestRunner.class)
public class MinigamesJobsTest {

    /**
     * Runs before each test: the data is reset first and the sign-in comes after, so each test
     * starts at 500 deposit and 100 winnings whatever the test before it spent.
     */
    @Before
    public void seed() throws Exception {
        Given.seed();
        Given.signedIn(PLAYER);
    }

    // ---- Mines ----

    @Test
    public void minesFromHomeRevealsADiamondAndCashesOutToWinningBalance() throws Exception {
        // Going through Home also proves that the Mines card starts this screen, because fromHome
        // asserts the class named in the launch intent.
        MainActivity_MinesTournament mines = fromHome(R.id.mines_card_HomeActivity, MainActivity_MinesTournament.class);
        ((Spinner) mines.findViewById(R.id.minesSpinner)).setSelection(2); // 3 mines
        // The spinner delivers its selection through the looper, so idle before betting or the bet
        // could be placed with the old mine count.
        idleMillis(100);
        // Halving 40 gives 20 and doubling gives 40 back; the real stake is then set to 10.
        type(mines, R.id.betAmount, "40");
        click(mines, R.id.halfBetButton);
        assertEquals("20", text(mines, R.id.betAmount));
        click(mines, R.id.doubleBetButton);
        assertEquals("40", text(mines, R.id.betAmount));
        type(mines, R.id.betAmount, "10");
        click(mines, R.id.betButton);
        // Idle long enough for the stake to be taken and the board laid out: 500 - 10 = 490.
        idleMillis(600);
        assertEquals(490.0, number("accountBalance"), 0.001);

        // A cell whose hidden value is false is a safe tile; one reveal at 1.1x on a stake of 10
        // gives 11.00.
        mines.findViewById(cellId(cell(mines, "minesGrid", false))).performClick(); // no multipliers node: 1.1x
        assertEquals("11.00", text(mines, R.id.payoutAmount));
        // Once a game is running, the bet button acts as cash out.
        click(mines, R.id.betButton);
        Given.idleFor(2);

        assertTrue(dialogText().contains("You have successfully cashed out ₹11.00"));
        // The payout goes to winnings, not to the deposit: 100 + 11 = 111.
        assertEquals(111.0, number("winningBalance"), 0.001);
        // onlyChild also asserts that exactly one game was written for this round.
        DataSnapshot game = onlyChild("MinesHistory");
        assertEquals("Won", game.child("result").getValue());
        // Whole numbers come back from the database as Long, hence 3L.
        assertEquals(3L, game.child("mines").getValue());
    }

    @Test
    public void minesHitPaysNothingEvenWhenCashOutIsPressedAfterwards() throws Exception {
        // Started directly rather than from Home, since the card route is covered above.
        MainActivity_MinesTournament mines = Given.start(MainActivity_MinesTournament.class);
        type(mines, R.id.betAmount, "10");
        click(mines, R.id.betButton);
        idleMillis(600);
        mines.findViewById(cellId(cell(mines, "minesGrid", false))).performClick();
        // Let the first reveal settle, so the mine tap is handled as a second move in the same
        // game.
        idleMillis(400);
        mines.findViewById(cellId(cell(mines, "minesGrid", true))).performClick(); // the mine
        // Cash out and next are pressed after the loss; neither may credit anything, so winnings
        // must stay at 100.
        click(mines, R.id.betButton);
        click(mines, R.id.nextButton);
        Given.idleFor(2);

        assertTrue(ShadowToast.showedToast("Game Over: Mine hit!"));
        assertEquals(100.0, number("winningBalance"), 0.001);
        assertEquals("Lost", onlyChild("MinesHistory").child("result").getValue());
    }

    @Test
    public void minesSecondCashOutTapRightAfterTheFirstPaysNothingMore() throws Exception {
        MainActivity_MinesTournament mines = Given.start(MainActivity_MinesTournament.class);
        type(mines, R.id.betAmount, "10");
        click(mines, R.id.betButton);
        idleMillis(600);
        mines.findViewById(cellId(cell(mines, "minesGrid", false))).performClick();
        click(mines, R.id.betButton);
        click(mines, R.id.betButton);
        Given.idleFor(2);

        assertEquals(111.0, number("winningBalance"), 0.001);
        assertEquals("Won", onlyChild("MinesHistory").child("result").getValue());
    }

    @Test
    public void minesRefusesABetUnderTenOrOverTheBalance() {
        MainActivity_MinesTournament mines = Given.start(MainActivity_MinesTournament.class);
        // 5 is under the minimum, and 501 is one more than the 500 on deposit; neither bet may
        // touch the balance.
        type(mines, R.id.betAmount, "5");
        click(mines, R.id.betButton);
        assertEquals("Minimum bet is ₹10", ShadowToast.getTextOfLatestToast());
        type(mines, R.id.betAmount, "501");
        click(mines, R.id.betButton);
        assertEquals("Insufficient deposit balance", ShadowToast.getTextOfLatestToast());
        assertEquals(500.0, number("accountBalance"), 0.001);
    }

    @Test
    public void minesHistoryListsGamesFilteredByResult() {
        MainActivity_MinesTournament mines = Given.start(MainActivity_MinesTournament.class);
        // With no games stored, the empty-history message is shown.
        chooseMenu(mines, "Mines History");
        assertEquals(View.VISIBLE, mines.findViewById(R.id.noHistoryText).getVisibility());

        // The entries are written after the history view is already open, so the list is expected
        // to follow database changes live and hide the empty message.
        history("20240101_100000", new MainActivity_MinesTournament.GameHistoryEntry(10, 22, 3, "Won", "01-01-2024 10:00:00"));
        history("20240101_110000", new MainActivity_MinesTournament.GameHistoryEntry(50, 0, 5, "Lost", "01-01-2024 11:00:00"));
        RecyclerView list = mines.findViewById(R.id.historyRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, mines.findViewById(R.id.noHistoryText).getVisibility());

        ((Spinner) mines.findViewById(R.id.filterSpinner)).setSelection(2); // Lost
        // After the filter change, only the 5-mine lost game remains.
        idleMillis(100);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(rowText(list, 0).contains("Mines: 5"));
    }

    // ---- Dragon Tower ----

    @Test
    public void dragonTowerFromHomeClimbsCashesOutAndListsTheGame() throws Exception {
        // The card with id roulette_card_HomeActivity is the one that starts the Dragon Tower
        // screen.
        MainActivity_DragonTower tower = fromHome(R.id.roulette_card_HomeActivity, MainActivity_DragonTower.class);
        type(tower, R.id.betAmount, "10");
        click(tower, R.id.playButton);
        idleMillis(400);
        assertEquals(490.0, number("accountBalance"), 0.001);

        // In the tower, cell(true) picks an egg on the level in play; with no multipliers written,
        // the first Easy level pays 1.1x.
        tower.findViewById(cellId(cell(tower, "eggsGrid", true))).performClick(); // Easy, level_1 default 1.1x
        assertEquals("Multiplier: 1.10x", text(tower, R.id.multiplierDisplay));
        click(tower, R.id.playButton);
        Given.idleFor(2);

        // 10 x 1.1 = 11, credited to winnings as 111.
        assertTrue(dialogText().contains("Cashed out ₹11.00"));
        assertEquals(111.0, number("winningBalance"), 0.001);
        assertEquals("Easy", onlyChild("DragonTowerHistory").child("difficulty").getValue());

        // Idle before opening the menu so the history write has landed and the list shows the
        // game.
        Given.idleFor(1);
        chooseMenu(tower, "Dragon Tower History");
        RecyclerView list = tower.findViewById(R.id.historyRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(rowText(list, 0).contains("Won"));
    }

    @Test
    public void dragonTowerDragonPaysNothingEvenWhenCashOutIsPressedAfterwards() throws Exception {
        MainActivity_DragonTower tower = Given.start(MainActivity_DragonTower.class);
        type(tower, R.id.betAmount, "10");
        click(tower, R.id.playButton);
        idleMillis(400);
        // cell reads currentLevel again on each call, so after the egg this second tap lands on a
        // dragon (a false cell) in the row the climb moved to.
        tower.findViewById(cellId(cell(tower, "eggsGrid", true))).performClick();
        idleMillis(400);
        tower.findViewById(cellId(cell(tower, "eggsGrid", false))).performClick();
        click(tower, R.id.playButton);
        Given.idleFor(2);

        // After a dragon, the cash-out press must credit nothing and the game is stored as lost.
        assertTrue(dialogText().contains("You hit a dragon!"));
        assertEquals(100.0, number("winningBalance"), 0.001);
        assertEquals("Lost", onlyChild("DragonTowerHistory").child("result").getValue());
    }

    @Test
    public void dragonTowerAutoPlayFirstRevealsOnThePlacedEggs() throws Exception {
        MainActivity_DragonTower tower = Given.start(MainActivity_DragonTower.class);
        type(tower, R.id.betAmount, "10");
        ((CheckBox) tower.findViewById(R.id.autoPlayCheckBox)).setChecked(true);
        click(tower, R.id.playButton);
        idleMillis(400);

        // The board read here is the one auto-play placed; row 8 is the bottom row.
        boolean[][] eggs = field(tower, "eggsGrid");
        int shown = 0;
        for (int c = 0; c < 4; c++) {
            // Codes 80 to 83 are row 8, columns 0 to 3, the bottom row of the tower.
            View cell = tower.findViewById(cellId(80 + c));
            if (shows(cell, R.drawable.egg) || shows(cell, R.drawable.dragon)) {
                shown++;
                // Any bottom tile auto-play has revealed must show an egg exactly where the hidden
                // board holds true, and a dragon where it holds false.
                assertEquals(eggs[8][c], shows(cell, R.drawable.egg));
            }
        }
        assertTrue("auto-play revealed a bottom tile on the placed eggs", shown > 0);
    }

    @Test
    public void dragonTowerRefusesABetUnderTenOrOverTheBalance() {
        MainActivity_DragonTower tower = Given.start(MainActivity_DragonTower.class);
        // The tower uses its own wording for both refusals; the deposit must stay at 500.
        type(tower, R.id.betAmount, "9");
        click(tower, R.id.playButton);
        assertEquals("Minimum ₹10", ShadowToast.getTextOfLatestToast());
        type(tower, R.id.betAmount, "501");
        click(tower, R.id.playButton);
        assertEquals("Insufficient balance", ShadowToast.getTextOfLatestToast());
        assertEquals(500.0, number("accountBalance"), 0.001);
    }

    // ---- In-game menus ----

    @Test
    public void inGameMenusOpenEveryDestinationAndLogOut() throws Exception {
        MainActivity_MinesTournament mines = Given.start(MainActivity_MinesTournament.class);
        // Each game screen has its own host view and menu titles; Flip coin has no deposit or
        // withdraw items.
        visitAll(mines, R.id.fragmentContainer, "Fairness", "Mines Rules", "Mines History", "Deposit",
                "Deposit History", "Withdraw", "Withdraw History", "Convert Balance");
        MainActivity_DragonTower tower = Given.start(MainActivity_DragonTower.class);
        visitAll(tower, R.id.nav_host_fragment, "Fairness", "Dragon Tower Rules", "Dragon Tower History",
                "Deposit", "Deposit History", "Withdraw", "Withdraw History", "Convert Balance");
        FlipCoinActivity flip = Given.start(FlipCoinActivity.class);
        visitAll(flip, R.id.fragmentContainer, "Fairness", "Flip Rules", "Flip History");

        // Once a flip bet is running, the menu refuses to navigate and says so in a toast.
        type(flip, R.id.betAmount, "10");
        click(flip, R.id.betButton);
        chooseMenu(flip, "Fairness");
        assertEquals("Cannot navigate during active game", ShadowToast.getTextOfLatestToast());

        // Logout must open the login screen and leave no saved mobile number in the accountPref
        // preferences.
        chooseMenu(mines, "Logout");
        assertEquals(LoginActivity.class, Given.nextScreen(mines));
        assertEquals("", Given.context().getSharedPreferences("accountPref", 0).getString("mobileNumber", ""));
    }

    // ---- Dice ----

    @Test
    public void diceSliderAndModeSetTheOddsAndARollPaysOnAWin() throws Exception {
        MainActivity_DiceTournament dice = Given.start(MainActivity_DiceTournament.class);
        SeekBar slider = dice.findViewById(R.id.seekBarWin);
        // Five left key presses move the slider; the multiplier follows 98 divided by the chance:
        // 98 / 25 = 3.92.
        for (int i = 0; i < 5; i++) slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("25.00%", text(dice, R.id.tvWinChance));
        assertEquals("3.9200", text(dice, R.id.tvMultiplier));
        // Switching roll mode turns 25% into the other 75%, and 98 / 75 = 1.3067.
        click(dice, R.id.btnRollMode);
        assertEquals("75.00%", text(dice, R.id.tvWinChance));
        assertEquals("1.3067", text(dice, R.id.tvMultiplier));

        // 501 is more than the deposit and is refused before any roll.
        type(dice, R.id.etBetAmount, "501");
        click(dice, R.id.btnBet);
        assertEquals("Insufficient deposit balance", ShadowToast.getTextOfLatestToast());
        type(dice, R.id.etBetAmount, "10");
        click(dice, R.id.btnBet);
        Given.idleFor(3);

        assertEquals(490.0, number("accountBalance"), 0.001);
        // The roll is random, so the outcome is read from the dialog and both branches are
        // checked: a win adds 10 x 1.3067 to the 100 of winnings.
        boolean won = dialogText().contains("Congratulations!");
        assertEquals(won ? 100 + 10 * 1.3067 : 100, number("winningBalance"), 0.001);
        // Dice bets are stored under BetHistory/PLAYER, not under the player's Accounts node.
        assertEquals(won, onlyChild("BetHistory", "BetHistory/" + PLAYER).child("isWin").getValue());
    }

    @Test
    public void diceAutoBetStopsOnItsLossLimit() throws Exception {
        // No stake increase on win or loss, and a loss limit of 485 on the deposit.
        MainActivity_DiceTournament dice = autoDice("0", "485");
        click(dice, R.id.btnBet);
        // While auto mode runs, the bet button becomes its stop button.
        assertEquals("Stop Auto Bet", text(dice, R.id.btnBet));

        waitForText(dice, R.id.btnBet, "Roll Dice");
        Given.idleFor(3);
        // 500, 490, 480 <= 485: stop after the second bet (a third if this thread lagged 2 s behind)
        double balance = number("accountBalance");
        assertTrue("balance " + balance, balance == 480 || balance == 470);
        // One history entry for each 10 staked: (500 - 480) / 10 = 2 bets, or 3 if the balance
        // reached 470.
        assertEquals((500 - (long) balance) / 10, Given.read("BetHistory/" + PLAYER).getChildrenCount());
    }

    // ---- Flip coin ----

    @Test
    public void flipWinsAStreakAndCashesOutToWinningBalance() throws Exception {
        FlipCoinActivity flip = Given.start(FlipCoinActivity.class);
        // 5 is refused by the same minimum-bet rule as Mines.
        type(flip, R.id.betAmount, "5");
        click(flip, R.id.betButton);
        assertEquals("Minimum bet is ₹10", ShadowToast.getTextOfLatestToast());

        type(flip, R.id.betAmount, "10");
        // Each pass stakes 10 on heads; a loss ends that game, and only a win turns the bet button
        // into Cash Out. games counts the stakes, capped at 40.
        int games = 0;
        do {
            assertTrue("no win in 40 flips", ++games <= 40);
            click(flip, R.id.betButton);
            click(flip, R.id.headsButton);
            Given.idleFor(2);
        } while (!"Cash Out".equals(text(flip, R.id.betButton)));
        assertEquals("Streak: 1 - Continue?", text(flip, R.id.streakText));
        // One win on a stake of 10 pays 19.60.
        assertEquals("₹19.60", text(flip, R.id.payoutAmount));
        click(flip, R.id.betButton);

        assertTrue(dialogText().contains("Payout: ₹19.60"));
        // Every game staked 10 from the deposit, while only the winning streak was paid into
        // winnings: 100 + 19.6.
        assertEquals(500.0 - 10 * games, number("accountBalance"), 0.001);
        assertEquals(119.6, number("winningBalance"), 0.001);
        // Lost games are stored too, so the history is scanned for the one won entry rather than
        // checked for a single child.
        boolean saved = false;
        for (DataSnapshot game : Given.read("Accounts/" + PLAYER + "/FlipHistory").getChildren()) {
            saved |= "Won streak 1".equals(game.child("result").getValue());
        }
        assertTrue(saved);
    }

    // ---- helpers ----

    /** Starts Home, taps the game's card and starts the screen the card opens. */
    private static <T extends Activity> T fromHome(int card, Class<T> screen) throws Exception {
        // Home sends its start intent through the shadow activity rather than really opening the
        // next screen.
        HomeActivity home = Given.start(HomeActivity.class);
        home.findViewById(card).performClick();
        Given.idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Checks the target by class name, then starts the screen with that same intent so any
        // extras reach it.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Given.start(screen, next);
    }

    /** Opens the ⋮ menu and taps the item with this title, as the user does. */
    private static void chooseMenu(Activity screen, String title) {
        // The navigation button opens a popup in a new window, so idle before looking for it.
        screen.findViewById(R.id.navigationButton).performClick();
        Given.idle();
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        // The newest window root is the popup; its ListView holds the MenuItem entries.
        ListView items = find(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]), ListView.class);
        assertNotNull("menu shown", items);
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                // Clicks by position, as a tap on the row would, without needing the row view
                // itself.
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                Given.idle();
                return;
            }
        }
        // Reached only when no item's title matches, so a renamed entry fails the test by name.
        throw new AssertionError("no menu item " + title);
    }

    /** Each title opens the graph destination of that name over the game; back closes it. */
    private static void visitAll(Activity screen, int navHost, String... titles) {
        for (String title : titles) {
            chooseMenu(screen, title);
            // The destination's label in the nav graph must equal the menu title that opened it.
            assertEquals(title, Navigation.findNavController(screen, navHost).getCurrentDestination().getLabel());
            assertEquals(View.VISIBLE, screen.findViewById(navHost).getVisibility());
            // Back must close the destination and hide the host again, so the next title starts
            // from the game itself.
            screen.onBackPressed();
            Given.idle();
            assertFalse(screen.findViewById(navHost).isShown());
        }
    }

    /** The id of cell_r_c for rc = r * 10 + c. */
    private static int cellId(int rc) {
        // For example rc 80 gives cell_8_0; the code only works for columns 0 to 9, and
        // getIdentifier returns 0 when no such id exists.
        return Given.context().getResources().getIdentifier("cell_" + rc / 10 + "_" + rc % 10, "id", Given.context().getPackageName());
    }

    /** A cell (r * 10 + c) whose value on the hidden board is {@code value}; in the tower, on the row in play. */
    private static int cell(Activity game, String board, boolean value) throws Exception {
        // Scans the board row by row and returns the first cell holding the wanted value, for
        // example row 3, column 2 as 32.
        boolean[][] grid = field(game, board);
        boolean tower = game instanceof MainActivity_DragonTower;
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < grid[r].length; c++) {
                // In the tower only the row at currentLevel counts, so a tap always lands on the
                // row being played.
                if (grid[r][c] == value && (!tower || r == (int) field(game, "currentLevel"))) return r * 10 + c;
            }
        }
        throw new AssertionError("no such cell");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked and takes the caller's expected type; a wrong type fails only
        // where the value is used.
        return (T) f.get(o);
    }

    private static boolean shows(View cell, int drawable) {
        // Compares the resource the background drawable was created from; a cell with no
        // background shows nothing and returns false.
        return cell.getBackground() != null && shadowOf(cell.getBackground()).getCreatedFromResId() == drawable;
    }

    private static void history(String key, Object entry) {
        // Writes straight to the player's Mines history, keyed by the given date-time string.
        write("Accounts/" + PLAYER + "/MinesHistory/" + key, entry);
    }

    private static DataSnapshot onlyChild(String node) {
        // Account-level nodes sit under Accounts/PLAYER; the two-argument form takes any other
        // path.
        return onlyChild(node, "Accounts/" + PLAYER + "/" + node);
    }

    private static DataSnapshot onlyChild(String node, String path) {
        DataSnapshot all = Given.read(path);
        // Fails unless there is exactly one entry, so a second or missing write is caught as well.
        assertEquals(node + " entries", 1, all.getChildrenCount());
        return all.getChildren().iterator().next();
    }

    private static double number(String field) {
        // Reads a numeric field of the signed-in player's account.
        return Given.number(PLAYER, field);
    }

    private static String dialogText() {
        // Takes the most recent dialog shown in this test and fails if none appeared.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog", dialog);
        return allText(dialog.getWindow().getDecorView());
    }

    private static String rowText(RecyclerView list, int row) {
        // A RecyclerView under test is not laid out on its own; measuring and laying it out in a
        // 1080 x 4000 box creates view holders for the first rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, so only
        // rows inside that box can be read.
        return allText(list.findViewHolderForAdapterPosition(row).itemView);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that returns the first matching view in pre-order, or null if none
        // matches.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- Mines, Dragon Tower, Dice, Flip: each pays and shows what was played ----

    @Test
    public void minesLastSafeTilePaysOnceEvenWhenCashoutIsTappedBeforeTheCreditIsConfirmed() throws Exception {
        MainActivity_MinesTournament mines = Given.start(MainActivity_MinesTournament.class);
        ((Spinner) mines.findViewById(R.id.minesSpinner)).setSelection(23); // 24 mines: one safe tile
        idleMillis(100);
        type(mines, R.id.betAmount, "10");
        click(mines, R.id.betButton);
        idleMillis(600);
        // This listener fires when the credit is written and taps cash out right then, before the
        // credit is confirmed, to try to pay the game twice.
        FirebaseDatabase.getInstance().getReference("Accounts/" + PLAYER + "/winningBalance").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot credit) { // written, not yet confirmed: the player taps Cashout
                // The value may arrive as a Long or a Double, so it is read through Number;
                // balances of 100 or less do not trigger a tap.
                if (((Number) credit.getValue()).doubleValue() > 100) mines.findViewById(R.id.betButton).performClick();
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });
        mines.findViewById(cellId(cell(mines, "minesGrid", false))).performClick();
        Given.idleFor(2);

        // The win must be paid only once: 100 + 11 = 111.
        assertEquals(111.0, number("winningBalance"), 0.001);
    }

    @Test
    public void dragonTowerMaxBetCheckUsesTheTopLevel() {
        // Only the top two Easy levels are written, so the limit check has to reach the top level
        // to see the 1000x multiplier.
        write("dragonTowerMultipliers/Easy/level_8", 2.0);
        write("dragonTowerMultipliers/Easy/level_9", 1000.0);
        MainActivity_DragonTower tower = Given.start(MainActivity_DragonTower.class);
        type(tower, R.id.betAmount, "50");
        click(tower, R.id.playButton);

        // A stake of 50 is refused with the largest allowed bet, and nothing is taken from the
        // deposit.
        assertEquals("Max bet: ₹49", ShadowToast.getTextOfLatestToast());
        assertEquals(500.0, number("accountBalance"), 0.001);
    }

    @Test
    public void dragonTowerKeepsItsBalanceLiveAfterLeavingAndReturning() {
        // Built by hand so the screen can be paused, stopped, restarted and resumed as when the
        // player leaves and comes back.
        ActivityController<MainActivity_DragonTower> screen = Robolectric.buildActivity(MainActivity_DragonTower.class).setup();
        Given.idle();
        screen.pause().stop();
        screen.restart().resume();
        // This write comes after the return, so the deposit label can only show 5300 if the screen
        // is still listening.
        write("Accounts/" + PLAYER + "/accountBalance", 5300);
        MainActivity_DragonTower tower = screen.get();
        assertEquals("₹5300", text(tower, R.id.depositBalanceText));

        type(tower, R.id.betAmount, "1000");
        click(tower, R.id.playButton);
        // The new balance is also the one the bet is checked and staked against: 5300 - 1000 =
        // 4300.
        assertEquals(4300.0, number("accountBalance"), 0.001);
    }

    @Test
    public void dragonTowerBottomRowTakesTapsOnlyOnceItsEggsArePlaced() {
        MainActivity_DragonTower tower = Given.start(MainActivity_DragonTower.class);
        type(tower, R.id.betAmount, "10");
        click(tower, R.id.playButton);
        // The button turns to Cashout at once, but the bottom row stays disabled until its eggs
        // are placed.
        assertEquals("Cashout", text(tower, R.id.playButton));
        assertFalse(tower.findViewById(cellId(80)).isEnabled());
        idleMillis(300);
        assertTrue(tower.findViewById(cellId(80)).isEnabled());
    }

    @Test
    public void dragonTowerHistoryListsNewestFirstAcrossMonths() {
        String games = "Accounts/" + PLAYER + "/DragonTowerHistory/";
        // A January and a February key, so ordering across months is checked, not only within one
        // day.
        write(games + "20240131_100000", new MainActivity_DragonTower.GameHistoryEntry(10, 0, "Easy", "Lost", "31-01-2024 10:00:00"));
        write(games + "20240201_090000", new MainActivity_DragonTower.GameHistoryEntry(10, 11, "Easy", "Won", "01-02-2024 09:00:00"));
        MainActivity_DragonTower tower = Given.start(MainActivity_DragonTower.class);
        chooseMenu(tower, "Dragon Tower History");

        RecyclerView list = tower.findViewById(R.id.historyRecyclerView);
        // Row 0 must be the newer February game.
        assertTrue(rowText(list, 0).contains("01-02-2024 09:00:00"));
        assertTrue(rowText(list, 1).contains("31-01-2024 10:00:00"));
    }

    @Test
    public void diceStopAutoBetStopsAndEachBetPaysOnItsOwnStake() throws Exception {
        // 50% more after a win or a loss, and no loss limit: after the first bet, 10 becomes
        // 15.00.
        MainActivity_DiceTournament dice = autoDice("50", "0");
        dice.findViewById(R.id.btnBet).performClick();
        waitForText(dice, R.id.etBetAmount, "15.00"); // the first bet is staked and the bet raised
        click(dice, R.id.btnBet);
        // Stopping shows the plain roll button again at once.
        assertEquals("Roll Dice", text(dice, R.id.btnBet));
        Given.idleFor(3);
        // Auto mode puts the bet amount back to 10.00 when it ends.
        waitForText(dice, R.id.etBetAmount, "10.00"); // auto mode has ended

        DataSnapshot bet = onlyChild("BetHistory", "BetHistory/" + PLAYER);
        boolean won = (Boolean) bet.child("isWin").getValue();
        // The stored amount is the payout on a win (10 x 1.96) and the stake on a loss; each bet
        // is paid on its own stake, not the raised one.
        assertEquals(won ? 10 * 1.96 : 10, ((Number) bet.child("amount").getValue()).doubleValue(), 0.001);
        assertEquals(won ? 119.6 : 100, number("winningBalance"), 0.001);
        assertEquals(490.0, number("accountBalance"), 0.001);
    }

    @Test
    public void flipStreakOfTwoPaysTheSecondStepOfTheLadder() throws Exception {
        // A deposit of 1000 covers up to 100 games of 10.
        write("Accounts/" + PLAYER + "/accountBalance", 1000);
        FlipCoinActivity flip = Given.start(FlipCoinActivity.class);
        type(flip, R.id.betAmount, "10");
        int games = 0;
        do {
            assertTrue("no two wins in a row in 100 games", ++games <= 100);
            click(flip, R.id.betButton);
            click(flip, R.id.headsButton);
            Given.idleFor(2);
            // After a win, heads is picked again to try for a second win in a row; a loss ends the
            // game and the loop starts a new one.
            if ("Cash Out".equals(text(flip, R.id.betButton))) {
                click(flip, R.id.headsButton);
                Given.idleFor(2);
            }
        } while (!"Streak: 2 - Continue?".equals(text(flip, R.id.streakText)));
        // A streak of two pays double the first step: 19.60 x 2 = 39.20.
        assertEquals("₹39.20", text(flip, R.id.payoutAmount));
        click(flip, R.id.betButton);

        assertTrue(dialogText().contains("Payout: ₹39.20"));
        // 100 + 39.2 = 139.2 in winnings.
        assertEquals(139.2, number("winningBalance"), 0.001);
    }

    @Test
    public void flipHistoryListsThePlayersFlipGamesNewestFirst() {
        String games = "Accounts/" + PLAYER + "/FlipHistory/";
        write(games + "20240131_100000", new FlipCoinActivity.FlipHistoryEntry(10, 0, "Heads", "Lost streak 0", "31-01-2024 10:00:00"));
        // Flip rows use the same history layout as Mines, with the mines line hidden.
        write(games + "20240201_090000", new FlipCoinActivity.FlipHistoryEntry(20, 78.4, "Tails", "Won streak 2", "01-02-2024 09:00:00"));
        FlipCoinActivity flip = Given.start(FlipCoinActivity.class);
        chooseMenu(flip, "Flip History");
        assertEquals("Flip History", text(flip, R.id.historyTitle));

        RecyclerView list = flip.findViewById(R.id.historyRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(rowText(list, 0).contains("Won streak 2\n01-02-2024 09:00:00\nBet: ₹20.00\nPayout: ₹78.40"));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.minesText).getVisibility());
        ((Spinner) flip.findViewById(R.id.filterSpinner)).setSelection(1); // Won
        idleMillis(100);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** Dice in auto mode: 5 bets of 10, raised by increase% on a win and on a loss, stopping at stopOnLoss. */
    private static MainActivity_DiceTournament autoDice(String increase, String stopOnLoss) {
        // Auto mode must be switched on before its fields are filled in.
        MainActivity_DiceTournament dice = Given.start(MainActivity_DiceTournament.class);
        click(dice, R.id.btnAuto);
        type(dice, R.id.etBetAmount, "10");
        type(dice, R.id.etNumberOfBets, "5");
        type(dice, R.id.etOnWinIncrease, increase);
        type(dice, R.id.etOnLossIncrease, increase);
        // A profit stop this high never triggers here, so only the loss limit and the bet count
        // can end a run.
        type(dice, R.id.etStopOnProfit, "100000");
        type(dice, R.id.etStopOnLoss, stopOnLoss);
        return dice;
    }

    /** Runs the main looper until the TextView id shows expected, as auto mode's thread moves on. */
    private static void waitForText(Activity screen, int id, String expected) throws InterruptedException {
        // Auto mode moves on in real time, so wait on the wall clock, with a 20 second limit.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!expected.equals(text(screen, id)) && System.currentTimeMillis() < deadline) {
            // Sleeping gives the auto thread time to post updates; idling then runs them on the
            // main looper.
            Thread.sleep(20);
            idleMillis(20);
        }
        // Reached on a match or at the deadline; a timeout fails here, showing the text that was
        // left.
        assertEquals(expected, text(screen, id));
    }

    @Test
    public void minesTileTappedAsSoonAsTheBetIsTakenCanBeAMine() throws Exception {
        MainActivity_MinesTournament mines = Given.start(MainActivity_MinesTournament.class);
        ((Spinner) mines.findViewById(R.id.minesSpinner)).setSelection(23); // 24 mines: one safe tile
        idleMillis(100);
        type(mines, R.id.betAmount, "10");
        // Clicked without idling, so the looper tasks the bet posts can be run one at a time.
        mines.findViewById(R.id.betButton).performClick();
        for (int task = 0; task < 20 && !"Cashout".equals(text(mines, R.id.betButton)); task++) {
            // Stops on the very task that turns the button into Cashout, so the tile is tapped the
            // moment the bet is taken.
            shadowOf(Looper.getMainLooper()).runOneTask(); // up to the moment the bet is taken
        }
        mines.findViewById(cellId(cell(mines, "minesGrid", true))).performClick();
        click(mines, R.id.betButton);
        Given.idleFor(2);

        // The tile tapped at once is the mine, so winnings stay at 100 and the game is stored as
        // lost.
        assertEquals(100.0, number("winningBalance"), 0.001);
        assertEquals("Lost", onlyChild("MinesHistory").child("result").getValue());
    }

    @Test
    public void diceAutoBetStakesEachBetByTheResultOfTheBetBeforeIt() throws Exception {
        MainActivity_DiceTournament dice = autoDice("0", "0");
        // A loss doubles the next stake, and three bets are placed.
        type(dice, R.id.etOnLossIncrease, "100");
        type(dice, R.id.etNumberOfBets, "3");
        SeekBar slider = dice.findViewById(R.id.seekBarWin);
        for (int i = 0; i < 10; i++) slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        click(dice, R.id.btnBet); // roll under 0: every roll loses, so each stake doubles
        waitForText(dice, R.id.btnBet, "Roll Dice");
        Given.idleFor(3);

        // Every roll loses, so the stakes are 10, 20 and 40: 500 - 70 = 430.
        assertEquals(500 - 10 - 20 - 40, number("accountBalance"), 0.001);
    }

    @Test
    public void diceAutoBetStopOnProfitCountsOnlyThisSessionsProfit() throws Exception {
        MainActivity_DiceTournament dice = autoDice("0", "0");
        type(dice, R.id.etNumberOfBets, "1");
        // If the 100 already held counted as profit, a stop at 50 would end the first run before
        // it bet.
        for (String stopOnProfit : new String[] {"50", "0"}) { // the player already holds 100 of winnings; 0: no stop
            type(dice, R.id.etStopOnProfit, stopOnProfit);
            click(dice, R.id.btnBet);
            waitForText(dice, R.id.btnBet, "Roll Dice"); // auto mode has ended
        }
        // Each run places its one bet, so there are two entries and 500 - 20 = 480 on deposit.
        assertEquals(2, Given.read("BetHistory/" + PLAYER).getChildrenCount());
        assertEquals(480.0, number("accountBalance"), 0.001);
    }

    @Test
    public void diceWinPaysInALocaleWithADecimalComma() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, which the bet field and the payout still
        // have to handle.
        Locale.setDefault(Locale.GERMANY);
        try {
            MainActivity_DiceTournament dice = Given.start(MainActivity_DiceTournament.class);
            SeekBar slider = dice.findViewById(R.id.seekBarWin);
            for (int i = 0; i < 10; i++) slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            int rolls = 0;
            do { // roll under 100: each roll wins 0.98 of its stake with a chance of 0.4
                type(dice, R.id.etBetAmount, "20");
                click(dice, R.id.halfBetButton);
                // The halved amount is still shown as 10.00 with a point under this locale.
                assertEquals("10.00", text(dice, R.id.etBetAmount));
                click(dice, R.id.btnBet);
                Given.idleFor(3);
                rolls++;
            } while (number("winningBalance") == 100 && rolls < 40);
            assertEquals(500 - 10 * rolls, number("accountBalance"), 0.001);
            // A single win adds 10 x 0.98 = 9.8 to the 100 of winnings.
            assertEquals(109.8, number("winningBalance"), 0.001);
        } finally {
            // Restores the default locale even when an assertion fails, so later tests keep their
            // formatting.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void diceAutoBetEndsWhenTheScreenIsClosedAndItsLastBetStillPays() throws Exception {
        // Built by hand so the screen can be destroyed while auto mode is still running.
        ActivityController<MainActivity_DiceTournament> screen = Robolectric.buildActivity(MainActivity_DiceTournament.class).setup();
        MainActivity_DiceTournament dice = screen.get();
        click(dice, R.id.btnAuto);
        type(dice, R.id.etBetAmount, "10");
        type(dice, R.id.etNumberOfBets, "5");
        type(dice, R.id.etOnWinIncrease, "0");
        type(dice, R.id.etOnLossIncrease, "0");
        type(dice, R.id.etStopOnProfit, "100000");
        type(dice, R.id.etStopOnLoss, "0");
        dice.findViewById(R.id.btnBet).performClick();
        // A deposit of 490.00 means only the first bet has been staked.
        waitForText(dice, R.id.depositBalanceText, "₹490.00"); // the first bet is staked, its result not yet in
        // Closing the screen here must end auto mode after that first bet.
        screen.pause().stop().destroy();
        waitForText(dice, R.id.btnBet, "Roll Dice");
        waitForText(dice, R.id.etBetAmount, "10.00"); // auto mode has ended
        Given.idleFor(3);

        DataSnapshot bet = onlyChild("BetHistory", "BetHistory/" + PLAYER);
        // The last bet is still settled: 119.6 on a win, 100 on a loss.
        assertEquals((Boolean) bet.child("isWin").getValue() ? 119.6 : 100, number("winningBalance"), 0.001);
        assertEquals(490.0, number("accountBalance"), 0.001);
        // No result dialog may appear once the screen is gone.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
