/*
 * Drives the sign-in screens under Robolectric against the data that Given.seed prepares before
 * every test: the splash routing, registration, login, the blocked-account dialog, the
 * forgotten-password hand-off and the no-connection screen. Each test starts activities through
 * Given, fills their fields with the type and fillRegister helpers, taps buttons through
 * Given.click, and then checks the screen that was started next, the latest toast or dialog,
 * stored preferences and the database nodes read back with Given.read. The offline tests change
 * the shadow ConnectivityManager through setOnline, so the state they set lasts until the same
 * test changes it again.
 */
package com.draravex.esports786;

import static com.draravex.esports786.Given.click;
import static com.draravex.esports786.Given.prefs;
import static com.draravex.esports786.Given.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Launch, register, log in, forgotten password, no connection. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void seed() throws Exception {
        // Runs before every test, so each test starts from the same seeded accounts and
        // app-control data, whatever an earlier test wrote.
        Given.seed();
    }

    @Test
    public void launchOpensHomeWithStoredLoginAndMirrorsAppControl() throws Exception {
        // With a stored login for the seeded player, the splash must go straight to Home and
        // finish, so Back cannot return to it.
        Given.signedIn(Given.PLAYER);
        SplashActivity splash = Given.start(SplashActivity.class);
        assertEquals(HomeActivity.class, Given.nextScreen(splash));
        assertTrue(splash.isFinishing());
        // The splash also copies the app-control values into their own preferences file; the
        // signup bonus of 10 seen here is the same 10 coins a new account is credited with in the
        // registration test.
        SharedPreferences appControl = Given.context().getSharedPreferences("appControlPref", Context.MODE_PRIVATE);
        assertEquals("admin@esports786.example", appControl.getString("adminEmail", ""));
        assertEquals(10, appControl.getInt("signupBonus", 0));
    }

    @Test
    public void launchTreatsEmptyStoredLoginAsLoggedOut() throws Exception {
        // A stored mobile number that is an empty string must count as logged out, which is the
        // value the login tests below expect to remain after a refused login.
        prefs("accountPref").edit().putString("mobileNumber", "").commit();
        assertEquals(LoginActivity.class, Given.nextScreen(Given.start(SplashActivity.class)));
    }

    @Test
    public void registerCreatesAccountWithReferCodeAndHistory() throws Exception {
        RegisterActivity register = openRegister();
        fillRegister(register, "New Player", "9123456789", "secret9", "PLAYER2");

        assertEquals("Registration successful. Please login.", ShadowToast.getTextOfLatestToast());
        assertTrue(register.isFinishing()); // back to Login
        // Accounts are keyed by the number with the +91 prefix, although only the ten digits were
        // typed.
        DataSnapshot account = Given.read("Accounts/+919123456789");
        assertEquals("secret9", account.child("password").getValue());
        assertEquals("New Player", account.child("userName").getValue());
        assertEquals("+919123456789", account.child("phoneNumber").getValue());
        assertEquals("PLAYER2", account.child("referralNumber").getValue());
        assertEquals(10L, ((Number) account.child("accountBalance").getValue()).longValue());
        String myCode = (String) account.child("myReferCode").getValue();
        // Only the prefix is checked, and it comes from the name "New Player".
        assertTrue(myCode.startsWith("NEWP"));
        // The new code is also indexed under ReferCodeList, so it can later be looked up as a
        // referral code.
        assertEquals("+919123456789", Given.read("ReferCodeList/" + myCode).getValue());
        // The code PLAYER2 belongs to the second seeded player, so the new account is listed in
        // that player's referral history with its reward still pending.
        assertEquals("Pending", Given.read("Accounts/" + Given.SECOND_PLAYER + "/ReferListHistory/+919123456789/referralReward").getValue());
    }

    @Test
    public void registerWithoutCodeStoresTheStringNull() throws Exception {
        RegisterActivity register = openRegister();
        fillRegister(register, "Solo", "9123456780", "pw", "");
        // An empty referral field is saved as the literal text "null", not as a missing child.
        assertEquals("null", Given.read("Accounts/+919123456780/referralNumber").getValue());
    }

    @Test
    public void registerRefusesUnknownCodeTakenNumberAndEmptyFields() throws Exception {
        RegisterActivity register = openRegister();
        // An unknown code stops registration before anything is written, so the account node must
        // not exist.
        fillRegister(register, "X", "9123456789", "pw", "NOSUCH");
        assertEquals("Invalid Refer Code", ((TextView) register.findViewById(R.id.register_referCodeEditTxt)).getError().toString());
        assertFalse(Given.read("Accounts/+919123456789").exists());

        // 9876543210 is the number of the seeded player, so registering it again must be refused
        // and leave that account's name as it was.
        fillRegister(register, "X", "9876543210", "pw", "");
        assertEquals("Mobile number is already registered.", ShadowToast.getTextOfLatestToast());
        assertEquals("Player One", Given.read("Accounts/" + Given.PLAYER + "/userName").getValue());

        // Each of the next calls leaves exactly one field empty, to show that each field is
        // checked on its own and reports its own error.
        fillRegister(register, "X", "9123456789", "", "");
        assertEquals("Enter Password", ((TextView) register.findViewById(R.id.register_passwordEditTxt)).getError().toString());
        fillRegister(register, "X", "", "pw", "");
        assertEquals("Enter Mobile Number", ((TextView) register.findViewById(R.id.register_mobileNumberEditTxt)).getError().toString());
        fillRegister(register, "", "9123456789", "pw", "");
        assertEquals("Enter Name", ((TextView) register.findViewById(R.id.register_userNameEditTxt)).getError().toString());
        // None of the refused attempts above may have created the account or closed the screen.
        assertFalse(Given.read("Accounts/+919123456789").exists());
        assertFalse(register.isFinishing());
    }

    @Test
    public void loginStoresAccountAndOpensHome() throws Exception {
        LoginActivity login = Given.start(LoginActivity.class);
        type(login, "9876543210", "secret1");
        click(login, R.id.login_loginBtn); // first tap only adds +91
        // The first tap puts the +91 form back into the field, and the assertion below shows it
        // does not yet start another screen.
        assertEquals("+919876543210", text(login, R.id.login_emailEditTxt));
        assertNull(Given.nextScreen(login));
        click(login, R.id.login_loginBtn);

        assertEquals(HomeActivity.class, Given.nextScreen(login));
        assertTrue(login.isFinishing());
        SharedPreferences account = prefs("accountPref");
        // After this login the stored number equals Given.PLAYER, so PLAYER is the +91 form of
        // 9876543210 and needs no prefixing tap in the tests below.
        assertEquals(Given.PLAYER, account.getString("mobileNumber", ""));
        assertEquals("PLAYER1", account.getString("myReferCode", ""));
        assertEquals("Player One", account.getString("userName", ""));
    }

    @Test
    public void aNumberBeginningWith91LogsInWithTheEntryThatRegisteredIt() throws Exception {
        // Registers 9123400000, which is stored as +919123400000, so both the plain ten digits and
        // the twelve digits starting with 91 must end up as that same key.
        fillRegister(openRegister(), "Ninety One", "9123400000", "pw91", "");
        for (String entry : new String[]{"9123400000", "919123400000"}) {
            LoginActivity login = Given.start(LoginActivity.class);
            type(login, entry, "pw91");
            click(login, R.id.login_loginBtn); // first tap only adds the code
            assertEquals("+919123400000", text(login, R.id.login_emailEditTxt));
            click(login, R.id.login_loginBtn);
            // The entry is passed as the message, so a failure shows which of the two forms did
            // not log in.
            assertEquals(entry, HomeActivity.class, Given.nextScreen(login));
        }
    }

    @Test
    public void loginRefusesWrongPasswordUnknownNumberAndEmptyFields() throws Exception {
        LoginActivity login = Given.start(LoginActivity.class);
        type(login, Given.PLAYER, "wrong");
        click(login, R.id.login_loginBtn);
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());

        // This number already carries the prefix, so one tap reaches the lookup and its toast.
        type(login, "+919999999999", "secret1");
        click(login, R.id.login_loginBtn);
        assertEquals("Mobile number is not registered.", ShadowToast.getTextOfLatestToast());

        type(login, Given.PLAYER, "");
        click(login, R.id.login_loginBtn);
        assertEquals("Enter Password", ((TextView) login.findViewById(R.id.login_passwordEditTxt)).getError().toString());
        type(login, "", "secret1");
        click(login, R.id.login_loginBtn);
        assertEquals("Enter Mobile Number", ((TextView) login.findViewById(R.id.login_emailEditTxt)).getError().toString());

        // None of the refused logins may open another screen or store a number.
        assertNull(Given.nextScreen(login));
        assertEquals("", prefs("accountPref").getString("mobileNumber", ""));
    }

    @Test
    public void loginOfBlockedNumberShowsReasonAndClearsTheForm() throws Exception {
        LoginActivity login = Given.start(LoginActivity.class);
        // The blocked seeded number is given its correct password, so the dialog comes from the
        // block and not from a wrong password.
        type(login, Given.BLOCKED, "secret2");
        click(login, R.id.login_loginBtn);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Cheating in a tournament.", ((TextView) dialog.findViewById(R.id.blockReasonTv_userBlockedDialogLayout)).getText().toString());
        // Pressing OK must close the dialog, empty the number field and leave the user logged out
        // on this screen.
        dialog.findViewById(R.id.okBtn_userBlockedDialogLayout).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("", text(login, R.id.login_emailEditTxt));
        assertNull(Given.nextScreen(login));
        assertEquals("", prefs("accountPref").getString("mobileNumber", ""));
    }

    @Test
    public void forgotPasswordAsksTheAdminOnWhatsAppForARegisteredNumber() throws Exception {
        LoginActivity login = Given.start(LoginActivity.class);
        click(login, R.id.forget_passwordBtn);
        assertEquals(ForgetPasswordActivity.class, Given.nextScreen(login));
        // The forgotten-password screen is started here without the splash, so the app-control
        // fetch is run directly, and Given.idle lets it finish before that screen opens.
        SplashActivity.getAppControlDetails(Given.context());
        Given.idle();
        ForgetPasswordActivity forget = Given.start(ForgetPasswordActivity.class);

        ((TextView) forget.findViewById(R.id.forgetPassword_mobileNumberEditTxt)).setText("9999999999");
        click(forget, R.id.forgetPassword_contactAdminBtn);
        // An unknown number gets the same toast as at login and must not start any other screen.
        assertEquals("Mobile number is not registered.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(forget).getNextStartedActivity());

        ((TextView) forget.findViewById(R.id.forgetPassword_mobileNumberEditTxt)).setText("9876543210");
        click(forget, R.id.forgetPassword_contactAdminBtn);
        // For a registered number a WhatsApp link is opened, whose text carries the player's
        // number so the admin can recognise the account.
        Intent whatsapp = shadowOf(forget).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertTrue(whatsapp.getDataString().startsWith("https://wa.me/919800000000?text="));
        assertTrue(whatsapp.getData().getQueryParameter("text").contains(Given.PLAYER));
        // Asking the admin does not change the stored password.
        assertEquals("secret1", Given.read("Accounts/" + Given.PLAYER + "/password").getValue());
    }

    @Test
    public void everyCheckingScreenOpensInternetErrorWhenOffline() throws Exception {
        Given.signedIn(Given.PLAYER);
        // Goes offline after signing in, so a screen that checks the connection is seen to check
        // it even for a logged-in user.
        setOnline(false);
        Class<?>[] screens = {LoginActivity.class, RegisterActivity.class, ForgetPasswordActivity.class,
                HomeActivity.class, NotificationsActivity.class, AboutUsActivity.class, PrivacyPolicyActivity.class,
                FullLeaderboardActivity.class, MainActivity_LowEntryTournament.class, MainActivity_PubgTournament.class,
                MainActivity_FreefireTournament.class, MainActivity_CodTournament.class,
                MainActivity_LoneWolfTournament.class, MainActivity_ProGunsTournament.class, WalletActivity.class};
        // Each screen is started on its own, and its simple name is the failure message naming the
        // one that did not open the error screen.
        for (Class<?> screen : screens) {
            Activity activity = Given.start(screen.asSubclass(Activity.class));
            assertEquals(screen.getSimpleName(), InternetErrorActivity.class, Given.nextScreen(activity));
        }
    }

    @Test
    public void afterInternetErrorTheScreenGoesOnOnceConnected() throws Exception {
        Given.signedIn(Given.PLAYER);
        setOnline(false);
        // Home is kept in a controller so it can be paused and resumed later in this test.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Given.idle();
        assertEquals(InternetErrorActivity.class, Given.nextScreen(home.get()));
        // Clears the record of started screens, so the final check sees only what the resume
        // starts.
        shadowOf(home.get()).clearNextStartedActivities();

        InternetErrorActivity error = Given.start(InternetErrorActivity.class);
        click(error, R.id.retryBtn_internetErrorPage);
        // While still offline, Retry keeps the error screen open and shows a toast.
        assertFalse(error.isFinishing());
        assertEquals("Still no internet connection", ShadowToast.getTextOfLatestToast());
        setOnline(true);
        click(error, R.id.retryBtn_internetErrorPage);
        // Once connected, Retry closes the error screen.
        assertTrue(error.isFinishing());

        // Resuming Home runs its connection check again; being online now, it must start nothing.
        home.pause().resume();
        Given.idle();
        assertNull(Given.nextScreen(home.get()));
    }

    /**
     * Reaches the register screen through Login's signup button, checking that the button really
     * leads there before starting it.
     */
    private static RegisterActivity openRegister() throws Exception {
        LoginActivity login = Given.start(LoginActivity.class);
        click(login, R.id.login_signupBtn);
        assertEquals(RegisterActivity.class, Given.nextScreen(login));
        return Given.start(RegisterActivity.class);
    }

    /**
     * Sets all four fields before each tap, so a field left empty by a previous call is always
     * overwritten.
     */
    private static void fillRegister(Activity register, String name, String mobile, String password, String code) {
        ((TextView) register.findViewById(R.id.register_userNameEditTxt)).setText(name);
        ((TextView) register.findViewById(R.id.register_mobileNumberEditTxt)).setText(mobile);
        ((TextView) register.findViewById(R.id.register_passwordEditTxt)).setText(password);
        ((TextView) register.findViewById(R.id.register_referCodeEditTxt)).setText(code);
        click(register, R.id.register_registerBtn);
    }

    private static void type(Activity login, String mobile, String password) {
        ((TextView) login.findViewById(R.id.login_emailEditTxt)).setText(mobile);
        ((TextView) login.findViewById(R.id.login_passwordEditTxt)).setText(password);
    }

    /**
     * A null active network makes the shadow report no connection; a connected Wi-Fi NetworkInfo
     * makes it report being online.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) Given.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
