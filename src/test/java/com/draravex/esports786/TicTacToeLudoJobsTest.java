/*
 * Robolectric tests that drive the tic-tac-toe and Ludo screens and check both what each screen
 * shows and what lands in the database under Accounts, queues, matches, gameRooms and ludo_config.
 * Each test signs in a player through Given, starts an activity, clicks its views, advances the
 * scheduler with Given.idle or Given.idleFor, and then reads paths back with Given.read. The
 * helpers chain together: search starts matchmaking, gameRooms pairs two searches and uses
 * openedRooms to start both game rooms, and tap, playLudo and movable make the moves. Robolectric
 * keeps one app-wide record of started activities, so a test can collect both players' next
 * screens from either activity. The signed-in player is switched before each screen is started,
 * which is how one test runs two players side by side.
 */
package com.draravex.esports786;

import static com.draravex.esports786.Given.PLAYER;
import static com.draravex.esports786.Given.SECOND_PLAYER;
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
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Tic-tac-toe (bet selection, matchmaking, game room, history) and Ludo against the bot or another player. */
@RunWith(RobolectricTestRunner.class)
public class TicTacToeLudoJobsTest {

    /**
     * Runs before every test, so each one starts from Given.seed's state; the balances the
     * assertions rely on come from there: 500 deposit and 100 winning for PLAYER, 300 deposit for
     * SECOND_PLAYER.
     */
    @Before
    public void setUp() throws Exception {
        Given.seed();
    }

    // ---- bet selection ----

    @Test
    public void squadCardOpensBetSelectionWhoseCardsStartMatchmakingWithTheirAmount() throws Exception {
        // The intent recorded for the squad card's click is passed on when bet selection is
        // started, so any extras it carries reach that screen.
        Given.signedIn(PLAYER);
        HomeActivity home = Given.start(HomeActivity.class);
        home.findViewById(R.id.squadMatch_card_HomeActivity).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(BetSelectionActivity.class.getName(), next.getComponent().getClassName());
        // Two entries are written under bet_50, one of them a BOT_ id, and the live queue label is
        // then expected to read 1 player.
        write("queues/bet_50/players/" + SECOND_PLAYER, 1L);
        write("queues/bet_50/players/BOT_1", 1L);

        BetSelectionActivity bets = Given.start(BetSelectionActivity.class, next);
        assertEquals("₹500", text(bets, R.id.depositBalanceText));
        assertEquals("₹100", text(bets, R.id.withdrawBalanceText));
        assertEquals("Live Queue: 1 players", text(bets, R.id.tv_queue));
        RecyclerView cards = bets.findViewById(R.id.rv_bets);
        assertEquals(4, cards.getAdapter().getItemCount());  // the disabled one left out, by order
        // Cards appear in ascending amount order. Only the ₹1000 card at position 3 is above the
        // ₹500 balance, so it alone shows LOCKED, and Add Money stays hidden while some cards can
        // still be played.
        assertEquals("₹10 ₹50 ₹100 ₹1000", amounts(cards));
        assertEquals("LOCKED", text(card(cards, 3), R.id.btn_action));
        assertEquals(View.GONE, bets.findViewById(R.id.btn_add_money).getVisibility());

        card(cards, 3).performClick();  // locked: nothing to play
        assertEquals(View.GONE, bets.findViewById(R.id.btn_play).getVisibility());
        // Selecting the ₹50 card at position 1 marks it SELECTED and makes Play usable; Play then
        // starts matchmaking with 50 as the int extra bet.
        card(cards, 1).performClick();
        assertEquals("SELECTED", text(card(cards, 1), R.id.btn_action));
        bets.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(bets).getNextStartedActivity();
        assertEquals(MatchmakingActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(50, play.getIntExtra("bet", 0));

        // Deposit, withdraw and history each open their own screen. Given.nextScreen takes the
        // next recorded start, so each check has to follow its own click.
        bets.findViewById(R.id.depositLayout).performClick();
        assertEquals(WalletActivity.class, Given.nextScreen(bets));
        bets.findViewById(R.id.withdrawLayout).performClick();
        assertEquals(WithdrawActivity.class, Given.nextScreen(bets));
        bets.findViewById(R.id.historyButton).performClick();
        assertEquals(TicTacToeHistoryActivity.class, Given.nextScreen(bets));
    }

    @Test
    public void shortBalanceLocksEveryCardAndOffersAddMoney() throws Exception {
        Given.signedIn(PLAYER);
        BetSelectionActivity bets = Given.start(BetSelectionActivity.class);
        // The balance drops to 5 after the screen has started, so the cards have to follow the
        // live account value; at 5 even the ₹10 card is locked.
        write("Accounts/" + PLAYER + "/accountBalance", 5L);

        RecyclerView cards = bets.findViewById(R.id.rv_bets);
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            assertEquals("LOCKED", text(card(cards, i), R.id.btn_action));
        }
        // Once no card can be played, Add Money is shown and opens the add-money screen.
        View addMoney = bets.findViewById(R.id.btn_add_money);
        assertEquals(View.VISIBLE, addMoney.getVisibility());
        addMoney.performClick();
        assertEquals(AddMoneyActivity.class, Given.nextScreen(bets));
    }

