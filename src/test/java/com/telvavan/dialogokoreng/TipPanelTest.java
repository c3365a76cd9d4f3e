/*
 * Drives the polyglot tip panel on ListenRepeat, LastStage and RateMePopUp. Each test launches a
 * screen, checks that the panel is visible, clicks a panel button found by its text, and then
 * launches the screen again to check that the panel stays gone. ListenRepeat shows the panel only
 * after its intro alert is answered. Its test clears the app's preferences before trying each
 * button, so one dismissal cannot hide the panel at the start of the next round.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** A tip panel dismissed with either of its buttons stays hidden on later visits. */
public class TipPanelTest extends AppTest {

    /**
     * The texts must match the layout's labels, since click finds the buttons by text alone.
     */
    private static final String[] BUTTONS = {"Close", "Never show again"};

    /**
     * Gives a View visibility constant; these tests expect VISIBLE or GONE.
     */
    private static int panel(Activity activity) {
        return activity.findViewById(R.id.polyglot).getVisibility();
    }

    /** Clicks the panel's button with this text, as the layout binds it to closeMe or closeMeAlways. */
    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.polyglot).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches text case-insensitively and as a substring. If a label is
        // renamed or two labels match, the test fails here, with the text as the message, instead
        // of clicking the wrong view.
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
    }

    private static void clearPreferences() {
        // commit writes at once, so the next launch already sees the emptied preferences.
        prefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** ListenRepeat shows its tip when the learner answers the intro message of dialogs 0 to 2. */
    private static ListenRepeat listenRepeatAfterIntro() {
        ListenRepeat activity = launch(ListenRepeat.class);
        // Clicks the intro alert's positive button, and the panel is read only after idle returns.
        // If the intro alert did not appear, getLatestAlertDialog gives null and this line throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    @Test
    public void listenRepeatsTipDismissedEitherWayStaysHiddenOnLaterVisits() {
        for (String button : BUTTONS) {
            // Without this, the first button's dismissal would still hold when the second button's
            // round starts, and the VISIBLE check would fail.
            clearPreferences();
            ListenRepeat first = listenRepeatAfterIntro();
            assertEquals(View.VISIBLE, panel(first));

            click(first, button);
            assertEquals(View.GONE, panel(first));

            // The second launch happens in the same round, and the button text is the failure
            // message so it shows which round broke.
            assertEquals(button, View.GONE, panel(listenRepeatAfterIntro()));
        }
    }

    @Test
    public void lastStagesTipDismissedStaysHiddenOnLaterVisits() {
        LastStage first = launch(LastStage.class);
        assertEquals(View.VISIBLE, panel(first));
        click(first, "Close");
        assertEquals(View.GONE, panel(first));
        assertEquals(View.GONE, panel(launch(LastStage.class)));
    }

    @Test
    public void rateMePopUpsTipDismissedStaysHiddenOnLaterVisits() {
        RateMePopUp first = launch(RateMePopUp.class);
        assertEquals(View.VISIBLE, panel(first));
        click(first, "Never show again");
        assertEquals(View.GONE, panel(first));
        assertEquals(View.GONE, panel(launch(RateMePopUp.class)));
    }
}
