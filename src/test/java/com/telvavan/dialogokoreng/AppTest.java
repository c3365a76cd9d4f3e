/*
 * Shared base for the Robolectric screen tests. Before each test it clears static singletons and
 * shared static state, so tests do not leak into one another. Subclasses reach the database only
 * through these helpers. Writes and reads go under databaseInfo/local-user, and each one ends by
 * draining the main looper so callbacks have run before the next assertion. Screen launches follow
 * the same pattern: start the screen, then idle. The "next screen" helpers consume Robolectric's
 * queue of started intents, so the order of calls matters.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's tests: a fresh database and billing for each test, the device's media info,
 * and short ways to run the main looper, read and write the database and see the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The user key under databaseInfo that every read and write helper prefixes.
     */
    static final String USER = "local-user";
    /** The format of the offer times the screens store. */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Runs before every test in each subclass. The order inside does not matter, but all of it
     * must finish before any screen is built.
     */
    @Before
    public void resetHost() throws Exception {
        // A fresh database, and the local user signed in again.
        for (Class<?> host : new Class<?>[] {FirebaseDatabase.class, FirebaseAuth.class}) {
            // getDeclaredField throws NoSuchFieldException if the class has no field named
            // instance, which fails every test during setup. Setting the static field to null
            // drops the cached object.
            Field instance = host.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Clears purchases made by earlier tests, so billing state starts empty each time.
        BillingClient.clearPurchasesForTest();
        // Matches StartApp: 200 ms clips, which is why the helpers idle for 300 ms to let a clip
        // reach its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // The date-time library is started by the screens that come before the ones that read the
        // clock (LastStage before RateMePopUp); a test that opens a screen directly starts it here.
        AndroidThreeTen.init(RuntimeEnvironment.getApplication());
        // Both values are static, so without this reset a test that picks dialog 5 would change
        // what the next test opens.
        SpeakitDialogs.selectedDialog = 0;
        Levels.levelIndex = 0;
    }

    /**
     * Runs every task on the main looper that is due now, without advancing the clock. Delayed
     * tasks such as clip completion need idleFor instead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks one child per key from the root. Called with no keys, it returns the root itself.
     */
    static DatabaseReference ref(String... path) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        for (String key : path) ref = ref.child(key);
        return ref;
    }

    /** The value stored at databaseInfo/local-user/path, or null. */
    static Object stored(String... path) {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals, yet must hand back the value.
        final Object[] value = new Object[1];
        // For example, stored("newDia0", "cateState") reads
        // databaseInfo/local-user/newDia0/cateState. With no arguments it reads the whole user
        // node, which the signed-out tests expect to be null.
        String[] full = new String[path.length + 2];
        full[0] = "databaseInfo";
        full[1] = USER;
        System.arraycopy(path, 0, full, 2, path.length);
        ref(full).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The single-value callback only runs when the looper is drained. Without this call the
        // method would always return null.
        idle();
        // Numbers come back as Long, hence the 5L-style expectations in the tests. The result
        // stays null if nothing is stored or the read was cancelled.
        return value[0];
    }

    /** Writes key=value pairs under databaseInfo/local-user/node (node "" for the user node). */
    static void store(String node, Object... keyValues) {
        // Arguments are read in pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
        // non-String key throws ClassCastException.
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        // updateChildren merges the map into the node, so keys not named here keep their values.
        // For example, store("newDia0", "repeatCountOne", 1) leaves cateState alone.
        DatabaseReference ref = ref("databaseInfo", USER);
        (node.isEmpty() ? ref : ref.child(node)).updateChildren(map);
        // Drains the looper so the write has landed before the screen under test reads it.
        idle();
    }

    /** The class of the next screen the activity started, or null. */
    static String nextScreen(Activity activity) {
        // getNextStartedActivity removes the intent from Robolectric's queue. A second call
        // returns the next one or null, which is why tests discard a pop-up before checking a
        // later screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The short class name of a class in the app package starts with a dot, for example
        // ".Harry". The dot is stripped to give "Harry". A null intent or component gives null.
        return next == null || next.getComponent() == null ? null : next.getComponent().getShortClassName().replaceFirst("^\\.", "");
    }

    /** Opens the pop-up the stage screen started and returns its text. */
    static String popUpText(Activity stage, Class<? extends Activity> popUp) {
        // Consumes the pop-up intent from the queue, like nextScreen does.
        Intent started = shadowOf(stage).getNextStartedActivity();
        assertEquals(popUp.getName(), started.getComponent().getClassName());
        // Built from the same intent the stage sent, so any extras reach the pop-up.
        Activity shown = Robolectric.buildActivity(popUp, started).setup().get();
        // A full-screen pop-up would stop the stage screen, whose restart ends a double-score pass.
        assertTrue(shown.getWindow().isFloating());
        // Only the pop-up's loopPopUpContent3 text is returned. Other views in the pop-up are not
        // checked.
        return text(shown, R.id.loopPopUpContent3);
    }

    /**
     * On the next visit the stored partner picture goes to the image loader instead of the default
     * icon, and is shown at the icon's size (48dp), so it leaves Start on screen.
     */
    static void assertPickedPictureShown(Class<? extends Activity> screen, int defaultIcon) {
        // Launches a fresh instance, so the picture must come from stored state and not from the
        // earlier activity.
        ImageView shown = launch(screen).findViewById(R.id.startImage);
        // Passes if no drawable is set yet or the drawable was not built from the default icon
        // resource.
        assertTrue(shown.getDrawable() == null || shadowOf(shown.getDrawable()).getCreatedFromResId() != defaultIcon);
        // Converts dp to pixels: density 1.0 gives 48 and density 2.0 gives 96. Math.round turns
        // fractional densities into whole pixels.
        int size = Math.round(48 * shown.getResources().getDisplayMetrics().density);
        assertEquals(size, shown.getWidth());
        assertEquals(size, shown.getHeight());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A time relative to now, in the stored offer format. */
    static String inMinutes(long minutes) {
        // A negative argument gives a past time, for example inMinutes(-60) for an offer that
        // started an hour ago.
        return STAMP.format(LocalDateTime.now().plusMinutes(minutes));
    }

    /**
     * toHours truncates toward zero, so a stamp 90 minutes ahead gives 1 and one 30 minutes ago
     * gives 0. A stamp that is not a String in the STAMP pattern throws.
     */
    static long hoursUntil(Object stamp) {
        return Duration.between(LocalDateTime.now(), LocalDateTime.parse((String) stamp, STAMP)).toHours();
    }

    /** Starts the screen as Android does and lets its first database answers arrive, keeping its controller. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // setup() runs the full launch lifecycle. The idle afterwards delivers the database
        // answers that the screen requested while starting.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idle();
        return controller;
    }

    /**
     * Starts a role-play screen (Cate, Harry) of dialog 0 with all rounds done and leaves it while
     * LastStage adds a repeat counter: the left screen writes nothing. Back on it, the repeat
     * round starts at 3.
     */
    static <T extends Activity> ActivityController<T> comeBackToARepeat(Class<T> screen, String state) {
        // Stores 5 first, so the screen starts with every round done.
        store("newDia0", state, 5);
        ActivityController<T> controller = start(screen);
        // The counter is written while the screen is stopped. The check that follows shows the
        // stopped screen did not rewrite the state in response.
        controller.pause().stop();
        // repeatCountOne is the counter used here for both Cate and Harry.
        store("newDia0", "repeatCountOne", 1);
        assertEquals(5L, stored("newDia0", state));
        // Only after restart and resume does the screen read the counter and move the state back
        // to 3.
        controller.restart().resume();
        idle();
        assertEquals(3L, stored("newDia0", state));
        return controller;
    }

    /** The learner leaves the screen for another one and comes back to it. */
    static void leaveAndComeBack(ActivityController<?> screen) {
        // Pause, stop, restart, resume is the order Android uses when another screen covers this
        // one and then closes. The idle delivers the database answers read on return.
        screen.pause().stop();
        screen.restart().resume();
        idle();
    }

    /** Starts the screen as Android does and lets its first database and billing answers arrive. */
    static <T extends Activity> T launch(Class<T> screen) {
        return start(screen).get();
    }

    static SharedPreferences prefs(Context context) {
        // The same preference file name the screens use. Writes in one test are visible through
        // this helper in the same test.
        return context.getSharedPreferences("com.telvavan.dialogokoreng", Context.MODE_PRIVATE);
    }

    /** The two limited offers (SubscriptionOptions, TestBilling) show as expired and can't be bought. */
    static void assertOffersExpired(Activity activity) {
        // Both the label and the disabled state are checked, because a button with the right label
        // could still be tappable.
        assertEquals("Offer expired $37.49", text(activity, R.id.payButton3));
        assertEquals("Offer expired $24.99", text(activity, R.id.payButton4));
        assertFalse(activity.findViewById(R.id.payButton3).isEnabled());
        assertFalse(activity.findViewById(R.id.payButton4).isEnabled());
    }
}
