package com.draravex.esports786;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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
        Task<DataSnapshot> value = FirebaseDatabase.getInstance().getReference(path).get();
        idle();
        return value.getResult();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts a screen as the app does, and lets the main looper run. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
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
        return next == null || next.getComponent() == null ? null : Class.forName(next.getComponent().getClassName());
    }
}
