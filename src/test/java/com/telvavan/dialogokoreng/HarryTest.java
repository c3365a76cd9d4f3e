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
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class HarryTest extends AppTest {

    /** Taps Next and lets the clip it starts play to its end (the clips last 200 ms here). */
    static void next(Harry harry) {
        harry.findViewById(R.id.nextHarry).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A round of a six-line dialog: the first one also shows line 0, later ones start from it. */
    static void round(Harry harry, boolean first) {
        for (int i = first ? 0 : 1; i < 4; i++) next(harry);
    }

    @Test
    public void fiveRoundsEachOpenThePopUpAndStoreStateAndScoreThenNextOpensLastStage() {
        String[] rounds = {"Round 1 is done. Now try it again.", "Round 2 is done. Try to be a little faster.",
                "Round 3 is done. Try it without the text.", "Round 4 is done. One more to go."};
        Harry harry = launch(Harry.class);
        assertEquals("Start", text(harry, R.id.nextHarry));
        assertEquals("0 / 5 ", text(harry, R.id.loopText));
        View answer = harry.findViewById(R.id.yourAnswerContainer);

        next(harry);
        assertEquals(View.VISIBLE, answer.getVisibility());
        // No clip has played yet at the first prompt, so Listen again has nothing to replay.
        harry.findViewById(R.id.listenAgainBut1).performClick();
        harry.findViewById(R.id.yourAnswerContainerBottom).performClick();
        assertTrue(text(harry, R.id.yourAnswerText1).endsWith("\n\nDialog 1, line 1 (translation)"));
        answer.performClick();
        assertEquals("Dialog 1, line 1", text(harry, R.id.yourAnswerText2));

        // The second tap plays the slow clip and hides the answer box until the clip ends.
        harry.findViewById(R.id.nextHarry).performClick();
        assertEquals(R.raw.lev0diaslow0_7, shadowOf(harry.voicePlayer).getSourceResId());
        assertEquals(View.INVISIBLE, answer.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(text(harry, R.id.yourAnswerText1).endsWith("Dialog 1, line 3 (translation)"));
        assertEquals("Show translation", text(harry, R.id.yourAnswerText2));

        // These two taps finish round 1. Each later round adds 1 to harryState and 1 to the score,
        // so after five rounds both are 5. Harry adds no fifth-round bonus.
        next(harry);
        next(harry);
        for (int r = 1; r <= 5; r++) {
            if (r > 1) round(harry, false);
            assertEquals((long) r, stored("newDia0", "harryState"));
            assertEquals((long) r, stored("earnedScore"));
            assertEquals(r + " / 5 ", text(harry, R.id.loopText));
            assertEquals(r < 5 ? "You earned a point! " + rounds[r - 1] : "The role play is done. Great work!", popUpText(harry, PopUpRoleHarry.class));
        }
        // After the fifth round, Next opens LastStage, and the stored state stays 5.
        assertEquals("On to stage 7", text(harry, R.id.nextHarry));
        assertEquals(View.VISIBLE, harry.findViewById(R.id.repeatBut).getVisibility());
        harry.findViewById(R.id.nextHarry).performClick();
        assertEquals("LastStage", nextScreen(harry));
        assertEquals(5L, stored("newDia0", "harryState"));

        // Repeat moves the state back to 4 and resets the label to Start. One more round earns 1
        // (5 to 6).
        harry.findViewById(R.id.repeatBut).performClick();
        idle();
        assertEquals(4L, stored("newDia0", "harryState"));
        assertEquals("Start", text(harry, R.id.nextHarry));
        round(harry, false);
        assertEquals(5L, stored("newDia0", "harryState"));
        assertEquals(6L, stored("earnedScore"));
        popUpText(harry, PopUpRoleHarry.class);
        harry.findViewById(R.id.nextHarry).performClick();
        assertEquals("LastStage", nextScreen(harry));
    }

    /**
     * With repeatCountTwo set, the screen is raised to round 3 on launch. Each round then adds 2:
     * 24 to 26, then 26 to 28. The fifth round also sets the static lastStageReady flag.
     */
    @Test
    public void aRepeatCounterStartsAtRoundThreeAndDoublesEarnings() {
        store("newDia0", "repeatCountTwo", 1);
        store("", "earnedScore", 24);
        Harry harry = launch(Harry.class);
        assertEquals(3L, stored("newDia0", "harryState"));
        assertEquals("3 / 5 ", text(harry, R.id.loopText));

        round(harry, true);
        assertEquals(4L, stored("newDia0", "harryState"));
        assertEquals(26L, stored("earnedScore"));
        assertEquals("You earned double points! Round 4 is done. One more to go.", popUpText(harry, PopUpRoleHarry.class));

        round(harry, false);
        assertEquals(5L, stored("newDia0", "harryState"));
        assertEquals(28L, stored("earnedScore"));
        assertTrue(Harry.lastStageReady);
        popUpText(harry, PopUpRoleHarry.class);
        harry.findViewById(R.id.nextHarry).performClick();
        assertEquals("LastStage", nextScreen(harry));
    }

    /**
     * After a repeat round has moved the state from 3 to 4, leaving and returning keeps 4 and its
     * label.
     */
    @Test
    public void aLeftScreenWritesNothingAndARepeatRoundKeepsItsProgressWhenTheLearnerComesBack() {
        ActivityController<Harry> screen = comeBackToARepeat(Harry.class, "harryState");
        round(screen.get(), true);
        assertEquals(4L, stored("newDia0", "harryState"));
        leaveAndComeBack(screen);
        assertEquals(4L, stored("newDia0", "harryState"));
        assertEquals("4 / 5 ", text(screen.get(), R.id.loopText));
    }

    /**
     * Signed out, the round is counted on screen and the pop-up opens, but nothing is written.
     */
    @Test
    public void withNoUserSignedInARoundStillRunsAndNothingIsSaved() {
        FirebaseAuth.getInstance().signOut();
        Harry harry = launch(Harry.class);
        round(harry, true);
        assertEquals("1 / 5 ", text(harry, R.id.loopText));
        assertEquals("PopUpRoleHarry", nextScreen(harry));
        assertNull(stored());
    }

    /**
     * For dialog 1, a first round starting at 21 adds 11 (to 32), and the second round adds 1 (to
     * 33). Starting at 22, the first round adds only 1 (to 23).
     */
    @Test
    public void dialogOneEarnsTenMoreForItsFirstRoundWhileTheScoreStaysUnder23() {
        SpeakitDialogs.selectedDialog = 1;
        store("", "earnedScore", 21);
        Harry harry = launch(Harry.class);
        round(harry, true);
        assertEquals(1L, stored("newDia1", "harryState"));
        assertEquals(32L, stored("earnedScore"));
        round(harry, false);
        assertEquals(33L, stored("earnedScore"));

        store("newDia1", "harryState", 0);
        store("", "earnedScore", 22);
        round(launch(Harry.class), true);
        assertEquals(1L, stored("newDia1", "harryState"));
        assertEquals(23L, stored("earnedScore"));
    }

    @Test
    public void aPicturePickedForThePartnerIsStoredAndShownOnTheNextVisit() {
        Harry harry = launch(Harry.class);
        ImageView partner = harry.findViewById(R.id.startImage);
        assertEquals(R.drawable.default_girl_icon_old, shadowOf(partner.getDrawable()).getCreatedFromResId());

        harry.findViewById(R.id.openImageBut).performClick();
        Intent chooser = shadowOf(harry).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());
        // An OK result without a URI stores nothing.
        shadowOf(harry).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertFalse(prefs(harry).contains("imagePreference"));

        String picture = "content://media/external/images/media/9";
        // A URI result is stored under imagePreference, which is Harry's key, and Cate's
        // imagePreference2 stays absent.
        shadowOf(harry).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(picture)));
        assertEquals(picture, prefs(harry).getString("imagePreference", null));
        // The read grant is kept, so the picture still loads after the app restarts.
        assertEquals(Uri.parse(picture), harry.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertFalse(prefs(harry).contains("imagePreference2"));

        assertPickedPictureShown(Harry.class, R.drawable.default_girl_icon_old);
    }
}
