/*
 * Shows a pop-up after a dialog that asks the user to rate or share, and for one dialog offers
 * subscription options. onCreate picks a quote or stage-end text and an image from
 * SpeakitDialogs.selectedDialog. It also sets the button to rate or share mode from a
 * SharedPreferences flag, and slides in a tip panel unless the user has dismissed it before.
 * onStart then reads the signed-in user's record once from the Firebase Realtime Database. For
 * dialog 3, that read can switch the screen to a description layout. shareResults then acts on
 * which layout is visible and on shouldRate.
 */
package com.telvavan.dialogokoreng;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class RateMePopUp extends AppCompatActivity {

    ConstraintLayout polyglotLayout;
    ConstraintLayout textLayout;
    ConstraintLayout descriptionLayout;
    Button rateButton;
    TextView rateRequestText;
    ImageView polyglotQuoteImage;
    Button shareButton;
    SharedPreferences prefs;
    Boolean shouldRate;
    ImageView parrotImage;
    TextView popUpContent;

    /**
     * Set to null after release, so the null check in releasePlayer skips later calls.
     */
    MediaPlayer player = new MediaPlayer();
    private void releasePlayer() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Quote positions 0 to 2 match slots 0 to 2 of each dialogsByLevel row.
     */
    List<String> quotes = new ArrayList<String>();
    /**
     * Position 0 is the dialog-3 description text used in onStart. Positions 1 to 4 are the
     * stage-end texts for dialogs 7, 11, 15 and 19, and positions 1 and 2 hold the same string.
     */
    List<String> stageTexts = new ArrayList<String>();
    int offsetMinutes = 240;
	
	
    /**
     * Stays 0 until onStart's database read finds a userStatus child. For dialog 3, a nonzero
     * value leads to the share layout instead of the subscription offer.
     */
    int userStatus;
    String userId;
    DatabaseReference databaseRef;
    LocalDateTime startDate;
    String expireDate;

    /**
     * Sent to the user's database node in shareResults; entries put here stay for later calls.
     */
    Map<String, Object> updateData = new HashMap<>();

    /**
     * Acts only while the panel is visible, so a second tap does nothing. Saving "neverRate" makes
     * onCreate keep the panel hidden on every later launch. The panel is set to GONE right after
     * the slide-out starts.
     */
    public void closeMe(View view) {
        if(polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(slideOut);
            prefs.edit().putString("neverRate", "neverRate").apply();
            polyglotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Has the same effect as closeMe and writes the same preference flag.
     */
    public void closeMeAlways(View view) {
        if(polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(slideOut);
            prefs.edit().putString("neverRate", "neverRate").apply();
            polyglotLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_me_pop_up);

        textLayout = findViewById(R.id.textLayout);
        descriptionLayout = findViewById(R.id.descriptionLayout);
        textLayout.setVisibility(View.VISIBLE);
        descriptionLayout.setVisibility(View.GONE);

        // A new screen treats the user as status 0 until the database read in onStart says
        // otherwise.
        userStatus = 0;

        rateButton = findViewById(R.id.rateItBut2);
        shareButton = findViewById(R.id.shareResults);

        shareButton.setVisibility(View.VISIBLE);

        shouldRate = true;

        // The preference flags "ratedAlreadyString" and "neverRate" are kept in this private file,
        // so they persist across launches.
        prefs = this.getSharedPreferences("com.telvavan.dialogokoreng", Context.MODE_PRIVATE);

        polyglotLayout = findViewById(R.id.polyglot);
        polyglotQuoteImage = findViewById(R.id.polyglotQuote);

        rateButton = findViewById(R.id.rateItBut2);
        rateButton.setText(R.string.rateItBut2);

        shareButton = findViewById(R.id.shareResults);
        shareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        parrotImage = findViewById(R.id.imageView3);
        popUpContent = findViewById(R.id.PopUpContent);
        shareButton.setVisibility(View.VISIBLE);

        rateRequestText = findViewById(R.id.rateRequest);
        // Cleared so the image stays empty when selectedDialog matches no entry below.
        parrotImage.setImageResource(0);

        quotes.add(getString(R.string.explain32));
        quotes.add(getString(R.string.explain46));
        quotes.add(getString(R.string.explain59));

        stageTexts.add(getString(R.string.explain71));
        stageTexts.add(getString(R.string.rateIt2StageEnd));
        stageTexts.add(getString(R.string.rateIt2StageEnd));
        stageTexts.add(getString(R.string.rateIt3StageEnd));
        stageTexts.add(getString(R.string.rateIt4StageEnd));

        // Row i holds the dialog numbers 4i to 4i+3. Slots 0 to 2 pick a quote and slot 3 marks
        // the end of a stage. Example: selectedDialog 9 is row 2, slot 1, so it shows
        // quotes.get(1) with the open parrot image.
        int[][] dialogsByLevel = new int[][]{
                {0, 1, 2, 3},
                {4, 5, 6, 7},
                {8, 9, 10, 11},
                {12, 13, 14, 15},
                {16, 17, 18, 19},

        };

        shouldRate = true;
        // After the user has rated, the main button switches to share mode. With shouldRate false,
        // shareResults sends a share intent instead of opening the store.
        if(prefs.getString("ratedAlreadyString", "").equals("ratedAlreadyString")){
            rateButton.setText(R.string.rateItBut2_0);
            shouldRate = false;
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setText(getString(R.string.rateItShare));
            shareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_icon, 0, 0, 0);
            rateRequestText.setText(R.string.rateItShareText);
        } else {
            shouldRate = true;
            shareButton.setText(getString(R.string.rateItBut1));
            rateRequestText.setText(R.string.rateRequest);
            shareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }



        // All five rows are checked without breaking, and each dialog number appears once, so at
        // most one branch fires. Dialog 3 (row 0, slot 3) sets nothing here because only 7, 11, 15
        // and 19 have stage texts; onStart may fill it later. Numbers outside 0 to 19 match
        // nothing.
        for (int i = 0; i < 5; i++) {
            if(SpeakitDialogs.selectedDialog == dialogsByLevel[i][0]){

                // Html.fromHtml renders any markup in the quote string instead of showing it as
                // raw text.
                popUpContent.setText(Html.fromHtml(quotes.get(0)));
                parrotImage.setImageResource(R.drawable.parrot_opened);
            }
            if(SpeakitDialogs.selectedDialog == dialogsByLevel[i][1]){

                popUpContent.setText(Html.fromHtml(quotes.get(1)));
                parrotImage.setImageResource(R.drawable.parrot_opened);
            }
            if(SpeakitDialogs.selectedDialog == dialogsByLevel[i][2]){

                popUpContent.setText(Html.fromHtml(quotes.get(2)));
                parrotImage.setImageResource(R.drawable.parrot_opened);
            }

            if(SpeakitDialogs.selectedDialog == dialogsByLevel[i][3]){
                if(SpeakitDialogs.selectedDialog == 7) {
                    popUpContent.setText(stageTexts.get(1));
                    parrotImage.setImageResource(R.drawable.ic_level1);
                }

                if(SpeakitDialogs.selectedDialog == 11) {
                    popUpContent.setText(stageTexts.get(2));
                    parrotImage.setImageResource(R.drawable.ic_level2);
                }

                if(SpeakitDialogs.selectedDialog == 15) {
                    popUpContent.setText(stageTexts.get(3));
                    parrotImage.setImageResource(R.drawable.ic_level3);
                }

                if(SpeakitDialogs.selectedDialog == 19) {
                    popUpContent.setText(stageTexts.get(4));
                    // Dialog 19 uses the same level-3 icon as dialog 15.
                    parrotImage.setImageResource(R.drawable.ic_level3);
                }
            }
        }


        // Reads the flag written by closeMe or closeMeAlways.
        if(prefs.getString("neverRate", "").equals("neverRate")){
            polyglotLayout.setVisibility(View.GONE);
        } else {
            polyglotLayout.setVisibility(View.VISIBLE);

            Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.fui_slide_in_right);
            polyglotLayout.startAnimation(slideIn);


            polyglotQuoteImage.setImageResource(R.drawable.tip_finish);
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs only for a signed-in user. The read happens once, so later changes to the record do
        // not update this screen.
        if(FirebaseAuth.getInstance().getCurrentUser() != null){
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            if(FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {
                databaseRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) { }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Nothing changes unless the user's record has a newDia3 child.
                        if(dataSnapshot.hasChild("newDia3")) {

                            if (dataSnapshot.hasChild("userStatus")){
                                // The database client returns whole numbers as Long, so this cast
                                // needs a numeric userStatus; any other stored type throws
                                // ClassCastException.
                                long tmpStatus = (long) dataSnapshot.child("userStatus").getValue();
                                userStatus = (int) tmpStatus;
                            } else {
                                userStatus = 0;
                            }


                            if(userStatus == 0) {
                                // A second one-time read of newDia3. Its snapshot is not looked
                                // at; the callback only computes the expiry and, for dialog 3,
                                // switches layouts.
                                FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child("newDia3").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onCancelled(DatabaseError databaseError) { }

                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        startDate = LocalDateTime.now();
                                        LocalDateTime endDate = LocalDateTime.now().plusHours(offsetMinutes);
                                        // The expiry becomes text with millisecond precision;
                                        // shareResults later stores it under expirePurchase1.
                                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                        expireDate = formatter.format(endDate);

                                        // Only dialog 3 gets the subscription offer. Making
                                        // descriptionLayout visible is what makes shareResults
                                        // open SubscriptionOptions.
                                        if(SpeakitDialogs.selectedDialog == 3 ) {
                                            textLayout.setVisibility(View.GONE);
                                            descriptionLayout.setVisibility(View.VISIBLE);

                                            popUpContent.setText(stageTexts.get(0));
                                            parrotImage.setImageResource(R.drawable.ic_level1);

                                            shareButton.setVisibility(View.VISIBLE);
                                            shareButton.setText(R.string.chooseBut);
                                            shareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                            rateRequestText.setText(R.string.сhooseText);
                                        }
                                    }
                                });
                            } else {
                                // Users with a nonzero status who finish dialog 3 get the share
                                // layout with the first quote instead of the offer.
                                if(SpeakitDialogs.selectedDialog == 3 ) {
                                    textLayout.setVisibility(View.VISIBLE);
                                    descriptionLayout.setVisibility(View.GONE);
                                    shareButton.setVisibility(View.VISIBLE);
                                    popUpContent.setText(getString(R.string.explain32));
                                    rateRequestText.setText(R.string.rateItShareText);
                                    shareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_icon, 0, 0, 0);
                                    parrotImage.setImageResource(R.drawable.parrot_opened);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops and frees any sound still playing before the activity is torn down.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * The earlier player is released first, so repeated taps do not pile up players. The new one
     * is freed on the next tap or in onDestroy. SpeakitDialogs is started without finishing this
     * screen.
     */
    public void rateMeLater(View view) {
        releasePlayer();
        player = MediaPlayer.create(this, R.raw.sound_text_bubble);
        player.start();
        Intent intent = new Intent(RateMePopUp.this, SpeakitDialogs.class);
        startActivity(intent);
    }

    public void shareResults(View view) {
        // descriptionLayout becomes visible only inside the onStart callback, which runs after
        // databaseRef is assigned, so databaseRef is set in this branch.
        if(descriptionLayout.getVisibility() == View.VISIBLE){
            databaseRef.updateChildren(updateData);
            Intent intent = new Intent(RateMePopUp.this, SubscriptionOptions.class);
            startActivity(intent);
            if(FirebaseAuth.getInstance().getCurrentUser() != null){
                userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                if(FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {
                    databaseRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                    // expireDate was computed in the newDia3 callback in onStart.
                    updateData.put("expirePurchase1", expireDate);
                    databaseRef.updateChildren(updateData);
                }
            }
        } else
            if (shouldRate) {
                // The market: URI opens the store app. If no app handles it, the
                // ActivityNotFoundException falls back to the store's web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + getPackageName())));
                }
                // The saved flag makes the next launch open in share mode. In this instance,
                // shouldRate false sends the next tap to sharing even though the button text stays
                // the same.
                shouldRate = false;
                prefs.edit().putString("ratedAlreadyString", "ratedAlreadyString").apply();
            } else {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.setType("text/plain");
                // The share text is picked by Levels.levelIndex 0 to 4; any other value leaves
                // EXTRA_TEXT unset.
                if(Levels.levelIndex == 0)
                    i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share0) + " https://play.google.com/store/apps/details?id=" + getPackageName());
                if(Levels.levelIndex == 1)
                    i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share1) + " https://play.google.com/store/apps/details?id=" + getPackageName());
                if(Levels.levelIndex == 2)
                    i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share2) + " https://play.google.com/store/apps/details?id=" + getPackageName());
                if(Levels.levelIndex == 3)
                    i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share3) + " https://play.google.com/store/apps/details?id=" + getPackageName());
                if(Levels.levelIndex == 4)
                    i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share4) + " https://play.google.com/store/apps/details?id=" + getPackageName());
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser lets the user pick the target app each time instead of using a
                // default.
                startActivity(Intent.createChooser(i, "Send"));
            }
    }
}
