package com.draravex.esports786;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** What the tests share: the seeded database, a signed-in user, the main looper, screens. */
public final class Given {
    public static final String PLAYER = "+919876543210";
    public static final String SECOND_PLAYER = "+919876500001";
    public static final String BLOCKED = "+919876500000";

    private Given() {}

    /** stubs/seed.json in a fresh database, no stored login, and the app's providers installed. */
    public static void seed() throws Exception {
        // commit() writes before returning, so a login left by an earlier test is gone before the
        // screen reads it.
        context().getSharedPreferences("accountPref", Context.MODE_PRIVATE).edit().clear().commit();
        AppStart.loadSeed();
        AppStart.installProviders();
        // HomeActivity shows the poster once a process; each test is a new run of the app.
        Field posterShown = HomeActivity.class.getDeclaredField("isPosterShownInSession");
        posterShown.setAccessible(true);
        posterShown.setBoolean(null, false);
    }

    /** Stores a login as LoginActivity does for the seeded account {@code mobile}. */
    public static void signedIn(String mobile) {
        // This needs seed() to have run. A missing field is stored as the text "null".
        DataSnapshot account = read("Accounts/" + mobile);
        context().getSharedPreferences("accountPref", Context.MODE_PRIVATE).edit()
                .putString("mobileNumber", mobile)
                .putString("myReferCode", String.valueOf(account.child("myReferCode").getValue()))
                .putString("userName", String.valueOf(account.child("userName").getValue()))
                .commit();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The database's current value at path. */
    public static DataSnapshot read(String path) {
        // The Task finishes only once the main looper has run. getResult() throws if it is still
        // pending.
        Task<DataSnapshot> value = FirebaseDatabase.getInstance().getReference(path).get();
        idle();
        return value.getResult();
    }

    /** Writes value at path and lets the main looper run. */
    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** The number at path, as a double. */
    public static double number(String path) {
        // Whole numbers come back as Long and fractional ones as Double, so both are read through
        // Number. A missing path throws here.
        return ((Number) read(path).getValue()).doubleValue();
    }

    /** The number at field of the account of mobile, as a double. */
    public static double number(String mobile, String field) {
        return number("Accounts/" + mobile + "/" + field);
    }

    /** The app's private preferences file name. */
    public static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets the main looper run for millis of simulated time. */
    public static void idleMillis(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts a screen as the app does, and lets the main looper run. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume. idle() then runs the work those posted, such as
        // database listeners.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(context(), screen));
    }

    /** The screen that {@code activity} started last, or null. */
    public static Class<?> nextScreen(Activity activity) throws ClassNotFoundException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // This is null when nothing was started or the intent names no component.
        return next == null || next.getComponent() == null ? null : Class.forName(next.getComponent().getClassName());
    }

    /** The text of the TextView id under root. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the TextView id on screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the TextView id in dialog. */
    public static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** Every TextView's text under v, depth first, each followed by a newline. */
    public static String allText(View v) {
        // Unlike the trimmed text in the tests, this keeps the trailing newline.
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    /** Clicks view and lets the main looper run. */
    public static void click(View view) {
        view.performClick();
        idle();
    }

    /** Clicks the view id on screen and lets the main looper run. */
    public static void click(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    /** Puts value into the EditText id on screen. */
    public static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }
}
