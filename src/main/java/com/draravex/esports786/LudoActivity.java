/*
 * Runs one two-player Ludo match whose shared state lives under one room node in the Firebase
 * Realtime Database, with an optional bot opponent driven by this client. onCreate reads the room,
 * bet and opponent from the Intent and the account from preferences, then seeds the room if needed
 * and attaches a persistent listener. Local actions (dice rolls, piece taps, turn-timer expiry and
 * bot moves) write to the room, and the listener redraws hearts, turn, pieces and dice from each
 * snapshot. The fields isPlayerTurn, isGameActive, waitingForPieceSelection and currentDiceResult
 * are shared by these callbacks. The match ends when hearts reach zero, four pieces finish or a
 * player exits, and the winner's balance is credited with double the bet.
 */
package com.draravex.esports786;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class LudoActivity extends AppCompatActivity {

    private static final String TAG = "LudoActivity";
    private static final String PREF_NAME = "accountPref";
    /**
     * Turn length in milliseconds, passed to CountDownTimer with a one-second tick.
     */
    private static final int TURN_TIMEOUT = 30000; // 30s
    /**
     * Indices 0..51 of pathPositions form the shared track that pieces walk from path_0.
     */
    private static final int BOARD_PATH_SIZE = 52; // 52-cell path
    /**
     * Indices 52..56 are a home stretch; a move landing on 56 (52 + 5 - 1) marks the piece
     * "home_triangle".
     */
    private static final int HOME_PATH_SIZE = 5; // 5-cell home path

    private SharedPreferences accountPref;
    private String phoneNumber;
    private String playerName;
    private DatabaseReference roomRef;
    private ValueEventListener gameListener;
    private Random random = new Random();

    private String roomId;
    private double betAmount;
    private String opponentPhoneNumber;
    private boolean isBotOpponent;
    /**
     * Set from the room's currentTurn by the listener, and forced true by checkCapture after a
     * capture by this player.
     */
    private boolean isPlayerTurn;
    /**
     * Cleared by endGame or showGameResult; the listener, timer, dice, piece taps and bot all
     * check it before acting.
     */
    private boolean isGameActive;
    private CountDownTimer turnTimer;
    /**
     * Last roll made on this device; piece taps read it when they move a piece.
     */
    private int currentDiceResult;
    /**
     * Mirrors hearts/<phone> in the room, defaulting to 3 when the value is absent.
     */
    private int playerHearts;
    private int opponentHearts;
    /**
     * True after a roll that has at least one legal move; it disables the roll button until a
     * move, switchTurn or the opponent's turn clears it.
     */
    private boolean waitingForPieceSelection;

    // UI Components
    private TextView tvPlayerName, tvPlayerBet, tvPlayerWin, tvOpponentName, tvOpponentBet, tvOpponentWin,
            tvDiceResult, tvTurnTimer, tvGameStatus;
    private ImageView ivPlayerProfile, ivOpponentProfile, ivDice, ivPHeart1, ivPHeart2, ivPHeart3, ivOHeart1,
            ivOHeart2, ivOHeart3;
    private ImageButton btnRollDice, btnExit;
    private Button btnStatusAction;
    private CardView cardGameStatus;
    private ImageView[] playerPieces, opponentPieces;

    // Board coordinates in pixels
    private final float[][] pathPositions = new float[BOARD_PATH_SIZE + HOME_PATH_SIZE * 2][2]; // Path + both home
                                                                                              // paths
    private final float[][] homePositions = new float[4][2]; // Player home positions
    /**
     * Starting slots for the opponent's pieces, indexed the same way.
     */
    private final float[][] opponentHomePositions = new float[4][2]; // Opponent home positions

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws edge to edge; the insets listener below pads the root view by the system bar sizes
        // so content stays clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_ludo);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Initialize Views
        initializeViews();
        initializeBoardPositions();

        // Get Intent Data
        Intent intent = getIntent();
        roomId = intent.getStringExtra("roomId");
        betAmount = intent.getDoubleExtra("betAmount", 0);
        String opponentName = intent.getStringExtra("opponentName");
        String opponentProfileUrl = intent.getStringExtra("opponentProfileUrl");
        opponentPhoneNumber = intent.getStringExtra("opponentPhoneNumber");
        // A "bot_" prefix on the opponent id makes this client play the opponent's turns through
        // scheduleBotMove.
        isBotOpponent = opponentPhoneNumber != null && opponentPhoneNumber.startsWith("bot_");

        // Initialize SharedPreferences
        accountPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // An empty default makes the validation below fail when no account is stored.
        phoneNumber = accountPref.getString("mobileNumber", "");
        playerName = accountPref.getString("userName", "Player");
        String playerProfileUrl = accountPref.getString("profileImageUrl", "");

        // Validate Data
        if (phoneNumber.isEmpty() || roomId == null || betAmount <= 0) {
            Log.e(TAG, "Invalid data: phoneNumber=" + phoneNumber + ", roomId=" + roomId + ", betAmount=" + betAmount);
            Toast.makeText(this, "Invalid game data", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Set Bet Info
        tvPlayerName.setText(playerName);
        tvPlayerBet.setText("Bet: " + String.format("%.2f", betAmount) + " Coins");
        // Shows the payout as twice the bet, e.g. a 10.00 bet shows "Win: 20.00 Coins".
        tvPlayerWin.setText("Win: " + String.format("%.2f", betAmount * 2) + " Coins");
        if (playerProfileUrl != null && !playerProfileUrl.isEmpty()) {
            Picasso.get().load(playerProfileUrl).into(ivPlayerProfile);
        }

        tvOpponentName.setText(opponentName != null ? opponentName : "Opponent");
        tvOpponentBet.setText("Bet: " + String.format("%.2f", betAmount) + " Coins");
        tvOpponentWin.setText("Win: " + String.format("%.2f", betAmount * 2) + " Coins");
        if (opponentProfileUrl != null && !opponentProfileUrl.isEmpty()) {
            Picasso.get().load(opponentProfileUrl).into(ivOpponentProfile);
        }

        // Initialize Firebase
        roomRef = FirebaseDatabase.getInstance().getReference("gameRooms").child(roomId);

        // Initialize Game
        initializeGame();

        // Button Listeners
        btnRollDice.setOnClickListener(v -> rollDice());
        btnExit.setOnClickListener(v -> exitGame());
        btnStatusAction.setOnClickListener(v -> handleStatusAction());

        // Piece Click Listeners
        setupPieceListeners();
    }

    private void initializeViews() {
        tvPlayerName = findViewById(R.id.tv_player_name);
        tvPlayerBet = findViewById(R.id.tv_player_bet);
        tvPlayerWin = findViewById(R.id.tv_player_win);
        tvOpponentName = findViewById(R.id.tv_opponent_name);
        tvOpponentBet = findViewById(R.id.tv_opponent_bet);
        tvOpponentWin = findViewById(R.id.tv_opponent_win);
        tvDiceResult = findViewById(R.id.tv_dice_result);
        tvTurnTimer = findViewById(R.id.tv_turn_timer);
        tvGameStatus = findViewById(R.id.tv_game_status);
        ivPlayerProfile = findViewById(R.id.iv_player_profile);
        ivOpponentProfile = findViewById(R.id.iv_opponent_profile);
        ivDice = findViewById(R.id.iv_dice);
        btnRollDice = findViewById(R.id.btn_roll_dice);
        btnExit = findViewById(R.id.btn_exit);
        btnStatusAction = findViewById(R.id.btn_status_action);
        cardGameStatus = findViewById(R.id.card_game_status);

        ivPHeart1 = findViewById(R.id.iv_p_heart1);
        ivPHeart2 = findViewById(R.id.iv_p_heart2);
        ivPHeart3 = findViewById(R.id.iv_p_heart3);
        ivOHeart1 = findViewById(R.id.iv_o_heart1);
        ivOHeart2 = findViewById(R.id.iv_o_heart2);
        ivOHeart3 = findViewById(R.id.iv_o_heart3);

        playerPieces = new ImageView[] {
                findViewById(R.id.iv_p_piece_1),
                findViewById(R.id.iv_p_piece_2),
                findViewById(R.id.iv_p_piece_3),
                findViewById(R.id.iv_p_piece_4)
        };

        opponentPieces = new ImageView[] {
                findViewById(R.id.iv_o_piece_1),
                findViewById(R.id.iv_o_piece_2),
                findViewById(R.id.iv_o_piece_3),
                findViewById(R.id.iv_o_piece_4)
        };
    }

    /**
     * Fills the fixed pixel tables that updatePieces uses to place piece views.
     */
    private void initializeBoardPositions() {
        // Main Path (52 cells, Ludo board)
        for (int i = 0; i < BOARD_PATH_SIZE; i++) {
            // Lays the track as 4 rows of 13 cells, 20 px apart from (50, 50); e.g. i = 14 gives
            // column 1 and row 1, so (70, 70).
            pathPositions[i] = new float[] { (i % 13) * 20 + 50, (i / 13) * 20 + 50 };
        }
        // Player Home Path
        for (int i = 0; i < HOME_PATH_SIZE; i++) {
            // Player home stretch is a vertical column at x = 100, y = 150..190 in 10 px steps.
            pathPositions[BOARD_PATH_SIZE + i] = new float[] { 100, 150 + i * 10 };
        }
        // Opponent Home Path
        for (int i = 0; i < HOME_PATH_SIZE; i++) {
            // Opponent home stretch uses the same column layout at x = 200.
            pathPositions[BOARD_PATH_SIZE + HOME_PATH_SIZE + i] = new float[] { 200, 150 + i * 10 };
        }
        // Player Home
        homePositions[0] = new float[] { 40, 40 };
        homePositions[1] = new float[] { 60, 40 };
        homePositions[2] = new float[] { 40, 60 };
        homePositions[3] = new float[] { 60, 60 };
        // Opponent Home
        opponentHomePositions[0] = new float[] { 240, 240 };
        opponentHomePositions[1] = new float[] { 260, 240 };
        opponentHomePositions[2] = new float[] { 240, 260 };
        opponentHomePositions[3] = new float[] { 260, 260 };
    }

    /**
     * Resets local match state, then reads the room once to decide whether to seed it before
     * listening for changes.
     */
    private void initializeGame() {
        isGameActive = true;
        playerHearts = 3;
        opponentHearts = 3;
        waitingForPieceSelection = false;
        updateHearts();
        roomRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Seeds only when the room is absent or still "waiting", so a room another client
                // already made active is left untouched; the seeding client takes the first turn.
                if (!snapshot.exists() || "waiting".equals(snapshot.child("status").getValue(String.class))) {
                    // Slash-separated keys like "hearts/<phone>" make updateChildren write those
                    // nested paths without replacing their sibling keys.
                    Map<String, Object> gameState = new HashMap<>();
                    gameState.put("player1", phoneNumber);
                    gameState.put("player2", opponentPhoneNumber);
                    gameState.put("betAmount", betAmount);
                    gameState.put("winningAmount", betAmount * 2);
                    gameState.put("gameType", "Ludo");
                    gameState.put("status", "active");
                    gameState.put("currentTurn", phoneNumber);
                    gameState.put("hearts/" + phoneNumber, 3);
                    gameState.put("hearts/" + opponentPhoneNumber, 3);

                    // Each player's pieces are stored as piece1..piece4, all starting at the
                    // string "home".
                    Map<String, String> playerPieces = new HashMap<>();
                    Map<String, String> opponentPieces = new HashMap<>();
                    for (int i = 1; i <= 4; i++) {
                        playerPieces.put("piece" + i, "home");
                        opponentPieces.put("piece" + i, "home");
                    }
                    gameState.put("pieces/" + phoneNumber, playerPieces);
                    gameState.put("pieces/" + opponentPhoneNumber, opponentPieces);

                    // The write has no completion listener; the persistent listener is attached
                    // right after it either way.
                    roomRef.updateChildren(gameState);
                }
                startGameListener();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Error initializing game: " + error.getMessage());
                Toast.makeText(LudoActivity.this, "Error starting game", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void startGameListener() {
        gameListener = roomRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Once the local game has ended, later room changes are ignored.
                if (!snapshot.exists() || !isGameActive)
                    return;

                String status = snapshot.child("status").getValue(String.class);
                // Covers a match ended by the other client or by an exit: the stored winner
                // decides the result shown here.
                if ("finished".equals(status)) {
                    showGameResult(snapshot);
                    return;
                }

                playerHearts = snapshot.child("hearts").child(phoneNumber).getValue(Integer.class) != null
                        ? snapshot.child("hearts").child(phoneNumber).getValue(Integer.class)
                        : 3;
                opponentHearts = snapshot.child("hearts").child(opponentPhoneNumber).getValue(Integer.class) != null
                        ? snapshot.child("hearts").child(opponentPhoneNumber).getValue(Integer.class)
                        : 3;
                // updateHearts may call endGame and clear isGameActive, which is why the flag is
                // checked again next.
                updateHearts();
                if (!isGameActive)
                    return;

                String currentTurn = snapshot.child("currentTurn").getValue(String.class);
                // True only when the turn moves away from this player, e.g. isPlayerTurn was true
                // and currentTurn now holds the opponent; this fires the bot once per turn
                // handover.
                boolean turnPassed = isPlayerTurn && !phoneNumber.equals(currentTurn);
                isPlayerTurn = phoneNumber.equals(currentTurn);
                updateTurnUI();

                DataSnapshot playerPiecesSnap = snapshot.child("pieces").child(phoneNumber);
                DataSnapshot opponentPiecesSnap = snapshot.child("pieces").child(opponentPhoneNumber);
                // Either call may end the game if all four of that side's pieces are in
                // home_triangle.
                updatePieces(playerPieces, playerPiecesSnap, true);
                updatePieces(opponentPieces, opponentPiecesSnap, false);

                Integer diceResult = snapshot.child("diceResult").getValue(Integer.class);
                // switchTurn writes 0, which is skipped here so the dice keep showing the last
                // face.
                if (diceResult != null && diceResult > 0) {
                    updateDiceUI(diceResult);
                }

                if (isBotOpponent && turnPassed && isGameActive) {
                    scheduleBotMove();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Game listener error: " + error.getMessage());
                Toast.makeText(LudoActivity.this, "Error syncing game", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows one heart icon per remaining life, e.g. 2 hides only the third; any count of 0 or less
     * ends the game, and the player's own count is checked first, so both at zero counts as a
     * loss.
     */
    private void updateHearts() {
        ivPHeart3.setVisibility(playerHearts >= 3 ? View.VISIBLE : View.GONE);
        ivPHeart2.setVisibility(playerHearts >= 2 ? View.VISIBLE : View.GONE);
        ivPHeart1.setVisibility(playerHearts >= 1 ? View.VISIBLE : View.GONE);
        ivOHeart3.setVisibility(opponentHearts >= 3 ? View.VISIBLE : View.GONE);
        ivOHeart2.setVisibility(opponentHearts >= 2 ? View.VISIBLE : View.GONE);
        ivOHeart1.setVisibility(opponentHearts >= 1 ? View.VISIBLE : View.GONE);

        if (playerHearts <= 0) {
            endGame(false);
        } else if (opponentHearts <= 0) {
            endGame(true);
        }
    }

    /**
     * Called from each listener snapshot, so during this player's turn every room change restarts
     * the countdown through startTurnTimer.
     */
    private void updateTurnUI() {
        btnRollDice.setEnabled(isPlayerTurn && isGameActive && !waitingForPieceSelection);
        if (isPlayerTurn) {
            tvTurnTimer.setVisibility(View.VISIBLE);
            startTurnTimer();
            tvGameStatus.setText(waitingForPieceSelection ? "Select a Piece" : "Your Turn!");
            cardGameStatus.setVisibility(View.VISIBLE);
            Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            cardGameStatus.startAnimation(fadeIn);
        } else {
            tvTurnTimer.setVisibility(View.GONE);
            if (turnTimer != null)
                turnTimer.cancel();
            tvGameStatus.setText("Opponent's Turn");
            cardGameStatus.setVisibility(View.VISIBLE);
            // Any pending piece choice is dropped once the turn is not this player's.
            waitingForPieceSelection = false;
        }
    }

    /**
     * Cancels a running countdown before starting a fresh 30 s one, so only one timer is ever
     * live.
     */
    private void startTurnTimer() {
        if (turnTimer != null)
            turnTimer.cancel();
        turnTimer = new CountDownTimer(TURN_TIMEOUT, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvTurnTimer.setText("Time: " + millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                // On expiry the player loses a heart (e.g. 3 becomes 2), written to the room so
                // the listener redraws it, and the turn is handed over.
                if (isPlayerTurn && isGameActive) {
                    roomRef.child("hearts").child(phoneNumber).setValue(playerHearts - 1);
                    waitingForPieceSelection = false;
                    switchTurn();
                }
            }
        };
        turnTimer.start();
    }

    /**
     * Reads piece1..piece4 from the snapshot and places each view: "home" goes to its home slot,
     * "path_N" to pathPositions[N], "home_triangle" hides the piece; a null position leaves the
     * view unchanged.
     */
    private void updatePieces(ImageView[] pieces, DataSnapshot snapshot, boolean isPlayer) {
        float[][] homePos = isPlayer ? homePositions : opponentHomePositions;
        for (int i = 0; i < 4; i++) {
            String pos = snapshot.child("piece" + (i + 1)).getValue(String.class);
            if (pos != null) {
                pieces[i].setVisibility(View.VISIBLE);
                if ("home".equals(pos)) {
                    pieces[i].setX(homePos[i][0]);
                    pieces[i].setY(homePos[i][1]);
                } else if (pos.startsWith("path_")) {
                    // Takes the index from the stored string, e.g. "path_12" gives 12.
                    int pathIndex = Integer.parseInt(pos.replace("path_", ""));
                    pieces[i].setX(pathPositions[pathIndex][0]);
                    pieces[i].setY(pathPositions[pathIndex][1]);
                } else if ("home_triangle".equals(pos)) {
                    pieces[i].setVisibility(View.GONE);
                }
            }
        }

        // Counts finished pieces; four ends the game for that side, so the opponent finishing
        // counts as this player's loss.
        int homeCount = 0;
        for (int i = 1; i <= 4; i++) {
            if ("home_triangle".equals(snapshot.child("piece" + i).getValue(String.class)))
                homeCount++;
        }
        if (homeCount == 4) {
            endGame(isPlayer);
        }
    }

    /**
     * Rolls only on this player's own turn with no piece choice pending, then reads its pieces
     * from the room to decide what happens next.
     */
    private void rollDice() {
        if (!isPlayerTurn || !isGameActive || waitingForPieceSelection)
            return;

        Animation scaleUp = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        ivDice.startAnimation(scaleUp);

        // nextInt(6) gives 0..5, so the roll is 1..6.
        currentDiceResult = random.nextInt(6) + 1;
        roomRef.child("diceResult").setValue(currentDiceResult);
        updateDiceUI(currentDiceResult);

        roomRef.child("pieces").child(phoneNumber).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        // With no legal move the turn passes at once; otherwise the roll button is
                        // locked until a piece is tapped.
                        if (!checkValidMoves(phoneNumber, currentDiceResult, task.getResult())) {
                            switchTurn();
                        } else {
                            waitingForPieceSelection = true;
                            updateTurnUI();
                        }
                    } else {
                        Log.e(TAG, "Error checking valid moves: " + task.getException());
                        Toast.makeText(this, "Error checking moves", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Maps rolls 1..6 to dice images; any other value, including the 0 written by switchTurn,
     * returns without changing the display.
     */
    private void updateDiceUI(int result) {
        int diceDrawable;
        switch (result) {
            case 1:
                diceDrawable = R.drawable.dice_1;
                break;
            case 2:
                diceDrawable = R.drawable.dice_2;
                break;
            case 3:
                diceDrawable = R.drawable.dice_3;
                break;
            case 4:
                diceDrawable = R.drawable.dice_4;
                break;
            case 5:
                diceDrawable = R.drawable.dice_5;
                break;
            case 6:
                diceDrawable = R.drawable.dice_6;
                break;
            default:
                return;
        }
        ivDice.setImageResource(diceDrawable);
        tvDiceResult.setText("Roll: " + result);
    }

    /**
     * Returns true at the first piece that can move: a home piece needs a 6, and a track piece
     * needs currentPos + roll below 57, e.g. path_53 can move 3 (to 56) but not 4.
     */
    private boolean checkValidMoves(String playerId, int diceResult, DataSnapshot pieces) {
        for (int i = 1; i <= 4; i++) {
            String pos = pieces.child("piece" + i).getValue(String.class);
            if ("home".equals(pos) && diceResult == 6)
                return true; // Need 6 to start
            if (pos != null && pos.startsWith("path_")) {
                int currentPos = Integer.parseInt(pos.replace("path_", ""));
                if (currentPos + diceResult < BOARD_PATH_SIZE + HOME_PATH_SIZE)
                    return true;
            }
        }
        return false;
    }

    private void setupPieceListeners() {
        for (int i = 0; i < 4; i++) {
            // One-based index matches the "pieceN" keys in the room.
            final int pieceIndex = i + 1;
            playerPieces[i].setOnClickListener(v -> {
                if (!isPlayerTurn || !isGameActive || !waitingForPieceSelection)
                    return;
                movePieceOnClick(phoneNumber, pieceIndex, currentDiceResult);
            });
        }
    }

    /**
     * Re-reads this player's pieces from the room and applies the move rules to the tapped piece;
     * a tap on a piece that cannot move changes nothing and keeps the selection pending.
     */
    private void movePieceOnClick(String playerId, int pieceIndex, int diceResult) {
        roomRef.child("pieces").child(playerId).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        DataSnapshot snapshot = task.getResult();
                        String pos = snapshot.child("piece" + pieceIndex).getValue(String.class);
                        if (pos == null)
                            return;

                        // A 6 brings a home piece onto path_0; the turn is kept, and the
                        // listener's refresh re-enables the roll button once
                        // waitingForPieceSelection is cleared.
                        if ("home".equals(pos) && diceResult == 6) {
                            movePiece(playerId, pieceIndex, "path_0");
                            waitingForPieceSelection = false;
                            if (diceResult != 6)
                                switchTurn();
                        } else if (pos.startsWith("path_")) {
                            int currentPos = Integer.parseInt(pos.replace("path_", ""));
                            int newPos = currentPos + diceResult;
                            // Moves within the shared track can capture an opponent on the landing
                            // cell; rolls other than 6 hand over the turn.
                            if (newPos < BOARD_PATH_SIZE) {
                                movePiece(playerId, pieceIndex, "path_" + newPos);
                                checkCapture(playerId, newPos);
                                waitingForPieceSelection = false;
                                if (diceResult != 6)
                                    switchTurn();
                            } else if (newPos < BOARD_PATH_SIZE + HOME_PATH_SIZE) {
                                movePiece(playerId, pieceIndex, "path_" + newPos);
                                // Reaching index 56 overwrites the position with "home_triangle",
                                // e.g. path_50 plus 6 gives 56 and the piece finishes, while plus
                                // 3 leaves it at path_53.
                                if (newPos >= BOARD_PATH_SIZE + HOME_PATH_SIZE - 1)
                                    movePiece(playerId, pieceIndex, "home_triangle");
                                waitingForPieceSelection = false;
                                if (diceResult != 6)
                                    switchTurn();
                            }
                        }
                    } else {
                        Log.e(TAG, "Error fetching pieces: " + task.getException());
                    }
                });
    }

    /**
     * Writes only the one piece's position string; the listener then moves the view.
     */
    private void movePiece(String playerId, int pieceIndex, String newPosition) {
        roomRef.child("pieces").child(playerId).child("piece" + pieceIndex).setValue(newPosition);
    }

    /**
     * Reads the other side's pieces and sends the first one found on the same "path_N" cell back
     * to "home", taking one heart from its owner based on the locally mirrored counts.
     */
    private void checkCapture(String playerId, int position) {
        String opponentId = playerId.equals(phoneNumber) ? opponentPhoneNumber : phoneNumber;
        roomRef.child("pieces").child(opponentId).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        DataSnapshot snapshot = task.getResult();
                        for (int i = 1; i <= 4; i++) {
                            String pos = snapshot.child("piece" + i).getValue(String.class);
                            if (("path_" + position).equals(pos)) {
                                movePiece(opponentId, i, "home");
                                int newHearts = opponentId.equals(phoneNumber) ? playerHearts - 1 : opponentHearts - 1;
                                roomRef.child("hearts").child(opponentId).setValue(newHearts);
                                // This runs when the read completes, after any switchTurn the
                                // caller issued; it gives this player another move locally and
                                // writes nothing to currentTurn.
                                if (playerId.equals(phoneNumber)) {
                                    isPlayerTurn = true;
                                    waitingForPieceSelection = false;
                                    updateTurnUI();
                                }
                                break;
                            }
                        }
                    } else {
                        Log.e(TAG, "Error checking capture: " + task.getException());
                    }
                });
    }

    /**
     * Hands the turn to the other side based on the local isPlayerTurn, so when the bot moves
     * (isPlayerTurn false) the turn goes to this player.
     */
    private void switchTurn() {
        roomRef.child("currentTurn").setValue(isPlayerTurn ? opponentPhoneNumber : phoneNumber);
        roomRef.child("diceResult").setValue(0);
        waitingForPieceSelection = false;
    }

    /**
     * After a two-second delay, rolls for the bot and either moves one of its pieces or passes the
     * turn; the state is checked again since it may have changed during the delay.
     */
    private void scheduleBotMove() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isGameActive || isPlayerTurn || !isBotOpponent)
                return;

            int diceResult = random.nextInt(6) + 1;
            roomRef.child("diceResult").setValue(diceResult);
            roomRef.child("pieces").child(opponentPhoneNumber).get()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) {
                            if (checkValidMoves(opponentPhoneNumber, diceResult, task.getResult())) {
                                autoMovePieceBot(opponentPhoneNumber, diceResult);
                            } else {
                                switchTurn();
                            }
                        }
                    });
        }, 2000);
    }

    /**
     * Moves the first bot piece, in order piece1..piece4, that can legally move with the roll; a
     * track piece that would overshoot is skipped and the loop goes on.
     */
    private void autoMovePieceBot(String playerId, int diceResult) {
        roomRef.child("pieces").child(playerId).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        DataSnapshot snapshot = task.getResult();
                        for (int i = 1; i <= 4; i++) {
                            String pos = snapshot.child("piece" + i).getValue(String.class);
                            if ("home".equals(pos) && diceResult == 6) {
                                movePiece(playerId, i, "path_0");
                                if (diceResult != 6)
                                    switchTurn();
                                break;
                            } else if (pos != null && pos.startsWith("path_")) {
                                int currentPos = Integer.parseInt(pos.replace("path_", ""));
                                int newPos = currentPos + diceResult;
                                if (newPos < BOARD_PATH_SIZE) {
                                    movePiece(playerId, i, "path_" + newPos);
                                    checkCapture(playerId, newPos);
                                    if (diceResult != 6)
                                        switchTurn();
                                    break;
                                } else if (newPos < BOARD_PATH_SIZE + HOME_PATH_SIZE) {
                                    movePiece(playerId, i, "path_" + newPos);
                                    if (newPos >= BOARD_PATH_SIZE + HOME_PATH_SIZE - 1)
                                        movePiece(playerId, i, "home_triangle");
                                    if (diceResult != 6)
                                        switchTurn();
                                    break;
                                }
                            }
                        }
                        // The turn stays with the bot on a 6, so isPlayerTurn remains false and
                        // the next scheduled move passes its check.
                        if (diceResult == 6)
                            scheduleBotMove(); // a 6 rolls again, as it does for the player
                    }
                });
    }

    /**
     * Clearing isGameActive first makes the listener return early when it sees "finished", so
     * showGameResult does not run again on this client.
     */
    private void endGame(boolean playerWon) {
        isGameActive = false;
        if (turnTimer != null)
            turnTimer.cancel();
        roomRef.child("status").setValue("finished");
        roomRef.child("winner").setValue(playerWon ? phoneNumber : opponentPhoneNumber);
        tvGameStatus.setText(playerWon ? "You Won!" : "You Lost!");
        btnStatusAction.setVisibility(View.VISIBLE);
        cardGameStatus.setVisibility(View.VISIBLE);
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        cardGameStatus.startAnimation(fadeIn);

        if (playerWon) {
            // The winner gets twice the bet, e.g. 10.00 staked adds 20.00.
            updateAccountBalance(betAmount * 2);
        }
    }

    /**
     * Reads Accounts/<phone>/accountBalance and writes back the sum; if no balance is stored,
     * nothing is written.
     */
    private void updateAccountBalance(double amount) {
        DatabaseReference accountRef = FirebaseDatabase.getInstance().getReference("Accounts").child(phoneNumber);
        accountRef.child("accountBalance").get().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                Double balance = task.getResult().getValue(Double.class);
                if (balance != null) {
                    accountRef.child("accountBalance").setValue(balance + amount);
                }
            } else {
                Log.e(TAG, "Error updating balance: " + task.getException());
            }
        });
    }

    /**
     * Shows the result for an end reported through the room; a missing winner compares unequal and
     * shows a loss.
     */
    private void showGameResult(DataSnapshot snapshot) {
        isGameActive = false;
        if (turnTimer != null)
            turnTimer.cancel();
        String winner = snapshot.child("winner").getValue(String.class);
        boolean playerWon = phoneNumber.equals(winner);
        tvGameStatus.setText(playerWon ? "You Won!" : "You Lost!");
        btnStatusAction.setVisibility(View.VISIBLE);
        cardGameStatus.setVisibility(View.VISIBLE);
        if (playerWon) {
            updateAccountBalance(betAmount * 2);
        }
    }

    /**
     * Detaches the room listener before closing so no more snapshots reach this activity.
     */
    private void handleStatusAction() {
        if (gameListener != null) {
            roomRef.removeEventListener(gameListener);
        }
        finish();
    }

    private void exitGame() {
        if (isGameActive) {
            // Leaving an active game forfeits it; the winner is written before status, so a client
            // reacting to "finished" finds the winner already set.
            roomRef.child("winner").setValue(opponentPhoneNumber);
            roomRef.child("status").setValue("finished");
        }
        if (gameListener != null) {
            roomRef.removeEventListener(gameListener);
        }
        finish();
    }

    /**
     * Stops the listener and countdown so neither calls back into a destroyed activity; both stay
     * null if onCreate finished early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gameListener != null) {
            roomRef.removeEventListener(gameListener);
        }
        if (turnTimer != null) {
            turnTimer.cancel();
        }
    }
}
