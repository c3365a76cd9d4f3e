/*
 * Checks the TestBilling screen's labels and stored offer expiries. A first launch shows the
 * no-subscription status and the six pay buttons, which carry the prices StandInProducts gives and
 * store an expiry stamp for each of the two offers. Later launches take expiry stamps stored
 * beforehand and show each offer's remaining time: in whole hours, and in days for the second
 * offer once ten days or more are left. Stamps are written with store before launch and parsed
 * back with STAMP after it.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;

public class TestBillingTest extends AppTest {

    @Test
    public void showsNoSubscriptionPricesAndNewOffersWithStoredExpiry() {
        TestBilling activity = launch(TestBilling.class);

        assertEquals(activity.getString(R.string.updateNoDialogo), text(activity, R.id.statusText));
        assertEquals(0L, stored("userStatus"));
        // The three subscriptions on buttons 0 to 2 carry a per-month suffix, and the second and
        // third start with "+". The two offers are on buttons 3 and 4, and the permanent purchase
        // is on button 5.
        assertEquals("$2.99\n/월", text(activity, R.id.payButton0));
        assertEquals("+\n$3.99\n/월", text(activity, R.id.payButton1));
        assertEquals("+\n$4.99\n/월", text(activity, R.id.payButton2));
        assertEquals("Special offer: $37.49", text(activity, R.id.payButton3));
        assertEquals("Limited offer: $24.99", text(activity, R.id.payButton4));
        assertEquals("$49.99", text(activity, R.id.payButton5));

        LocalDateTime now = LocalDateTime.now();
        // The test expects just under ten and twenty days. now is read after launch, and toHours
        // truncates, so an expiry set 240 hours ahead at launch reads as 239 here.
        assertEquals(239, Duration.between(now, LocalDateTime.parse((String) stored("expirePurchase1"), STAMP)).toHours());
        assertEquals(479, Duration.between(now, LocalDateTime.parse((String) stored("expirePurchase2"), STAMP)).toHours());
    }

    @Test
    public void offersCountHoursAndTheSecondOfferDaysFromTenDays() {
        // 30 h 30 min shows as 30 hours, so part hours are dropped. 241 hours shows as 10 days,
        // while 239.5 hours, below 240, still shows in hours as 239.
        store("", "expirePurchase1", inMinutes(30 * 60 + 30), "expirePurchase2", inMinutes((240 + 1) * 60));
        TestBilling activity = launch(TestBilling.class);
        assertEquals("Offer ends in 30 hours: $37.49", text(activity, R.id.payButton3));
        assertEquals("Offer ends in 10 days: $24.99", text(activity, R.id.payButton4));
        assertTrue(activity.findViewById(R.id.payButton3).isEnabled());

        store("", "expirePurchase2", inMinutes((240 - 1) * 60 + 30));
        activity = launch(TestBilling.class);
        assertEquals("Offer ends in 239 hours: $24.99", text(activity, R.id.payButton4));
    }

    @Test
    public void expiredOffersAreDisabled() {
        // Both stamps are in the past, one by an hour and one by only a minute, so an offer that
        // has just lapsed also counts as expired.
        store("", "expirePurchase1", inMinutes(-60), "expirePurchase2", inMinutes(-1));
        TestBilling activity = launch(TestBilling.class);

        assertOffersExpired(activity);
    }
}
