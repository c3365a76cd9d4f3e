/*
 * Checks the VocabTraining screen for each picked dialog. It covers the page the screen loads in
 * its web view, the stage and dialog id it stores both under the top-level keys and under the node
 * newDia plus the dialog number, the intro alert shown for dialogs 0, 1 and 3, and the screen
 * opened next. Further tests cover a page error whose alert restarts the screen, a signed-out user
 * who moves on without saving, and a stopped screen that ignores stored changes until it resumes.
 * The dialog is picked through the static SpeakitDialogs.selectedDialog, so it must be set before
 * every launch.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class VocabTrainingTest extends AppTest {

    /**
     * Resets ShadowAlertDialog before launching. This way getLatestAlertDialog afterwards gives
     * only an alert this launch showed, or null when it showed none.
     */
    private static VocabTraining launch(int dialog) {
        SpeakitDialogs.selectedDialog = dialog;
        ShadowAlertDialog.reset();
        return launch(VocabTraining.class);
    }

    private static String lastUrl(VocabTraining activity) {
        // Robolectric's WebView shadow records the last URL passed to it, so this shows which page
        // the screen asked for.
        return shadowOf((WebView) activity.findViewById(R.id.webView0)).getLastLoadedUrl();
    }

    @Test
    public void loadsThePickedDialogRecordsTheStageAndNextStoresVocabStateAndOpensListenRepeat() {
        VocabTraining activity = launch(2);

        // Dialog 2 is the third dialog of level 0. The URL is the failure message, so a wrong page
        // is shown when the test fails.
        assertTrue(lastUrl(activity), lastUrl(activity).endsWith("/lev0/dia2/dia0-4.html"));
        assertEquals(1L, stored("lastStage"));
        assertEquals(2L, stored("dialogId"));
        // The same values are expected again under the dialog's own node, newDia2.
        assertEquals(1L, stored("newDia2", "lastStage"));
        assertEquals(2L, stored("newDia2", "dialogId"));
        assertNull("dialog 2 has no intro", ShadowAlertDialog.getLatestAlertDialog());
        assertNull("only dialogs 0 and 1 open BeforeAfter", nextScreen(activity));

        activity.findViewById(R.id.goFinishBut).performClick();
        idle();

        // Pressing Next stores vocabState 1 under the dialog's node before ListenRepeat opens.
        assertEquals(1L, stored("newDia2", "vocabState"));
        assertEquals("ListenRepeat", nextScreen(activity));
    }

    @Test
    public void everyDialogLoadsItsOwnLevelAndDialogPageAndNode() {
        for (int dialog = 0; dialog < 20; dialog++) {
            VocabTraining activity = launch(dialog);
            // Each level holds four dialogs. For example, dialog 13 gives /lev3/dia1/dia0-4.html,
            // since 13 / 4 = 3 and 13 % 4 = 1.
            String page = "/lev" + dialog / 4 + "/dia" + dialog % 4 + "/dia0-4.html";
            assertTrue("dialog " + dialog + ": " + lastUrl(activity), lastUrl(activity).endsWith(page));
            assertEquals("dialog " + dialog, (long) dialog, stored("newDia" + dialog, "dialogId"));
        }
    }

    @Test
    public void dialogsZeroOneAndThreeShowTheirIntroAndZeroAndOneOpenBeforeAfter() {
        // Expected intro titles, by dialog number. Dialogs 0 and 1 share one title, and null means
        // dialog 2 shows no intro.
        String[] titles = {
                getString(R.string.explain7_1), getString(R.string.explain7_1), null, getString(R.string.explain35_0)};
        for (int dialog = 0; dialog <= 3; dialog++) {
            VocabTraining activity = launch(dialog);
            AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
            if (titles[dialog] == null) {
                assertNull("dialog " + dialog, intro);
            } else {
                assertNotNull("dialog " + dialog, intro);
                assertTrue(intro.isShowing());
                assertEquals("dialog " + dialog, titles[dialog], shadowOf(intro).getTitle().toString());
            }
            // Only dialogs 0 and 1 expect BeforeAfter as the next screen; dialogs 2 and 3 expect
            // none.
            assertEquals("dialog " + dialog, dialog <= 1 ? "BeforeAfter" : null, nextScreen(activity));
        }
    }

    @Test
    public void aPageErrorShowsTheConnectionDialogWhoseButtonRestartsTheScreen() {
        VocabTraining activity = launch(2);
        WebView webView = activity.findViewById(R.id.webView0);

        // Calls the screen's own WebViewClient the way a failed load would. It passes -2, which is
        // WebViewClient.ERROR_HOST_LOOKUP, along with the current URL.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", lastUrl(activity));
        idle();

        // The test expects the screen to blank the web view when a load fails.
        assertEquals("about:blank", lastUrl(activity));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        assertEquals("Error", shadowOf(error).getTitle().toString());

        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The alert's button restarts the screen by finishing it and starting a new VocabTraining.
        assertTrue(activity.isFinishing());
        assertEquals("VocabTraining", nextScreen(activity));
    }

    @Test
    public void aSignedOutUserGoesOnToListenRepeatWithoutSaving() {
        // With no current user, the screen is expected to write nothing but still move on.
        FirebaseAuth.getInstance().signOut();
        VocabTraining activity = launch(2);
        activity.findViewById(R.id.goFinishBut).performClick();
        idle();
        assertNull(stored("newDia2", "vocabState"));
        assertEquals("ListenRepeat", nextScreen(activity));
    }

    @Test
    public void aStoppedScreenNoLongerFollowsTheStoredStateUntilItComesBack() {
        SpeakitDialogs.selectedDialog = 2;
        // start returns an ActivityController, so the test can step the screen through pause,
        // stop, restart and resume itself.
        ActivityController<VocabTraining> screen = start(VocabTraining.class);
        screen.pause().stop();
        // The state changes while the screen is stopped. The field keeps 0, so a stopped screen
        // does not pick up the change.
        store("newDia2", "vocabState", 1);
        assertEquals(0, screen.get().vocabState);

        // After restart and resume the field holds the stored 1, so the screen reads the state
        // again when it comes back.
        screen.restart().resume();
        idle();
        assertEquals(1, screen.get().vocabState);
    }

    /**
     * Reads a string resource from the test application; the tests use it for the expected alert
     * titles.
     */
    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
