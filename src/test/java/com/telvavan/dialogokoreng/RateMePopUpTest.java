/*
 * Exercises the rate-me pop-up. Depending on the selected dialog, the stored progress and the paid
 * status, the pop-up shows a quote, a stage-end text or a subscription offer. Its main button
 * either rates, shares or opens the subscription screen. Rating opens the store app intent, falls
 * back to the web store page when that intent can't be started, and records in the preferences
 * that the user has rated, which turns the next click into a share.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class RateMePopUpTest extends AppTest {

    /**
     * The app's page in the store app and on the web. The web address is also the one appended to
     * the share text.
     */
    private static final String STORE = "market://details?id=com.telvavan.dialogokoreng";
    private static final String WEB = "https://play.google.com/store/apps/details?id=com.telvavan.dialogokoreng";

    private static RateMePopUp launch(int dialog) {
        SpeakitDialogs.selectedDialog = dialog;
        return launch(RateMePopUp.class);
    }

    @Test
    public void showsTheDialogsQuoteOrItsStageEndText() {
        // Dialog 1 shows its quote text together with the rate button and the rate request.
        RateMePopUp quote = launch(1);
        assertEquals(quote.getString(R.string.explain46), text(quote, R.id.PopUpContent));
        assertEquals(quote.getString(R.string.rateItBut1), text(quote, R.id.shareResults));
        assertEquals(quote.getString(R.string.rateRequest), text(quote, R.id.rateRequest));

        // Dialog 15 shows the stage-end text instead of a quote.
        RateMePopUp levelEnd = launch(15);
        assertEquals(levelEnd.getString(R.string.rateIt3StageEnd), text(levelEnd, R.id.PopUpContent));
    }

    @Test
    public void rateOpensTheStorePageThenShareSendsTheLevelsText() {
        // The level index is static state, so it is set before the launch.
        Levels.levelIndex = 2;
        RateMePopUp activity = launch(9);
        Button share = activity.findViewById(R.id.shareResults);

        share.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(STORE), store.getData());
        // The stored value equals its own key, and both the label change and the switch to sharing
        // follow from it being present.
        assertEquals("ratedAlreadyString", prefs(activity).getString("ratedAlreadyString", ""));

        // Once rated, the same button sends a chooser that wraps a plain send intent carrying
        // share2, a space and the web address.
        share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share2) + " " + WEB, send.getStringExtra(Intent.EXTRA_TEXT));

        // Once rated, the screen offers sharing from the start.
        RateMePopUp again = launch(9);
        assertEquals(again.getString(R.string.rateItShare), text(again, R.id.shareResults));
        assertEquals(again.getString(R.string.rateItShareText), text(again, R.id.rateRequest));
    }

    @Test
    public void rateOpensTheWebPageWhenNoStoreAppIsInstalled() {
        RateMePopUp activity = launch(1);
        // With activity checking on, Robolectric only starts intents that something resolves. Only
        // the web address is given a resolver here, so the store intent fails and the click must
        // fall back to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);

        activity.findViewById(R.id.shareResults).performClick();

        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(WEB), web.getData());
    }

    @Test
    public void afterDialogThreeAnUnpaidUserIsOfferedSubscriptionsWithAnExpiry() {
        // A stored `cateState` of 5 for dialog 3, with no paid status stored, makes the pop-up
        // show the subscription offer layout.
        store("newDia3", "cateState", 5);
        RateMePopUp offer = launch(3);
        assertEquals(View.VISIBLE, offer.findViewById(R.id.descriptionLayout).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.textLayout).getVisibility());
        assertEquals(offer.getString(R.string.explain71), text(offer, R.id.PopUpContent));
        assertEquals(offer.getString(R.string.chooseBut), text(offer, R.id.shareResults));
        assertEquals(offer.getString(R.string.сhooseText), text(offer, R.id.rateRequest));

        offer.findViewById(R.id.shareResults).performClick();
        // `idle()` lets the click's stored writes complete before `expirePurchase1` is read.
        idle();
        assertEquals("SubscriptionOptions", nextScreen(offer));
        LocalDateTime expiry = LocalDateTime.parse((String) stored("expirePurchase1"),
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
        long hoursLeft = Duration.between(LocalDateTime.now(), expiry).toHours();
        // The offer is stored about ten days ahead. The test accepts 239 or 240 hours, because
        // whole hours are counted and time passes between the write and this read.
        assertTrue("hours left: " + hoursLeft, hoursLeft >= 239 && hoursLeft <= 240);

        // A paying user gets the quote and the rate/share choice instead.
        store("", "userStatus", 1);
        RateMePopUp paid = launch(3);
        assertEquals(View.VISIBLE, paid.findViewById(R.id.textLayout).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.descriptionLayout).getVisibility());
        assertEquals(paid.getString(R.string.explain32), text(paid, R.id.PopUpContent));
        paid.findViewById(R.id.shareResults).performClick();
        assertEquals(Uri.parse(STORE), shadowOf(paid).getNextStartedActivity().getData());
    }

    @Test
    public void laterReturnsToTheDialogList() {
        RateMePopUp activity = launch(0);
        // The second button closes the pop-up and goes back to the dialog list.
        activity.findViewById(R.id.rateItBut2).performClick();
        assertEquals("SpeakitDialogs", nextScreen(activity));
    }
}
