/*
 * Shows the paid plans, Google Play subscriptions and one-time products, checks what the signed-in
 * user already owns, and records the result under databaseInfo/<uid> in the Firebase Realtime
 * Database. onCreate connects the BillingClient; on success loadSkuDetails fills the price labels
 * and the two timed offers, while owned subscriptions and in-app items pass through
 * processPurchases, which verifies, acknowledges and reports each one. Layout clicks call
 * payPurchase or paySubs, which map the view tag to a SKU and launch the billing flow. Play
 * answers through onPurchasesUpdated, which feeds the same processPurchases path. Acknowledgement
 * and offer-timer rewrites call recreate(), so a fresh instance repeats the whole query-and-render
 * sequence, and userStatus and purchaseType are shared by every step and written together.
 */
package com.telvavan.dialogokoreng;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * The activity registers itself as the billing client's PurchasesUpdatedListener, so every billing
 * flow it launches reports back through onPurchasesUpdated on this instance.
 */
public class SubscriptionOptions extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Buttons 0 to 2 show the subscription prices, 3 and 4 the two timed one-time offers, and 5
     * the remaining one-time product; the layout routes their clicks to paySubs or payPurchase
     * through their tags.
     */
    Button payButton0, payButton1, payButton2, payButton3, payButton4, payButton5;
    /**
     * Hidden in onCreate and never shown again in this class.
     */
    Button bonusPackageButton;

    /**
     * Receives the ownership messages set from the billing setup callback and from
     * processPurchases.
     */
    TextView statusText;
    // Analytics
    private FirebaseAnalytics analytics;

    // Billing
    private BillingClient billingClient;
    /**
     * Tags read from the clicked view are kept in fields so the reconnect callback in payPurchase
     * or paySubs can still use them after the new connection is set up.
     */
    String subsSku, inappSku;

    // Firebase variables
    DatabaseReference databaseRef;

    /**
     * Set to 1 by the subscription paths and 2 by the one-time paths, and reset to 0 when nothing
     * is owned or a purchase still waits for acknowledgement; always written to the database next
     * to userStatus.
     */
    int purchaseType;
    /**
     * Static, so the value is shared by every instance of the activity, including the one created
     * by recreate(); onCreate resets it to 0 before the owned purchases are queried again.
     */
    static int userStatus;
    /**
     * Taken from the last acknowledged purchase; the pending and unspecified branches write
     * whatever value is left here, which may still be null.
     */
    String orderId;
    /**
     * Start of the offer timer, formatted with the same "yyyy-MM-dd HH:mm:ss.SSS" pattern used to
     * parse the stored expiry stamps.
     */
    String timerPurchase;
    /**
     * Reference point for every countdown; it is set in onCreate and reset whenever the offer
     * timers are rewritten, so remaining time is measured from when the screen opened, not from
     * when the database answered.
     */
    LocalDateTime startTime;
    /**
     * Added with plusHours to build the two stored expiry stamps: 240 hours for the first offer
     * and 480 hours for the second.
     */
    int expireOffsetHours1, expireOffsetHours2;
    /**
     * Second thresholds compared with Duration.getSeconds(): 10 × 86400 = 864000, 20 × 86400 =
     * 1728000 and 2 × 86400 = 172800.
     */
    int tenDaysSeconds, twentyDaysSeconds, twoDaysSeconds;
    /**
     * Rebuilt on each countdown branch just before it is shown on a button.
     */
    String offerText;
    /**
     * Score read from the database; until that read arrives it stays 0, so only subscriptions with
     * no score requirement can be bought.
     */
    int earnedScore;

    // Variables. SKUs, lists of purchases and skuDetails.
    String selectedInappSku = null, selectedSubsSku = null;
    /**
     * Play product IDs; launchInappPurchase and launchSubsPurchase choose among them by the
     * clicked view's tag, and loadSkuDetails requests all of them at start.
     */
    String sku40;
    String sku20;
    String skuBase;
    String sku50;
    String sku25;
    String skuPermanent;
    List<Purchase> purchases;
    /**
     * Details keyed by product ID, filled as the two loadSkuDetails queries answer.
     */
    private Map<String, SkuDetails> subsDetails = new HashMap<>();
    private Map<String, SkuDetails> inappDetails = new HashMap<>();
    /**
     * Prices are appended in the order the billing library returns the details, and the buttons
     * read them by position, so index 0 of inappPrices is the price shown on payButton4, 1 on
     * payButton3 and 2 on payButton5.
     */
    List<String> subsPrices, inappPrices;

    // Acknowledge listener
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // Response code 0 is BillingResponseCode.OK; the recreated activity queries purchases
            // again and, now that the item is acknowledged, takes the thank-you path in
            // processPurchases.
            if (billingResult.getResponseCode() == 0) {
                userStatus = 1;
                // Restart in order to refresh contents.
                recreate();
            }
        }
    };

    /**
     * Wraps the text in a font tag for Html.fromHtml, for example colorize("Hi", "#b00020") gives
     * <font color=#b00020>Hi</font>.
     */
    private String colorize(String text, String color){
        String colorText = "<font color=" + color + ">" + text + "</font>";
        return colorText;
    }

    /**
     * The framework builds the activity with this no-argument constructor, so all constants and
     * empty lists are ready before onCreate and before any billing callback.
     */
    public SubscriptionOptions() {
        // 864000 = 10 × 24 × 3600, matching the 240-hour first-offer window; 1728000 and 172800
        // follow the same way for 20 days and 2 days.
        tenDaysSeconds = 864000; // 864000
        twentyDaysSeconds = 1728000; // 1728000
        twoDaysSeconds= 172800; // 172800

        // Offers dates constants
        expireOffsetHours1 = 10*24; // 10 days, in hours
        // 20 × 24 = 480 hours, the second offer's window.
        expireOffsetHours2 = 20*24; // 20 days, in hours

        // The first three are subscriptions and the last three one-time products, as grouped in
        // loadSkuDetails.
        sku40 = "dialogo_intelligent_emo_40";
        sku20 = "dialogo_intelligent_emo_20";
        skuBase = "dialogo_intelligent_emo";
        sku50 = "dialogo_intelligent_emo_50";
        sku25 = "dialogo_intelligent_emo_25";
        skuPermanent = "dialogo_intelligent_emo_permanent";

        // A recreated activity gets new lists, so prices never accumulate across recreations.
        inappPrices = new ArrayList<>();
        subsPrices = new ArrayList<>();
    }

    /**
     * Called by the billing library after a billing flow ends, whatever its result.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The activity is restarted before the result is handled, so its onCreate will query owned
        // purchases and redraw the screen independently of the branches below.
        super.recreate();
        // A successful flow passes its purchases straight to processPurchases; a null list is
        // ignored.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            // Process and verify each purchase.
            processPurchases(purchases);
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            // Already owned: query the owned subscriptions and process them.
            List<Purchase> ownedPurchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
            // On ITEM_ALREADY_OWNED only subscriptions are queried again, and their purchases go
            // through the same verification and acknowledgement path.
            if (ownedPurchases != null) {
                processPurchases(ownedPurchases);
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancelling only shows a message; no status is stored.
            Toast.makeText(getApplicationContext(),
                    getString(R.string.subMes9), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the clicked view's tag as the "selectedBonus" extra to BonusMain, which uses it to
     * pick the bonus.
     */
    public void onBonusOptionClick (View view) {
        String work = view.getTag().toString();
        Intent openOptionPayments = new Intent(getApplicationContext(), BonusMain.class);
        openOptionPayments.putExtra("selectedBonus", work);
        startActivity(openOptionPayments);
    }

    /**
     * Resets the status, wires the views, logs the open event, marks the timer start, then
     * connects to billing; all purchase checks and price loading happen in the connection
     * callback, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ThreeTen needs its time-zone data loaded before LocalDateTime.now() and the formatters
        // below are used.
        AndroidThreeTen.init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_options);

        // Starts from "nothing owned" each time, so a value left by an earlier instance cannot
        // show on this one before the queries finish.
        userStatus = 0;

        statusText = findViewById(R.id.statusText);
        payButton0 = findViewById(R.id.payButton0);
        payButton1 = findViewById(R.id.payButton1);
        payButton2 = findViewById(R.id.payButton2);
        payButton3 = findViewById(R.id.payButton3);
        payButton4 = findViewById(R.id.payButton4);
        payButton5 = findViewById(R.id.payButton5);
        bonusPackageButton = findViewById(R.id.bonusPackage3);
        // Hidden at start; nothing in this class makes it visible again.
        bonusPackageButton.setVisibility(View.GONE);

        // Analytics
        analytics = FirebaseAnalytics.getInstance(this);
        // Logs a single "open_Subscript_optin" event with value 1 each time the screen is created.
        Bundle bundle = new Bundle();
        bundle.putInt("open_Subscript_optin", 1);
        analytics.logEvent("open_Subscript_optin", bundle);

        // Start timer purchase
        startTime = LocalDateTime.now();
        // The same pattern is used for every stamp this class writes or parses, so writer and
        // parser must be changed together.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        timerPurchase = formatter.format(startTime);

        // Establish connection to Billing client.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases().setListener(this).build();
        // Connection is asynchronous; nothing depending on billing may run before
        // onBillingSetupFinished.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is BillingResponseCode.OK; on any other code the screen keeps its layout texts
                // and no status is written.
                if (billingResult.getResponseCode() == 0) {
                    // Load SKUs from Google Play, for available products.
                    loadSkuDetails();

                    Purchase.PurchasesResult subsQueryPurchases;
                    List<Purchase> subsQueryPurchasesList;
                    // "subs" is the value of BillingClient.SkuType.SUBS; any owned subscription
                    // marks the user as active with purchaseType 1.
                    subsQueryPurchases = billingClient.queryPurchases("subs");
                    if ((subsQueryPurchasesList = subsQueryPurchases.getPurchasesList()) != null
                            && subsQueryPurchasesList.size() > 0) {

                        userStatus = 1;
                        purchaseType = 1;
                        statusText.setText(R.string.subUpdateOnPurchase);

                        // Process and verify each purchase.
                        processPurchases(subsQueryPurchasesList);

                    }
                    else {
                        // No subscription owned; the in-app query below may still overwrite this
                        // message.
                        statusText.setText(R.string.updateNoDialogo);
                    }

                    Purchase.PurchasesResult inAppQueryPurchases;
                    List<Purchase> inAppQueryPurchasesList;
                    // Runs after the subscription query, so an owned one-time product overrides
                    // purchaseType to 2 and wins the status message.
                    inAppQueryPurchases = billingClient.queryPurchases("inapp");
                    if ((inAppQueryPurchasesList = inAppQueryPurchases.getPurchasesList()) != null
                            && inAppQueryPurchasesList.size() > 0) {

                        if (inAppQueryPurchasesList.size() > 0) {
                            userStatus = 1;
                            purchaseType = 2;
                            statusText.setText(R.string.subUpdateOnPurchase);

                            // Process and verify each purchase.
                            processPurchases(inAppQueryPurchasesList);
                        }

                    }
                    else if( inAppQueryPurchasesList == null && inAppQueryPurchasesList.size() == 0
                            || subsQueryPurchasesList == null && subsQueryPurchasesList.size() == 0) {
                        userStatus = 0;
                        purchaseType = 0;
                        statusText.setText(R.string.updateNoDialogo);
                    }
                    // Update Firebase status
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        // The combined result of both queries is written for signed-in users only;
                        // anonymous users keep their status on screen alone.
                        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        DatabaseReference statusRef = FirebaseDatabase.getInstance().getReference()
                                .child("databaseInfo").child(userId);

                        // Write status to the database
                        Map<String, Object> notesMap = new HashMap<>();
                        notesMap.put("purchaseType", purchaseType);
                        notesMap.put("userStatus", userStatus);
                        // updateChildren changes only these two keys and leaves the timer, order
                        // and score keys of the same node untouched.
                        statusRef.updateChildren(notesMap);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Handles each purchase by state: purchased ones are verified, then acknowledged or reported
     * as active, pending ones are reported right away, and unspecified ones show an error; every
     * reporting branch writes purchaseType, orderId and userStatus to the user's node.
     */
    private void processPurchases(List<Purchase> purchasesResult) {

        for (Purchase purchase : purchasesResult) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // The signature check runs on the raw JSON and signature from Play before any
                // entitlement is granted.
                if (!verifyPurchaseSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    // Invalid purchase
                    // show error to user
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.subMes2), Toast.LENGTH_SHORT).show();
                    // Stops the whole loop, so purchases after the first invalid one are not
                    // processed in this call.
                    return;
                }
                // else ok to proceed
                // Grant entitlement to the user.
                if (!purchase.isAcknowledged()) {
                    // Play requires acknowledgement of new purchases; the entitlement is granted
                    // later, when acknowledgeListener recreates the activity and the purchase
                    // comes back already acknowledged.
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                    // Until the acknowledgement succeeds the user is kept inactive in memory.
                    userStatus = 0;
                    purchaseType = 0;
                } else {

                    // Only acknowledged purchases reach this branch, so the order ID stored below
                    // belongs to a completed purchase.
                    userStatus = 1;
                    orderId = purchase.getOrderId();

                    statusText.setText(R.string.subMes6);

                    // One thank-you dialog is built per acknowledged purchase, so two owned items
                    // show two dialogs.
                    AlertDialog alertDialogThanks = new AlertDialog.Builder(new ContextThemeWrapper(this,
                            R.style.AlertDialogCustom)).create();
                    alertDialogThanks.setTitle(getString(R.string.your_status));
                    alertDialogThanks.setMessage(getString(R.string.subMes6));
                    alertDialogThanks.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    // The animation is set on the window attributes before show(), which is when
                    // they take effect.
                    Window window = alertDialogThanks.getWindow();
                    window.getAttributes().windowAnimations = R.style.slideDialogAnimation;
                    alertDialogThanks.show();

                    // The write uses purchaseType as set by the caller: 1 after the subscription
                    // query, 2 after the in-app query or a one-time click.
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                        // Get Logged user ID.
                        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

                        // New Real time database.
                        DatabaseReference statusRef = FirebaseDatabase.getInstance().getReference()
                                .child("databaseInfo").child(userId);
                        // Write status to the database
                        Map<String, Object> notesMap = new HashMap<>();
                        notesMap.put("purchaseType", purchaseType);
                        notesMap.put("orderId", orderId);
                        notesMap.put("userStatus", userStatus);
                        statusRef.updateChildren(notesMap);
                    }
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // A pending payment already counts as active here, and that status is written to
                // the database.
                Toast.makeText(getApplicationContext(),
                        getString(R.string.subMes7), Toast.LENGTH_SHORT).show();
                userStatus = 1;
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    DatabaseReference statusRef = FirebaseDatabase.getInstance().getReference()
                            .child("databaseInfo").child(userId);

                    // Write status to the database
                    Map<String, Object> notesMap = new HashMap<>();
                    notesMap.put("purchaseType", purchaseType);
                    notesMap.put("orderId", orderId);
                    notesMap.put("userStatus", userStatus);
                    statusRef.updateChildren(notesMap);
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                userStatus = 0;
                statusText.setText(R.string.subMes8);
                // The unspecified state shows the error both in statusText and as a toast.
                Toast.makeText(getApplicationContext(),
                        getString(R.string.subMes8), Toast.LENGTH_SHORT).show();
                userStatus = 1;
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    DatabaseReference statusRef = FirebaseDatabase.getInstance().getReference()
                            .child("databaseInfo").child(userId);

                    // Write status to the database
                    Map<String, Object> notesMap = new HashMap<>();
                    notesMap.put("purchaseType", purchaseType);
                    notesMap.put("orderId", orderId);
                    notesMap.put("userStatus", userStatus);
                    statusRef.updateChildren(notesMap);
                }
            }
        }
    }

    /**
     * Requests details for all six products in two async queries; the in-app callback also drives
     * the offer countdowns and the score read, and the subscription callback fills the three
     * monthly labels.
     */
    private void loadSkuDetails() {

        // Order here follows the fields' grouping: one-time products first, then subscriptions.
        List<String> inappSkuList = new ArrayList<>();
        inappSkuList.add(sku50);
        inappSkuList.add(sku25);
        inappSkuList.add(skuPermanent);
        List<String> subsSkuList = new ArrayList<>();
        subsSkuList.add(sku40);
        subsSkuList.add(sku20);
        subsSkuList.add(skuBase);

        //inApp
        SkuDetailsParams.Builder inappParams = SkuDetailsParams.newBuilder();
        inappParams.setSkusList(inappSkuList).setType(BillingClient.SkuType.INAPP);

        // Runs on its own schedule, independent of the subscription query below, so either
        // callback may finish first.
        billingClient.querySkuDetailsAsync(inappParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Fills inappPrices before the database listeners are registered, so the
                    // countdown code can read the prices by index.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        inappDetails.put(skuDetails.getSku(), skuDetails);
                        inappPrices.add(skuDetails.getPrice());

                    }
                    // Access Firebase Realtime database
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                        // Get Logged user ID.
                        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

                        // New Real time database.
                        databaseRef = FirebaseDatabase.getInstance().getReference()
                                .child("databaseInfo").child(userId);

                        // Rebuild the offer timer when the stored first offer date is one of the listed days.
                        databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                          @Override
                                          public void onDataChange(DataSnapshot dataSnapshot) {

                                              // First single-value read: when both expiry stamps
                                              // exist and the first one falls on one of the listed
                                              // days, both timers are restarted from now and the
                                              // activity is recreated.
                                              String offerTime = null;

                                              if (dataSnapshot.hasChild("expirePurchase1")
                                                      && dataSnapshot.hasChild("expirePurchase2")) {
                                                  // The value is read as a String because it was
                                                  // written by formatter.format.
                                                  offerTime = (String) dataSnapshot.child("expirePurchase1").getValue();

                                                  // A plain substring test on the stored stamp, so
                                                  // only the day part of the "yyyy-MM-dd HH:mm:ss.SSS"
                                                  // value matters.
                                                  if (offerTime.contains("2020-10-28")
                                                              || offerTime.contains("2020-10-29")
                                                              || offerTime.contains("2020-10-30")
                                                              || offerTime.contains("2020-10-31")
                                                              || offerTime.contains("2020-11-01")
                                                              || offerTime.contains("2020-11-02")
                                                              || offerTime.contains("2020-11-03")
                                                              || offerTime.contains("2020-11-04")
                                                              || offerTime.contains("2020-11-05")
                                                              || offerTime.contains("2020-11-06")
                                                              || offerTime.contains("2020-11-07")
                                                              || offerTime.contains("2020-11-08")
                                                              || offerTime.contains("2020-11-09")
                                                              || offerTime.contains("2020-11-10")
                                                              || offerTime.contains("2020-11-11"))
                                                  {

                                                      // Restarting from now gives a fresh 240-hour and
                                                      // 480-hour window for the two offers.
                                                      startTime = LocalDateTime.now();
                                                      LocalDateTime future1 = LocalDateTime.now().plusHours(expireOffsetHours1);
                                                      LocalDateTime future2 = LocalDateTime.now().plusHours(expireOffsetHours2);
                                                      DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                                      timerPurchase = formatter.format(startTime);
                                                      String expirePurchase1 = formatter.format(future1);
                                                      String expirePurchase2 = formatter.format(future2);

                                                      // Store the timer start and the expiry of both offers: ten days for the first offer and 20 days for the 2nd.
                                                      Map<String, Object> notesStatus = new HashMap<>();
                                                      notesStatus.put("timerPurchase", timerPurchase);
                                                      notesStatus.put("expirePurchase1", expirePurchase1);
                                                      notesStatus.put("expirePurchase2", expirePurchase2);
                                                      databaseRef.updateChildren(notesStatus);
                                                      // The recreated instance reads the new stamps and
                                                      // redraws both offer buttons from them.
                                                      recreate();
                                                  }
                                              }
                                          }
                                          @Override
                                          public void onCancelled(DatabaseError databaseError) {
                                          }
                                      });

                        // Show the remaining time of both offers on their buttons.
                        databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // Second single-value read: renders both offer buttons from the
                                // stored expiry stamps, or starts the timers if they were never
                                // written, then loads earnedScore.
                                if (dataSnapshot.hasChild("expirePurchase1")
                                        && dataSnapshot.hasChild("expirePurchase2")) {
                                    String expireStamp1 = (String) dataSnapshot.child("expirePurchase1").getValue();
                                    String expireStamp2 = (String) dataSnapshot.child("expirePurchase2").getValue();
                                    // Must match the pattern used when the stamps were written, or
                                    // LocalDateTime.parse throws a DateTimeParseException.
                                    DateTimeFormatter formatDecode = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

                                    // Remaining time of each offer.
                                    LocalDateTime expires1 = LocalDateTime.parse(expireStamp1, formatDecode);
                                    LocalDateTime expires2 = LocalDateTime.parse(expireStamp2, formatDecode);
                                    // Measured from startTime, so a negative result means the
                                    // offer expired before this screen opened.
                                    Duration diff1 = Duration.between(startTime, expires1);
                                    Duration diff2 = Duration.between(startTime, expires2);
                                    // An expired second offer is disabled and greyed, with its
                                    // price (inappPrices index 0) still shown.
                                    if (diff2.getSeconds() < 0) { // Has expired.
                                        payButton4.setEnabled(false);
                                        String offerExpired = colorize(getString(R.string.offerExpired), "#ACACAA");
                                        payButton4.setText(Html.fromHtml(offerExpired + "\n\n" + inappPrices.get(0)));
                                        payButton4.setBackgroundColor(getResources().getColor(R.color.stage1));
                                        payButton4.setBackgroundResource(R.drawable.border_thick_grey);
                                    }
                                    else if (diff2.getSeconds() < twoDaysSeconds) { // Shows timer hours.
                                        // Under two days the count is in whole hours; for example
                                        // 100000 seconds left gives toHours() = 27.
                                        long hours = Duration.between(startTime, expires2).toHours();
                                        // Both branches build the same red hour text.
                                        if (hours == 1 || hours == 21 || hours == 31 ){
                                            offerText = colorize(getString(R.string.offerExpires1)
                                                            + " " + String.valueOf(hours) + " " + getString(R.string.offerExpiresHours),
                                                    "#b00020");
                                        } else {
                                            offerText = colorize(getString(R.string.offerExpires1)
                                                            + " " + String.valueOf(hours) + " " + getString(R.string.offerExpiresHours),
                                                    "#b00020");
                                        }
                                        payButton4.setEnabled(true);
                                        payButton4.setText(Html.fromHtml(offerText + inappPrices.get(0)));

                                    }
                                    else if (diff2.getSeconds() < twentyDaysSeconds && diff2.getSeconds() > twoDaysSeconds) { //  Shows timer days.
                                        // Between two and twenty days the count is in whole days;
                                        // for example 500000 seconds gives toDays() = 5, and
                                        // exactly 172800 seconds matches none of these branches,
                                        // so the button keeps its layout text.
                                        payButton4.setEnabled(true);
                                        // toDays() truncates, so 2 days and 23 hours shows as 2.
                                        long days = Duration.between(startTime, expires2).toDays();
                                        if (days == 1){
                                            offerText = colorize(getString(R.string.offerExpires1)
                                                            + " " + String.valueOf(days) + " " + getString(R.string.offerExpiresDays),
                                                    "#7ea703");
                                        } else {
                                            offerText = colorize(getString(R.string.offerExpires1)
                                                            + " " + String.valueOf(days) + " " + getString(R.string.offerExpiresDays),
                                                    "#7ea703");
                                        }
                                        payButton4.setText(Html.fromHtml(offerText + inappPrices.get(0)));

                                    }

                                    // First offer.
                                    if (diff1.getSeconds() < 0){
                                        // Same expiry handling as the second offer, but for
                                        // payButton3 and the price at index 1.
                                        String offerExpired = colorize(getString(R.string.offerExpired), "#ACACAA");
                                        payButton3.setText(Html.fromHtml(offerExpired + "\n\n" + inappPrices.get(1)));
                                        payButton3.setBackgroundColor(getResources().getColor(R.color.stage1));
                                        payButton3.setBackgroundResource(R.drawable.border_thick_grey);
                                        payButton3.setEnabled(false);
                                    }
                                    else if (diff1.getSeconds() < twoDaysSeconds){ // Shows timer hours.
                                        // Same hour countdown as the second offer; for example
                                        // 3600 seconds left gives 1 hour.
                                        long hours = Duration.between(startTime, expires1).toHours();
                                        if (hours == 1 || hours == 21 || hours == 31 ){
                                            offerText = colorize(getString(R.string.offerExpires1)
                                                            + " " + String.valueOf(hours) + " " + getString(R.string.offerExpiresHours),
                                                    "#b00020");
                                        } else {
                                            offerText = colorize(getString(R.string.offerExpires1)
                                                            + " " + String.valueOf(hours) + " " + getString(R.string.offerExpiresHours),
                                                    "#b00020");
                                        }
                                        payButton3.setEnabled(true);
                                        payButton3.setText(Html.fromHtml(offerText + inappPrices.get(1)));
                                    }
                                    else if (diff1.getSeconds() < tenDaysSeconds && diff1.getSeconds() > twoDaysSeconds){ //  Shows timer days.
                                        // Uses the ten-day window instead of twenty, matching the
                                        // 240-hour expiry of the first offer.
                                        payButton3.setEnabled(true);
                                        long days = Duration.between(startTime, expires1).toDays();
                                        if (days == 1){
                                            offerText = colorize(getString(R.string.offerExpires1)
                                                            + " " + String.valueOf(days) + " " + getString(R.string.offerExpiresDays),
                                                    "#7ea703");
                                        } else {
                                            offerText = colorize(getString(R.string.offerExpires1)
                                                            + " " + String.valueOf(days) + " " + getString(R.string.offerExpiresDays),
                                                    "#7ea703");
                                        }
                                        payButton3.setText(Html.fromHtml(offerText + inappPrices.get(1)));
                                    }
                                }
                                else { // New offers not seen yet.
                                    // No stored stamps yet: both offers are shown as new and their
                                    // timers are started from now and saved.
                                    payButton3.setEnabled(true);
                                    payButton4.setEnabled(true);
                                    String offerExpiresLast1 = colorize(getString(R.string.offerExpires3), "#ff8800");
                                    payButton3.setText(Html.fromHtml(offerExpiresLast1 + inappPrices.get(1)));
                                    String offerExpiresLast2 = colorize(getString(R.string.offerExpires4), "#ff8800");
                                    payButton4.setText(Html.fromHtml(offerExpiresLast2 + inappPrices.get(0)));

                                    // Written with the same offsets and pattern as the restart
                                    // path above, so both paths produce stamps the parser reads.
                                    startTime = LocalDateTime.now();
                                    LocalDateTime future1 = LocalDateTime.now().plusHours(expireOffsetHours1);
                                    LocalDateTime future2 = LocalDateTime.now().plusHours(expireOffsetHours2);
                                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                    timerPurchase = formatter.format(startTime);
                                    String expirePurchase1 = formatter.format(future1);
                                    String expirePurchase2 = formatter.format(future2);

                                    // Store the timer start and the expiry of both offers: ten days for the first offer and 20 days for the 2nd.
                                    Map<String, Object> notesStatus = new HashMap<>();
                                    notesStatus.put("timerPurchase", timerPurchase);
                                    notesStatus.put("expirePurchase1", expirePurchase1);
                                    notesStatus.put("expirePurchase2", expirePurchase2);
                                    // No recreate here, since the buttons were already filled with
                                    // their new-offer texts above.
                                    databaseRef.updateChildren(notesStatus);
                                }

                                // Read the earned score.
                                if (dataSnapshot.hasChild("earnedScore")) {
                                    // The realtime database returns whole numbers as Long, so the
                                    // value is unboxed to long before narrowing to int.
                                    long earned = (long) dataSnapshot.child("earnedScore").getValue();
                                    earnedScore = (int) earned;
                                } else {
                                    earnedScore = 0;
                                }
                            }
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }
                    // Set even for signed-out users, since it needs only the third in-app price,
                    // not the database.
                    payButton5.setText(inappPrices.get(2));
                }
            }
        });

        // Subs
        SkuDetailsParams.Builder subsParams = SkuDetailsParams.newBuilder();
        // The three monthly subscriptions are queried with SkuType.SUBS.
        subsParams.setSkusList(subsSkuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(subsParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        subsDetails.put(skuDetails.getSku(), skuDetails);
                        subsPrices.add(skuDetails.getPrice());
                    }
                    // Button 0 shows the first returned price and buttons 1 and 2 the next two,
                    // each followed by the same per-month suffix.
                    payButton0.setText(subsPrices.get(0) + "\n/\uC6D4");
                    payButton1.setText("+\n" + subsPrices.get(1) + "\n/\uC6D4");
                    payButton2.setText("+\n" + subsPrices.get(2) + "\n/\uC6D4");
                }
            }
        });
    }

    /**
     * Make a one-time purchase of managed item on Play.
     * The item to buy is read from the view's tag.
     */
    public void payPurchase(View view) {

        // Marks the next purchase as one-time before the flow starts, so processPurchases writes
        // purchaseType 2.
        purchaseType = 2;
        inappSku = view.getTag().toString();

        // Reuses the live connection; otherwise a new client is built and the purchase starts only
        // after setup succeeds.
        if (billingClient.isReady()) {
            launchInappPurchase(inappSku);
        } else {
            // The new client replaces the field, so later calls and processPurchases use it too.
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        launchInappPurchase(inappSku);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.subMes2) + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Maps the view tag to a one-time product and launches the Play flow once its details come
     * back; an unknown tag keeps the earlier selectedInappSku, which is null before any valid
     * click.
     */
    private void launchInappPurchase(String userTag) {
        if (userTag.equals("perm50")) {
            selectedInappSku = sku50;
        } else if (userTag.equals("perm25")) {
            selectedInappSku = sku25;
        } else if (userTag.equals("perm")) {
            selectedInappSku = skuPermanent;
        }
        // Details are fetched again for the single product because launchBillingFlow needs a
        // SkuDetails object.
        List<String> inappSkuList = new ArrayList<>();
        inappSkuList.add(selectedInappSku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(inappSkuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // An empty list means Play does not know the product, so the user gets the
                    // not-available message instead of a flow.
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0)).build();
                        billingClient.launchBillingFlow(SubscriptionOptions.this, flowParams);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.subMes3), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.subMes2) + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * Make a purchase of managed subscription on Play.
     * The subscription to buy is read from the view's tag.
     */
    public void paySubs(View view) {

        // Marks the next purchase as a subscription before the flow starts.
        purchaseType = 1;
        subsSku = view.getTag().toString();

        // Same reconnect pattern as payPurchase, using the subsSku field in the callback.
        if (billingClient.isReady()) {
            launchSubsPurchase(subsSku);
        } else {
            // Rebuilds the billing client and connects again.
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases().setListener(this).build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        launchSubsPurchase(subsSku);
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.subMes2) + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Maps the tag to a subscription and a minimum score, then launches the Play flow only when
     * the user's earnedScore is high enough and the device supports subscriptions; otherwise it
     * shows a toast with the reason.
     */
    private void launchSubsPurchase(String userTag) {

        int requirements = 0;
        Toast toast;

        // "month" needs no score, "month20" needs 55 and "month40" needs 65; an unknown tag keeps
        // the earlier selectedSubsSku and a requirement of 0.
        if (userTag.equals("month")) {
            selectedSubsSku = skuBase;
            requirements = 0;
        } else if (userTag.equals("month20")) {
            selectedSubsSku = sku20;
            requirements = 55;
        } else if (userTag.equals("month40")) {
            selectedSubsSku = sku40;
            requirements = 65;
        }

        // earnedScore > requirements - 1 is the same as earnedScore >= requirements; for "month20"
        // a score of 55 passes and 54 fails.
        if (earnedScore > (requirements - 1)) {

            List<String> skuList = new ArrayList<>();
            skuList.add(selectedSubsSku);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            // Accessing to verify if subs supported.
            int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();

            // Subscriptions can be unsupported on some Play installs, and then no details query is
            // made.
            if (responseCode == BillingClient.BillingResponseCode.OK) {

                // Like launchInappPurchase, the flow needs fresh SkuDetails for the single chosen
                // product.
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        Toast toast;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0)).build();
                                billingClient.launchBillingFlow(SubscriptionOptions.this, flowParams);
                            } else {
                                toast = Toast.makeText(getApplicationContext(),
                                        getString(R.string.subMes3), Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        } else {
                            toast = Toast.makeText(getApplicationContext(),
                                    getString(R.string.subMes2) + billingResult.getDebugMessage(), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
                // The async callback shows its own toasts, so the shared toast.show() at the end
                // must be skipped on this path.
                return;

            } else {
                // Created here and shown by the shared toast.show() below.
                toast = Toast.makeText(getApplicationContext(),
                        getString(R.string.subMes4), Toast.LENGTH_SHORT);
            }

        } else {
            // Shows how many points are missing; for example month40 with a score of 50 shows 65 -
            // 50 = 15 before the you_need text.
            toast = Toast.makeText(SubscriptionOptions.this, (requirements - earnedScore)+ " " +
                    getString(R.string.you_need), Toast.LENGTH_SHORT);
            View view = toast.getView(); // null for a text toast from target SDK 30 on
            if (view != null) {
                view.setBackgroundResource(R.drawable.bott_round_1);
                TextView textView = view.findViewById(android.R.id.message);
                textView.setTextColor(getResources().getColor(R.color.GreenText));
            }
            // Centres the toast horizontally; the styling above applies only when the system still
            // returns a view.
            toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        // Every path that does not return above assigns toast first, so it is never shown unset.
        toast.show();
    }

    /**
     * Returns false on IOException, so processPurchases treats any verifier error the same as a
     * bad signature.
     */
    private boolean verifyPurchaseSignature(String signedData, String signature) {

        try {
            // Checks the purchase JSON against its signature with the given Base64 public key
            // string.
            return SignatureVerifier.verifySignedData("YOUR_BASE64_ENCODED_PUBLIC_KEY",
                    signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens the Play subscription management page with ACTION_VIEW, so the user can cancel or
     * change a plan there.
     */
    public void openPlaystore (View view) {

        // Opens the subscription management page of Google Play.
        Intent PlayIntent = new Intent(Intent.ACTION_VIEW);
        PlayIntent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
        startActivity(PlayIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection; the null check covers an activity destroyed before
        // onCreate built the client, and a recreated activity builds its own.
        if (billingClient != null) billingClient.endConnection();
    }

    /**
     * Bound from the layout; closing only finishes this activity and leaves stored status as it
     * is.
     */
    public void closeSubscription(View view) {
        finish();
    }
}
