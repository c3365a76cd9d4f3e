/*
 * Shows the last practice stage for the dialog chosen on SpeakitDialogs: a list of original lines,
 * translations and audio clips, a one-time tip panel, and buttons that jump to the other stages.
 * onCreate picks the dialog's string arrays and clip table by SpeakitDialogs.selectedDialog and
 * hands them to PhraseAdapter. onStart attaches two Realtime Database listeners for the signed-in
 * user and records the current stage. One listener, on the dialog's node, queues progress updates
 * in the shared map field; the other, on the user node, reads highestDialog. finishDialog, a click
 * handler, later writes those queued values and the highest dialog reached, so it depends on
 * onStart having set stateRef. onStop detaches the listeners and onDestroy frees the audio and
 * speech resources.
 */
package com.telvavan.dialogokoreng;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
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
import java.util.Timer;

import com.jakewharton.threetenabp.AndroidThreeTen;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class LastStage extends AppCompatActivity {
    Resources resources;
    RecyclerView recyclerView;
    ConstraintLayout polyglotLayout;
    ImageView quoteImage;
    MediaPlayer mediaPlayer;
    SharedPreferences prefs;
    /**
     * timerValue holds the last formatted timestamp. dialogKey is the dialogKeys entry for the
     * selected dialog; onStart sets it and uses it as the child name of stateRef.
     */
    String timerValue, dialogKey, userId;
    LocalDateTime currentTime;
    /**
     * Value last read from the user node by infoListener, or 0 when the node has none;
     * finishDialog compares the selected dialog against it.
     */
    long highestDialog;
    /**
     * Copied from the dialog node by stateListener; both being above 4 is the condition for every
     * repeat-count update there.
     */
    int highestDialogIndex, harryState, cateState;
    /**
     * originalLines and translatedLines are chosen in onCreate. originals and translations then
     * refer to the same arrays and are what PhraseAdapter receives.
     */
    String [] originalLines, translatedLines, originals, translations;
    /**
     * dialogIds, dialogKeys and the text and audio tables built in onCreate all have 20 entries,
     * and entry i belongs to dialog i. Adding a dialog means extending every one of them.
     */
    int [] selectedRawIds, selectedAudioIds, dialogIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    /**
     * Raw audio resource ids, one table per level and dialog, in clip order. The tables differ in
     * length, so the number of clips comes from whichever table is chosen in onCreate.
     */
    int[] rawLevel0Dia0 = {R.raw.pplev0d0_0, R.raw.pplev0d0_1, R.raw.pplev0d0_2, R.raw.pplev0d0_3, R.raw.pplev0d0_4, R.raw.pplev0d0_5, R.raw.pplev0d0_6, R.raw.pplev0d0_7, R.raw.pplev0d0_8, R.raw.pplev0d0_9, R.raw.pplev0d0_10, R.raw.pplev0d0_11, R.raw.pplev0d0_12, R.raw.pplev0d0_13, R.raw.pplev0d0_14, R.raw.pplev0d0_15, R.raw.pplev0d0_16, R.raw.pplev0d0_17, R.raw.pplev0d0_18, R.raw.pplev0d0_20, R.raw.pplev0d0_21, R.raw.pplev0d0_22, R.raw.pplev0d0_23, R.raw.pplev0d0_24, R.raw.pplev0d0_25, R.raw.pplev0d0_26, R.raw.pplev0d0_27, R.raw.pplev0d0_28, R.raw.pplev0d0_29, R.raw.pplev0d0_30, R.raw.pplev0d0_31, R.raw.pplev0d0_32};
    int[] rawLevel0Dia1 = {R.raw.pplev0d1_0, R.raw.pplev0d1_1, R.raw.pplev0d1_2, R.raw.pplev0d1_3, R.raw.pplev0d1_4, R.raw.pplev0d1_5, R.raw.pplev0d1_6, R.raw.pplev0d1_7, R.raw.pplev0d1_8, R.raw.pplev0d1_9, R.raw.pplev0d1_10, R.raw.pplev0d1_11, R.raw.pplev0d1_12, R.raw.pplev0d1_13, R.raw.pplev0d1_14, R.raw.pplev0d1_15, R.raw.pplev0d1_16, R.raw.pplev0d1_17, R.raw.pplev0d1_18, R.raw.pplev0d1_19, R.raw.pplev0d1_20, R.raw.pplev0d1_21};
    int[] rawLevel0Dia2 = {R.raw.pplev0d2_0, R.raw.pplev0d2_1, R.raw.pplev0d2_2, R.raw.pplev0d2_3, R.raw.pplev0d2_4, R.raw.pplev0d2_5, R.raw.pplev0d2_6, R.raw.pplev0d2_7, R.raw.pplev0d2_8, R.raw.pplev0d2_9, R.raw.pplev0d2_10, R.raw.pplev0d2_11, R.raw.pplev0d2_12, R.raw.pplev0d2_13, R.raw.pplev0d2_14, R.raw.pplev0d2_15, R.raw.pplev0d2_16, R.raw.pplev0d2_17, R.raw.pplev0d2_18, R.raw.pplev0d2_19, R.raw.pplev0d2_20, R.raw.pplev0d2_21, R.raw.pplev0d2_22, R.raw.pplev0d2_23, R.raw.pplev0d2_24, R.raw.pplev0d2_25, R.raw.pplev0d2_26};
    int[] rawLevel0Dia3 = {R.raw.pplev0d3_0, R.raw.pplev0d3_1, R.raw.pplev0d3_2, R.raw.pplev0d3_3, R.raw.pplev0d3_4, R.raw.pplev0d3_5, R.raw.pplev0d3_6, R.raw.pplev0d3_7, R.raw.pplev0d3_8, R.raw.pplev0d3_9, R.raw.pplev0d3_10, R.raw.pplev0d3_11, R.raw.pplev0d3_12, R.raw.pplev0d3_13, R.raw.pplev0d3_14, R.raw.pplev0d3_15, R.raw.pplev0d3_16, R.raw.pplev0d3_17, R.raw.pplev0d3_18, R.raw.pplev0d3_19, R.raw.pplev0d3_20, R.raw.pplev0d3_21, R.raw.pplev0d3_22, R.raw.pplev0d3_23, R.raw.pplev0d3_24, R.raw.pplev0d3_25, R.raw.pplev0d3_26, R.raw.pplev0d3_27, R.raw.pplev0d3_28, R.raw.pplev0d3_29, R.raw.pplev0d3_30, R.raw.pplev0d3_31, R.raw.pplev0d3_32, R.raw.pplev0d3_33, R.raw.pplev0d3_34, R.raw.pplev0d3_35};
    int[] rawLevel1Dia0 = {R.raw.pplev1d0_0, R.raw.pplev1d0_1, R.raw.pplev1d0_2, R.raw.pplev1d0_3, R.raw.pplev1d0_4, R.raw.pplev1d0_5, R.raw.pplev1d0_6, R.raw.pplev1d0_7, R.raw.pplev1d0_8, R.raw.pplev1d0_9, R.raw.pplev1d0_10, R.raw.pplev1d0_11, R.raw.pplev1d0_12, R.raw.pplev1d0_13, R.raw.pplev1d0_14, R.raw.pplev1d0_15, R.raw.pplev1d0_16, R.raw.pplev1d0_17, R.raw.pplev1d0_18, R.raw.pplev1d0_19, R.raw.pplev1d0_20, R.raw.pplev1d0_21, R.raw.pplev1d0_22, R.raw.pplev1d0_23, R.raw.pplev1d0_24, R.raw.pplev1d0_25, R.raw.pplev1d0_26, R.raw.pplev1d0_27, R.raw.pplev1d0_28, R.raw.pplev1d0_29, R.raw.pplev1d0_30};
    int[] rawLevel1Dia1 = {R.raw.pplev1d1_0, R.raw.pplev1d1_1, R.raw.pplev1d1_2, R.raw.pplev1d1_3, R.raw.pplev1d1_4, R.raw.pplev1d1_5, R.raw.pplev1d1_6, R.raw.pplev1d1_7, R.raw.pplev1d1_8, R.raw.pplev1d1_9, R.raw.pplev1d1_10};
    int[] rawLevel1Dia2 = {R.raw.pplev1d2_0, R.raw.pplev1d2_1, R.raw.pplev1d2_2, R.raw.pplev1d2_3, R.raw.pplev1d2_4, R.raw.pplev1d2_5, R.raw.pplev1d2_6, R.raw.pplev1d2_7, R.raw.pplev1d2_8, R.raw.pplev1d2_9, R.raw.pplev1d2_10, R.raw.pplev1d2_11, R.raw.pplev1d2_12, R.raw.pplev1d2_13, R.raw.pplev1d2_14, R.raw.pplev1d2_15};
    int[] rawLevel1Dia3 = {R.raw.pplev1d3_0, R.raw.pplev1d3_1, R.raw.pplev1d3_2, R.raw.pplev1d3_3, R.raw.pplev1d3_4, R.raw.pplev1d3_5, R.raw.pplev1d3_6, R.raw.pplev1d3_7, R.raw.pplev1d3_8, R.raw.pplev1d3_9, R.raw.pplev1d3_10, R.raw.pplev1d3_11, R.raw.pplev1d3_12, R.raw.pplev1d3_13, R.raw.pplev1d3_14, R.raw.pplev1d3_15, R.raw.pplev1d3_16, R.raw.pplev1d3_17, R.raw.pplev1d3_18, R.raw.pplev1d3_19, R.raw.pplev1d3_20, R.raw.pplev1d3_21, R.raw.pplev1d3_22, R.raw.pplev1d3_23, R.raw.pplev1d3_24, R.raw.pplev1d3_25, R.raw.pplev1d3_26, R.raw.pplev1d3_27};
    int[] rawLevel2Dia0 = {R.raw.pplev2d0_0, R.raw.pplev2d0_1, R.raw.pplev2d0_2, R.raw.pplev2d0_3, R.raw.pplev2d0_4, R.raw.pplev2d0_5, R.raw.pplev2d0_6, R.raw.pplev2d0_7, R.raw.pplev2d0_8, R.raw.pplev2d0_9, R.raw.pplev2d0_10, R.raw.pplev2d0_11, R.raw.pplev2d0_12, R.raw.pplev2d0_13, R.raw.pplev2d0_14};
    int[] rawLevel2Dia1 = {R.raw.pplev2d1_0, R.raw.pplev2d1_1, R.raw.pplev2d1_2, R.raw.pplev2d1_3, R.raw.pplev2d1_4, R.raw.pplev2d1_5, R.raw.pplev2d1_6, R.raw.pplev2d1_7, R.raw.pplev2d1_8, R.raw.pplev2d1_9, R.raw.pplev2d1_10, R.raw.pplev2d1_11, R.raw.pplev2d1_12, R.raw.pplev2d1_13};
    int[] rawLevel2Dia2 = {R.raw.pplev2d2_0, R.raw.pplev2d2_1, R.raw.pplev2d2_2, R.raw.pplev2d2_3, R.raw.pplev2d2_4, R.raw.pplev2d2_5, R.raw.pplev2d2_6, R.raw.pplev2d2_7, R.raw.pplev2d2_8, R.raw.pplev2d2_9, R.raw.pplev2d2_10, R.raw.pplev2d2_11, R.raw.pplev2d2_12, R.raw.pplev2d2_13, R.raw.pplev2d2_14, R.raw.pplev2d2_15, R.raw.pplev2d2_16, R.raw.pplev2d2_17, R.raw.pplev2d2_18, R.raw.pplev2d2_19, R.raw.pplev2d2_20, R.raw.pplev2d2_21, R.raw.pplev2d2_22, R.raw.pplev2d2_23, R.raw.pplev2d2_24, R.raw.pplev2d2_25, R.raw.pplev2d2_26, R.raw.pplev2d2_27, R.raw.pplev2d2_28, R.raw.pplev2d2_29, R.raw.pplev2d2_30, R.raw.pplev2d2_31};
    int[] rawLevel2Dia3 = {R.raw.pplev2d3_0, R.raw.pplev2d3_1, R.raw.pplev2d3_2, R.raw.pplev2d3_3, R.raw.pplev2d3_4, R.raw.pplev2d3_5, R.raw.pplev2d3_6, R.raw.pplev2d3_7, R.raw.pplev2d3_8, R.raw.pplev2d3_9, R.raw.pplev2d3_10, R.raw.pplev2d3_11};
    int[] rawLevel3Dia0 = {R.raw.pplev3d0_0, R.raw.pplev3d0_1, R.raw.pplev3d0_2, R.raw.pplev3d0_3, R.raw.pplev3d0_4, R.raw.pplev3d0_5, R.raw.pplev3d0_6, R.raw.pplev3d0_7, R.raw.pplev3d0_8, R.raw.pplev3d0_9, R.raw.pplev3d0_10, R.raw.pplev3d0_11, R.raw.pplev3d0_12, R.raw.pplev3d0_13, R.raw.pplev3d0_14, R.raw.pplev3d0_15, R.raw.pplev3d0_16, R.raw.pplev3d0_17, R.raw.pplev3d0_18, R.raw.pplev3d0_19, R.raw.pplev3d0_20, R.raw.pplev3d0_21, R.raw.pplev3d0_22, R.raw.pplev3d0_23, R.raw.pplev3d0_24, R.raw.pplev3d0_25, R.raw.pplev3d0_26, R.raw.pplev3d0_27, R.raw.pplev3d0_28, R.raw.pplev3d0_29, R.raw.pplev3d0_30, R.raw.pplev3d0_31, R.raw.pplev3d0_32};
    int[] rawLevel3Dia1 = {R.raw.pplev3d1_0, R.raw.pplev3d1_1, R.raw.pplev3d1_2, R.raw.pplev3d1_3, R.raw.pplev3d1_4, R.raw.pplev3d1_5, R.raw.pplev3d1_6, R.raw.pplev3d1_7, R.raw.pplev3d1_8, R.raw.pplev3d1_9, R.raw.pplev3d1_10, R.raw.pplev3d1_11, R.raw.pplev3d1_12, R.raw.pplev3d1_13, R.raw.pplev3d1_14, R.raw.pplev3d1_15, R.raw.pplev3d1_16, R.raw.pplev3d1_17, R.raw.pplev3d1_18, R.raw.pplev3d1_19, R.raw.pplev3d1_20, R.raw.pplev3d1_21, R.raw.pplev3d1_22, R.raw.pplev3d1_23, R.raw.pplev3d1_24, R.raw.pplev3d1_25};
    int[] rawLevel3Dia2 = {R.raw.pplev3d2_0, R.raw.pplev3d2_1, R.raw.pplev3d2_2, R.raw.pplev3d2_3, R.raw.pplev3d2_4, R.raw.pplev3d2_5, R.raw.pplev3d2_6, R.raw.pplev3d2_7, R.raw.pplev3d2_8, R.raw.pplev3d2_9, R.raw.pplev3d2_10, R.raw.pplev3d2_11, R.raw.pplev3d2_12, R.raw.pplev3d2_13, R.raw.pplev3d2_14, R.raw.pplev3d2_15, R.raw.pplev3d2_16, R.raw.pplev3d2_17, R.raw.pplev3d2_18, R.raw.pplev3d2_19, R.raw.pplev3d2_20, R.raw.pplev3d2_21, R.raw.pplev3d2_22, R.raw.pplev3d2_23, R.raw.pplev3d2_24};
    int[] rawLevel3Dia3 = {R.raw.pplev3d3_0, R.raw.pplev3d3_1, R.raw.pplev3d3_2, R.raw.pplev3d3_3, R.raw.pplev3d3_4, R.raw.pplev3d3_5, R.raw.pplev3d3_6, R.raw.pplev3d3_7, R.raw.pplev3d3_8, R.raw.pplev3d3_9, R.raw.pplev3d3_10, R.raw.pplev3d3_11, R.raw.pplev3d3_12, R.raw.pplev3d3_13, R.raw.pplev3d3_14, R.raw.pplev3d3_15, R.raw.pplev3d3_16, R.raw.pplev3d3_17, R.raw.pplev3d3_18, R.raw.pplev3d3_19, R.raw.pplev3d3_20, R.raw.pplev3d3_21, R.raw.pplev3d3_22, R.raw.pplev3d3_23, R.raw.pplev3d3_24, R.raw.pplev3d3_25, R.raw.pplev3d3_26, R.raw.pplev3d3_27, R.raw.pplev3d3_28, R.raw.pplev3d3_29, R.raw.pplev3d3_30, R.raw.pplev3d3_31};
    int[] rawLevel4Dia0 = {R.raw.pplev4d0_0, R.raw.pplev4d0_1, R.raw.pplev4d0_2, R.raw.pplev4d0_3, R.raw.pplev4d0_4, R.raw.pplev4d0_5, R.raw.pplev4d0_6, R.raw.pplev4d0_7, R.raw.pplev4d0_8, R.raw.pplev4d0_9, R.raw.pplev4d0_10, R.raw.pplev4d0_11};
    int[] rawLevel4Dia1 = {R.raw.pplev4d1_0, R.raw.pplev4d1_1, R.raw.pplev4d1_2, R.raw.pplev4d1_3, R.raw.pplev4d1_4, R.raw.pplev4d1_5, R.raw.pplev4d1_6, R.raw.pplev4d1_7, R.raw.pplev4d1_8, R.raw.pplev4d1_9, R.raw.pplev4d1_10, R.raw.pplev4d1_11, R.raw.pplev4d1_12, R.raw.pplev4d1_13, R.raw.pplev4d1_14, R.raw.pplev4d1_15, R.raw.pplev4d1_16, R.raw.pplev4d1_17, R.raw.pplev4d1_18, R.raw.pplev4d1_19};
    int[] rawLevel4Dia2 = {R.raw.pplev4d2_0, R.raw.pplev4d2_1, R.raw.pplev4d2_2, R.raw.pplev4d2_3, R.raw.pplev4d2_4, R.raw.pplev4d2_5, R.raw.pplev4d2_6, R.raw.pplev4d2_7, R.raw.pplev4d2_8};
    int[] rawLevel4Dia3 = {R.raw.pplev4d3_0, R.raw.pplev4d3_1, R.raw.pplev4d3_2, R.raw.pplev4d3_3, R.raw.pplev4d3_4, R.raw.pplev4d3_5, R.raw.pplev4d3_6, R.raw.pplev4d3_7, R.raw.pplev4d3_8, R.raw.pplev4d3_9, R.raw.pplev4d3_10, R.raw.pplev4d3_11, R.raw.pplev4d3_12, R.raw.pplev4d3_13};
    /**
     * Indexes of dialogs whose diaFinished child exists, appended by infoListener on each data
     * change. Nothing here clears the list, so every callback appends its matches again.
     */
    List<Integer> finishedLessons = new ArrayList<>();
    String[] dialogKeys = {"newDia0", "newDia1", "newDia2", "newDia3", "newDia4", "newDia5", "newDia6", "newDia7", "newDia8", "newDia9", "newDia10", "newDia11", "newDia12", "newDia13", "newDia14", "newDia15", "newDia16", "newDia17", "newDia18", "newDia19"};
    /**
     * Pending updates for the selected dialog's node: stateListener adds repeat-count flags and
     * timerState, and finishDialog writes them through stateRef.updateChildren. Nothing here
     * clears it, so entries stay for the life of the activity. The local maps in finishDialog and
     * onStart shadow this field.
     */
    Map<String, Object> map = new HashMap<>();
    String prefsName = "com.telvavan.dialogokoreng";
    /**
     * Points at databaseInfo/<userId>; assigned in onStart and again in finishDialog.
     */
    private DatabaseReference infoRef;
    /**
     * Points at databaseInfo/<userId>/<dialogKey>. It is set only in onStart while a user is
     * signed in, and finishDialog writes through it.
     */
    private DatabaseReference stateRef;
    /**
     * Added in onStart and removed in onStop, so a left screen no longer reacts to the database.
     */
    ValueEventListener stateListener, infoListener;
    /**
     * Created in onStart, so the logging in finishDialog relies on onStart having run first.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Setting the field to null makes a second call do nothing. It also lets finishDialog call
     * this before it creates a new player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Opens the rating popup as a separate activity; finishDialog calls it only for a signed-in
     * user.
     */
    public void openRateMe(){
        Intent intent = new Intent(this, RateMePopUp.class);
        startActivity(intent);
    }

    /**
     * Hides the tip panel with a slide-out animation and stores neverTest in the preferences, so
     * onCreate keeps the panel hidden on later visits. It does nothing when the panel is already
     * hidden.
     */
    public void closeMe(View view){
        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(slideOut);
            prefs.edit().putString("neverTest", "neverTest").apply();
            polyglotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does the same as closeMe and stores the same neverTest flag.
     */
    public void closeMeAlways(View view){
        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(slideOut);
            prefs.edit().putString("neverTest", "neverTest").apply();
            polyglotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Plays the bubble sound, saves progress for a signed-in user and logs completion. It reads
     * stateRef, this.map and highestDialog, all prepared by onStart and its listeners, so it must
     * run after onStart.
     */
    public void finishDialog(View view){
        // The old player is freed before a new one is made for the bubble sound, so taps do not
        // pile up players.
        releasePlayer();
        mediaPlayer = MediaPlayer.create(this, R.raw.sound_text_bubble);
        mediaPlayer.start();
        // The database writes and the rate popup happen only for a signed-in user; the analytics
        // events below are logged either way.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            infoRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);

            // Local map for the user node; it shadows the field, whose dialog updates are written
            // separately below.
            Map<String, Object> map = new HashMap<>();
            // Stores the dialog currently selected as highestDialog, unless the value read in
            // onStart is higher, so finishing an earlier dialog keeps the recorded progress.
            map.put("highestDialog", Math.max(SpeakitDialogs.selectedDialog, highestDialog));
            infoRef.updateChildren(map);

            // Pushes whatever repeat-count and timerState entries stateListener queued. If the
            // states never reached the condition, the map may be empty.
            stateRef.updateChildren(this.map);

            openRateMe();
        }

        // Two events are logged: a fixed click_finish_last_stage event and one named after the
        // dialog, such as finished_dia_7 for dialog 7.
        Bundle bundle = new Bundle();
        bundle.putInt("click_finish_last_stage", 1);
        mFirebaseAnalytics.logEvent("click_finish_last_stage", bundle);

        Bundle parameters = new Bundle();
        parameters.putInt("click_finish_last_stage", 1);
        mFirebaseAnalytics.logEvent("finished_dia_" + SpeakitDialogs.selectedDialog, parameters);
    }

    /**
     * Builds the screen for SpeakitDialogs.selectedDialog: the tip panel, the stage buttons and
     * the phrase list. It reads selectedDialog once, so a later change does not refresh the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the time-zone data the ThreeTen backport needs. It must run before
        // LocalDateTime.now in stateListener, which onStart attaches after onCreate.
        AndroidThreeTen.init(this);
        setContentView(R.layout.activity_last_stage);

        resources = getResources();

        // Initialize RecyclerView
        recyclerView = findViewById(R.id.recyclerView1);

        // Initialize the polyglotLayout and polyglotQuote ImageView
        polyglotLayout = findViewById(R.id.polyglot);
        quoteImage = findViewById(R.id.polyglotQuote);

        // Until finishDialog replaces it, this is the player that releasePlayer stops and frees.
        mediaPlayer = new MediaPlayer();

        // The file name must match the one other screens read, or the tip flag is not shared with
        // them.
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

        Timer timer = new Timer();

        //the popup layout for first notice
        if (prefs.getString("neverTest", "").equals("neverTest")) {
            polyglotLayout.setVisibility(View.GONE);
        } else {
            polyglotLayout.setVisibility(View.VISIBLE);

            // The panel shows this stage's tip image and slides in from the right, the reverse of
            // the close handlers' slide-out.
            quoteImage.setImageResource(R.drawable.tip_p5stage);

            Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.fui_slide_in_right);
            polyglotLayout.startAnimation(slideIn);
        }

        // Retrieve the original and translated dialogues
        String[] lev0Dia0Org = resources.getStringArray(R.array.l0d0org);
        // Each dialog has an original array and a translation array, and PhraseAdapter receives
        // the two side by side.
        String[] lev0Dia0Trans = resources.getStringArray(R.array.l0d0trans);
        String[] lev0Dia1Org = resources.getStringArray(R.array.l0d1org);
        String[] lev0Dia1Trans = resources.getStringArray(R.array.l0d1trans);
        String[] lev0Dia2Org = resources.getStringArray(R.array.l0d2org);
        String[] lev0Dia2Trans = resources.getStringArray(R.array.l0d2trans);
        String[] lev0Dia3Org = resources.getStringArray(R.array.l0d3org);
        String[] lev0Dia3Trans = resources.getStringArray(R.array.l0d3trans);
        String[] lev1Dia0Org = resources.getStringArray(R.array.l1d0org);
        String[] lev1Dia0Trans = resources.getStringArray(R.array.l1d0trans);
        String[] lev1Dia1Org = resources.getStringArray(R.array.l1d1org);
        String[] lev1Dia1Trans = resources.getStringArray(R.array.l1d1trans);
        String[] lev1Dia2Org = resources.getStringArray(R.array.l1d2org);
        String[] lev1Dia2Trans = resources.getStringArray(R.array.l1d2trans);
        String[] lev1Dia3Org = resources.getStringArray(R.array.l1d3org);
        String[] lev1Dia3Trans = resources.getStringArray(R.array.l1d3trans);
        String[] lev2Dia0Org = resources.getStringArray(R.array.l2d0org);
        String[] lev2Dia0Trans = resources.getStringArray(R.array.l2d0trans);
        String[] lev2Dia1Org = resources.getStringArray(R.array.l2d1org);
        String[] lev2Dia1Trans = resources.getStringArray(R.array.l2d1trans);
        String[] lev2Dia2Org = resources.getStringArray(R.array.l2d2org);
        String[] lev2Dia2Trans = resources.getStringArray(R.array.l2d2trans);
        String[] lev2Dia3Org = resources.getStringArray(R.array.l2d3org);
        String[] lev2Dia3Trans = resources.getStringArray(R.array.l2d3trans);
        String[] lev3Dia0Org = resources.getStringArray(R.array.l3d0org);
        String[] lev3Dia0Trans = resources.getStringArray(R.array.l3d0trans);
        String[] lev3Dia1Org = resources.getStringArray(R.array.l3d1org);
        String[] lev3Dia1Trans = resources.getStringArray(R.array.l3d1trans);
        String[] lev3Dia2Org = resources.getStringArray(R.array.l3d2org);
        String[] lev3Dia2Trans = resources.getStringArray(R.array.l3d2trans);
        String[] lev3Dia3Org = resources.getStringArray(R.array.l3d3org);
        String[] lev3Dia3Trans = resources.getStringArray(R.array.l3d3trans);
        String[] lev4Dia0Org = resources.getStringArray(R.array.l4d0org);
        String[] lev4Dia0Trans = resources.getStringArray(R.array.l4d0trans);
        String[] lev4Dia1Org = resources.getStringArray(R.array.l4d1org);
        String[] lev4Dia1Trans = resources.getStringArray(R.array.l4d1trans);
        String[] lev4Dia2Org = resources.getStringArray(R.array.l4d2org);
        String[] lev4Dia2Trans = resources.getStringArray(R.array.l4d2trans);
        String[] lev4Dia3Org = resources.getStringArray(R.array.l4d3org);
        String[] lev4Dia3Trans = resources.getStringArray(R.array.l4d3trans);


        // Ordered level by level with four dialogs each, so the index is level × 4 + dialog. For
        // example, index 6 is lev1Dia2Org.
        String[][] originalLineSets = {
                lev0Dia0Org, lev0Dia1Org, lev0Dia2Org, lev0Dia3Org,
                lev1Dia0Org, lev1Dia1Org, lev1Dia2Org, lev1Dia3Org,
                lev2Dia0Org, lev2Dia1Org, lev2Dia2Org, lev2Dia3Org,
                lev3Dia0Org, lev3Dia1Org, lev3Dia2Org, lev3Dia3Org,
                lev4Dia0Org, lev4Dia1Org, lev4Dia2Org, lev4Dia3Org
        };

        // Same order as originalLineSets, so index i gives the translations for the originals at
        // i.
        String[][] translationSets = {
                lev0Dia0Trans, lev0Dia1Trans, lev0Dia2Trans, lev0Dia3Trans,
                lev1Dia0Trans, lev1Dia1Trans, lev1Dia2Trans, lev1Dia3Trans,
                lev2Dia0Trans, lev2Dia1Trans, lev2Dia2Trans, lev2Dia3Trans,
                lev3Dia0Trans, lev3Dia1Trans, lev3Dia2Trans, lev3Dia3Trans,
                lev4Dia0Trans, lev4Dia1Trans, lev4Dia2Trans, lev4Dia3Trans
        };

        // Each stage button starts its screen on top of this one without finishing this activity.
        ImageButton stage3 = findViewById(R.id.stage3);
        stage3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent t = new Intent(LastStage.this, ListenRepeat.class);
                startActivity(t);
            }
        });

        ImageButton stage4 = findViewById(R.id.stage4);
        stage4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent t = new Intent(LastStage.this, Recreate.class);
                startActivity(t);
            }
        });

        ImageButton stage5 = findViewById(R.id.stage5);
        stage5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent t = new Intent(LastStage.this, Cate.class);
                startActivity(t);
            }
        });

        ImageButton stage6 = findViewById(R.id.stage6);
        stage6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent t = new Intent(LastStage.this, Harry.class);
                startActivity(t);
            }
        });

        // stage7 starts a new instance of this same screen.
        ImageButton stage7 = findViewById(R.id.stage7);
        stage7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent t = new Intent(LastStage.this, LastStage.class);
                startActivity(t);
            }
        });

        ImageButton stage0 = findViewById(R.id.stage0);
        stage0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts SpeakitDialogs, the class whose selectedDialog this screen reads.
                Intent t = new Intent(LastStage.this, SpeakitDialogs.class);
                startActivity(t);
            }
        });

        // audio resources per dialog index
        int[][] rawIdSets = {
                rawLevel0Dia0, rawLevel0Dia1, rawLevel2Dia3, rawLevel4Dia0,
                rawLevel1Dia2, rawLevel4Dia1, rawLevel2Dia0, rawLevel4Dia2,
                rawLevel2Dia1, rawLevel4Dia3, rawLevel0Dia2, rawLevel0Dia3,
                rawLevel1Dia0, rawLevel1Dia1, rawLevel1Dia3, rawLevel2Dia2,
                rawLevel3Dia0, rawLevel3Dia1, rawLevel3Dia2, rawLevel3Dia3
        };

        // Match selectedRawIds based on the selected dialog
        for (int i = 0; i < dialogIds.length; i++) {
            // The loop is a lookup by index: only the i equal to selectedDialog assigns. rawIdSets
            // is not in the level-by-level order of the text tables; index 2, for instance, takes
            // rawLevel2Dia3. So the clip table for an index is whatever rawIdSets holds there. If
            // selectedDialog is outside 0–19, nothing is assigned and the arrays stay null.
            if (i == SpeakitDialogs.selectedDialog) {
                originalLines = originalLineSets[i];
                translatedLines = translationSets[i];
                selectedRawIds = rawIdSets[i];
            }
        }

        // Plain reference assignments, so these names share the chosen arrays rather than copies.
        originals = originalLines;
        translations = translatedLines;
        selectedAudioIds = selectedRawIds;


        // PhraseAdapter gets the originals, translations and clip ids of the one selected dialog.
        // The LinearLayoutManager lists them in a single column.
        PhraseAdapter adapter = new PhraseAdapter(this, originals, translations, selectedAudioIds);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

    }

    @Override
    protected void onDestroy() {
        // tts is a static field of PhraseAdapter, so the shared speech engine is stopped and shut
        // down when this screen is destroyed.
        if (PhraseAdapter.tts != null) {
            PhraseAdapter.tts.stop();
            PhraseAdapter.tts.shutdown();
        }
        // The finish sound's player and the phrase cards' clip player are released too.
        releasePlayer();
        ((PhraseAdapter) recyclerView.getAdapter()).releasePlayer();
        super.onDestroy();
    }

    /**
     * Listeners are removed whenever the screen stops, and onStart adds fresh ones on the next
     * start, so each start has one of each.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // onStart sets these references only for a signed-in user, hence the null checks.
        if (stateRef != null) stateRef.removeEventListener(stateListener);
        if (infoRef != null) infoRef.removeEventListener(infoListener);
    }

    /**
     * Runs on every start. It resolves dialogKey, attaches both listeners for a signed-in user,
     * records the stage and logs an open event.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // dialogIds holds 0–19 in order, so this picks dialogKeys[selectedDialog], for example
        // "newDia7" for dialog 7. With no match, dialogKey keeps its previous value, which is null
        // on the first start.
        for (int i = 0; i < dialogIds.length; i++) {
            if (dialogIds[i] == SpeakitDialogs.selectedDialog) {
                dialogKey = dialogKeys[i];
            }
        }

        // Check if the user is signed in (non-null)
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogKey) != null) {
                // For dialog 7 this is databaseInfo/<uid>/newDia7.
                stateRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogKey);
                stateRef.addValueEventListener(stateListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The casts expect whole numbers, which the database client returns as
                        // Long. If harryState is missing, nothing is queued.
                        if (dataSnapshot.hasChild("cateState")) {
                            long cateStateValue = (long) dataSnapshot.child("cateState").getValue();
                            cateState = (int) cateStateValue;
                            if (dataSnapshot.hasChild("harryState")) {
                                long harryStateValue = (long) dataSnapshot.child("harryState").getValue();
                                harryState = (int) harryStateValue;
                                // Both values above 4, such as 5 and 6, queue repeatCountOne and a
                                // local timestamp in year-month-day
                                // hours:minutes:seconds.milliseconds form.
                                if (harryState > 4 && cateState > 4) {
                                    map.put("repeatCountOne", 1);

                                    currentTime = LocalDateTime.now();
                                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                    timerValue = formatter.format(currentTime);

                                    map.put("timerState", timerValue);
                                }
                                // Queues the step after the highest flag already stored. For
                                // example, with repeatCountOne and repeatCountTwo present and both
                                // states above 4, repeatCountThree is queued. The highest flag is
                                // checked first, so each callback adds one next step at most.
                                if (dataSnapshot.hasChild("repeatCountFour") && harryState > 4 && cateState > 4) {
                                    map.put("repeatCountFinish", 1);
                                } else if (dataSnapshot.hasChild("repeatCountThree") && harryState > 4 && cateState > 4) {
                                    map.put("repeatCountFour", 1);
                                } else if (dataSnapshot.hasChild("repeatCountTwo") && harryState > 4 && cateState > 4) {
                                    map.put("repeatCountThree", 1);
                                } else if (dataSnapshot.hasChild("repeatCountOne") && harryState > 4 && cateState > 4) {
                                    map.put("repeatCountTwo", 1);
                                } else {
                                    // Returns when no branch applies. repeatCountOne and
                                    // timerState may already be queued above, as on a first pass
                                    // where both states are above 4 but no flag exists yet.
                                    return;
                                }

                                // Replaces the timestamp set above, so timerState records when the
                                // latest step was queued.
                                currentTime = LocalDateTime.now();
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                timerValue = formatter.format(currentTime);

                                map.put("timerState", timerValue);
                            }
                        }
                    }
                    // Cancellation is ignored, and the fields keep the values last read.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        }

        // userId is assigned only while a user is signed in, so this block runs only for signed-in
        // users.
        if (userId != null && FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {
            infoRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
            infoRef.addValueEventListener(infoListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // collect the finished lessons
                    for (int i = 0; i < dialogIds.length; i++) {
                        // Checks diaFinished0 to diaFinished19, one per dialog index.
                        String lesson = "diaFinished" + i;
                        if (dataSnapshot.hasChild(lesson)) {
                            finishedLessons.add(i);
                        }
                    }
                    //current highest dia
                    if (dataSnapshot.hasChild("highestDialog")) {
                        // Uses the same Long cast as stateListener; highestDialogIndex keeps the
                        // int form.
                        highestDialog = (long) dataSnapshot.child("highestDialog").getValue();
                        highestDialogIndex = (int) highestDialog;
                    } else {
                        // With no stored value, 0 makes finishDialog store the selected dialog.
                        highestDialog = 0;
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            // Written on every start: the stage number and the selected dialog go to both the user
            // node and the dialog node.
            Map<String, Object> map = new HashMap<>();
            map.put("lastStage", 6);
            map.put("dialogId", SpeakitDialogs.selectedDialog);

            infoRef.updateChildren(map);
            stateRef.updateChildren(map);
        }

        //analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putInt("open_last_stage", 1);
        mFirebaseAnalytics.logEvent("open_last_stage", bundle);
    }

}