    @Test
    public void signedOutBetSelectionOpensLogin() throws Exception {
        // logout stores an empty number
        Given.context().getSharedPreferences("accountPref", Context.MODE_PRIVATE).edit()
                .putString("mobileNumber", "").commit();
        // With an empty stored number, bet selection sends the user to login and finishes itself.
        BetSelectionActivity bets = Given.start(BetSelectionActivity.class);
        assertEquals(LoginActivity.class, Given.nextScreen(bets));
        assertTrue(bets.isFinishing());
    }

    // ---- matchmaking ----

    @Test
    public void twoPlayersWithTheSameBetAreMatchedIntoOneGameRoom() throws Exception {
        // Nobody else is searching yet, so the first search creates the only match, which is
        // waiting with PLAYER as player1. PLAYER also enters the bet_10 queue and pays the stake
        // at once: 500 - 10 = 490.
        MatchmakingActivity first = search(PLAYER, 10);
        String matchId = onlyChild("matches").getKey();
        DataSnapshot match = onlyChild("matches");
        assertEquals("waiting", match.child("status").getValue());
        assertEquals(PLAYER, match.child("player1").getValue());
        assertTrue(Given.read("queues/bet_10/players/" + PLAYER).exists());
        assertEquals(490L, Given.read("Accounts/" + PLAYER + "/accountBalance").getValue());

        // A second search with the same bet joins the existing match rather than making a new one.
        // The match turns to playing with SECOND_PLAYER as player2, PLAYER leaves the queue, and
        // SECOND_PLAYER pays 300 - 10 = 290.
        MatchmakingActivity second = search(SECOND_PLAYER, 10);
        match = Given.read("matches/" + matchId);
        assertEquals("playing", match.child("status").getValue());
        assertEquals(SECOND_PLAYER, match.child("player2").getValue());
        assertFalse(Given.read("queues/bet_10/players/" + PLAYER).exists());
        assertEquals(290L, Given.read("Accounts/" + SECOND_PLAYER + "/accountBalance").getValue());
        // Each screen names the other player with a win count, so the labels cross: the second
        // searcher sees Player One.
        assertEquals("Player One (0 Wins)", text(second, R.id.tv_opponent_name));
        assertEquals("Player Two (0 Wins)", text(first, R.id.tv_opponent_name));

        // After 10 idle seconds both matchmaking screens have finished and opened a game room.
        // Reading the starts from first alone also yields second's start, because the record is
        // app-wide.
        Given.idleFor(10);
        assertTrue(first.isFinishing() && second.isFinishing());
        for (Intent room : openedRooms(first)) {
            assertEquals(GameRoomActivity.class.getName(), room.getComponent().getClassName());
            assertEquals(matchId, room.getStringExtra("matchId"));
            assertEquals(10, room.getIntExtra("bet", 0));
        }
    }

    @Test
    public void betAboveTheBalanceGoesBackToBetSelection() throws Exception {
        // SECOND_PLAYER holds 300, so a bet of 500 goes back to bet selection before any match is
        // made or any money is taken.
        MatchmakingActivity search = search(SECOND_PLAYER, 500);
        assertEquals(BetSelectionActivity.class, Given.nextScreen(search));
        assertFalse(Given.read("matches").exists());
        assertEquals(300L, Given.read("Accounts/" + SECOND_PLAYER + "/accountBalance").getValue());
    }

    // ---- nobody found ----

    @Test
    public void nobodyFoundRefundsTheBetAndOffersTryAgainOrShare() throws Exception {
        // With no second player after 25 idle seconds, the stake is refunded (490 back to 500),
        // the match and the whole queues node are removed, and the No Players Available dialog is
        // shown.
        MatchmakingActivity search = search(PLAYER, 10);
        Given.idleFor(25);
        assertEquals(500L, Given.read("Accounts/" + PLAYER + "/accountBalance").getValue());
        assertFalse(Given.read("matches").exists());
        assertFalse(Given.read("queues").exists());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No Players Available", text(dialog, R.id.tv_title));
        // Share starts a chooser. Given.idle lets that start happen before the recorded intent is
        // read.
        dialog.findViewById(R.id.btn_share).performClick();
        Given.idle();
        Intent chooser = shadowOf(search).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT, and the shared message is that
        // intent's EXTRA_TEXT.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("Use Referral Code: PLAYER1"));
        assertTrue(shared, shared.contains("Download Link: https://esports786.example/app"));
        // Try Again returns to bet selection rather than searching again straight away.
        dialog.findViewById(R.id.btn_try_again).performClick();
        assertEquals(BetSelectionActivity.class, Given.nextScreen(search));
    }

