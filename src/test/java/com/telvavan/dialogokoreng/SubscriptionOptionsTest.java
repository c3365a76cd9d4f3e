/*
 * Exercises the subscription screen: status text, prices, the two time-limited offers with their
 * stored expiries, score gates, purchase outcomes and the side buttons. The offer expiries are
 * stored under `expirePurchase1` and `expirePurchase2` and checked in whole hours. They are
 * renewed when missing or stale, and the button text switches from hours to days at two days.
 * Purchases go through the test BillingClient, and they store nothing when the flow is cancelled
 * or verification fails.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SubscriptionOptionsTest extends AppTest {

    private static Button button(SubscriptionOptions activity, String label) {
        // The unnamed buttons are siblings of the status text, so the search looks through that
        // parent's children for a Button whose text matches.
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.statusText).getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) return (Button) child;
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void firstVisitShowsStatusPricesAndNewOffersAndStoresTheirExpiry() {
        SubscriptionOptions activity = launch(SubscriptionOptions.class);

        assertEquals(activity.getString(R.string.updateNoDialogo), text(activity, R.id.statusText));
        assertEquals("$2.99\n/월", text(activity, R.id.payButton0));
        assertEquals("+\n$3.99\n/월", text(activity, R.id.payButton1));
        assertEquals("+\n$4.99\n/월", text(activity, R.id.payButton2));
        assertEquals("Special offer: $37.49", text(activity, R.id.payButton3));
        assertEquals("Limited offer: $24.99", text(activity, R.id.payButton4));
        assertEquals("$49.99", text(activity, R.id.payButton5));
        assertEquals(0L, stored("userStatus"));

        // New offers are stored ten and twenty days ahead, which reads as 239 and 479 hours once
        // the time between the write and this read is counted.
        assertEquals(239, hoursUntil(stored("expirePurchase1")));
        assertEquals(479, hoursUntil(stored("expirePurchase2")));
        assertTrue(hoursUntil(stored("timerPurchase")) <= 0);
    }

    @Test
    public void offerCountdownShowsHoursUnderTwoDaysAndDaysFromTwoDays() {
        // 47 hours 30 minutes is under two days, so it shows "47 hours". 49 hours shows "2 days".
        store("", "expirePurchase1", inMinutes(47 * 60 + 30), "expirePurchase2", inMinutes(49 * 60));
        SubscriptionOptions activity = launch(SubscriptionOptions.class);

        assertEquals("Offer ends in 47 hours: $37.49", text(activity, R.id.payButton3));
        assertEquals("Offer ends in 2 days: $24.99", text(activity, R.id.payButton4));
        assertTrue(activity.findViewById(R.id.payButton3).isEnabled());
        assertTrue(activity.findViewById(R.id.payButton4).isEnabled());

        // 9 days 30 minutes shows "9 days". 90 minutes shows "1 hours", with the hours rounded
        // down and the plural kept.
        store("", "expirePurchase1", inMinutes(9 * 24 * 60 + 30), "expirePurchase2", inMinutes(90));
        activity = launch(SubscriptionOptions.class);
        assertEquals("Offer ends in 9 days: $37.49", text(activity, R.id.payButton3));
        assertEquals("Offer ends in 1 hours: $24.99", text(activity, R.id.payButton4));
    }

    @Test
    public void expiredOffersAreDisabledAndStaleTimersRenewed() {
        // Offers whose expiry has already passed are shown disabled, while the plain price button
        // is unchanged.
        store("", "expirePurchase1", inMinutes(-1), "expirePurchase2", inMinutes(-60));
        SubscriptionOptions expired = launch(SubscriptionOptions.class);
        assertOffersExpired(expired);
        assertEquals("$49.99", text(expired, R.id.payButton5));

        // These expiries lie far in the past, and the screen replaces them with new ten- and
        // twenty-day expiries.
        store("", "expirePurchase1", "2020-11-02 10:00:00.000", "expirePurchase2", "2020-11-12 10:00:00.000");
        launch(SubscriptionOptions.class);
        assertEquals(239, hoursUntil(stored("expirePurchase1")));
        assertEquals(479, hoursUntil(stored("expirePurchase2")));
    }

    @Test
    public void subscriptionsNeedTheEarnedScoreElseShowTheMissingPoints() {
        // With 55 points the first plan reports 10 missing points, so its threshold is 65. From 64
        // it reports 1.
        store("", "earnedScore", 55);
        SubscriptionOptions activity = launch(SubscriptionOptions.class);

        activity.findViewById(R.id.payButton0).performClick();
        idle();
        assertEquals("10 " + activity.getString(R.string.you_need), ShadowToast.getTextOfLatestToast());

        // The second plan has no score gate here, so the click goes through to the purchase flow
        // and ends with the cancelled message.
        activity.findViewById(R.id.payButton1).performClick();
        idle();
        assertEquals(activity.getString(R.string.subMes9), ShadowToast.getTextOfLatestToast());

        store("", "earnedScore", 64);
        activity = launch(SubscriptionOptions.class);
        activity.findViewById(R.id.payButton0).performClick();
        idle();
        assertEquals("1 " + activity.getString(R.string.you_need), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchaseFlowWithoutPaymentEndsCancelled() {
        SubscriptionOptions activity = launch(SubscriptionOptions.class);
        // With no payment made, the flow ends with the cancelled message, and `userStatus` stays
        // 0.
        activity.findViewById(R.id.payButton5).performClick();
        idle();
        assertEquals(activity.getString(R.string.subMes9), ShadowToast.getTextOfLatestToast());
        assertEquals(0L, stored("userStatus"));
    }

    @Test
    public void aPurchaseThatFailsVerificationIsRefused() throws Exception {
        // The signature does not verify, so the screen shows subMes2, opens no dialog and stores
        // no order.
        BillingClient.addPurchaseForTest(BillingClient.SkuType.SUBS, new Purchase(
                "{\"orderId\":\"GPA.1\",\"purchaseToken\":\"token-1\",\"purchaseState\":1,\"acknowledged\":true}",
                "c2lnbmF0dXJl"));
        SubscriptionOptions activity = launch(SubscriptionOptions.class);

        assertEquals(activity.getString(R.string.subMes2), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(stored("orderId"));
    }

    @Test
    public void playPageBonusOptionAndClose() {
        SubscriptionOptions activity = launch(SubscriptionOptions.class);

        // Manage subscriptions opens the store's subscriptions page in a view intent.
        button(activity, "Manage subscriptions").performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions"), play.getData());

        // The bonus button opens BonusMain and passes its own view name as `selectedBonus`.
        activity.findViewById(R.id.bonusPackage3).performClick();
        Intent bonus = shadowOf(activity).getNextStartedActivity();
        assertEquals(BonusMain.class.getName(), bonus.getComponent().getClassName());
        assertEquals("bonusPackage3", bonus.getStringExtra("selectedBonus"));

        button(activity, "Close").performClick();
        assertTrue(activity.isFinishing());
    }
}
