/*
 * Drives the Cate role-play screen through its passes over dialog 0. The looper clock is advanced
 * so each 200 ms clip can finish, and the database is checked after each step. Each pass plays
 * clips 0, 2 and 4 and shows the prompt after each one, and a final tap awards the point. The
 * cateState pass count and earnedScore move together. The tests cover the fifth-pass bonus, the
 * repeat button, repeat counters that double awards, leaving mid-repeat, signed-out use, the
 * shared speed preference and the partner picture.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class CateTest extends AppTest {

    /** Taps Next and lets the clip it starts play to its end (the clips last 200 ms here). */
    static void next(Cate cate) {
        cate.findViewById(R.id.nextCate).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** One pass through dialog 0 (six lines): clips 0, 2 and 4 with their prompts, then the closing tap. */
    static void pass(Cate cate) {
        // Three taps play the three clips, and the fourth tap closes the pass and awards it.
        for (int i = 0; i < 4; i++) next(cate);
    }

    /**
     * Reads the resource id of the clip last set on the screen's mediaPlayer field.
     */
    static int playing(Cate cate) {
        return shadowOf(cate.mediaPlayer).getSourceResId();
    }

    /**
     * Starts at 0 of 5 with a Start label, then follows one pass tap by tap.
     */
    @Test
    public void aPassPlaysEachClipShowsTheNextPromptWithItsTranslationThenScoresOnce() {
        Cate cate = launch(Cate.class);
        assertEquals("Start", text(cate, R.id.nextCate));
        assertEquals("0 / 5 ", text(cate, R.id.loopText));
        View answer = cate.findViewById(R.id.yourAnswerContainer);

        // The first tap plays clip 0 at the slow speed, which is the default. The answer box stays
        // hidden until that clip completes.
        cate.findViewById(R.id.nextCate).performClick();
        assertEquals(R.raw.lev0diaslow0_6, playing(cate));
        assertEquals(View.INVISIBLE, answer.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(View.VISIBLE, answer.getVisibility());
        assertTrue(text(cate, R.id.yourAnswerText1).endsWith("\n\nDialog 1, line 2 (translation)"));
        assertEquals("Show translation", text(cate, R.id.yourAnswerText2));
        answer.performClick();
        assertEquals("Dialog 1, line 2", text(cate, R.id.yourAnswerText2));
        answer.performClick();
        assertEquals("Show translation", text(cate, R.id.yourAnswerText2));
        // Listen again replays the clip just heard, not the prompt's.
        cate.findViewById(R.id.listenAgainBut1).performClick();
        assertEquals(R.raw.lev0diaslow0_6, playing(cate));

        next(cate);
        next(cate);
        assertTrue(text(cate, R.id.yourAnswerText1).endsWith("Dialog 1, line 6 (translation)"));
        assertNull(nextScreen(cate));

        // The closing tap writes cateState 1 and earnedScore 1, updates the loop text and starts
        // the pop-up.
        next(cate);
        assertEquals(1L, stored("newDia0", "cateState"));
        assertEquals(1L, stored("earnedScore"));
        assertEquals("1", text(cate, R.id.earningsAmount));
        assertEquals("1 / 5 ", text(cate, R.id.loopText));
        assertEquals("You earned a point! \nRound 1 is done. Now try it again.", popUpText(cate, PopUpRolePlay.class));

        // The next pass starts again from the first clip.
        cate.findViewById(R.id.nextCate).performClick();
        assertEquals(R.raw.lev0diaslow0_6, playing(cate));
    }

    /**
     * Starts at pass 4 with a score of 10. One pass moves to 5 and adds 2: 1 for the pass and 1
     * for reaching the fifth pass.
     */
    @Test
    public void theFifthPassEndsCateNextOpensHarryAndOnceMoreSetsUpOneMorePass() {
        store("newDia0", "cateState", 4);
        store("", "earnedScore", 10);
        Cate cate = launch(Cate.class);
        assertEquals("4 / 5 ", text(cate, R.id.loopText));

        pass(cate);
        assertEquals(5L, stored("newDia0", "cateState"));
        // The pass earns its point and reaching the fifth pass one more.
        assertEquals(12L, stored("earnedScore"));
        assertEquals("All rounds are done. Great work!", popUpText(cate, PopUpRolePlay.class));
        assertEquals("On to stage 6", text(cate, R.id.nextCate));
        assertEquals(View.VISIBLE, cate.findViewById(R.id.repeatBut).getVisibility());

        // Next only opens Harry. The stored state and score stay at 5 and 12.
        cate.findViewById(R.id.nextCate).performClick();
        assertEquals("Harry", nextScreen(cate));
        assertEquals(5L, stored("newDia0", "cateState"));
        assertEquals(12L, stored("earnedScore"));

        // The repeat button moves the state back to 4, hides itself and clears the static
        // allLoopsDone flag, so one more pass is allowed.
        cate.findViewById(R.id.repeatBut).performClick();
        idle();
        assertEquals(4L, stored("newDia0", "cateState"));
        assertEquals(View.GONE, cate.findViewById(R.id.repeatBut).getVisibility());
        assertFalse(Cate.allLoopsDone);

        // The repeated pass earns the same 2 again (12 to 14).
        pass(cate);
        assertEquals(5L, stored("newDia0", "cateState"));
        assertEquals(14L, stored("earnedScore"));
        // Discards the pop-up intent, so nextScreen sees Harry.
        shadowOf(cate).getNextStartedActivity();
        cate.findViewById(R.id.nextCate).performClick();
        assertEquals("Harry", nextScreen(cate));
    }

    /**
     * With repeatCountOne set, a screen at pass 1 is raised to pass 3 on launch, and every award
     * is doubled.
     */
    @Test
    public void aRepeatCounterStartsAtPassThreeAndDoublesEveryAward() {
        store("newDia0", "repeatCountOne", 1, "cateState", 1);
        store("", "earnedScore", 20);
        Cate cate = launch(Cate.class);
        assertEquals(3L, stored("newDia0", "cateState"));
        assertEquals("3 / 5 ", text(cate, R.id.loopText));

        // Pass 3 to 4 adds 2 instead of 1 (20 to 22). Pass 4 to 5 adds 4, because the pass point
        // and the fifth-pass point are both doubled (22 to 26).
        pass(cate);
        assertEquals(4L, stored("newDia0", "cateState"));
        assertEquals(22L, stored("earnedScore"));
        assertEquals("You earned double points! \nRound 4 is done. One more to go.", popUpText(cate, PopUpRolePlay.class));

        pass(cate);
        assertEquals(5L, stored("newDia0", "cateState"));
        assertEquals(26L, stored("earnedScore"));
        assertEquals("All rounds are done. Great work!", popUpText(cate, PopUpRolePlay.class));
        cate.findViewById(R.id.nextCate).performClick();
        assertEquals("Harry", nextScreen(cate));
    }

    /**
     * After a repeat pass has moved the state from 3 to 4, leaving and returning keeps 4. The
     * counter does not pull the state back to 3 a second time.
     */
    @Test
    public void aLeftScreenWritesNothingAndARepeatPassKeepsItsProgressWhenTheLearnerComesBack() {
        ActivityController<Cate> screen = comeBackToARepeat(Cate.class, "cateState");
        pass(screen.get());
        assertEquals(4L, stored("newDia0", "cateState"));
        leaveAndComeBack(screen);
        assertEquals(4L, stored("newDia0", "cateState"));
        assertEquals("4 / 5 ", text(screen.get(), R.id.loopText));
    }

    /**
     * Signed out, the screen still counts the point on screen and opens the pop-up, but the user
     * node stays empty.
     */
    @Test
    public void withNoUserSignedInAPassStillRunsAndNothingIsSaved() {
        FirebaseAuth.getInstance().signOut();
        Cate cate = launch(Cate.class);
        pass(cate);
        assertEquals("1", text(cate, R.id.earningsAmount));
        assertEquals("PopUpRolePlay", nextScreen(cate));
        assertNull(stored());
    }

    /**
     * The speed preference is shared by Cate and Harry. It starts as "slow" and changes whenever a
     * speed button is tapped.
     */
    @Test
    public void theSpeedPickedInCateOrHarryIsRememberedForTheNextClip() {
        Cate cate = launch(Cate.class);
        assertEquals("slow", prefs(cate).getString("speed", null));
        next(cate);
        assertEquals(View.VISIBLE, cate.findViewById(R.id.playSound1But1).getVisibility());
        // This button plays the fast clip of the same line and stores "fast".
        cate.findViewById(R.id.playSound1But1).performClick();
        assertEquals(R.raw.lev0dia0_6, playing(cate));
        assertEquals("fast", prefs(cate).getString("speed", null));

        // Harry, built afterwards, reads "fast", so its first clip is the fast one. Its own speed
        // button switches back to slow and stores "slow".
        Harry harry = Robolectric.buildActivity(Harry.class).setup().get();
        idle();
        HarryTest.next(harry);
        HarryTest.next(harry);
        assertEquals(R.raw.lev0dia0_7, shadowOf(harry.voicePlayer).getSourceResId());
        harry.findViewById(R.id.playSound1But).performClick();
        assertEquals(R.raw.lev0diaslow0_6, shadowOf(harry.voicePlayer).getSourceResId());
        assertEquals("slow", prefs(harry).getString("speed", null));

        // A new Cate reads "slow" again and starts with the slow clip.
        Cate again = launch(Cate.class);
        again.findViewById(R.id.nextCate).performClick();
        assertEquals(R.raw.lev0diaslow0_6, playing(again));
    }

    /**
     * The picture starts as the default icon. The picker is a document chooser for images.
     */
    @Test
    public void aPicturePickedForThePartnerIsStoredAndShownOnTheNextVisit() {
        Cate cate = launch(Cate.class);
        ImageView partner = cate.findViewById(R.id.startImage);
        assertEquals(R.drawable.default_guy_icon_old, shadowOf(partner.getDrawable()).getCreatedFromResId());

        cate.findViewById(R.id.openImageBut).performClick();
        Intent chooser = shadowOf(cate).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());
        // A cancelled result stores nothing.
        shadowOf(cate).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertFalse(prefs(cate).contains("imagePreference2"));

        String picture = "content://media/external/images/media/7";
        // An OK result with a URI stores it under imagePreference2, which is Cate's key, and
        // leaves Harry's imagePreference untouched.
        shadowOf(cate).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(picture)));
        assertEquals(picture, prefs(cate).getString("imagePreference2", null));
        // The read grant is kept, so the picture still loads after the app restarts.
        assertEquals(Uri.parse(picture), cate.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertFalse(prefs(cate).contains("imagePreference"));

        assertPickedPictureShown(Cate.class, R.drawable.default_guy_icon_old);
    }
}
