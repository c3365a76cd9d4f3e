/*
 * Drives the listen-and-repeat screen through its passes and checks what the screen shows and what
 * it stores. Each test picks a dialog through `launch`, presses Next through the lines with `next`
 * or `finishPass`, and then reads labels, visibilities, the clip loaded in `sentencePlayer` and
 * the stored `listenState` and `earnedScore` values. A pass ends when the extra Next press after
 * the last line opens LoopPopup, and the stored values are only checked after `idle()` has let the
 * database writes complete. Stored progress is set with `store` before a launch, so the screen
 * starts from that count.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

public class ListenRepeatTest extends AppTest {

    /**
     * Slow clip resources for dialog 0, in line order: index i is the clip expected while line i
     * is shown.
     */
    private static final int[] SLOW_CLIPS_0 = {R.raw.lev0diaslow0_6, R.raw.lev0diaslow0_7, R.raw.lev0diaslow0_8,
            R.raw.lev0diaslow0_9, R.raw.lev0diaslow0_10, R.raw.lev0diaslow0_11};

    /**
     * The selected dialog is a static field that the screen reads when it is created, so it has to
     * be set before the launch.
     */
    private static ListenRepeat launch(int dialog) {
        SpeakitDialogs.selectedDialog = dialog;
        return launch(ListenRepeat.class);
    }

    private static void next(ListenRepeat activity) {
        activity.findViewById(R.id.nextLineBut).performClick();
    }

    /** Presses Next until a pass ends (LoopPopup opens), then lets the database answer. */
    private static void finishPass(ListenRepeat activity) {
        for (int press = 0; press < 20; press++) {
            next(activity);
            // A pass ends on the press after the last line. That press opens LoopPopup, which is
            // why the loop checks for it after every press.
            if ("LoopPopup".equals(nextScreen(activity))) {
                idle();
                return;
            }
        }
        fail("no pass ended");
    }

    private static int visibility(ListenRepeat activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static int clip(ListenRepeat activity) {
        // Reads the raw resource the shadow player was last given, which tells which speed and
        // line the screen chose.
        return shadowOf(activity.sentencePlayer).getSourceResId();
    }

    @Test
    public void nextShowsEachLineWithItsClipAndAFullPassScoresAPointThatComesBackOnTheNextVisit() {
        ListenRepeat activity = launch(0);
        String[] lines = activity.getResources().getStringArray(R.array.lev0dia0);
        String[] translations = activity.getResources().getStringArray(R.array.lev0dia0Rus);
        // Before the first press the button reads Start and no line is shown.
        assertEquals("Start", text(activity, R.id.nextLineBut));

        for (int i = 0; i < lines.length; i++) {
            next(activity);
            assertEquals(lines[i], text(activity, R.id.dialogLineView));
            assertEquals(translations[i], text(activity, R.id.vocabLineView));
            assertEquals(SLOW_CLIPS_0[i], clip(activity));
            // No screen opens while lines remain, so the pass cannot end early.
            assertNull(nextScreen(activity));
        }
        // This press comes after the last line, so it ends the pass.
        next(activity);

        assertEquals("LoopPopup", nextScreen(activity));
        // The loop label keeps a trailing space. The first completed pass moves the count from 0
        // to 1 and earns one point.
        assertEquals("1 / 5 ", text(activity, R.id.loopText));
        assertEquals("1", text(activity, R.id.earningsAmount));
        idle();
        assertEquals(1L, stored("newDia0", "listenState"));
        assertEquals(1L, stored("earnedScore"));

        // A fresh launch reads the stored count back, so the label starts at 1 and not at 0.
        ListenRepeat again = launch(0);
        assertEquals("1 / 5 ", text(again, R.id.loopText));
        assertEquals("1", text(again, R.id.earningsAmount));
    }

    @Test
    public void theFifthPassLeadsOnToRecreateAndAStoredCountAboveFiveIsClamped() {
        // Starting from 4 stored passes, one more pass reaches the fifth and last one.
        store("newDia0", "listenState", 4);
        ListenRepeat activity = launch(0);
        assertEquals("4 / 5 ", text(activity, R.id.loopText));

        finishPass(activity);

        // After the fifth pass, Next offers the following stage, Repeat is shown and the record
        // button is hidden.
        assertEquals("On to stage 4", text(activity, R.id.nextLineBut));
        assertEquals("Repeat", text(activity, R.id.repeatBut));
        assertEquals(View.VISIBLE, visibility(activity, R.id.repeatBut));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.recordAudio));
        assertEquals(5L, stored("newDia0", "listenState"));
        next(activity);
        assertEquals("Recreate", nextScreen(activity));

        // A stored count of 7 shows as "5 / 5 ", and the next visit writes 5 back, so the count is
        // clamped both on screen and in storage.
        store("newDia0", "listenState", 7);
        ListenRepeat later = launch(0);
        assertEquals("5 / 5 ", text(later, R.id.loopText));
        assertEquals("On to stage 4", text(later, R.id.nextLineBut));
        next(later);
        assertEquals("Recreate", nextScreen(later));
        assertEquals(5L, stored("newDia0", "listenState"));
    }

    @Test
    public void onlyTheFirstPassOfDialogsOneAndTwoFromAScoreBelowTwoEarnsABonus() {
        // dialog, stored listenState, stored earnedScore, earnedScore after one more pass
        int[][] cases = {
                {1, 0, 0, 11},
                {2, 0, 0, 26},
                {1, 0, 1, 2},
                {2, 1, 0, 1},
                {3, 0, 0, 1},
        };
        for (int[] c : cases) {
            store("newDia" + c[0], "listenState", c[1]);
            store("", "earnedScore", c[2]);
            finishPass(launch(c[0]));
            // The message names the row, so a failing case can be told apart from the others.
            assertEquals("dialog " + c[0] + " pass " + (c[1] + 1) + " from " + c[2], (long) c[3], stored("earnedScore"));
        }
    }

    @Test
    public void aMilestoneScoreOffersTheScoreBoardAndABonusMayJumpOverOne() {
        Context context = RuntimeEnvironment.getApplication();
        // One pass adds one point, so these scores become 26, 25, 45, 55, 65, 80 and 120. Only 26
        // must not raise a milestone dialog.
        int[] before = {25, 24, 44, 54, 64, 79, 119};
        ListenRepeat activity = null;
        for (int score : before) {
            store("", "earnedScore", score);
            // Dialog 7 earns no first-pass bonus, so each pass adds exactly one point.
            store("newDia7", "listenState", 0);
            activity = launch(7);
            // The latest dialog is taken before and after the pass. The same object means no new
            // milestone dialog opened during the pass.
            AlertDialog earlier = ShadowAlertDialog.getLatestAlertDialog();
            finishPass(activity);
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (score == 25) {
                assertSame("no milestone at 26", earlier, latest);
            } else {
                assertNotSame("milestone at " + (score + 1), earlier, latest);
                assertEquals(context.getString(R.string.explain88), shadowOf(latest).getTitle().toString());
            }
        }

        // the last milestone's dialog (120) leads to the score board
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // `idle()` lets the button's handler run before the started screen is read.
        idle();
        assertEquals("ScoreBoard", nextScreen(activity));

        // dialog 2's first pass goes from 0 to 26: no milestone dialog, but the bonus note on the next pass
        store("", "earnedScore", 0);
        ListenRepeat bonus = launch(2);
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        finishPass(bonus);
        assertSame(intro, ShadowAlertDialog.getLatestAlertDialog());
        // On the next pass the bonus note stays hidden on the first press and shows from the
        // second press.
        next(bonus);
        assertEquals(View.INVISIBLE, visibility(bonus, R.id.checkBonus));
        next(bonus);
        assertEquals(View.VISIBLE, visibility(bonus, R.id.checkBonus));
    }

    @Test
    public void prevGoesBackALineAndRepeatAfterFivePassesRunsOneMoreScoringPass() {
        ListenRepeat activity = launch(0);
        String[] lines = activity.getResources().getStringArray(R.array.lev0dia0);
        next(activity);
        // Back is hidden while the first line is shown and appears by the third line.
        assertEquals(View.GONE, visibility(activity, R.id.repeatBut));
        next(activity);
        next(activity);
        assertEquals(View.VISIBLE, visibility(activity, R.id.repeatBut));
        assertEquals("Back", text(activity, R.id.repeatBut));

        activity.findViewById(R.id.repeatBut).performClick();
        assertEquals(lines[1], text(activity, R.id.dialogLineView));
        assertEquals(SLOW_CLIPS_0[1], clip(activity));
        next(activity);
        assertEquals(lines[2], text(activity, R.id.dialogLineView));
        // Back to the first line shows no line, so Slow and Fast can't be tapped.
        for (int back = 0; back < 3; back++) activity.findViewById(R.id.repeatBut).performClick();
        assertEquals("", text(activity, R.id.dialogLineView));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.playSound1But));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.playSound1But1));
        next(activity);
        assertEquals(lines[0], text(activity, R.id.dialogLineView));

        // With 5 stored passes the screen opens on Repeat. Repeat restarts at the first line and
        // hides Back.
        store("newDia0", "listenState", 5);
        store("", "earnedScore", 30);
        ListenRepeat done = launch(0);
        assertEquals("Repeat", text(done, R.id.repeatBut));
        done.findViewById(R.id.repeatBut).performClick();
        assertEquals(lines[0], text(done, R.id.dialogLineView));
        assertEquals("Next", text(done, R.id.nextLineBut));
        assertEquals(View.GONE, visibility(done, R.id.repeatBut));

        finishPass(done);
        assertEquals("On to stage 4", text(done, R.id.nextLineBut));
        // A repeat pass after the fifth still adds a point (30 to 31), but the count stays at 5.
        assertEquals(5L, stored("newDia0", "listenState"));
        assertEquals(31L, stored("earnedScore"));
    }

    @Test
    public void theChosenSpeedPicksTheClipsAndIsRememberedForTheNextVisit() {
        ListenRepeat activity = launch(0);
        next(activity);
        // The default speed is slow. The second play button switches to the normal clip and stores
        // "fast" in the preferences.
        assertEquals(R.raw.lev0diaslow0_6, clip(activity));
        activity.findViewById(R.id.playSound1But1).performClick();
        assertEquals(R.raw.lev0dia0_6, clip(activity));
        assertEquals("fast", prefs(activity).getString("speed", null));

        // The new visit reads the stored speed, so the first line plays the normal clip at once.
        ListenRepeat later = launch(0);
        next(later);
        assertEquals(R.raw.lev0dia0_6, clip(later));
        later.findViewById(R.id.playSound1But).performClick();
        assertEquals(R.raw.lev0diaslow0_6, clip(later));
        next(later);
        // After switching back to slow, later lines keep the slow clip too.
        assertEquals(R.raw.lev0diaslow0_7, clip(later));
        assertEquals("slow", prefs(later).getString("speed", null));
    }

    /** Taps record; the system then answers the permission request it makes, granted. */
    private static void tapRecord(ListenRepeat activity) {
        activity.findViewById(R.id.recordAudio).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, request.requestCode);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    @Test
    public void recordingStartsOnceThePermissionIsGrantedAndPlaysBackTheRecordedFile() throws Exception {
        // The permission is granted up front, so the result that `tapRecord` feeds back matches
        // the real grant state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ListenRepeat activity = launch(0);
        next(activity);
        ImageView record = activity.findViewById(R.id.recordAudio);
        View playBack = activity.findViewById(R.id.playBackAudio);

        tapRecord(activity);
        // After the first tap the playback button is still hidden. Only the second tap starts
        // recording and shows it.
        assertEquals(View.GONE, playBack.getVisibility());

        tapRecord(activity);
        assertTrue(activity.isRecording);
        assertEquals(View.VISIBLE, playBack.getVisibility());

        tapRecord(activity);
        assertFalse(activity.isRecording);
        // Stopping the recording switches the record icon to `record_audio_back`.
        assertEquals(R.drawable.record_audio_back, shadowOf(record.getDrawable()).getCreatedFromResId());

        playBack.performClick();
        // `recordingPlayer` is private, so the test reads it through reflection to check which
        // file it plays.
        Field field = ListenRepeat.class.getDeclaredField("recordingPlayer");
        field.setAccessible(true);
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(activity));
        // The recording goes to `audiorecordtest.3gp` in the app's external cache directory, and
        // playback must load that same path and be started.
        String path = activity.getExternalCacheDir().getAbsolutePath() + "/audiorecordtest.3gp";
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void theGrammarHintOpensWithTheDialogsPageAndClosesAgain() {
        // Dialog 5 is used here. The hint loads that dialog's page, and a second tap on the same
        // button hides both the hint and its back view.
        ListenRepeat activity = launch(5);
        WebView hint = activity.findViewById(R.id.diaHintWeb);

        activity.findViewById(R.id.hintGramBut).performClick();
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(View.VISIBLE, visibility(activity, R.id.diaBack));
        assertEquals("http://lessons.example/speakitContentKorEng3/lev1/dia2/dia0-00.html",
                shadowOf(hint).getLastLoadedUrl());

        activity.findViewById(R.id.hintGramBut).performClick();
        assertEquals(View.INVISIBLE, hint.getVisibility());
        assertEquals(View.INVISIBLE, visibility(activity, R.id.diaBack));
    }

    @Test
    public void aSignedOutUserStepsThroughAPassWithoutSaving() {
        // With no signed-in user the pass still counts on screen, but nothing is written to
        // storage.
        FirebaseAuth.getInstance().signOut();
        ListenRepeat activity = launch(0);
        next(activity);
        assertEquals(activity.getResources().getStringArray(R.array.lev0dia0)[0], text(activity, R.id.dialogLineView));
        finishPass(activity);
        assertEquals("1 / 5 ", text(activity, R.id.loopText));
        assertNull(stored("earnedScore"));
    }

    @Test
    public void aStoppedScreenNoLongerFollowsTheStoredProgressUntilItComesBack() {
        // While the screen is stopped, a change to the stored count does not reach its label. The
        // label changes only after restart, resume and `idle()`.
        ActivityController<ListenRepeat> screen = start(ListenRepeat.class);
        screen.pause().stop();
        store("newDia0", "listenState", 3);
        assertEquals("0 / 5 ", text(screen.get(), R.id.loopText));

        screen.restart().resume();
        idle();
        assertEquals("3 / 5 ", text(screen.get(), R.id.loopText));
    }
}
