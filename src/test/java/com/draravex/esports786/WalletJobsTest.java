/*
 * Robolectric tests that drive the wallet screens end to end against seeded database data. Each
 * test opens a screen, taps views, types into fields, and then reads back labels, field errors,
 * toasts, dialogs and database nodes. Together they check the deposit paths (Payment ID, coin
 * top-up and add-money requests), withdraw, share, convert, the history lists and the refer tab.
 * Every test starts from the same seed and sign-in, and the test-purchase flag is turned off after
 * each one. The private helpers at the end wrap the repeated taps, form fills and lookups.
 */
package com.draravex.esports786;

import static com.draravex.esports786.Given.PLAYER;
import static com.draravex.esports786.Given.SECOND_PLAYER;
import static com.draravex.esports786.Given.allText;
import static com.draravex.esports786.Given.number;
import static com.draravex.esports786.Given.text;
import static com.draravex.esports786.Given.type;
import static com.draravex.esports786.Given.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.draravex.esports786.Fragments.AddMoneyFragment;
import com.draravex.esports786.Fragments.CoinsTopUpFragment;
import com.draravex.esports786.Fragments.ConvertBalanceFragment;
import com.draravex.esports786.Fragments.DepositCoinsFragment;
import com.draravex.esports786.Fragments.NoDepositMethodAvailabeFragment;
import com.draravex.esports786.Fragments.PaymentIdFragment;
import com.draravex.esports786.Fragments.ReferFragment;
import com.draravex.esports786.Fragments.ShareCoinsFragment;
import com.draravex.esports786.Fragments.TransactionHistoryFragment;
import com.draravex.esports786.Fragments.WithdrawCoinsFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs under Robolectric, so activities, fragments, toasts and dialogs run on the JVM and can be
 * inspected through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    /**
     * Each test starts from fresh seed data with the player signed in. The app-control values are
     * loaded before any wallet screen starts, because those screens read them.
     */
    @Before
    public void seed() throws Exception {
        // Seeding comes first so that the sign-in and the app-control load below read this test's
        // data, not data left by an earlier test.
        Given.seed();
        Given.signedIn(PLAYER);
        // As the app's start does, before any wallet screen opens.
        SplashActivity.getAppControlDetails(Given.context());
        // Lets the queued database callbacks run, so the app-control values are in place before
        // the test body begins.
        Given.idle();
    }

    /**
     * Runs after every test, so a test that turns successful purchases on cannot leak that into
     * the next one.
     */
    @After
    public void billingUnpaid() {
        // With this off, a purchase ends canceled; the top-up test relies on this when its first
        // buy is refused.
        BillingClient.setTestPurchasesSucceed(false);
    }

    // ---- the wallet, opened from a tournament hub's Profile menu ----

    @Test
    public void profileMenuOpensWalletWithBalancesRateAndTabs() throws Exception {
        // The balances, rate and currency asserted below all come from the seed: deposit 500,
        // winnings 100 and rate 1.0.
        MainActivity_FreefireTournament hub = Given.start(MainActivity_FreefireTournament.class);
        click(hub, R.id.navigation_profile);
        RecyclerView menu = hub.findViewById(R.id.recyclerView_profileFragment);
        // Row index 1 of the profile menu is the entry that must lead to the wallet.
        row(menu, 1).performClick();
        // This only checks which screen the menu asked to open. The wallet is then started on its
        // own below to inspect it.
        assertEquals(WalletActivity.class, Given.nextScreen(hub));

        WalletActivity wallet = Given.start(WalletActivity.class);
        assertEquals("500", text(wallet, R.id.depositWalletBalanceTxt_WalletPage));
        assertEquals("100", text(wallet, R.id.withdrawalWalletBalanceTxt_WalletPage));
        assertEquals("1.0", text(wallet, R.id.coinExchangeRateTv_WalletPage));
        assertEquals("INR", text(wallet, R.id.coinExchangeCurrencyTv_WalletPage));
        // The deposit tab is the one shown by default when the wallet opens.
        assertEquals(DepositCoinsFragment.class, shown(wallet, R.id.frameLayout_WalletPage));

        // The chips and tabs arrays are paired by index, so chip i must show tab i. The deposit
        // chip comes last, so the loop also checks switching back to the default tab.
        int[] chips = {R.id.withdrawCoinsBtn_WalletPage, R.id.shareCoinsBtn_WalletPage,
                R.id.transactionHistoryBtn_walletPage, R.id.convertBalanceBtn_walletPage, R.id.depositCoinsBtn_WalletPage};
        Class<?>[] tabs = {WithdrawCoinsFragment.class, ShareCoinsFragment.class,
                TransactionHistoryFragment.class, ConvertBalanceFragment.class, DepositCoinsFragment.class};
        for (int i = 0; i < chips.length; i++) {
            click(wallet, chips[i]);
            assertEquals(tabs[i], shown(wallet, R.id.frameLayout_WalletPage));
            // Besides swapping the fragment, the tapped chip must be marked selected.
            assertTrue(wallet.findViewById(chips[i]).isSelected());
        }

        // The balance labels follow the account live.
        write("Accounts/" + PLAYER + "/accountBalance", 650);
        // The label shows the new value without the wallet being reopened.
        assertEquals("650", text(wallet, R.id.depositWalletBalanceTxt_WalletPage));
    }

    // ---- deposit methods as AppControl enables them ----

    @Test
    public void depositOffersEnabledMethodsElseNoMethod() {
        WalletActivity wallet = Given.start(WalletActivity.class);
        // With all three methods enabled in the seed, Payment ID is the one preselected.
        assertEquals(PaymentIdFragment.class, shown(wallet, R.id.depositCoinsFrameLayout));
        for (int id : new int[]{R.id.paymentIDRadioBtn, R.id.coinsTopUpRadioBtn, R.id.addMoneyRadioBtn}) {
            assertEquals(View.VISIBLE, wallet.findViewById(id).getVisibility());
        }

        // Payment ID off: Top-up comes first, and its option alone of the two shows.
        write("AppControl/paymentIdSystemEnable", false);
        assertEquals(CoinsTopUpFragment.class, shown(wallet, R.id.depositCoinsFrameLayout));
        assertEquals(View.GONE, wallet.findViewById(R.id.paymentIDRadioBtn).getVisibility());

        // With every deposit method disabled, the container falls back to the no-method fragment
        // instead of staying empty.
        write("AppControl/topUpEnable", false);
        write("AppControl/addMoneyEnable", false);
        assertEquals(NoDepositMethodAvailabeFragment.class, shown(wallet, R.id.depositCoinsFrameLayout));
    }

    @Test
    public void appControlChangesAfterTheDepositTabIsLeftOrTheWalletClosedAreIgnored() {
        // Built through a controller so the test can drive the lifecycle itself and destroy the
        // wallet later.
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class).setup();
        Given.idle();
        WalletActivity wallet = controller.get();
        click(wallet, R.id.withdrawCoinsBtn_WalletPage);
        // The switch is written after the user has left the deposit tab, and it must not pull the
        // deposit tab back in.
        write("AppControl/topUpEnable", false);
        assertEquals(WithdrawCoinsFragment.class, shown(wallet, R.id.frameLayout_WalletPage));

        // There is no assertion after this step; the test passes as long as the write after
        // destroy throws nothing.
        controller.pause().stop().destroy();
        write("AppControl/topUpEnable", true);
    }

    @Test
    public void demoAccountGetsNoDepositMethod() {
        // The demo number is set to the signed-in player. App control is then reloaded, because
        // the load in setup ran before this write.
        write("AppControl/demoAccountNumber", PLAYER);
        SplashActivity.getAppControlDetails(Given.context());
        Given.idle();
        WalletActivity wallet = Given.start(WalletActivity.class);
        // A demo account is offered no deposit method even though the seed enables all three.
        assertEquals(NoDepositMethodAvailabeFragment.class, shown(wallet, R.id.depositCoinsFrameLayout));
        assertEquals(View.GONE, wallet.findViewById(R.id.paymentIDRadioBtn).getVisibility());
    }

    // ---- Payment ID ----

    @Test
    public void paymentIdCreditsOnceAndUnknownIdIsRefused() {
        WalletActivity wallet = Given.start(WalletActivity.class);

        // Submitting with an empty field sets an error on the field and sends nothing.
        click(wallet, R.id.submit_paymentIdBtn_adCoinFragment);
        assertEquals("Enter Payment ID", error(wallet, R.id.paymentIdTB_adCoinFrgament));

        type(wallet, R.id.paymentIdTB_adCoinFrgament, "NOSUCHID");
        click(wallet, R.id.submit_paymentIdBtn_adCoinFragment);
        // An id that is not in the database gives a toast, and the balance stays at the seeded
        // 500.
        assertEquals("Invalid Payment ID", ShadowToast.getTextOfLatestToast());
        assertEquals(500.0, number(PLAYER, "accountBalance"), 0);

        type(wallet, R.id.paymentIdTB_adCoinFrgament, "PAYID100");
        click(wallet, R.id.submit_paymentIdBtn_adCoinFragment);
        // The id is worth 100 coins, so 500 + 100 = 600. Its node is removed, and one history
        // entry records "100" as a string.
        assertEquals("100 Coins Added Successfully", dialogText(R.id.depoitAmountTxt_addCoinDialog));
        assertEquals(600.0, number(PLAYER, "accountBalance"), 0);
        assertFalse(Given.read("PaymentIDs/PAYID100").exists());
        assertEquals("100", only(Given.read("Accounts/" + PLAYER + "/DepositHistory")).child("depositCoins").getValue());

        // The id is used up.
        click(wallet, R.id.submit_paymentIdBtn_adCoinFragment);
        // After the id is consumed, the same id is refused and the balance stays at 600.
        assertEquals("Invalid Payment ID", ShadowToast.getTextOfLatestToast());
        assertEquals(600.0, number(PLAYER, "accountBalance"), 0);
    }

    // ---- coin top-up through the billing stand-in ----

    @Test
    public void topUpShowsPackagesAndCreditsOnlyAPaidPurchase() {
        WalletActivity wallet = Given.start(WalletActivity.class);
        click(wallet, R.id.coinsTopUpRadioBtn);
        // Lets the scheduler run further so the package list has loaded before its labels are
        // read.
        Given.idleFor(4);
        assertEquals("50", text(wallet, R.id.coinsAmountTv_pkg1));
        assertEquals("2299", text(wallet, R.id.coinsCostTv_pkg6));
        assertEquals("₹", text(wallet, R.id.coinsCurrencySymbolTv_pkg3));

        // The purchase flag is still off, so this buy is canceled. The balance stays 500 and no
        // deposit history is created.
        click(wallet, R.id.buyBtn_pkg3);
        Given.idleFor(2);
        assertEquals("User canceled the purchase", ShadowToast.getTextOfLatestToast());
        assertEquals(500.0, number(PLAYER, "accountBalance"), 0);
        assertFalse(Given.read("Accounts/" + PLAYER + "/DepositHistory").exists());

        // Once purchases succeed, package 3 credits 250 coins: 500 + 250 = 750, and one history
        // entry holds "250".
        BillingClient.setTestPurchasesSucceed(true);
        click(wallet, R.id.buyBtn_pkg3);
        Given.idleFor(2);
        assertEquals(750.0, number(PLAYER, "accountBalance"), 0);
        assertEquals("250", only(Given.read("Accounts/" + PLAYER + "/DepositHistory")).child("depositCoins").getValue());
    }

    // ---- add money request with a screenshot ----

    @Test
    public void addMoneySendsPendingRequestOnlyWithAllFields() throws Exception {
        // A settings entry for the account supplies the UPI id and instructions. These are shown
        // instead of the app-wide value checked in the next test.
        write("Settings/Player_One", entry("upiId", "playerone@upi", "paymentInstructions", "Pay, then send the UTR."));
        WalletActivity wallet = Given.start(WalletActivity.class);
        click(wallet, R.id.addMoneyRadioBtn);
        assertEquals(AddMoneyFragment.class, shown(wallet, R.id.depositCoinsFrameLayout));
        assertEquals("playerone@upi", text(wallet, R.id.upiIdText));
        assertEquals("Pay, then send the UTR.", text(wallet, R.id.instructionText));

        // The checks run in order: amount, then UTR, then screenshot. Each submit stops at the
        // first missing field.
        click(wallet, R.id.confirmAddMoneyBtn);
        assertEquals("Enter amount", error(wallet, R.id.amountEditText));
        type(wallet, R.id.amountEditText, "200");
        click(wallet, R.id.confirmAddMoneyBtn);
        assertEquals("Enter UTR number", error(wallet, R.id.utrEditText));
        type(wallet, R.id.utrEditText, "123456789012");
        click(wallet, R.id.confirmAddMoneyBtn);
        assertEquals("Please upload a payment screenshot", ShadowToast.getTextOfLatestToast());
        // A refused request writes no deposit history.
        assertFalse(Given.read("Accounts/" + PLAYER + "/DepositHistory").exists());

        // The screenshot is picked through the shadowed gallery result, so the fragment gets a
        // file URI holding known bytes.
        pickScreenshot(wallet);
        click(wallet, R.id.confirmAddMoneyBtn);
        assertEquals("200 Coins Request Sent", dialogText(R.id.depoitAmountTxt_addCoinDialog));
        DataSnapshot request = only(Given.read("Accounts/" + PLAYER + "/DepositHistory"));
        assertEquals("Pending", request.child("status").getValue());
        assertEquals("123456789012", request.child("utr").getValue());
        assertEquals("200", request.child("depositCoins").getValue());
        // The stored screenshot URL is read as a file path. The path must contain the player and
        // the request's own history key, and the file must hold the bytes that were picked.
        File upload = new File(Uri.parse((String) request.child("screenshotUrl").getValue()).getPath());
        assertTrue(upload.getPath().contains("deposit_screenshots/" + PLAYER + "/" + request.getKey()));
        assertEquals("PNGDATA", new String(java.nio.file.Files.readAllBytes(upload.toPath())));
        // A request credits nothing.
        assertEquals(500.0, number(PLAYER, "accountBalance"), 0);
    }

    @Test
    public void addMoneyFallsBackToAppControlUpiId() {
        WalletActivity wallet = Given.start(WalletActivity.class);
        click(wallet, R.id.addMoneyRadioBtn);
        // With no per-account settings entry, the UPI id comes from app control.
        assertEquals("esports786@upi", text(wallet, R.id.upiIdText));
    }

    // ---- withdraw ----

    @Test
    public void withdrawTakesWinningsAndRecordsTheRequest() {
        WalletActivity wallet = Given.start(WalletActivity.class);
        click(wallet, R.id.withdrawCoinsBtn_WalletPage);
        // The method disabled in the seed is hidden from the withdraw page, while UPI stays
        // visible.
        assertEquals(View.GONE, wallet.findViewById(R.id.easypaisaBtn_withdrawPage).getVisibility());
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.UPIBtn_withdrawPage).getVisibility());

        click(wallet, R.id.UPIBtn_withdrawPage);
        // The amount comes out of winnings, not the deposit balance: 100 - 60 = 40.
        withdraw(wallet, "player@upi", "Player One", "60");
        assertEquals("Withdrawal Request Sent", ShadowToast.getTextOfLatestToast());
        assertEquals(40.0, number(PLAYER, "winningBalance"), 0);
        DataSnapshot history = only(Given.read("Accounts/" + PLAYER + "/WithdrawalHistory"));
        assertEquals("Pending", history.child("paymentStatus").getValue());
        assertEquals("UPI", history.child("paymentMethodName").getValue());
        assertEquals("player@upi", history.child("accountNumber").getValue());
        // The player's history entry and the global request share one key, so the request is
        // looked up by the history key.
        DataSnapshot request = Given.read("WithdrawalRequests/" + history.getKey());
        assertEquals("UPI", request.child("paymentMethodName").getValue());
        // At rate 1.0, 60 coins come to 60.0 in the seeded currency, and the text starts with both
        // numbers.
        assertTrue(((String) request.child("withdrawalCoins").getValue()).startsWith("60.0 Coins Withdraw = 60.0 INR"));
    }

    @Test
    public void withdrawRefusesTooLittleTooMuchAndEmptyFields() {
        WalletActivity wallet = Given.start(WalletActivity.class);
        click(wallet, R.id.withdrawCoinsBtn_WalletPage);

        // 30 is below the minimum, and 150 is above the 100 in winnings; both set the same error.
        // Each call retypes all three fields, so only the one named input differs.
        withdraw(wallet, "player@upi", "Player One", "30");
        assertEquals("Insufficient Balance or Below Minimum", error(wallet, R.id.withdrawalCoinsTB_withdrawCoins));
        withdraw(wallet, "player@upi", "Player One", "150");
        assertEquals("Insufficient Balance or Below Minimum", error(wallet, R.id.withdrawalCoinsTB_withdrawCoins));
        withdraw(wallet, "player@upi", "", "60");
        assertEquals("Account Holder Name", error(wallet, R.id.withdrawalAccounHolderNameTB_withdrawalCoins));
        withdraw(wallet, "", "Player One", "60");
        assertEquals("Account Number", error(wallet, R.id.withdrawalAccountNumberTB_withdrawalCoins));

        // None of the refused attempts changes winnings or creates any withdrawal request.
        assertEquals(100.0, number(PLAYER, "winningBalance"), 0);
        assertFalse(Given.read("WithdrawalRequests").exists());
    }

    @Test
    public void withdrawWithoutTappingAMethodRecordsAnEnabledOne() {
        WalletActivity wallet = Given.start(WalletActivity.class);
        click(wallet, R.id.withdrawCoinsBtn_WalletPage);
        // No method is tapped before sending, so the request records the first enabled method.
        withdraw(wallet, "player@gpay", "Player One", "60");
        // EasyPaisa is disabled in the seed; GPay is the first enabled method.
        assertEquals("GPay", only(Given.read("Accounts/" + PLAYER + "/WithdrawalHistory")).child("paymentMethodName").getValue());
    }

    // ---- share coins ----

    @Test
    public void shareMovesWinningsToAnotherAccount() {
        WalletActivity wallet = Given.start(WalletActivity.class);
        click(wallet, R.id.shareCoinsBtn_WalletPage);
        // Sharing 30 takes it from the sender's winnings (100 → 70) and adds it to the receiver's
        // deposit balance (300 → 330).
        share(wallet, SECOND_PLAYER, "30");
        assertEquals("Sharing Successful", ShadowToast.getTextOfLatestToast());
        assertEquals(70.0, number(PLAYER, "winningBalance"), 0);
        assertEquals(330.0, number(SECOND_PLAYER, "accountBalance"), 0);
        // Both sides get one history entry, each worded from that side's own view.
        assertEquals("You Sent: 30 coins", only(Given.read("Accounts/" + PLAYER + "/CoinSharingHistory")).child("sharingAmount").getValue());
        assertEquals("Sender: " + PLAYER, only(Given.read("Accounts/" + SECOND_PLAYER + "/CoinSharingHistory")).child("accountNumber").getValue());
    }

    @Test
    public void shareRefusesUnknownOwnNumberAndBelowMinimum() {
        WalletActivity wallet = Given.start(WalletActivity.class);
        click(wallet, R.id.shareCoinsBtn_WalletPage);

        // An unregistered number and the sender's own number are refused as errors on the number
        // field.
        share(wallet, "+919999999999", "30");
        assertEquals("Non-registered or Invalid Account Number", error(wallet, R.id.accountNumberTB_shareCoinsFragment));
        share(wallet, PLAYER, "30");
        assertEquals("Own Account Number is not allowed", error(wallet, R.id.accountNumberTB_shareCoinsFragment));
        // Below the minimum shows a toast, while above winnings (101 > 100) sets an error on the
        // amount field.
        share(wallet, SECOND_PLAYER, "5");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sharing Failed - Minimum sharing amount"));
        share(wallet, SECOND_PLAYER, "101");
        assertEquals("Sharing Failed - Insufficient Balance.", error(wallet, R.id.coinsAmountTB_shareCoinsFragment));

        // After all four refusals, neither balance has changed.
        assertEquals(100.0, number(PLAYER, "winningBalance"), 0);
        assertEquals(300.0, number(SECOND_PLAYER, "accountBalance"), 0);
    }

    @Test
    public void aShareKeepsADepositThatLandsOnTheReceiverMeanwhile() {
        WalletActivity wallet = Given.start(WalletActivity.class);
        click(wallet, R.id.shareCoinsBtn_WalletPage);
        type(wallet, R.id.accountNumberTB_shareCoinsFragment, SECOND_PLAYER);
        type(wallet, R.id.coinsAmountTB_shareCoinsFragment, "30");
        // Clicked directly, with no helper, so the listener below can be registered before
        // anything is idled.
        wallet.findViewById(R.id.shareCoinsNowBtn_shareCoinsFragment).performClick();
        // runs after the share has read the receiver's balance and before it writes it
        FirebaseDatabase.getInstance().getReference("Accounts/" + SECOND_PLAYER).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Adds 50 to the receiver at the server through an atomic increment, between the
                // share's read and its write.
                snapshot.getRef().child("accountBalance").setValue(ServerValue.increment(50));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs the share and the listener together.
        Given.idle();
        assertEquals("Sharing Successful", ShadowToast.getTextOfLatestToast());
        // The receiver must end with 300 + 50 + 30 = 380. If the share wrote back the balance it
        // had read earlier, the 50 would be lost.
        assertEquals(380.0, number(SECOND_PLAYER, "accountBalance"), 0);
        assertEquals(70.0, number(PLAYER, "winningBalance"), 0);
    }

    // ---- convert ----

    @Test
    public void convertMovesWinningsToDepositAndRefusesMoreThanWinnings() {
        WalletActivity wallet = Given.start(WalletActivity.class);
        click(wallet, R.id.convertBalanceBtn_walletPage);

        // 200 is more than the 100 in winnings, so it is refused with a toast and winnings stay at
        // 100.
        convert(wallet, "200");
        assertEquals("Insufficient Withdrawal Balance", ShadowToast.getTextOfLatestToast());
        assertEquals(100.0, number(PLAYER, "winningBalance"), 0);

        // Converting 40 moves it from winnings to deposit: 100 - 40 = 60 and 500 + 40 = 540.
        convert(wallet, "40");
        assertEquals("Coins Converted to Deposit Balance Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(60.0, number(PLAYER, "winningBalance"), 0);
        assertEquals(540.0, number(PLAYER, "accountBalance"), 0);
    }

    // ---- The Integer.parseInt readers, after a convert and a fractional payout ----

    @Test
    public void shareTopUpAndPaymentIdWorkAfterConvertAndFractionalPayout() {
        WalletActivity wallet = Given.start(WalletActivity.class);
        // The top-up and share tabs are visited before any balance turns fractional, so each is
        // already loaded when the fractional values arrive.
        click(wallet, R.id.coinsTopUpRadioBtn);
        Given.idleFor(4);
        click(wallet, R.id.shareCoinsBtn_WalletPage);
        // A game paid the receiver a fraction; the sender converts a fraction.
        write("Accounts/" + SECOND_PLAYER + "/accountBalance", 300.5);
        click(wallet, R.id.convertBalanceBtn_walletPage);
        // Converting 10.5 leaves winnings at 89.5 and the deposit balance at 510.5, and the label
        // shows the fraction.
        convert(wallet, "10.5");
        assertEquals("510.5", text(wallet, R.id.depositWalletBalanceTxt_WalletPage));

        click(wallet, R.id.shareCoinsBtn_WalletPage);
        // The share starts from fractional balances: 89.5 - 30 = 59.5 for the sender and 300.5 +
        // 30 = 330.5 for the receiver.
        share(wallet, SECOND_PLAYER, "30");
        assertEquals(59.5, number(PLAYER, "winningBalance"), 0);
        assertEquals(330.5, number(SECOND_PLAYER, "accountBalance"), 0);

        click(wallet, R.id.depositCoinsBtn_WalletPage);
        type(wallet, R.id.paymentIdTB_adCoinFrgament, "PAYID100");
        click(wallet, R.id.submit_paymentIdBtn_adCoinFragment);
        // The Payment ID adds 100 to a fractional balance: 510.5 + 100 = 610.5.
        assertEquals(610.5, number(PLAYER, "accountBalance"), 0);

        BillingClient.setTestPurchasesSucceed(true);
        click(wallet, R.id.coinsTopUpRadioBtn);
        Given.idleFor(4);
        click(wallet, R.id.buyBtn_pkg1);
        Given.idleFor(2);
        // Package 1 adds 50: 610.5 + 50 = 660.5.
        assertEquals(660.5, number(PLAYER, "accountBalance"), 0);
    }

    // ---- history lists ----

    @Test
    public void historyListsEachKindAndItsEmptyLayout() {
        WalletActivity wallet = Given.start(WalletActivity.class);
        click(wallet, R.id.transactionHistoryBtn_walletPage);
        // Each history kind shows its own empty layout while the player has no entries of that
        // kind.
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.depositHistoryNotFoundLayout).getVisibility());
        click(wallet, R.id.withdrawHistoryBtn);
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.withdrawalHistoryNotFoundLayout).getVisibility());
        click(wallet, R.id.coinShareHistoryBtn);
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.coinSharingHistoryNotFoundLayout).getVisibility());

        String account = "Accounts/" + PLAYER;
        write(account + "/DepositHistory/01-05-2025 10:00:00 AM", entry("depositCoins", "100", "depositDate", "01-05-2025 10:00:00 AM"));
        write(account + "/WithdrawalHistory/k1", entry("withdrawalCoins", "60 Coins", "withdrawalDate", "02-05-2025",
                "accountNumber", "player@upi", "accountHolderName", "Player One", "paymentStatus", "Pending", "paymentMethodName", "UPI"));
        write(account + "/CoinSharingHistory/03-05-2025 01:00:00", entry("accountNumber", "Receiver: " + SECOND_PLAYER,
                "sharingAmount", "You Sent: 30 coins", "sharingDate", "03-05-2025 01:00:00"));
        // The sharing tab is still the one shown when the entries are written, so it is checked
        // first. The other two lists are checked after switching to their tabs.
        assertTrue(rows(wallet, R.id.recyclerView_coinSharingHistory).contains("You Sent: 30 coins"));
        click(wallet, R.id.withdrawHistoryBtn);
        assertTrue(rows(wallet, R.id.recyclerView_withdrawalHistory).contains("player@upi"));
        click(wallet, R.id.depositHistoryBtn);
        // A deposit row shows its coins with a suffix, so the raw "100" appears as "100 Coins
        // Deposit".
        assertTrue(rows(wallet, R.id.recyclerView_depositHistory).contains("100 Coins Deposit"));
    }

    // ---- refer, from a hub's Refer tab ----

    @Test
    public void referTabSharesCodeAndListsReferrals() {
        MainActivity_FreefireTournament hub = Given.start(MainActivity_FreefireTournament.class);
        click(hub, R.id.navigation_refer);
        assertEquals(ReferFragment.class, shown(hub, R.id.mainFrameLayout));
        // The referral code shown is the seeded code of the signed-in player.
        assertEquals("PLAYER1", text(hub, R.id.referralCodeTv_referFragment));

        click(hub, R.id.referBtn_referFragment);
        // The refer button starts a chooser, and the share text sits in the chooser's wrapped
        // intent.
        Intent chooser = shadowOf(hub).getNextStartedActivity();
        String message = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message.startsWith("Join me on Esports 786"));
        assertTrue(message.contains("Referral Code: PLAYER1"));
        assertTrue(message.contains("https://esports786.example/app"));

        click(hub, R.id.checkReferListBtn_referFragment);
        Dialog list = ShadowDialog.getLatestDialog();
        // The referral list opens in a dialog that shows its empty layout until an entry exists.
        assertEquals(View.VISIBLE, list.findViewById(R.id.referListNotFoundLayout).getVisibility());
        write("Accounts/" + PLAYER + "/ReferListHistory/" + SECOND_PLAYER,
                entry("referralNumber", SECOND_PLAYER, "referralReward", "20", "referralDate", "04-05-2025"));
        // After an entry is written under the player, the dialog's list shows the referred number.
        assertTrue(rows(list.findViewById(R.id.recyclerView_referList)).contains(SECOND_PLAYER));
    }

    // ---- BetSelectionActivity's add-money and withdraw screens ----

    @Test
    public void betSelectionOpensAddMoneyAndWithdrawScreens() throws Exception {
        BetSelectionActivity bets = Given.start(BetSelectionActivity.class);
        click(bets, R.id.btn_add_money);
        // The add-money and withdraw buttons each ask to open their own activity, which is started
        // separately below.
        assertEquals(AddMoneyActivity.class, Given.nextScreen(bets));
        click(bets, R.id.withdrawLayout);
        assertEquals(WithdrawActivity.class, Given.nextScreen(bets));

        AddMoneyActivity addMoney = Given.start(AddMoneyActivity.class);
        assertEquals(AddMoneyFragment.class, shown(addMoney, R.id.frameLayout_AddMoneyActivity));
        // Outside the wallet, the add-money fragment also falls back to the app-control UPI id.
        assertEquals("esports786@upi", text(addMoney, R.id.upiIdText));

        WithdrawActivity withdraw = Given.start(WithdrawActivity.class);
        assertEquals(WithdrawCoinsFragment.class, shown(withdraw, R.id.frameLayout_WithdrawActivity));
        // The withdraw form hosted by this activity takes from winnings as well: 100 - 50 = 50.
        withdraw(withdraw, "player@upi", "Player One", "50");
        assertEquals(50.0, number(PLAYER, "winningBalance"), 0);
    }

    // ---- convert, back in the wallet after winnings were paid meanwhile ----

    @Test
    public void convertAfterLeavingTheWalletKeepsWinningsPaidMeanwhile() {
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class).setup();
        Given.idle();
        WalletActivity wallet = controller.get();
        click(wallet, R.id.convertBalanceBtn_walletPage);
        // The wallet is stopped while winnings are paid, raising them from 100 to 150, and is then
        // resumed.
        controller.pause().stop();
        write("Accounts/" + PLAYER + "/winningBalance", 150);
        controller.start().resume();
        Given.idle();

        convert(wallet, "40");
        // The convert must start from the 150 paid meanwhile: 150 - 40 = 110, and the deposit
        // balance goes 500 + 40 = 540.
        assertEquals(110.0, number(PLAYER, "winningBalance"), 0);
        assertEquals(540.0, number(PLAYER, "accountBalance"), 0);
    }

    // ---- helpers ----

    private static Map<String, Object> entry(String... keysAndValues) {
        // Takes alternating keys and values. An odd count throws, because the last key has no
        // partner at i + 1.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * Asserts there is exactly one child and returns it, so every caller also checks that only one
     * record was written.
     */
    private static DataSnapshot only(DataSnapshot list) {
        assertEquals(1, list.getChildrenCount());
        return list.getChildren().iterator().next();
    }

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The resource name of the id is the failure message, so a missing view is named in the
        // report.
        assertNotNull(activity.getResources().getResourceEntryName(id), view);
        Given.click(view);
    }

    private static String error(Activity activity, int id) {
        // Returns null when the field has no error, so a passing field shows up as null in an
        // assertion.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static String dialogText(int id) {
        // Reads the view from the most recently shown dialog, so it must be called right after the
        // dialog appears.
        return text(ShadowDialog.getLatestDialog(), id);
    }

    private static Class<?> shown(AppCompatActivity activity, int container) {
        // Returns null for an empty container, so an empty slot fails an equality check against a
        // fragment class.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(container);
        return fragment == null ? null : fragment.getClass();
    }

    /**
     * Types all three fields before pressing send, so each call replaces whatever an earlier call
     * left in them.
     */
    private static void withdraw(Activity activity, String account, String holder, String amount) {
        type(activity, R.id.withdrawalAccountNumberTB_withdrawalCoins, account);
        type(activity, R.id.withdrawalAccounHolderNameTB_withdrawalCoins, holder);
        type(activity, R.id.withdrawalCoinsTB_withdrawCoins, amount);
        click(activity, R.id.sendPaymentRequestBtn_withdrawalCoins);
    }

    /**
     * Fills the number, then the amount, then presses share; each call overwrites both fields.
     */
    private static void share(Activity activity, String number, String amount) {
        type(activity, R.id.accountNumberTB_shareCoinsFragment, number);
        type(activity, R.id.coinsAmountTB_shareCoinsFragment, amount);
        click(activity, R.id.shareCoinsNowBtn_shareCoinsFragment);
    }

    /**
     * Types the amount and presses the deposit-balance convert button.
     */
    private static void convert(Activity activity, String amount) {
        type(activity, R.id.convertAmountTB_ConvertBalanceFragment, amount);
        click(activity, R.id.convertDepositBalBtn_ConvertBalanceFragment);
    }

    /** The gallery answers the fragment's pick with a file the user chose. */
    private static void pickScreenshot(Activity activity) throws Exception {
        click(activity, R.id.selectImageBtn);
        // Peeking leaves the started intent in place, and its action must be a gallery pick.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File shot = new File(activity.getCacheDir(), "payment.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write("PNGDATA".getBytes());
        }
        // Answers the pick with a file URI, so the fragment reads the bytes written above.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        // Lets the fragment handle the result before the test submits.
        Given.idle();
    }

    private static View row(RecyclerView list, int position) {
        // The list must be laid out first, because the view holder for a position is null until
        // rows are bound.
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rows(Activity activity, int id) {
        return rows(activity.findViewById(id));
    }

    /** The texts of a list's rows, laid out as on a phone screen. */
    private static String rows(RecyclerView list) {
        // Only rows that fit in the 1080 × 1920 area are created, so text further down the list is
        // not collected.
        layOut(list);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) texts.append(allText(list.getChildAt(i)));
        return texts.toString();
    }

    private static void layOut(View view) {
        // Exact measure specs force the full phone-sized area whatever the parent allows, and
        // layout then places the rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