    // ---- game room ----

    @Test
    public void threeInARowWinsThePotAndBothHistoriesGetTheGame() throws Exception {
        // X is PLAYER, who moves first; O is SECOND_PLAYER, whose screen opens showing the
        // opponent's turn.
        GameRoomActivity[] rooms = gameRooms(10);
        GameRoomActivity x = rooms[0], o = rooms[1];
        assertEquals("Your Turn", text(x, R.id.tv_game_status));
        assertEquals("Opponent's Turn", text(o, R.id.tv_game_status));

        tap(o, 4);  // not O's turn: ignored
        // The board cell is still the empty string, so O's early tap wrote nothing to the match.
        assertEquals("", Given.read("matches/" + x.getIntent().getStringExtra("matchId") + "/board/4").getValue());
        tap(x, 0);
        // X's move has to reach O's screen through the database and hand O the turn.
        assertNotNull("X's move reaches O", ((ImageButton) o.findViewById(R.id.cell_0)).getDrawable());
        assertEquals("Your Turn", text(o, R.id.tv_game_status));
        tap(o, 3);
        tap(x, 1);
        tap(o, 4);
        // The winning cell is clicked without idling, so X's result sheet is captured before O's.
        // Given.idle then lets O's screen see the finished game and raise its own sheet, which
        // becomes the latest dialog.
        x.findViewById(R.id.cell_2).performClick();
        Dialog xSheet = ShadowDialog.getLatestDialog();
        Given.idle();
        Dialog oSheet = ShadowDialog.getLatestDialog();

        // Worked pay: the two stakes of 10 make a pot of 20 and the winner is shown 18, which is
        // 90 percent. X's winning balance goes from 100 to 118 and X gets one win, while O's
        // winning balance reads 50.
        assertEquals("You Win ₹18", text(xSheet, R.id.tv_result_title));
        assertEquals("You Lose!", text(oSheet, R.id.tv_result_title));
        assertEquals(118L, Given.read("Accounts/" + PLAYER + "/winningBalance").getValue());
        assertEquals(1L, Given.read("Accounts/" + PLAYER + "/wins").getValue());
        assertEquals(50L, Given.read("Accounts/" + SECOND_PLAYER + "/winningBalance").getValue());
        // Each player gets exactly one history entry with its own result, and the match node is
        // deleted once the game ends.
        assertEquals("win", onlyChild("Accounts/" + PLAYER + "/TicTacToeHistory").child("result").getValue());
        assertEquals(18L, onlyChild("Accounts/" + PLAYER + "/TicTacToeHistory").child("winAmount").getValue());
        assertEquals("lose", onlyChild("Accounts/" + SECOND_PLAYER + "/TicTacToeHistory").child("result").getValue());
        assertFalse(Given.read("matches").exists());

        // Play Again restarts matchmaking for the same bet, and Home on the loser's sheet goes to
        // the home screen.
        xSheet.findViewById(R.id.btn_play_again).performClick();
        Intent again = shadowOf(x).getNextStartedActivity();
        assertEquals(MatchmakingActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(10, again.getIntExtra("bet", 0));
        oSheet.findViewById(R.id.btn_home).performClick();
        assertEquals(HomeActivity.class, Given.nextScreen(o));
    }

    @Test
    public void fullBoardIsADrawThatGivesBothNinetyFivePercentBack() throws Exception {
        GameRoomActivity[] rooms = gameRooms(10);
        int[] moves = {0, 1, 2, 4, 3, 5, 7, 6, 8};  // X, O, X, ... with no line for either
        // With i % 2, X plays 0, 2, 3, 7, 8 and O plays 1, 4, 5, 6. Neither set holds a row,
        // column or diagonal, so the ninth move fills the board.
        for (int i = 0; i < moves.length; i++) tap(rooms[i % 2], moves[i]);

        assertEquals("Match Draw!", text(ShadowDialog.getLatestDialog(), R.id.tv_result_title));
        // Both stakes of 10 were taken at matching. After the 95 percent return the stored totals
        // are whole numbers: 490 + 9.5 is kept as 499 and 290 + 9.5 as 299. The winning balance is
        // untouched at 100.
        assertEquals(499L, Given.read("Accounts/" + PLAYER + "/accountBalance").getValue());
        assertEquals(299L, Given.read("Accounts/" + SECOND_PLAYER + "/accountBalance").getValue());
        assertEquals(100L, Given.read("Accounts/" + PLAYER + "/winningBalance").getValue());
        assertEquals("draw", onlyChild("Accounts/" + SECOND_PLAYER + "/TicTacToeHistory").child("result").getValue());
    }

    // ---- history ----

    @Test
    public void historyListsGamesNewestFirstAfterItsEmptyLayout() throws Exception {
        // The empty layout is shown until history entries arrive, and the screen has to hide it
        // once they do.
        Given.signedIn(PLAYER);
        TicTacToeHistoryActivity history = Given.start(TicTacToeHistoryActivity.class);
        assertEquals(View.VISIBLE, history.findViewById(R.id.layout_empty).getVisibility());

        // The entries are written straight to the account; m2's dateTime is 500 seconds (in
        // milliseconds) after m1's, so m2 must be listed first.
        write("Accounts/" + PLAYER + "/TicTacToeHistory/m1", game("m1", "win", 18, 1_700_000_000_000L));
        write("Accounts/" + PLAYER + "/TicTacToeHistory/m2", game("m2", "lose", 0, 1_700_000_500_000L));
        Given.idleFor(1);
        RecyclerView rows = history.findViewById(R.id.rv_history);
        assertEquals(View.GONE, history.findViewById(R.id.layout_empty).getVisibility());
        assertEquals(2, rows.getChildCount());
        // Results are shown in upper case with an exclamation mark, and a win shows its amount
        // with a plus sign.
        assertEquals("LOSE!", text(rows.getChildAt(0), R.id.tv_result));
        assertEquals("WIN!", text(rows.getChildAt(1), R.id.tv_result));
        assertEquals("+₹18", text(rows.getChildAt(1), R.id.tv_win_amount));
    }

    // ---- Ludo against the bot ----

    @Test
    public void ludoAgainstTheBotIsPlayedToTheEndAndPaysTheWinner() throws Exception {
        Given.signedIn(PLAYER);
        // The Ludo search takes its bet as the double extra betAmount. After 30 idle seconds with
        // no human opponent, it starts LudoActivity against an id starting with bot_ and removes
        // its own entry under ludo_config/matches.
        Intent intent = new Intent(Given.context(), OpponentFetchingActivity.class).putExtra("betAmount", 10.0);
        OpponentFetchingActivity fetching = Given.start(OpponentFetchingActivity.class, intent);
        Given.idleFor(30);
        assertFalse("own queue entry removed", Given.read("ludo_config/matches").exists());
        Intent game = shadowOf(fetching).getNextStartedActivity();
        assertEquals(LudoActivity.class.getName(), game.getComponent().getClassName());
        String bot = game.getStringExtra("opponentPhoneNumber");
        assertTrue(bot, bot.startsWith("bot_"));

        // A fresh room gives PLAYER the first turn, with every piece of both sides at home.
        LudoActivity ludo = Given.start(LudoActivity.class, game);
        String room = "gameRooms/" + game.getStringExtra("roomId");
        assertEquals(PLAYER, Given.read(room + "/currentTurn").getValue());
        assertEquals("home", Given.read(room + "/pieces/" + PLAYER + "/piece1").getValue());
        assertEquals("home", Given.read(room + "/pieces/" + bot + "/piece4").getValue());

        // The loop stops after 3000 passes, so a game that never ends fails the winner check
        // instead of hanging. Each pass rolls if the roll button is enabled, moves a movable piece
        // if the screen asks for a selection, and otherwise waits one second for the bot.
        for (int turn = 0; turn < 3000 && !"finished".equals(Given.read(room + "/status").getValue()); turn++) {
            if (ludo.findViewById(R.id.btn_roll_dice).isEnabled()) {
                ludo.findViewById(R.id.btn_roll_dice).performClick();
                Given.idle();
            } else if ("Select a Piece".equals(text(ludo, R.id.tv_game_status))) {
                // The database returns whole numbers as Long, so the dice value is read as a
                // Number.
                int dice = ((Number) Given.read(room + "/diceResult").getValue()).intValue();
                int piece = movable(Given.read(room + "/pieces/" + PLAYER), dice);
                String before = (String) Given.read(room + "/pieces/" + PLAYER + "/piece" + piece).getValue();
                ludo.findViewById(pieceId(piece)).performClick();
                Given.idle();
                String after = (String) Given.read(room + "/pieces/" + PLAYER + "/piece" + piece).getValue();
                // A piece leaving home must land on path_0, and any other move must change the
                // piece's position string.
                if (before.equals("home")) assertEquals("a 6 leaves home", "path_0", after);
                else assertFalse(before.equals(after));
            } else {
                Given.idleFor(1);
            }
        }

        String winner = (String) Given.read(room + "/winner").getValue();
        assertNotNull("the game ends", winner);
        boolean won = winner.equals(PLAYER);
        assertTrue(winner, won || winner.equals(bot));
        assertEquals(won ? "You Won!" : "You Lost!", text(ludo, R.id.tv_game_status));
        // A win adds 20 to PLAYER's 500 balance, and a loss leaves it at 500.
        assertEquals(won ? 520L : 500L, Given.read("Accounts/" + PLAYER + "/accountBalance").getValue());
    }

    @Test
    public void opponentFetchingWithoutABetStops() {
        Given.signedIn(PLAYER);
        // Without a betAmount extra, the search screen finishes at once and writes nothing under
        // ludo_config.
        OpponentFetchingActivity fetching = Given.start(OpponentFetchingActivity.class);
        assertTrue(fetching.isFinishing());
        assertFalse(Given.read("ludo_config").exists());
    }

    // ---- helpers ----

    /** Signs in {@code mobile} and starts matchmaking for {@code bet} as bet selection does. */
    private static MatchmakingActivity search(String mobile, int bet) {
        // Each screen is started straight after its player is signed in, which is how a single
        // test runs two players in turn.
        Given.signedIn(mobile);
        Intent i = new Intent(Given.context(), MatchmakingActivity.class).putExtra("bet", bet);
        return Given.start(MatchmakingActivity.class, i);
    }

    /** PLAYER (X) and SECOND_PLAYER (O) matched for {@code bet}, each in the game room it opens. */
    private static GameRoomActivity[] gameRooms(int bet) {
        // Both searches use the same bet, so they pair up, and 10 idle seconds let both
        // matchmaking screens open the room.
        MatchmakingActivity first = search(PLAYER, bet);
        MatchmakingActivity second = search(SECOND_PLAYER, bet);
        Given.idleFor(10);
        Intent[] rooms = openedRooms(first);
        // The signed-in player is switched before each start, so X's screen belongs to PLAYER and
        // O's to SECOND_PLAYER.
        Given.signedIn(PLAYER);
        GameRoomActivity x = Given.start(GameRoomActivity.class, rooms[0]);
        Given.signedIn(SECOND_PLAYER);
        GameRoomActivity o = Given.start(GameRoomActivity.class, rooms[1]);
        return new GameRoomActivity[] {x, o};
    }

    /**
     * The two screens the matched searches started (Robolectric records started activities for
     * the whole app), as [PLAYER's, SECOND_PLAYER's], told apart by the opponent each names.
     */
    private static Intent[] openedRooms(Activity any) {
        // Exactly two starts are taken from the record. The one naming PLAYER as opponent belongs
        // to SECOND_PLAYER and goes second; for example, if b names PLAYER the result is {a, b},
        // and otherwise {b, a}.
        Intent a = shadowOf(any).getNextStartedActivity(), b = shadowOf(any).getNextStartedActivity();
        Intent[] rooms = PLAYER.equals(b.getStringExtra("opponentMobile")) ? new Intent[] {a, b} : new Intent[] {b, a};
        assertEquals(SECOND_PLAYER, rooms[0].getStringExtra("opponentMobile"));
        assertEquals(PLAYER, rooms[1].getStringExtra("opponentMobile"));
        return rooms;
    }

    private static void tap(Activity room, int cell) {
        int[] ids = {R.id.cell_0, R.id.cell_1, R.id.cell_2, R.id.cell_3, R.id.cell_4,
                R.id.cell_5, R.id.cell_6, R.id.cell_7, R.id.cell_8};
        // The cell index i picks the view cell_i, which maps to board/i of the match. Idling
        // afterwards lets the move reach the other screen.
        room.findViewById(ids[cell]).performClick();
        Given.idle();
    }

    /** A piece LudoActivity lets move with {@code dice}: out of home on a 6, else along the path. */
    private static int movable(DataSnapshot pieces, int dice) {
        // Returns the lowest-numbered piece that can move: a home piece on a 6, or a path piece
        // whose index plus the dice stays below 57. For example, path_52 with a 4 gives 56 and can
        // move, while path_53 with a 4 gives 57 and cannot; substring(5) drops the "path_" prefix.
        for (int i = 1; i <= 4; i++) {
            String pos = (String) pieces.child("piece" + i).getValue();
            if ("home".equals(pos) && dice == 6) return i;
            if (pos != null && pos.startsWith("path_") && Integer.parseInt(pos.substring(5)) + dice < 57) return i;
        }
        // The screen asked for a piece, so finding none that can move fails the test.
        throw new AssertionError("no piece can move " + dice);
    }

    private static int pieceId(int piece) {
        // Piece numbers run from 1 to 4, so piece - 1 indexes the zero-based id array.
        return new int[] {R.id.iv_p_piece_1, R.id.iv_p_piece_2, R.id.iv_p_piece_3, R.id.iv_p_piece_4}[piece - 1];
    }

    /**
     * Builds one history entry in the shape the history screen reads: betAmount is fixed at 10,
     * and dateTime is epoch milliseconds.
     */
    private static Map<String, Object> game(String id, String result, long win, long at) {
        Map<String, Object> g = new HashMap<>();
        g.put("matchId", id);
        g.put("betAmount", 10);
        g.put("winAmount", win);
        g.put("result", result);
        g.put("dateTime", at);
        return g;
    }

    private static DataSnapshot onlyChild(String path) {
        DataSnapshot node = Given.read(path);
        // Fails unless the node has exactly one child, using the path as the message, and then
        // returns that child.
        assertEquals(path, 1, node.getChildrenCount());
        return node.getChildren().iterator().next();
    }

    private static String amounts(RecyclerView cards) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            // The amounts are joined with single spaces, giving for example "₹10 ₹50 ₹100 ₹1000".
            sb.append(i == 0 ? "" : " ").append(text(card(cards, i), R.id.tv_amount));
        }
        return sb.toString();
    }

    /** The bound card at {@code position}, scrolled into view. */
    private static View card(RecyclerView cards, int position) {
        // RecyclerView binds only the rows on screen, so the card is scrolled to and laid out by
        // idling before its holder is requested; otherwise the holder could be null.
        cards.scrollToPosition(position);
        Given.idle();
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    // ---- Ludo: a matched player, the bot's turns, two players ----

    @Test
    public void aClaimedPlayerWhoNeverAnswersLeavesABotGameWhereTheBotRollsOncePerTurn() throws Exception {
        // a search entry of SECOND_PLAYER's whose app stopped before it could take it back
        String gone = FirebaseDatabase.getInstance().getReference("ludo_config/matches").push().getKey();
        // The entry is written as waiting with a server timestamp. PLAYER's search claims it and
        // marks it matched, but no room ever comes from SECOND_PLAYER's side.
        write("ludo_config/matches/" + gone, Map.of("phoneNumber", SECOND_PLAYER, "betAmount", 10.0,
                "status", "waiting", "timestamp", ServerValue.TIMESTAMP));
        OpponentFetchingActivity fetching = ludoSearch(PLAYER);
        assertEquals("matched", Given.read("ludo_config/matches/" + gone + "/status").getValue());

        Given.idleFor(20);  // no room comes in 10 s, then the bot game's 10 s countdown
        Intent game = shadowOf(fetching).getNextStartedActivity();
        assertNotNull("the bot game starts", game);
        assertTrue(game.getStringExtra("opponentPhoneNumber").startsWith("bot_"));
        LudoActivity ludo = Given.start(LudoActivity.class, game);
        // An empty list means the bot never rolled again in a turn after a roll that should have
        // ended it.
        assertEquals(List.of(), playLudo("gameRooms/" + game.getStringExtra("roomId"), ludo));
    }

    @Test
    public void twoLudoPlayersAFewSecondsApartMeetPlayOneGameAndSeeTheSameWinner() throws Exception {
        // PLAYER searches first and SECOND_PLAYER 3 seconds later. Within 10 seconds both get a
        // game in the same room, and both search entries are removed.
        OpponentFetchingActivity first = ludoSearch(PLAYER);
        Given.idleFor(3);
        ludoSearch(SECOND_PLAYER);
        Given.idleFor(10);
        // Both starts are paired by opponentPhoneNumber in the same way openedRooms pairs them by
        // opponentMobile.
        Intent a = shadowOf(first).getNextStartedActivity(), b = shadowOf(first).getNextStartedActivity();
        assertNotNull("both games start", b);
        Intent[] games = PLAYER.equals(b.getStringExtra("opponentPhoneNumber")) ? new Intent[] {a, b} : new Intent[] {b, a};
        assertEquals(SECOND_PLAYER, games[0].getStringExtra("opponentPhoneNumber"));
        assertEquals(PLAYER, games[1].getStringExtra("opponentPhoneNumber"));
        assertEquals(games[0].getStringExtra("roomId"), games[1].getStringExtra("roomId"));
        assertFalse("both search entries taken back", Given.read("ludo_config/matches").exists());

        Given.signedIn(PLAYER);
        LudoActivity one = Given.start(LudoActivity.class, games[0]);
        Given.signedIn(SECOND_PLAYER);
        LudoActivity two = Given.start(LudoActivity.class, games[1]);
        String room = "gameRooms/" + games[0].getStringExtra("roomId");
        // playLudo drives both screens and fails if both offer the turn at the same time.
        assertEquals(List.of(), playLudo(room, one, two));

        Object winner = Given.read(room + "/winner").getValue();
        assertTrue(String.valueOf(winner), PLAYER.equals(winner) || SECOND_PLAYER.equals(winner));
        boolean oneWon = PLAYER.equals(winner);
        assertEquals(oneWon ? "You Won!" : "You Lost!", text(one, R.id.tv_game_status));
        assertEquals(oneWon ? "You Lost!" : "You Won!", text(two, R.id.tv_game_status));
        // Each player's remaining hearts must match on their own screen and on the opponent's.
        assertEquals("PLAYER's hearts on both screens", hearts(one, true), hearts(two, false));
        assertEquals("SECOND_PLAYER's hearts on both screens", hearts(two, true), hearts(one, false));
        // Given.number reads the balance as a double, and a delta of 0 demands an exact match: the
        // winner gains 20 on 500 or 300, and the loser's balance is unchanged.
        assertEquals(oneWon ? 520 : 500, Given.number(PLAYER, "accountBalance"), 0);
        assertEquals(oneWon ? 300 : 320, Given.number(SECOND_PLAYER, "accountBalance"), 0);
    }

    /** Signs in {@code mobile} and opens the Ludo search for a bet of 10, as the host does. */
    private static OpponentFetchingActivity ludoSearch(String mobile) {
        Given.signedIn(mobile);
        Intent i = new Intent(Given.context(), OpponentFetchingActivity.class).putExtra("betAmount", 10.0);
        return Given.start(OpponentFetchingActivity.class, i);
    }

    /**
     * Plays the Ludo game in room to its end (bounded) on the screens, each rolling or moving only
     * when it offers its player the turn; returns the rolls that came in a turn after a roll other
     * than a 6 that moved a piece.
     */
    private static List<String> playLudo(String room, LudoActivity... screens) {
        List<String> extraRolls = new ArrayList<>();
        // The listener watches the whole room. When the turn changes it forgets the last roll.
        // Within a turn, a new non-zero dice value after an earlier roll is logged if the earlier
        // roll was not a 6, or if it was a 6 but the roller's pieces had not changed since it.
        // Example: t rolls 3 and then 5 with no turn change, giving "t rolled 3 then 5".
        FirebaseDatabase.getInstance().getReference(room).addValueEventListener(new ValueEventListener() {
            Object turn, dice, roll, pieces;  // roll: this turn's last roll; pieces: the roller's then

            @Override
            public void onDataChange(DataSnapshot s) {
                Object t = s.child("currentTurn").getValue(), d = s.child("diceResult").getValue();
                Object p = s.child("pieces/" + t).getValue();
                if (!Objects.equals(t, turn)) {
                    roll = null;  // a new turn; the dice still shows the last turn's roll
                } else if (!Objects.equals(d, dice) && !Long.valueOf(0).equals(d)) {
                    if (roll != null && (!Long.valueOf(6).equals(roll) || Objects.equals(p, pieces))) {
                        extraRolls.add(t + " rolled " + roll + " then " + d);
                    }
                    roll = d;
                    pieces = p;
                }
                // The turn and dice are stored on every snapshot, so the next change is compared
                // against this one.
                turn = t;
                dice = d;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        for (int step = 0; step < 3000 && !"finished".equals(Given.read(room + "/status").getValue()); step++) {
            LudoActivity onTurn = null;
            for (LudoActivity screen : screens) {
                // A screen offers the turn if its roll button is enabled or it asks for a piece to
                // be selected.
                if (screen.findViewById(R.id.btn_roll_dice).isEnabled() || "Select a Piece".equals(text(screen, R.id.tv_game_status))) {
                    assertNull("one screen at a time offers the turn", onTurn);
                    onTurn = screen;
                }
            }
            if (onTurn == null) {
                // While no screen offers the turn, as during the bot's play, the clock moves on
                // one second.
                Given.idleFor(1);
            } else if (onTurn.findViewById(R.id.btn_roll_dice).isEnabled()) {
                Given.click(onTurn, R.id.btn_roll_dice);
            } else {  // tries the pieces in turn, as a player would, until one moves
                // The loop stops as soon as the status leaves Select a Piece, so only the first
                // piece that moves is used, and a piece that cannot move just passes to the next
                // one.
                for (int piece = 1; piece <= 4 && "Select a Piece".equals(text(onTurn, R.id.tv_game_status)); piece++) {
                    Given.click(onTurn, pieceId(piece));
                }
            }
        }
        return extraRolls;
    }

    /** How many hearts a Ludo screen shows for its own player, or for the opponent. */
    private static int hearts(LudoActivity screen, boolean own) {
        int[] ids = own ? new int[] {R.id.iv_p_heart1, R.id.iv_p_heart2, R.id.iv_p_heart3}
                : new int[] {R.id.iv_o_heart1, R.id.iv_o_heart2, R.id.iv_o_heart3};
        int shown = 0;
        // Counts the visible heart views out of three, so a screen showing two hearts returns 2.
        for (int id : ids) shown += screen.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        return shown;
    }

    // ---- games that end before they are played out ----

    @Test
    public void aGameRoomWhoseMatchIsGonePaysNoWinWhenItsClockRunsOut() throws Exception {
        Given.signedIn(PLAYER);
        // The match id has no node in the database. After 120 idle seconds the room's clock has
        // run out, PLAYER's winning balance is still 100, and no wins node has been created.
        Intent i = new Intent(Given.context(), GameRoomActivity.class)
                .putExtra("matchId", "-gone").putExtra("bet", 10).putExtra("opponentMobile", SECOND_PLAYER);
        Given.start(GameRoomActivity.class, i);
        Given.idleFor(120);
        assertEquals(100L, Given.read("Accounts/" + PLAYER + "/winningBalance").getValue());
        assertFalse(Given.read("Accounts/" + PLAYER + "/wins").exists());
    }

    @Test
    public void aLudoPlayerWhoLeavesGivesTheOtherTheWinAndItsPay() throws Exception {
        OpponentFetchingActivity first = ludoSearch(PLAYER);
        Given.idleFor(3);
        ludoSearch(SECOND_PLAYER);
        Given.idleFor(10);
        Intent a = shadowOf(first).getNextStartedActivity(), b = shadowOf(first).getNextStartedActivity();
        // aIsMine is true when intent a names SECOND_PLAYER as opponent, meaning a is PLAYER's
        // game.
        boolean aIsMine = SECOND_PLAYER.equals(a.getStringExtra("opponentPhoneNumber"));
        Given.signedIn(PLAYER);
        LudoActivity stays = Given.start(LudoActivity.class, aIsMine ? a : b);
        Given.signedIn(SECOND_PLAYER);
        LudoActivity leaves = Given.start(LudoActivity.class, aIsMine ? b : a);

        // Exiting gives the player who stays the win at once, 500 + 20 = 520, while the leaver's
        // balance stays at 300.
        Given.click(leaves, R.id.btn_exit);
        assertEquals("You Won!", text(stays, R.id.tv_game_status));
        assertEquals(520, Given.number(PLAYER, "accountBalance"), 0);
        assertEquals(300, Given.number(SECOND_PLAYER, "accountBalance"), 0);
    }

    @Test
    public void anOpeningRollWithoutASixPassesTheTurnWithoutTakingAHeart() throws Exception {
        Given.signedIn(PLAYER);
        String room = null, bot = "bot_opening";
        // Each try starts a fresh room, "opening" plus its number, until PLAYER's first roll is
        // not a 6, with at most 20 tries.
        for (int game = 0; game < 20 && room == null; game++) {  // until a first roll is not a 6
            Intent i = new Intent(Given.context(), LudoActivity.class).putExtra("roomId", "opening" + game)
                    .putExtra("opponentPhoneNumber", bot).putExtra("betAmount", 10.0);
            LudoActivity ludo = Given.start(LudoActivity.class, i);
            Given.click(ludo, R.id.btn_roll_dice);
            if (!"Roll: 6".equals(text(ludo, R.id.tv_dice_result))) room = "gameRooms/opening" + game;
        }
        assertNotNull("a first roll other than a 6 in 20 games", room);
        // An opening roll other than a 6 passes the turn to the bot, and PLAYER keeps all 3
        // hearts.
        assertEquals(bot, Given.read(room + "/currentTurn").getValue());
        assertEquals(3L, Given.read(room + "/hearts/" + PLAYER).getValue());

        Given.idleFor(3);  // the bot's roll
        // Only when the bot's piece1 is still at home after its roll must the bot also keep 3
        // hearts.
        if ("home".equals(Given.read(room + "/pieces/" + bot + "/piece1").getValue())) {
            assertEquals(3L, Given.read(room + "/hearts/" + bot).getValue());
        }
    }
}
