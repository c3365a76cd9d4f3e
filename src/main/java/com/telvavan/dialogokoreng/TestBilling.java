/*
 * Shows the app's paid options on one screen, loads their prices from the Play Billing library
 * onto buttons, and starts a purchase or subscription when a button is tapped. onCreate connects
 * the billing client. Once setup succeeds, querySkuDetails fills the price lists and buttons, and
 * already owned purchases go through handlePurchases. Two in-app offers have per-user deadlines
 * kept in the Firebase Realtime Database under databaseInfo/<uid>; these decide whether those
 * buttons are enabled and what countdown they show. Every purchase result comes back through
 * onPurchasesUpdated to handlePurchases, which verifies, acknowledges and records it, updating the
 * static subscriptionStatus and the stored userStatus.
 */
package com.telvavan.dialogokoreng;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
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
 * Registered as the billing client's listener by setListener(this) in onCreate, payPurchase and
 * paySubs, so the result of every billing flow launched here arrives in onPurchasesUpdated.
 */
public class TestBilling extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Holds the purchase state text; handlePurchases and the setup callback both overwrite it, and
     * the later write wins.
     */
    TextView statusView;
    /**
     * Text form of currentTime in the yyyy-MM-dd HH:mm:ss.SSS pattern; it is stored as
     * timerPurchase only when a user's offer deadlines are first created.
     */
    String timerPurchase;

    /**
     * Tag of the last tapped in-app button, kept in a field so the connection callback in
     * payPurchase can still read it after a reconnect.
     */
    String payTag;
    /**
     * Set in querySkuDetails to the signed-in user's databaseInfo node, and reused by its snapshot
     * listener to write new deadlines.
     */
    DatabaseReference databaseRef;
    String subsTag;
    Button subsButton0, subsButton1, subsButton2, offerButtonSecond, offerButtonFirst, permanentButton ;
    List<Purchase> purchases;
    /**
     * Replaced by a new client in payPurchase and paySubs when not ready; onDestroy ends whichever
     * client the field holds last.
     */
    private BillingClient billingClient;
     /**
      * Example: 10 * 24 * 3600 = 864000 seconds, so an offer with less than ten days left shows
      * its remaining time in hours instead of days.
      */
     int expireThreshold = 10 * 24 * 3600; // seconds
     /**
      * 10 * 24 = 240 hours: expirePurchase1 is set this far after the user's first visit.
      */
     int firstExpireOffset = 10 * 24; // hours
     /**
      * 20 * 24 = 480 hours: expirePurchase2 lands ten days after expirePurchase1.
      */
     int secondExpireOffset = 20 * 24; // hours

    /**
     * Holds prices, not product ids, appended in the order the in-app detail query returns them;
     * indexes 0, 1 and 2 label offerButtonFirst, offerButtonSecond and permanentButton.
     */
    List<String> inAppSkus = new ArrayList<>();
    /**
     * Subscription prices in returned order; indexes 0 to 2 label subsButton0 to subsButton2.
     */
    List<String> subsSkus = new ArrayList<>();
    /**
     * Details keyed by product id, filled by querySkuDetails; the launch methods run their own
     * queries and do not read these maps.
     */
    private Map<String, SkuDetails> subsDetailsBySku = new HashMap<>();
    private Map<String, SkuDetails> inAppDetailsBySku = new HashMap<>();
    /**
     * Static, so every instance of this activity shares one value. The code writes only 0 and 1.
     * It sets 1 once a purchase is acknowledged, or whenever the setup callback finds any
     * purchase.
     */
    static int subscriptionStatus ;
    /**
     * Order id of the last acknowledged purchase seen by handlePurchases, written to the database
     * together with userStatus.
     */
    String orderId;
    /**
     * Product id chosen from the tapped button's tag; an unrecognised tag leaves the value from
     * the previous call, which is null before any call.
     */
    String permSku = null;
    String monthSku = null;
    /**
     * Reference point for the offer countdowns; set in onCreate and reset when a user's deadlines
     * are first created.
     */
    LocalDateTime currentTime;
    /**
     * Runs after acknowledgePurchase completes. Response code 0 means success, and only then is
     * the status raised to 1; nothing is written to the database here.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if(billingResult.getResponseCode() == 0){
                subscriptionStatus = 1;
            }
        }
    };


    /**
     * Wraps text in a font element for Html.fromHtml, inserting both values as is; e.g.
     * colorText("x", "#ff8800") returns <font color=#ff8800>x</font>.
     */
    private String colorText(String text, String color){
        return "<font color="+ color + ">" + text + "</font>";
    }
    /**
     * Handles purchases in list order, by state. A purchased item must pass verifySignature. An
     * unacknowledged one is acknowledged and counted as status 0 until acknowledgeListener reports
     * success. An acknowledged one sets status 1, keeps its order id and, for a signed-in user,
     * writes orderId and userStatus. Pending purchases only show a message.
     */
    private void handlePurchases(List<Purchase> purchases){
        for (Purchase purchase : purchases) {

            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){

                // A failed check returns from the whole method, so purchases later in the list are
                // not handled at all.
                if(!verifySignature(purchase.getOriginalJson(),purchase.getSignature())){
                    Toast.makeText(getApplicationContext(),"Error : invalid Purchase",Toast.LENGTH_SHORT).show();
                    return;

                }
                if(!purchase.isAcknowledged()){
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // Acknowledgement completes asynchronously, so the 0 set below holds until
                    // acknowledgeListener runs.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);

                    subscriptionStatus = 0;


                }else{
                    subscriptionStatus = 1;
                    orderId = purchase.getOrderId();
                    Toast.makeText(getApplicationContext(),"Item Purchased",Toast.LENGTH_SHORT).show();
                    statusView.setText("Item is purchased and aknowledged");
                    // Writes only when a user is signed in; updateChildren changes just these two
                    // keys and leaves the offer deadlines in place.
                    if(FirebaseAuth.getInstance().getCurrentUser()!=null){
                        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        DatabaseReference thDatabase = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(uid);
                        Map<String,Object> updates=new HashMap<>();
                        updates.put("orderId",orderId);
                        updates.put("userStatus",subscriptionStatus);
                        thDatabase.updateChildren(updates);

                    }


                }

            }
            else  if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                Toast.makeText(getApplicationContext(),"Purchase is Pending. Please complete Transaction",Toast.LENGTH_SHORT).show();
            }
            else  if(purchase.getPurchaseState() ==Purchase.PurchaseState.UNSPECIFIED_STATE){
                // Marks the user as not subscribed in memory only; nothing is written to the
                // database in this branch.
                subscriptionStatus = 0;
                statusView.setText("Subscription Status : Not Subscribed");
                Toast.makeText(getApplicationContext(),"Purchase Status Unknown",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts two independent asynchronous detail queries, in-app then subscriptions, whose
     * callbacks may finish in either order. The in-app callback fills prices, then for a signed-in
     * user reads the stored deadlines once and styles the two offer buttons. The subscription
     * callback labels the three subscription buttons.
     */
    private void querySkuDetails() {


        List<String> skuList = new ArrayList<>();
        skuList.add("dialogo_intelligent_emo_50");
        skuList.add("dialogo_intelligent_emo_25");
        skuList.add("dialogo_intelligent_emo_permanent");

        SkuDetailsParams.Builder paramsdd = SkuDetailsParams.newBuilder();
        // "inapp" is the value of BillingClient.SkuType.INAPP; the ids are the two offer products
        // and the permanent product.
        paramsdd.setSkusList(skuList).setType("inapp");
        billingClient.querySkuDetailsAsync(paramsdd.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // Process the result.
                if(billingResult.getResponseCode() == 0){
                    for (SkuDetails skuDetails : skuDetailsList) {
                        inAppDetailsBySku.put(skuDetails.getSku(), skuDetails);
                        // Prices are appended, so the list grows each time this callback runs, and
                        // indexes 0 to 2 always refer to the first three results.
                        inAppSkus.add(skuDetails.getPrice());
                    }
                    // With no signed-in user, no deadlines are read and the offer buttons keep
                    // their layout text; only permanentButton is labelled.
                    if(FirebaseAuth.getInstance().getCurrentUser()!=null){
                        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        databaseRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(uid);
                        // Reads the node once instead of listening, so the deadlines written below
                        // do not trigger this callback again.
                        databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // offer deadlines are stored per user; they are created on the first visit
                                if(dataSnapshot.hasChild("expirePurchase1") && dataSnapshot.hasChild("expirePurchase2")){
                                // Values are cast to String, so they must be stored as text in the
                                // pattern below, as the else branch writes them.
                                String expirePurchase1 = (String) dataSnapshot.child("expirePurchase1").getValue();
                                    String expirePurchase2 = (String) dataSnapshot.child("expirePurchase2").getValue();
                                // Same pattern used when the deadlines are written, so the stored
                                // text parses back exactly.
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                LocalDateTime expirePurc1 = LocalDateTime.parse(expirePurchase1, formatter);
                                LocalDateTime expirePurc2 = LocalDateTime.parse(expirePurchase2, formatter);
                                // Positive while a deadline is ahead, negative once it has passed;
                                // e.g. expirePurchase1 three days after currentTime gives 259200
                                // seconds.
                                Duration duration = Duration.between(currentTime, expirePurc1);
                                Duration duration2 = Duration.between(currentTime, expirePurc2);

                                    // The later deadline has passed. When both were written by the
                                    // else branch, expirePurchase1 is 240 hours earlier and has
                                    // passed too, so both buttons get the grey expired style and
                                    // the check below disables offerButtonSecond.
                                    if (duration2.getSeconds() < 0) {
                                        offerButtonFirst.setEnabled(false);
                                    String expired  = colorText(getString(R.string.offerExpired),"#ACACAA");
                                    offerButtonSecond.setText(Html.fromHtml(expired + "\n\n" + inAppSkus.get(1)));
                                    offerButtonSecond.setBackgroundColor(getResources().getColor(R.color.stage1));
                                    offerButtonSecond.setBackgroundResource(R.drawable.border_thick_grey);
                                        offerButtonFirst.setText(Html.fromHtml(expired + "\n\n" + inAppSkus.get(0)));
                                        offerButtonFirst.setBackgroundColor(getResources().getColor(R.color.stage1));
                                        offerButtonFirst.setBackgroundResource(R.drawable.border_thick_grey);
                                    } else if (duration2.getSeconds() < expireThreshold) {
                                        // Example: 259200 seconds is below 864000, so the label
                                        // shows 72 hours. At exactly 864000 seconds neither this
                                        // branch nor the next runs, and the button text stays as
                                        // it was.
                                        long hours = duration2.toHours();
                                        String expires = colorText(getString(R.string.offerExpires1) + " " + String.valueOf(hours) + " " + getString(R.string.offerExpiresHours),"#ff8800");
                                        offerButtonFirst.setEnabled(true);
                                        offerButtonFirst.setText(Html.fromHtml(expires + inAppSkus.get(0)));

                                    } else if (duration2.getSeconds() > expireThreshold) {
                                        offerButtonFirst.setEnabled(true);
                                         // Example: fifteen days ahead is 1296000 seconds, above
                                         // 864000, so the label shows 15. toDays truncates, so 10
                                         // days and 5 hours shows 10.
                                         long days = Duration.between(currentTime,expirePurc2).toDays();
                                        String expires = colorText(getString(R.string.offerExpires1)+ " " + String.valueOf(days)+" " +getString(R.string.offerExpiresDays),"#ff8800");
                                        offerButtonFirst.setText(Html.fromHtml(expires + inAppSkus.get(0)));

                                    }
                                    // The second offer button is judged only by expirePurchase1,
                                    // and while open it always counts down in hours, with no day
                                    // form.
                                    if(duration.getSeconds() < 0){
                                        String expired  = colorText(getString(R.string.offerExpired),"#ACACAA");
                                        offerButtonSecond.setText(Html.fromHtml( expired + "\n\n" + inAppSkus.get(1)));
                                        offerButtonSecond.setBackgroundColor(getResources().getColor(R.color.stage1));
                                        offerButtonSecond.setBackgroundResource(R.drawable.border_thick_grey);
                                        offerButtonSecond.setEnabled(false);

                                    }else{

                                        offerButtonSecond.setEnabled(true);
                                        long hours = Duration.between(currentTime,expirePurc1).toHours();
                                        String expired  = colorText(getString(R.string.offerExpires1)+ " " + String.valueOf(hours) + " " + getString(R.string.offerExpiresHours),"#ff8800");
                                        offerButtonSecond.setText(Html.fromHtml(expired + inAppSkus.get(1)));


                                    }
                                }
                                else{
                                    // No deadlines stored yet: both offers are enabled with fixed
                                    // texts, and new deadlines are saved below.
                                    offerButtonSecond.setEnabled(true);
                                    offerButtonFirst.setEnabled(true);
                                    String expires  = colorText(getString(R.string.offerExpires3),"#ff8800");
                                    offerButtonSecond.setText(Html.fromHtml( expires +  inAppSkus.get(1)));
                                    String expires2  = colorText(getString(R.string.offerExpires4),"#ff8800");
                                    offerButtonFirst.setText(Html.fromHtml( expires2 + inAppSkus.get(0)));

                                    // currentTime is refreshed so the saved start time and both
                                    // deadlines share one reference; expire1 and expire2 each call
                                    // now() again, so they can differ from it by a few
                                    // milliseconds.
                                    currentTime = LocalDateTime.now();
                                     LocalDateTime expire1 = LocalDateTime.now().plusHours(firstExpireOffset);
                                     LocalDateTime expire2 = LocalDateTime.now().plusHours(secondExpireOffset);

                                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                    // Example: the three saved strings are the start time, start
                                    // plus 240 hours and start plus 480 hours, each in yyyy-MM-dd
                                    // HH:mm:ss.SSS.
                                    timerPurchase = formatter.format(currentTime);
                                     String timeExpire1 = formatter.format(expire1);
                                     String timeExpire2 = formatter.format(expire2);

                                    Map<String,Object> updates=new HashMap<>();
                                    updates.put("timerPurchase",timerPurchase);
                                    updates.put("expirePurchase1",timeExpire1);
                                    updates.put("expirePurchase2",timeExpire2);
                                    // updateChildren writes only these three keys and keeps
                                    // orderId and userStatus.
                                    databaseRef.updateChildren(updates);

                                }
                            }
                        });
                    }
                    // Runs as soon as the database read has been started, not after it returns, so
                    // this label is set before the offer buttons.
                    permanentButton.setText(inAppSkus.get(2));


                }
            }
        });
        // Subscription ids; their prices fill subsSkus in the order the query returns them.
        List<String> skuList2 = new ArrayList<>();
        skuList2.add("dialogo_intelligent_emo_40");
        skuList2.add("dialogo_intelligent_emo_20");
        skuList2.add("dialogo_intelligent_emo");


        SkuDetailsParams.Builder paramssubs = SkuDetailsParams.newBuilder();
        paramssubs.setSkusList(skuList2).setType("subs");
        billingClient.querySkuDetailsAsync(paramssubs.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if(billingResult.getResponseCode() == 0){
                    for (SkuDetails skuDetails : skuDetailsList) {

                        subsDetailsBySku.put(skuDetails.getSku(), skuDetails);
                        subsSkus.add(skuDetails.getPrice());

                    }
                    // The first button shows the price alone, and the other two have a + line
                    // first. Each needs at least three results, since get throws
                    // IndexOutOfBoundsException otherwise.
                    subsButton0.setText(subsSkus.get(0) + "\n" + "/월");
                    subsButton1.setText("+"  + "\n" + subsSkus.get(1) + "\n" + "/월");
                    subsButton2.setText("+" + "\n" + subsSkus.get(2) + "\n" + "/월");

                }
            }
        });

    }


    /**
     * Maps the button tag to a product id, queries that single product's details again and, if
     * found, opens the purchase screen; the outcome returns through onPurchasesUpdated.
     */
    private void launchInAppPurchase(String tag){


        if(tag.equals("perm50")){
            permSku = "dialogo_intelligent_emo_50";
        }else if (tag.equals("perm25")){
            permSku = "dialogo_intelligent_emo_25";
        }
        else if (tag.equals("perm")){
            permSku = "dialogo_intelligent_emo_permanent";
        }
        List<String> skuList3 = new ArrayList<>();
        skuList3.add(permSku);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList3).setType("inapp");
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if(billingResult.getResponseCode() == 0){

                    // A null or empty list means the id is not available to this app, so only a
                    // message is shown.
                    if(skuDetailsList!=null && skuDetailsList.size() >0){

                        BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();
                        // Needs this activity to host the flow; launchBillingFlow returns at once,
                        // and the result arrives later in onPurchasesUpdated.
                        billingClient.launchBillingFlow(TestBilling.this, purchaseParams);

                    }else{
                        Toast.makeText(getApplicationContext(),"Purchase Item not Found",Toast.LENGTH_SHORT).show();
                    }


                }
                else{
                    Toast.makeText(getApplicationContext()," Error " + billingResult.getDebugMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Same flow as launchInAppPurchase, for subscriptions, with a feature check before the query.
     */
    private void launchSubscription(String tag){
        if(tag.equals("month")){
            monthSku = "dialogo_intelligent_emo";
        }else if (tag.equals("month20")){
            monthSku = "dialogo_intelligent_emo_20";
        }
        else if (tag.equals("month40")){
            monthSku = "dialogo_intelligent_emo_40";
        }
        List<String> skuList = new ArrayList<>();
        skuList.add(monthSku);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("subs");

        // "subscriptions" is BillingClient.FeatureType.SUBSCRIPTIONS. Code 0 means the installed
        // store supports them; otherwise no query is made.
        int responseCode = billingClient.isFeatureSupported("subscriptions").getResponseCode();
        if(responseCode == 0){

            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if(billingResult.getResponseCode() == 0){

                        if(skuDetailsList!=null && skuDetailsList.size() >0){

                            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();
                            billingClient.launchBillingFlow(TestBilling.this, purchaseParams);

                        }else{
                            Toast.makeText(getApplicationContext(),"Item not Found",Toast.LENGTH_SHORT).show();
                        }


                    }
                    else{
                        Toast.makeText(getApplicationContext()," Error " + billingResult.getDebugMessage(),Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }else {
            Toast.makeText(getApplicationContext(),"Sorry Subscription not Supported. Please Update Play Store",Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Checks the purchase JSON against its signature with the embedded public key through
     * SignatureVerifier; an IOException from it counts as an invalid purchase.
     */
    private boolean verifySignature(String purchaseData,String dataSignature ){

        try {

            String key ="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAluK4nKPVckayIkk95BP8iS5tkjmJSZCIjMXnA5INK12p3CLtEKsGaw4VhoqUK6t7lWa3TBLn8bE8sAtpDDtpmzs0R8Wy+D5HysErPKUdVnSLCTxgayUXaawYVzaflvAUACBY7CLY2Sp13dEbxz7upc7XUZO+CTDzjpnziLFiMmeS6YBYKuAKI5I0BqCiBTXJ/J2TeL0pyWP8AFt8y6/YeFhx8am/y2rYH6gaKRj4SheqEqDJ70dWsPXTyCzT3oTkhNE6aLc0Xp4uepMhI3NtttqwBg38oUYya02urzQ6KpJVG3r3hluSBFZ/WW/hs3Mx0lUsZaNwAyfSGAEyG6oCbwIDAQAB";
            return SignatureVerifier.verifySignedData(key,purchaseData,dataSignature);


        } catch (IOException e) {
            return false;
        }

    }

    /**
     * Response code 0 is OK, 7 is ITEM_ALREADY_OWNED and 1 is USER_CANCELED in
     * BillingClient.BillingResponseCode; any other code shows the debug message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        if(billingResult.getResponseCode() == 0 && list!=null){
            handlePurchases(list);

        }
        else if(billingResult.getResponseCode() == 7){
            // For an already owned item, reads owned subscriptions from the client's cache
            // synchronously and handles them; in-app purchases are not read again in this branch.
            List<Purchase> activesubs = billingClient.queryPurchases("subs").getPurchasesList();

            if(activesubs !=null){
                handlePurchases(activesubs);

            }
        }
        else if(billingResult.getResponseCode() == 1){

            Toast.makeText(getApplicationContext(),"Purchase Cancelled",Toast.LENGTH_SHORT).show();
        }
        else{
            Toast.makeText(getApplicationContext(),"Error " + billingResult.getDebugMessage(),Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ThreeTenABP must be initialised before LocalDateTime.now() below needs its time zone
        // data.
        AndroidThreeTen.init(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_billing);
        // Resets the shared static value, since a previous instance may have left it at 1.
        subscriptionStatus = 0;
        statusView = (TextView) findViewById(R.id.statusText);
        subsButton0 = (Button) findViewById(R.id.payButton0);
        subsButton1 = (Button) findViewById(R.id.payButton1);
        subsButton2 = (Button) findViewById(R.id.payButton2);
        offerButtonSecond = (Button) findViewById(R.id.payButton3);
        offerButtonFirst = (Button) findViewById(R.id.payButton4);
        permanentButton = (Button) findViewById(R.id.payButton5);
        // Logs one open event each time this screen is created.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putInt("open_Subscript_optin", 1);
        analytics.logEvent("open_Subscript_optin", bundle);
        // Captured once here; the offer countdowns measure from this moment, not from when the
        // database read returns.
        currentTime = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        timerPurchase = formatter.format(currentTime);

        // enablePendingPurchases lets purchases in the PENDING state be delivered to
        // handlePurchases.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Connection is asynchronous. Prices and owned purchases load only after setup reports
        // code 0, and nothing here retries on failure.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {

                if (result.getResponseCode() == 0) {
                    querySkuDetails();

                    // Subscriptions are checked first, then in-app items. After handlePurchases,
                    // the status is forced to 1 if any purchase is present, whatever its state.
                    List<Purchase> activesubs = billingClient.queryPurchases("subs").getPurchasesList();


                    if(activesubs != null && activesubs.size() > 0){

                        handlePurchases(activesubs);
                        subscriptionStatus = 1;
                        statusView.setText(R.string.subUpdateOnPurchase);

                    }else{

                        statusView.setText(R.string.updateNoDialogo);
                    }
                    List<Purchase> activeInApp = billingClient.queryPurchases("inapp").getPurchasesList();

                    if(activeInApp != null && activeInApp.size() > 0){
                        handlePurchases(activeInApp);
                        subscriptionStatus = 1;
                        statusView.setText(R.string.subUpdateOnPurchase);

                    }else if((activeInApp == null || activeInApp.size() == 0) && (activesubs == null || activesubs.size() == 0)){
                        // Both lists empty means not subscribed. Example: subs has one purchase
                        // and in-app has none, so this branch is skipped and the 1 from the subs
                        // check stays.
                        subscriptionStatus = 0;
                        statusView.setText(R.string.updateNoDialogo);
                    }
                    // Written once here with the value at this moment; a later raise by
                    // acknowledgeListener is not written to the database.
                    if(FirebaseAuth.getInstance().getCurrentUser()!=null){
                        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        DatabaseReference thDatabase = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(uid);
                        Map<String,Object> updates=new HashMap<>();
                        updates.put("userStatus",subscriptionStatus);
                        thDatabase.updateChildren(updates);

                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only informs the user; the next tap on a pay button rebuilds the client when
                // isReady is false.
                Toast.makeText(getApplicationContext(),"Service Disconnected",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Ends the connection of the current client only; a client replaced earlier in payPurchase or
     * paySubs is not ended here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null){

            billingClient.endConnection();
        }
    }

    /**
     * Opens the store's subscription management page in whatever app handles the view intent.
     */
    public void openPlaystore(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
        startActivity(intent);
    }


    /**
     * Click handler for the in-app buttons. The button tag must be perm50, perm25 or perm, and a
     * button with no tag throws NullPointerException on toString.
     */
    public void payPurchase(View v){


        payTag = v.getTag().toString();

        // If the client is not connected, a fresh one is built and connected, and the purchase
        // starts from its setup callback.
        if (billingClient.isReady()) {
            launchInAppPurchase(payTag);


        } else {

            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {

                    if (result.getResponseCode() == 0) {
                        launchInAppPurchase(payTag);
                    }
                    else {

                        Toast.makeText(getApplicationContext(), "Error " + result.getDebugMessage(), Toast.LENGTH_SHORT).show();

                    }

                }

                @Override
                public void onBillingServiceDisconnected() {

                    Toast.makeText(getApplicationContext(), "Service Disconnected ", Toast.LENGTH_SHORT).show();
                }
            });
        }


    }

    /**
     * Click handler for the subscription buttons. Tags month, month20 and month40 pick the
     * product, with the same reconnect steps as payPurchase.
     */
    public void paySubs(View v){


        subsTag = v.getTag().toString();

        if (billingClient.isReady()) {
            launchSubscription(subsTag);


        } else {

            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {

                    if (result.getResponseCode() == 0) {
                        launchSubscription(subsTag);
                    }
                    else {

                        Toast.makeText(getApplicationContext(), "Error " + result.getDebugMessage(), Toast.LENGTH_SHORT).show();

                    }

                }

                @Override
                public void onBillingServiceDisconnected() {

                    Toast.makeText(getApplicationContext(), "Service Disconnected ", Toast.LENGTH_SHORT).show();
                }
            });
        }


    }
    /**
     * Created in onCreate and used only to log the screen-open event.
     */
    private FirebaseAnalytics analytics;
}
