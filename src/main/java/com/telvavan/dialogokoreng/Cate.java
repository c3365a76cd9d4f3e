/*
 * Runs a listening drill over one chosen dialog. Each tap on the next button plays a recorded line
 * at the saved slow or fast speed, then shows the line after it as text with a hidden translation,
 * and sentenceIndex steps by two. Running past the last line closes a loop: loopCount rises,
 * points are awarded, and cateState and earnedScore are written to the signed-in user's Firebase
 * nodes. Five loops finish the drill and turn the next button into a link to the following stage.
 * onCreate picks lines, translations, clip lists, title and picture by
 * SpeakitDialogs.selectedDialog and resets the static progress, and onStart then attaches database
 * listeners whose callbacks overwrite loopCount and score in memory. Replay buttons, a picture
 * picked through the document picker, a dismissible tip panel and icons for the other stages sit
 * around this core.
 */
package com.telvavan.dialogokoreng;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Methods with no listener set in code, such as cateNextClick, createOnceMore, closeHint, closeMe,
 * closeMeAlways, openImageChooserFemale and openBonus, have the public void method(View) form that
 * a layout's android:onClick attribute requires.
 */
public class Cate extends AppCompatActivity {


    /**
     * The selected dialog's lines, picked by position in onCreate. Clips play only from even
     * indices, and the entry after each one is shown as text. Null when selectedDialog matches no
     * dialog.
     */
    String[] sentences;
    /**
     * Compared with SpeakitDialogs.selectedDialog to find the matching entry in dialogKeys; value
     * i sits at position i, so the loop in onCreate amounts to a range check on 0 to 19.
     */
    int[] dialogIds = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19};
    /**
     * Name of this dialog's child under the user's databaseInfo node; onStart builds stateRef from
     * it.
     */
    String dialogKey;
    /**
     * Parallel to sentences: translations[k] belongs to sentences[k] and must be at least as long,
     * because the completion listener reads both at sentenceIndex + 1.
     */
    String[] translations;
    String userId;
    /**
     * Translation of the line now on display; the answer panel's click listener swaps it in and
     * out of answerText2. Empty until the first clip finishes.
     */
    String currentTranslation;
    /**
     * Number of leading characters of the answer_in_eng string drawn in gray. It must not exceed
     * that string's length, or setSpan throws an IndexOutOfBoundsException.
     */
    int answerSpanEnd = 8;

    /**
     * True while answerText2 shows the showTrans label instead of currentTranslation; each new
     * line resets it to true.
     */
    boolean translationHidden = true;
    /**
     * Points, loaded from earnedScore by the score listener, raised by awardScore and written back
     * after each finished loop.
     */
    int score;
    TextView answerText2;
    ConstraintLayout answerContainer;
    /**
     * Set only by setSpeed; chooses between slowSoundIds and fastSoundIds whenever cateNextClick
     * or replayLastSentence plays a line.
     */
    Boolean slowSpeed;
    /**
     * Player for the dialog clips. releaseMediaPlayer frees and nulls it, and every play path
     * creates a new one right after, so only one clip player exists at a time.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    Animation scaleAnimation;
    /**
     * Node databaseInfo/uid/dialogKey, holding cateState and the repeatCount children read by the
     * state listener. Null while signed out.
     */
    DatabaseReference stateRef;
    /**
     * Node databaseInfo/uid, holding earnedScore. stateRef lies beneath it, so this node changes
     * with every write to stateRef. Null while signed out.
     */
    DatabaseReference scoreRef;
    /**
     * Added in onStart and removed in onStop, so a left screen no longer reacts to the database.
     */
    ValueEventListener stateListener, scoreListener;

    Button nextButton, repeatButton;
    Button listenAgainButton;
    Button playSlowButton, playFastButton;

    TextView checkBonusText, answerText1, answerBottomText, diaTitleView, loopTextView;
    TextView earningsAmountView, uploadText;

    private Uri imageUri;
    ImageView startImage, openImageButton, closeButton, listenAgainIcon;
    /**
     * Preference key for the stored picture URI, either imagePreference or imagePreference2,
     * chosen in onCreate from the dialog's group; onActivityResult writes under it.
     */
    String imagePrefKey;

    /**
     * prefs is the private preferences file named by prefsName, holding the speed, the two picture
     * URIs and the never2 flag for the tip panel.
     */
    ImageView polyglotQuoteImage; SharedPreferences prefs;
    ImageView loopIcon0, loopIcon1, loopIcon2, loopIcon3, loopIcon4;
    ImageView earningsIcon;

    Resources resources;
    ConstraintLayout polyglotLayout;
    /**
     * Player for the short bubble effect, kept apart from mediaPlayer so the effect and a dialog
     * clip can sound together.
     */
    MediaPlayer bubblePlayer = new MediaPlayer();
    private FirebaseAnalytics analytics;

    

    /**
     * Raw clip ids for the slow speed, one list per dialog, gathered by position into
     * slowSoundIdSets in onCreate. A list is indexed with sentenceIndex directly, so it needs an
     * entry at every index cateNextClick plays for its dialog.
     */
    int[] slowLevel0Dia0Tail = {R.raw.lev0diaslow0_6, R.raw.lev0diaslow0_7, R.raw.lev0diaslow0_8, R.raw.lev0diaslow0_9, R.raw.lev0diaslow0_10, R.raw.lev0diaslow0_11};
    int[] slowLevel0Dia1 = {R.raw.lev0diaslow1_0, R.raw.lev0diaslow1_1, R.raw.lev0diaslow1_2, R.raw.lev0diaslow1_3, R.raw.lev0diaslow1_4, R.raw.lev0diaslow1_5};

    int[] slowLevel2Dia3Head = {R.raw.lev2diaslow3_0, R.raw.lev2diaslow3_1, R.raw.lev2diaslow3_2, R.raw.lev2diaslow3_3, R.raw.lev2diaslow3_4};
    int[] slowLevel2Dia3Tail = {R.raw.lev2diaslow3_5, R.raw.lev2diaslow3_6, R.raw.lev2diaslow3_7, R.raw.lev2diaslow3_8, R.raw.lev2diaslow3_9, R.raw.lev2diaslow3_10};

    int[] slowLevel1Dia2Head = {R.raw.lev1diaslow2_0, R.raw.lev1diaslow2_1, R.raw.lev1diaslow2_2, R.raw.lev1diaslow2_3, R.raw.lev1diaslow2_4};
    int[] slowLevel1Dia2Tail = {R.raw.lev1diaslow2_5, R.raw.lev1diaslow2_6, R.raw.lev1diaslow2_7, R.raw.lev1diaslow2_8, R.raw.lev1diaslow2_9, R.raw.lev1diaslow2_10};

    int[] slowLevel2Dia2Head = {R.raw.lev2diaslow2_0, R.raw.lev2diaslow2_1, R.raw.lev2diaslow2_2, R.raw.lev2diaslow2_3, R.raw.lev2diaslow2_4, R.raw.lev2diaslow2_5, R.raw.lev2diaslow2_6};
    int[] slowLevel2Dia2Tail = {R.raw.lev2diaslow2_7, R.raw.lev2diaslow2_8, R.raw.lev2diaslow2_9, R.raw.lev2diaslow2_10};

    int[] slowLevel2Dia1Head = {R.raw.lev2diaslow1_0, R.raw.lev2diaslow1_1, R.raw.lev2diaslow1_2, R.raw.lev2diaslow1_3, R.raw.lev2diaslow1_4, R.raw.lev2diaslow1_5, R.raw.lev2diaslow1_6, R.raw.lev2diaslow1_7};
    int[] slowLevel2Dia1Tail = {R.raw.lev2diaslow1_8, R.raw.lev2diaslow1_9, R.raw.lev2diaslow1_10, R.raw.lev2diaslow1_11};

    int[] slowLevel0Dia2 = {R.raw.lev0diaslow2_0, R.raw.lev0diaslow2_1, R.raw.lev0diaslow2_2, R.raw.lev0diaslow2_3, R.raw.lev0diaslow2_4, R.raw.lev0diaslow2_5, R.raw.lev0diaslow2_6};
    int[] slowLevel0Dia3 = {R.raw.lev0diaslow3_0, R.raw.lev0diaslow3_1, R.raw.lev0diaslow3_2, R.raw.lev0diaslow3_3, R.raw.lev0diaslow3_4, R.raw.lev0diaslow3_5, R.raw.lev0diaslow3_6, R.raw.lev0diaslow3_7, R.raw.lev0diaslow3_8};

    int[] slowLevel1Dia0 = {R.raw.lev1diaslow0_0, R.raw.lev1diaslow0_1, R.raw.lev1diaslow0_2, R.raw.lev1diaslow0_3, R.raw.lev1diaslow0_4, R.raw.lev1diaslow0_5, R.raw.lev1diaslow0_6, R.raw.lev1diaslow0_7, R.raw.lev1diaslow0_8};
    int[] slowLevel1Dia1 = {R.raw.lev1diaslow1_0, R.raw.lev1diaslow1_1, R.raw.lev1diaslow1_2, R.raw.lev1diaslow1_3, R.raw.lev1diaslow1_4, R.raw.lev1diaslow1_5, R.raw.lev1diaslow1_6, R.raw.lev1diaslow1_7, R.raw.lev1diaslow1_8};
    int[] slowLevel1Dia3 = {R.raw.lev1diaslow3_0, R.raw.lev1diaslow3_1, R.raw.lev1diaslow3_2, R.raw.lev1diaslow3_3, R.raw.lev1diaslow3_4, R.raw.lev1diaslow3_5, R.raw.lev1diaslow3_6, R.raw.lev1diaslow3_7, R.raw.lev1diaslow3_8, R.raw.lev1diaslow3_9, R.raw.lev1diaslow3_10};

    int[] slowLevel2Dia0 = {R.raw.lev2diaslow0_0, R.raw.lev2diaslow0_1, R.raw.lev2diaslow0_2, R.raw.lev2diaslow0_3, R.raw.lev2diaslow0_4, R.raw.lev2diaslow0_5, R.raw.lev2diaslow0_6, R.raw.lev2diaslow0_7, R.raw.lev2diaslow0_8, R.raw.lev2diaslow0_9, R.raw.lev2diaslow0_10, R.raw.lev2diaslow0_11};

    int[] slowLevel3Dia0 = {R.raw.lev3diaslow0_0, R.raw.lev3diaslow0_1, R.raw.lev3diaslow0_2, R.raw.lev3diaslow0_3, R.raw.lev3diaslow0_4, R.raw.lev3diaslow0_5, R.raw.lev3diaslow0_6, R.raw.lev3diaslow0_7, R.raw.lev3diaslow0_8, R.raw.lev3diaslow0_9};
    int[] slowLevel3Dia1 = {R.raw.lev3diaslow1_0, R.raw.lev3diaslow1_1, R.raw.lev3diaslow1_2, R.raw.lev3diaslow1_3, R.raw.lev3diaslow1_4, R.raw.lev3diaslow1_5, R.raw.lev3diaslow1_6, R.raw.lev3diaslow1_7, R.raw.lev3diaslow1_8, R.raw.lev3diaslow1_9};
    int[] slowLevel3Dia2 = {R.raw.lev3diaslow2_0, R.raw.lev3diaslow2_1, R.raw.lev3diaslow2_2, R.raw.lev3diaslow2_3, R.raw.lev3diaslow2_4, R.raw.lev3diaslow2_5, R.raw.lev3diaslow2_6, R.raw.lev3diaslow2_7, R.raw.lev3diaslow2_8, R.raw.lev3diaslow2_9, R.raw.lev3diaslow2_10};
    int[] slowLevel3Dia3 = {R.raw.lev3diaslow3_0, R.raw.lev3diaslow3_1, R.raw.lev3diaslow3_2, R.raw.lev3diaslow3_3, R.raw.lev3diaslow3_4, R.raw.lev3diaslow3_5, R.raw.lev3diaslow3_6, R.raw.lev3diaslow3_7, R.raw.lev3diaslow3_8, R.raw.lev3diaslow3_9, R.raw.lev3diaslow3_10};



    /**
     * Fast-speed counterparts, gathered into fastSoundIdSets in the same order as the slow lists,
     * so one index names the same line at either speed and a speed switch replays the same line.
     */
    int[] fastLevel0Dia0Tail = {R.raw.lev0dia0_6, R.raw.lev0dia0_7, R.raw.lev0dia0_8, R.raw.lev0dia0_9, R.raw.lev0dia0_10, R.raw.lev0dia0_11};
    int[] fastLevel0Dia1 = {R.raw.lev0dia1_0, R.raw.lev0dia1_1, R.raw.lev0dia1_2, R.raw.lev0dia1_3, R.raw.lev0dia1_4, R.raw.lev0dia1_5};

    int[] fastLevel2Dia3Head = {R.raw.lev2dia3_0, R.raw.lev2dia3_1, R.raw.lev2dia3_2, R.raw.lev2dia3_3, R.raw.lev2dia3_4};
    int[] fastLevel2Dia3Tail = {R.raw.lev2dia3_5, R.raw.lev2dia3_6, R.raw.lev2dia3_7, R.raw.lev2dia3_8, R.raw.lev2dia3_9, R.raw.lev2dia3_10};

    int[] fastLevel1Dia2Head = {R.raw.lev1dia2_0, R.raw.lev1dia2_1, R.raw.lev1dia2_2, R.raw.lev1dia2_3, R.raw.lev1dia2_4};
    int[] fastLevel1Dia2Tail = {R.raw.lev1dia2_5, R.raw.lev1dia2_6, R.raw.lev1dia2_7, R.raw.lev1dia2_8, R.raw.lev1dia2_9, R.raw.lev1dia2_10};

    int[] fastLevel2Dia2Head = {R.raw.lev2dia2_0, R.raw.lev2dia2_1, R.raw.lev2dia2_2, R.raw.lev2dia2_3, R.raw.lev2dia2_4, R.raw.lev2dia2_5, R.raw.lev2dia2_6};
    int[] fastLevel2Dia2Tail = {R.raw.lev2dia2_7, R.raw.lev2dia2_8, R.raw.lev2dia2_9, R.raw.lev2dia2_10};

    int[] fastLevel2Dia1Head = {R.raw.lev2dia1_0, R.raw.lev2dia1_1, R.raw.lev2dia1_2, R.raw.lev2dia1_3, R.raw.lev2dia1_4, R.raw.lev2dia1_5, R.raw.lev2dia1_6, R.raw.lev2dia1_7};
    int[] fastLevel2Dia1Tail = {R.raw.lev2dia1_8, R.raw.lev2dia1_9, R.raw.lev2dia1_10, R.raw.lev2dia1_11};

    int[] fastLevel0Dia2 = {R.raw.lev0dia2_0, R.raw.lev0dia2_1, R.raw.lev0dia2_2, R.raw.lev0dia2_3, R.raw.lev0dia2_4, R.raw.lev0dia2_5, R.raw.lev0dia2_6};
    int[] fastLevel0Dia3 = {R.raw.lev0dia3_0, R.raw.lev0dia3_1, R.raw.lev0dia3_2, R.raw.lev0dia3_3, R.raw.lev0dia3_4, R.raw.lev0dia3_5, R.raw.lev0dia3_6, R.raw.lev0dia3_7, R.raw.lev0dia3_8};

    int[] fastLevel1Dia0 = {R.raw.lev1dia0_0, R.raw.lev1dia0_1, R.raw.lev1dia0_2, R.raw.lev1dia0_3, R.raw.lev1dia0_4, R.raw.lev1dia0_5, R.raw.lev1dia0_6, R.raw.lev1dia0_7, R.raw.lev1dia0_8};
    int[] fastLevel1Dia1 = {R.raw.lev1dia1_0, R.raw.lev1dia1_1, R.raw.lev1dia1_2, R.raw.lev1dia1_3, R.raw.lev1dia1_4, R.raw.lev1dia1_5, R.raw.lev1dia1_6, R.raw.lev1dia1_7, R.raw.lev1dia1_8};
    int[] fastLevel1Dia3 = {R.raw.lev1dia3_0, R.raw.lev1dia3_1, R.raw.lev1dia3_2, R.raw.lev1dia3_3, R.raw.lev1dia3_4, R.raw.lev1dia3_5, R.raw.lev1dia3_6, R.raw.lev1dia3_7, R.raw.lev1dia3_8, R.raw.lev1dia3_9, R.raw.lev1dia3_10};

    int[] fastLevel2Dia0 = {R.raw.lev2dia0_0, R.raw.lev2dia0_1, R.raw.lev2dia0_2, R.raw.lev2dia0_3, R.raw.lev2dia0_4, R.raw.lev2dia0_5, R.raw.lev2dia0_6, R.raw.lev2dia0_7, R.raw.lev2dia0_8, R.raw.lev2dia0_9, R.raw.lev2dia0_10, R.raw.lev2dia0_11};

    int[] fastLevel3Dia0 = {R.raw.lev3dia0_0, R.raw.lev3dia0_1, R.raw.lev3dia0_2, R.raw.lev3dia0_3, R.raw.lev3dia0_4, R.raw.lev3dia0_5, R.raw.lev3dia0_6, R.raw.lev3dia0_7, R.raw.lev3dia0_8, R.raw.lev3dia0_9};
    int[] fastLevel3Dia1 = {R.raw.lev3dia1_0, R.raw.lev3dia1_1, R.raw.lev3dia1_2, R.raw.lev3dia1_3, R.raw.lev3dia1_4, R.raw.lev3dia1_5, R.raw.lev3dia1_6, R.raw.lev3dia1_7, R.raw.lev3dia1_8, R.raw.lev3dia1_9};
    int[] fastLevel3Dia2 = {R.raw.lev3dia2_0, R.raw.lev3dia2_1, R.raw.lev3dia2_2, R.raw.lev3dia2_3, R.raw.lev3dia2_4, R.raw.lev3dia2_5, R.raw.lev3dia2_6, R.raw.lev3dia2_7, R.raw.lev3dia2_8, R.raw.lev3dia2_9, R.raw.lev3dia2_10};
    int[] fastLevel3Dia3 = {R.raw.lev3dia3_0, R.raw.lev3dia3_1, R.raw.lev3dia3_2, R.raw.lev3dia3_3, R.raw.lev3dia3_4, R.raw.lev3dia3_5, R.raw.lev3dia3_6, R.raw.lev3dia3_7, R.raw.lev3dia3_8, R.raw.lev3dia3_9, R.raw.lev3dia3_10};


    /**
     * Static, so every Cate instance shares them. onCreate resets sentenceIndex and loopCount to 0
     * and both flags and doubleScore to false.
     */
    static int sentenceIndex;
    static int loopCount;
    static Boolean allLoopsDone;
    static Boolean sentenceDone;
    /**
     * Database child names by dialog position; entry i is used when selectedDialog equals i, so
     * the order must match dialogIds.
     */
    String[] dialogKeys = {"newDia0", "newDia1", "newDia2", "newDia3", "newDia4", "newDia5",
            "newDia6", "newDia7", "newDia8","newDia9", "newDia10", "newDia11", "newDia12", "newDia13",
            "newDia14", "newDia15", "newDia16", "newDia17","newDia18", "newDia19"};

    /**
     * Set by the state listener when any repeatCount child exists; awardScore then adds 2 instead
     * of 1.
     */
    static Boolean doubleScore;



    /**
     * SharedPreferences file name that onCreate opens for prefs.
     */
    String prefsName = "com.telvavan.dialogokoreng";


    /**
     * Stops and frees the bubble player and nulls the field, so the null check turns a second call
     * into a no-op. Callers that want the sound again create a new player right after.
     */
    private void stopBubbleSound() {
        if (bubblePlayer != null) {
            bubblePlayer.stop();
            bubblePlayer.release();
            bubblePlayer = null;
        }
    }


    /**
     * Resets and frees the clip player, then nulls it so a second call skips a player that is
     * already released. Every play path assigns a new player right after calling this.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;

        }
    }

    /**
     * Loads the animated replace icon into openImageButton and starts it. Both drawable classes
     * are checked because the resource may come back as the support or the platform animated
     * vector; any other drawable is shown without animation.
     */
    public void animateReplace(View view) {


        openImageButton.setImageResource(R.drawable.replace_icon_anim);
        Drawable drawable = openImageButton.getDrawable();

        if (drawable instanceof AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat) drawable).start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();

        }
    }

    /**
     * Adds 2 when doubleScore is set, otherwise 1, and animates the counter. doubleScore is
     * unboxed here, so onCreate must have run first.
     */
    public void awardScore(){

        playBubbleSound();
        // Kept so reachesRewardScore can spot a reward score crossed by this step.
        int scoreBefore = score;

        // doubleScore is a Boolean unboxed here. With it set, a score of 24 becomes 26; without
        // it, 25.
        if (doubleScore) {
                score = score + 2;
            } else {
                score = score + 1;
            }

        // The rotation goes to the coin icon and the other animation to the number, which already
        // shows the new total when they start.
        Animation animationRot = AnimationUtils.loadAnimation(this, R.anim.sample_anim_rot);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.sample_anim);

        earningsAmountView.setText(Integer.toString(score));
        earningsIcon.startAnimation(animationRot);
        earningsAmountView.startAnimation(animation);

        // A step of 2 that passes a reward score (24 to 26 passes 25) shows the dialog too.
        if (reachesRewardScore(scoreBefore, score)) {

            // Built on a themed context so the AlertDialogCustom style applies to the dialog.
            AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper
                    (this, R.style.AlertDialogCustom)).create();

            dialog.setTitle(getString(R.string.explain88));
            dialog.setMessage(getString(R.string.explain86));

            dialog.setIcon(R.drawable.ic_coinmenu);

            // The positive button opens the score board; AlertDialog closes itself after either
            // button's handler runs.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.explain87), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {


                    Intent i = new Intent(Cate.this, ScoreBoard.class);

                    startActivity(i);

                }
            });

            // The empty handler still gives the dialog a close button, since dismissal comes from
            // AlertDialog itself.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.navigation_drawer_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            dialog.show();
            // The window is taken after show(), and its background is replaced with gback_1.
            Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(R.drawable.gback_1);
        }
    }

    /**
     * True when a score step from before to after reaches one of the reward scores, also when the
     * step passes over it.
     */
    static boolean reachesRewardScore(int before, int after) {
        // Example: a step from 44 to 46 passes 45 and returns true; from 45 to 46 it returns false
        // because before is no longer below 45, so a reward fires only on the step that first
        // reaches it. The rewards are at least 10 apart, so a 1- or 2-point step can reach only
        // one of them.
        for (int reward : new int[] {25, 45, 55, 65, 80, 120}) {
            if (before < reward && after >= reward) return true;
        }
        return false;
    }

    /**
     * Moves the drill on by one step. It holds the only code that advances sentenceIndex (inside
     * its completion listeners) and the only place loopCount grows by one. Controls are hidden
     * first and, in the two-step branch, reappear only when the clip ends, which keeps a second
     * click from landing mid-clip. A click while allLoopsDone is set leaves for the next stage
     * instead.
     */
    public void cateNextClick(View view){
        Timer timer = new Timer();

        if(polyglotLayout.getVisibility() == View.VISIBLE) {
            polyglotLayout.setVisibility(View.INVISIBLE);
        }

        // Every answer control is hidden before the branches run; each branch shows only what it
        // needs.
        answerContainer.setVisibility(View.INVISIBLE);
        answerBottomText.setVisibility(View.INVISIBLE);
        listenAgainIcon.setVisibility(View.INVISIBLE);
        playSlowButton.setVisibility(View.INVISIBLE);
        playFastButton.setVisibility(View.INVISIBLE);
        listenAgainButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.GONE);

        // allLoopsDone is unboxed, so onCreate must have set it. Once five loops are done, a click
        // opens the Harry screen instead of playing a line.
        if (allLoopsDone == true){
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.next_stage6);
            startActivity(new Intent(this, Harry.class));
        }

        else if (allLoopsDone == false) {

            nextButton.setText(R.string.next);
            // Example: a score of exactly 26 at the click that starts with sentenceIndex 4 (the
            // third clip of a loop) flashes the bonus text, which then fades out through its
            // animation.
            if (score == 26 && sentenceIndex == 4){
                checkBonusText.setVisibility(View.VISIBLE);
                Animation animationText = AnimationUtils.loadAnimation(this, R.anim.fadeout);
                checkBonusText.startAnimation(animationText);
            }

            // In the third loop (loopCount 2), at the second click (sentenceIndex 2) and with
            // fewer than 30 points, the picture upload hint and its close button appear; closeHint
            // hides them.
            if (loopCount == 2 && sentenceIndex == 2 && score < 30) {
                uploadText.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
            }

            // At least two entries remain, so a clip and the line after it both fit. Example with
            // 12 lines: clicks play indices 0, 2, 4, 6, 8 and 10, and the listener after index 10
            // leaves sentenceIndex at 12.
            if (sentenceIndex < sentences.length - 1) {

                if (sentenceIndex == 0) {
                    playSlowButton.setVisibility(View.INVISIBLE);
                    playFastButton.setVisibility(View.INVISIBLE);
                    listenAgainButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                }


                // Both flags are cleared while a loop is still under way.
                sentenceDone = false;
                allLoopsDone = false;
                releaseMediaPlayer();


                // The clip at sentenceIndex comes from whichever list slowSpeed selects; that list
                // needs an entry at this index.
                mediaPlayer = MediaPlayer.create(this, slowSpeed ? slowSoundIds[sentenceIndex] : fastSoundIds[sentenceIndex]);
                // The listener reads the static sentenceIndex when playback ends, so nothing may
                // move the index between this call and the end of the clip.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        answerContainer.setVisibility(View.VISIBLE);
                        listenAgainIcon.setVisibility(View.VISIBLE);
                        playSlowButton.setVisibility(View.VISIBLE);
                        playFastButton.setVisibility(View.VISIBLE);
                        listenAgainButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);

                        // Builds the prompt: the answer_in_eng label with its first answerSpanEnd
                        // characters gray, then a space, two line breaks and the next line from
                        // sentences.
                        String mainText = getResources().getString(R.string.answer_in_eng);

                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(mainText);
                        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), 0, answerSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        String nextQuestion = sentences[sentenceIndex+1];
                        spannableStringBuilder.append(" ");
                        spannableStringBuilder.append('\n');
                        spannableStringBuilder.append('\n');
                        spannableStringBuilder.append(nextQuestion);

                        answerText1.setText(spannableStringBuilder);

                        // Set the translation
                        currentTranslation = translations[sentenceIndex + 1];
                        // Each new line starts with its translation hidden, so the first tap on
                        // the panel reveals it.
                        translationHidden = true;
                        answerText2.setText(resources.getString(R.string.showTrans));


                        // Start the scale animation
                        scaleAnimation = AnimationUtils.loadAnimation(Cate.this, R.anim.scale);
                        answerContainer.startAnimation(scaleAnimation);

                        // Any bubble still playing is stopped and freed before a new one is
                        // created from the application context.
                        stopBubbleSound();
                        bubblePlayer = MediaPlayer.create(getApplicationContext(), R.raw.sound_text_bubble);
                        bubblePlayer.start();
                        // This advance comes last because the prompt and translation above read
                        // index + 1. Afterwards sentenceIndex - 2 is the clip just played, which
                        // replayLastSentence, replayLastSlow and replayLastFast rely on.
                        sentenceIndex += 2;

                    }
                });

                mediaPlayer.start();
            } else if (sentenceIndex != sentences.length - 1) {
                // Runs once sentenceIndex has moved past the last index, that is, once the whole
                // dialog was heard in this loop. Example: 12 lines end at 12 after the clip at 10;
                // 12 differs from 11 and exceeds it, so the loop closes. An empty list closes a
                // loop on the first click without playing anything.
                if (sentenceIndex > sentences.length - 1) {

                    sentenceDone = true;

                    // Back to the first line for the next loop. The replay controls are hidden
                    // here, so the index - 2 they use is not reached at 0 through them.
                    sentenceIndex = 0;

                    // The pop-up screen is started, but the rest of this block still runs in the
                    // same call.
                    Intent congrats = new Intent(this, PopUpRolePlay.class);
                    startActivity(congrats);

                    repeatButton.setVisibility(View.GONE);

                    // The repeat1 text is set, but the button ends invisible a few lines on. While
                    // signed in, the state listener, fired by the cateState write below, shows it
                    // again with the start text, or with the next-stage text at 5 loops.
                    nextButton.setVisibility(View.VISIBLE);
                    nextButton.setText(R.string.repeat1);

                    // One more loop done; a count that reaches 5 is handled by the block after
                    // this branch.
                    loopCount += 1;

                    listenAgainIcon.setVisibility(View.INVISIBLE);

                    playSlowButton.setVisibility(View.INVISIBLE);
                    playFastButton.setVisibility(View.INVISIBLE);
                    listenAgainButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);

                    // Awards 1 point, or 2 with doubleScore, for the finished loop.
                    awardScore();

                    // Each write fires the onStart listeners watching its node. The cateState
                    // write also reaches the score listener, whose node contains stateRef, and it
                    // rereads earnedScore.
                    Map<String, Object> map = new HashMap<>();
                    map.put("cateState", loopCount);
                    if (stateRef != null) stateRef.updateChildren(map);

                    Map<String, Object> scoreMap = new HashMap<>();
                    scoreMap.put("earnedScore", score);

                    if (scoreRef != null) scoreRef.updateChildren(scoreMap);
                    // Redraws the loop bar at once, without waiting for the state listener.
                    updateLoopProgress(loopCount);
                }
            }
            else {
                // Handle the case when sentenceIndex is the last index
                nextButton.setVisibility(View.VISIBLE);

                releaseMediaPlayer();

                // Example with 11 lines: after the clip at 8 the index is 10, the last index, so
                // this branch plays it and the listener moves the index to 11; the next click then
                // closes the loop.
                mediaPlayer = MediaPlayer.create(this, slowSpeed ? slowSoundIds[sentenceIndex] : fastSoundIds[sentenceIndex]);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The answer panel stays hidden because no line follows the last one.
                        answerContainer.setVisibility(View.INVISIBLE);
                        answerBottomText.setVisibility(View.INVISIBLE);
                        listenAgainIcon.setVisibility(View.INVISIBLE);
                        playSlowButton.setVisibility(View.INVISIBLE);
                        playFastButton.setVisibility(View.INVISIBLE);
                        listenAgainButton.setVisibility(View.INVISIBLE);
                        // A single step, so the index lands one past the last one and the next
                        // click closes the loop.
                        sentenceIndex++;

                    }
                });
                mediaPlayer.start();

            }

            // When the loop just closed is the fifth, awardScore runs twice on this click, once in
            // the loop-end branch and once below: 20 points become 22, or 24 with doubleScore.
            if (loopCount == 5 || loopCount > 5) {

                allLoopsDone = true;
                // The count is clamped to 5 before it is written and drawn.
                loopCount = 5;

                nextButton.setText(R.string.next_stage6);
                repeatButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                answerContainer.setVisibility(View.INVISIBLE);
                answerBottomText.setVisibility(View.INVISIBLE);
                listenAgainIcon.setVisibility(View.INVISIBLE);
                playSlowButton.setVisibility(View.INVISIBLE);
                playFastButton.setVisibility(View.INVISIBLE);
                listenAgainButton.setVisibility(View.INVISIBLE);

                // This second award marks the end of the whole drill; its writes then store the
                // clamped count and the new score.
                awardScore();

                Map<String, Object> doneMap = new HashMap<>();
                doneMap.put("cateState", loopCount);

                if (stateRef != null) stateRef.updateChildren(doneMap);

                Map<String, Object> scoreMap = new HashMap<>();
                scoreMap.put("earnedScore", score);

                if (scoreRef != null) scoreRef.updateChildren(scoreMap);

                updateLoopProgress(loopCount);

            }
        }
    }

    /**
     * Hides the upload hint and its close button; onActivityResult hides them too once a picture
     * is chosen.
     */
    public void closeHint(View view){
        uploadText.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Slides the tip panel out and stores never2 in prefs, which the OK buttons of the intro
     * dialogs check before showing the panel again. Nothing happens while the panel is not
     * visible.
     */
    public void closeMe(View view){

        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(outAnimation);

            String alwaysCloseKey = "never2";
            String alwaysClose = prefs.getString("never2", "");
            // Both branches store the same value, so after this block the key holds never2
            // whichever way it went.
            if (alwaysClose.equalsIgnoreCase("")) {

                prefs.edit().putString(alwaysCloseKey, "never2").apply();
            } else {
                alwaysClose = "never2";
                prefs.edit().putString("never2", alwaysClose).apply();
            }


            polyglotLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Does the same work as closeMe: the panel slides out, the key never2 ends up holding never2,
     * and the panel is set to GONE.
     */
    public void closeMeAlways(View view) {
        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation outAnimation = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(outAnimation);

            String alwaysCloseKey = "never2";
            String alwaysClose = prefs.getString(alwaysCloseKey, "");
            if (alwaysClose.equalsIgnoreCase("")) {

                prefs.edit().putString(alwaysCloseKey, "never2").apply();
            } else {
                alwaysClose = "never2";
                prefs.edit().putString("never2", alwaysClose).apply();
            }


            polyglotLayout.setVisibility(View.GONE);
        }
    }





    /**
     * Starts one more loop after all five are done: loopCount drops to 4, so finishing one loop
     * brings it back to 5 and to the all-done branch of cateNextClick. sentenceIndex is left
     * alone, because the loop-end branch of cateNextClick already reset it to 0.
     */
    public void createOnceMore(View view) {
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(true);
        nextButton.setText(R.string.start);
        repeatButton.setVisibility(View.GONE);

        answerContainer.setVisibility(View.INVISIBLE);

        answerBottomText.setVisibility(View.INVISIBLE);
        listenAgainIcon.setVisibility(View.INVISIBLE);
        playSlowButton.setVisibility(View.INVISIBLE);
        playFastButton.setVisibility(View.INVISIBLE);
        listenAgainButton.setVisibility(View.INVISIBLE);

        // Tested before loopCount is set to 4, so it sees the count held on entry.
        if (score == 26 && sentenceIndex == 1 && loopCount == 4){
            checkBonusText.setVisibility(View.VISIBLE);
            Animation animationText = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            checkBonusText.startAnimation(animationText);
        }

        sentenceDone = false;
        allLoopsDone = false;

        loopCount = 4;

        // All five icons get the outlined look until updateLoopProgress redraws the bar.
        loopIcon0.setImageResource(R.drawable.round_but_edges);
        loopIcon1.setImageResource(R.drawable.round_but_edges);
        loopIcon2.setImageResource(R.drawable.round_but_edges);
        loopIcon3.setImageResource(R.drawable.round_but_edges);
        loopIcon4.setImageResource(R.drawable.round_but_edges);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.next);


        // Writing 4 makes the state listener redraw the bar and give the next button its start
        // text; while signed out stateRef is null, the write is skipped and the bar keeps the
        // outlined icons.
        Map<String, Object> stateMap = new HashMap<>();

        stateMap.put("cateState", loopCount);

        if (stateRef != null) stateRef.updateChildren(stateMap);
    }




    /**
     * Draws the five-step loop bar for the given count: icons below it orange, the icon at it
     * outlined and faded in, those above it grey. Example: 2 gives orange 0 and 1, outlined 2,
     * grey 3 and 4; 5 makes all five orange with none animated. The parameter hides the static
     * field of the same name.
     */
    public void updateLoopProgress(int loopCount) {
        loopTextView.setText(loopCount + " / " + 5 + " ");
        for (int i = 0; i <= 4; i++) {
            if (i < loopCount) {

                // Icons are looked up by the resource names loopIcon0 to loopIcon4, so the layout
                // ids must keep these names; getIdentifier returns 0 for a missing name and
                // findViewById then returns null.
                ImageView loopIcon = findViewById(getResources().getIdentifier("loopIcon" + i, "id", getPackageName()));

                loopIcon.setImageResource(R.drawable.round_edg_orange);
            } else if (i == loopCount) {

                ImageView loopIcon = findViewById(getResources().getIdentifier("loopIcon" + i, "id", getPackageName()));

                loopIcon.setImageResource(R.drawable.round_but_edges);

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadein);
                loopIcon.setAlpha(1f);
                loopIcon.startAnimation(animation);
            } else if (i > loopCount) {

                ImageView loopIcon = findViewById(getResources().getIdentifier("loopIcon" + i, "id", getPackageName()));

                loopIcon.setImageResource(R.drawable.grey_round);
            }
        }
    }




    /**
     * Replays the clip just heard at the chosen speed. Like replayLastFast it steps back two,
     * matching the advance by 2 in the completion listener, the only place that shows its icon.
     */
    public void replayLastSentence() {
            // Releasing first stops any clip still playing. The new player gets no completion
            // listener, so a replay changes neither sentenceIndex nor the answer panel.
            releaseMediaPlayer();
            mediaPlayer = MediaPlayer.create(this, slowSpeed ? slowSoundIds[sentenceIndex - 2] : fastSoundIds[sentenceIndex - 2]);

            mediaPlayer.start();

    }


    /**
     * Plays the last clip from the fast list whatever slowSpeed holds; the fast button's listener
     * calls setSpeed("fast") first, so the stored speed agrees.
     */
    public void replayLastFast() {

        releaseMediaPlayer();
        mediaPlayer = MediaPlayer.create(this, fastSoundIds[sentenceIndex - 2]);
        mediaPlayer.start();
    }


    /**
     * Plays the last clip from the slow list; the slow button's listener calls setSpeed("slow")
     * first.
     */
    public void replayLastSlow(){


        releaseMediaPlayer();
        mediaPlayer = MediaPlayer.create(this, slowSoundIds[sentenceIndex - 2]);
        mediaPlayer.start();

    }


    /**
     * Swaps in the animated sound icon and starts it, with the same two drawable checks as
     * animateReplace, before each replay from listenAgainIcon.
     */
    public void animateSoundIcon() {

        listenAgainIcon.setImageResource(R.drawable.ic_icon_sound1);

        Drawable drawable = listenAgainIcon.getDrawable();

        if (drawable instanceof AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat) drawable).start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();

        }
    }

    /**
     * The current dialog's clip lists, one per speed, chosen by position in onCreate; null when
     * selectedDialog matches no dialog.
     */
    int[] slowSoundIds, fastSoundIds;

    /**
     * An empty string counts as slow, the default when nothing is stored; every other value except
     * slow counts as fast. The string is saved unchanged. listenAgainButton and prefs must already
     * be set, so onCreate calls this only after binding both.
     */
    public void setSpeed(String speed) {
        if (speed.equals("") || speed.equals("slow")) {
            slowSpeed = true;
            listenAgainButton.setBackgroundResource(R.drawable.slow_but_on);
        } else {
            slowSpeed = false;
            listenAgainButton.setBackgroundResource(R.drawable.fast_but_on);
        }

        prefs.edit().putString("speed", speed).apply();
    }


    /**
     * Stops any bubble in progress and plays the effect from the start on a new player.
     */
    public void playBubbleSound(){

        stopBubbleSound();
        // Create a new MediaPlayer for the bubble sound
        bubblePlayer = MediaPlayer.create(this, R.raw.sound_text_bubble);
        bubblePlayer.start();
    }

    /**
     * Request code 1 is the code onActivityResult checks. The document picker lets the app keep
     * its read grant, so the stored picture still loads after a restart.
     */
    public void openImageChooserFemale(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        startActivityForResult(intent, 1);
    }

    /**
     * Handles the picture chosen through openImageChooserFemale: it keeps read access to the URI,
     * shows it cropped to a circle in startImage and saves the URI string under imagePrefKey,
     * which onCreate reads back next time. A cancelled pick or another request code changes
     * nothing here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            getContentResolver().takePersistableUriPermission(imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Glide.with(this).load(imageUri).circleCrop().into(startImage);

            String encodedResult = imageUri.toString();

            SharedPreferences.Editor editor = prefs.edit();

            // Only the two known keys are written; imagePrefKey is set to one of them whenever
            // onCreate matched a dialog.
            if (imagePrefKey.equals("imagePreference")){

                editor.putString("imagePreference", encodedResult);
            }
            else if (imagePrefKey.equals("imagePreference2")){

                editor.putString("imagePreference2", encodedResult);
            }

            // commit writes synchronously on the main thread, unlike the apply calls elsewhere in
            // this class.
            editor.commit();

            uploadText.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Builds the screen for SpeakitDialogs.selectedDialog: binds views, resets the static
     * progress, picks lines, translations, clip lists, title and picture by dialog position, wires
     * the click listeners and may show an intro dialog. The database listeners attached later in
     * onStart can replace loopCount and score set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cate);

        // When the launching intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance finishes
        // at once. With finish() called in onCreate, Android goes straight to onDestroy, so
        // neither the setup below, including the static resets, nor onStart runs.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
            finish();
            return;
        }

        resources = getResources();
        loopTextView = findViewById(R.id.loopText);

        // Title strings, indexed by dialog position like the other per-dialog arrays.
        String[] diaNames = resources.getStringArray(R.array.diaNames);
        diaTitleView = findViewById(R.id.diaTitle);

        closeButton = findViewById(R.id.closeButton);
        uploadText = findViewById(R.id.uploadText);


        // The upload hint stays hidden unless cateNextClick shows it during the third loop.
        uploadText.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);



        checkBonusText = findViewById(R.id.checkBonus);
        checkBonusText.setVisibility(View.INVISIBLE);


        polyglotLayout = findViewById(R.id.polyglot);
        polyglotQuoteImage = findViewById(R.id.polyglotQuote);

        // The tip panel starts hidden; an intro dialog's OK button may reveal it.
        polyglotLayout.setVisibility(View.INVISIBLE);

        earningsIcon = findViewById(R.id.earnings);
        earningsAmountView = findViewById(R.id.earningsAmount);

        TextView flyingScoreView = findViewById(R.id.flyingScore);

        // dialogKey stays null if selectedDialog is outside 0..19.
        for (int i = 0; i < dialogIds.length; i++) {
            if (SpeakitDialogs.selectedDialog == dialogIds[i]) {
                dialogKey = dialogKeys[i]; // Set the appropriate dialogKey
                break;
            }
        }

        stopBubbleSound();
        bubblePlayer = MediaPlayer.create(this, R.raw.sound_text_bubble);
        bubblePlayer.start();



        resources = getResources();

        // prefs must be set before setSpeed, the picture lookup and the intro dialogs read it.
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        getApplicationContext();
        playSlowButton = findViewById(R.id.playSound1But);
        playFastButton = findViewById(R.id.playSound1But1);
        listenAgainButton = findViewById(R.id.listenAgainBut);

        playSlowButton.setVisibility(View.INVISIBLE);
        playFastButton.setVisibility(View.INVISIBLE);
        listenAgainButton.setVisibility(View.INVISIBLE);
        answerBottomText = findViewById(R.id.yourAnswerContainerBottom);
        answerBottomText.setVisibility(View.INVISIBLE);

        // Entry i holds dialog i's translations and becomes translations, read in parallel with
        // sentences.
        String[][] lessonSentences = new String[][] {resources.getStringArray(R.array.lev0dia0), resources.getStringArray(R.array.lev0dia1),
                resources.getStringArray(R.array.lev0dia2), resources.getStringArray(R.array.lev0dia3),
                resources.getStringArray(R.array.lev1dia0), resources.getStringArray(R.array.lev1dia1),
                resources.getStringArray(R.array.lev1dia2), resources.getStringArray(R.array.lev1dia3),
                resources.getStringArray(R.array.lev2dia0), resources.getStringArray(R.array.lev2dia1),
                resources.getStringArray(R.array.lev2dia2), resources.getStringArray(R.array.lev2dia3),
                resources.getStringArray(R.array.lev3dia0), resources.getStringArray(R.array.lev3dia1),
                resources.getStringArray(R.array.lev3dia2), resources.getStringArray(R.array.lev3dia3),
                resources.getStringArray(R.array.lev4dia0), resources.getStringArray(R.array.lev4dia1),
                resources.getStringArray(R.array.lev4dia2), resources.getStringArray(R.array.lev4dia3)};



        // Kept as separate locals because the picture grouping below compares sentences with them
        // by reference.
        String[] lev0dia0Rus = resources.getStringArray(R.array.lev0dia0Rus);
        String[] lev0dia1Rus = resources.getStringArray(R.array.lev0dia1Rus);
        String[] lev0dia2Rus = resources.getStringArray(R.array.lev0dia2Rus);
        String[] lev0dia3Rus = resources.getStringArray(R.array.lev0dia3Rus);

        String[] lev1dia0Rus = resources.getStringArray(R.array.lev1dia0Rus);
        String[] lev1dia1Rus = resources.getStringArray(R.array.lev1dia1Rus);
        String[] lev1dia2Rus = resources.getStringArray(R.array.lev1dia2Rus);
        String[] lev1dia3Rus = resources.getStringArray(R.array.lev1dia3Rus);

        String[] lev2dia0Rus = resources.getStringArray(R.array.lev2dia0Rus);
        String[] lev2dia1Rus = resources.getStringArray(R.array.lev2dia1Rus);
        String[] lev2dia2Rus = resources.getStringArray(R.array.lev2dia2Rus);
        String[] lev2dia3Rus = resources.getStringArray(R.array.lev2dia3Rus);

        String[] lev3dia0Rus = resources.getStringArray(R.array.lev3dia0Rus);
        String[] lev3dia1Rus = resources.getStringArray(R.array.lev3dia1Rus);
        String[] lev3dia2Rus = resources.getStringArray(R.array.lev3dia2Rus);
        String[] lev3dia3Rus = resources.getStringArray(R.array.lev3dia3Rus);

        String[] lev4dia0Rus = resources.getStringArray(R.array.lev4dia0Rus);
        String[] lev4dia1Rus = resources.getStringArray(R.array.lev4dia1Rus);
        String[] lev4dia2Rus = resources.getStringArray(R.array.lev4dia2Rus);
        String[] lev4dia3Rus = resources.getStringArray(R.array.lev4dia3Rus);

        // Entry i serves dialog i, and the pairing goes by position alone: dialog 2, for example,
        // gets slowLevel2Dia3Head. The fast list below keeps the same order.
        int[][] slowSoundIdSets = {slowLevel0Dia0Tail, slowLevel0Dia1, slowLevel2Dia3Head, slowLevel2Dia3Tail, slowLevel1Dia2Head,
                slowLevel1Dia2Tail, slowLevel2Dia2Head, slowLevel2Dia2Tail, slowLevel2Dia1Head, slowLevel2Dia1Tail,
                slowLevel0Dia2, slowLevel0Dia3, slowLevel1Dia0, slowLevel1Dia1, slowLevel1Dia3, slowLevel2Dia0,
                slowLevel3Dia0, slowLevel3Dia1, slowLevel3Dia2, slowLevel3Dia3};

        int[][] fastSoundIdSets = {fastLevel0Dia0Tail, fastLevel0Dia1, fastLevel2Dia3Head, fastLevel2Dia3Tail, fastLevel1Dia2Head,
                fastLevel1Dia2Tail, fastLevel2Dia2Head, fastLevel2Dia2Tail, fastLevel2Dia1Head, fastLevel2Dia1Tail,
                fastLevel0Dia2, fastLevel0Dia3, fastLevel1Dia0, fastLevel1Dia1, fastLevel1Dia3, fastLevel2Dia0,
                fastLevel3Dia0, fastLevel3Dia1, fastLevel3Dia2, fastLevel3Dia3};

        // Entry i becomes sentences for dialog i.
        String[][] sentenceSets = new String[][]{lev0dia0Rus, lev0dia1Rus, lev0dia2Rus, lev0dia3Rus, lev1dia0Rus,
                lev1dia1Rus, lev1dia2Rus, lev1dia3Rus, lev2dia0Rus, lev2dia1Rus, lev2dia2Rus, lev2dia3Rus, lev3dia0Rus,
                lev3dia1Rus, lev3dia2Rus, lev3dia3Rus, lev4dia0Rus, lev4dia1Rus, lev4dia2Rus, lev4dia3Rus};

        listenAgainIcon = findViewById(R.id.listenAgainBut1);
        listenAgainButton = findViewById(R.id.listenAgainBut);
        ImageView hintImageButton = findViewById(R.id.hintGramBut);

        listenAgainIcon.setVisibility(View.INVISIBLE);

        // The Boolean flags are set here, before any click handler can unbox them.
        allLoopsDone = false;
        sentenceDone = false;


        startImage = findViewById(R.id.startImage);
        startImage.setImageResource(R.drawable.default_girl_icon_old);
        startImage.setVisibility(View.VISIBLE);

        answerContainer = findViewById(R.id.yourAnswerContainer);
        answerText1 = findViewById(R.id.yourAnswerText1);

        answerText2 = findViewById(R.id.yourAnswerText2);

        answerText2.setText(getResources().getString(R.string.showTrans));
        answerContainer.setVisibility(View.INVISIBLE);
        listenAgainIcon.setVisibility(View.INVISIBLE);


        // The state listener attached in onStart replaces this 0 with the stored loop count.
        sentenceIndex = 0;
        loopCount = 0;
        doubleScore = false;
        currentTranslation = "";

        repeatButton = findViewById(R.id.repeatBut);
        nextButton = findViewById(R.id.nextCate);
        // The repeat button stays hidden until all loops are done.
        repeatButton.setVisibility(View.GONE);

        ConstraintLayout roleplayLayout = findViewById(R.id.stageBar);


        playSlowButton = findViewById(R.id.playSound1But);
        playFastButton = findViewById(R.id.playSound1But1);

        loopIcon0 = findViewById(R.id.loopIcon0);
        loopIcon1 = findViewById(R.id.loopIcon1);
        loopIcon2 = findViewById(R.id.loopIcon2);
        loopIcon3 = findViewById(R.id.loopIcon3);
        loopIcon4 = findViewById(R.id.loopIcon4);

        loopIcon0.setImageResource(R.drawable.grey_round);
        loopIcon1.setImageResource(R.drawable.grey_round);
        loopIcon2.setImageResource(R.drawable.grey_round);
        loopIcon3.setImageResource(R.drawable.grey_round);
        loopIcon4.setImageResource(R.drawable.grey_round);

        // The bar shows 5 / 5 with every icon orange until the state listener or a finished loop
        // redraws it.
        updateLoopProgress(5);

        // Stops the bubble started above and plays it again from the start.
        playBubbleSound();

        int i;

        for (i = 0; i < dialogIds.length; i++) {


            // There is no break, but selectedDialog matches at most one index. If it matches none,
            // sentences and the sound arrays stay null.
            if (SpeakitDialogs.selectedDialog == i) {

                // Lines, translations and both clip lists all come from index i, because
                // cateNextClick reads them with one shared index.
                sentences = sentenceSets[i];
                translations = lessonSentences[i];
                slowSoundIds = slowSoundIdSets[i];
                fastSoundIds = fastSoundIdSets[i];
                diaTitleView.setText(diaNames[i]);

            }

        }

        openImageButton = findViewById(R.id.openImageBut);

        // Reference comparison works because sentences holds one of these same local array
        // objects. The two lists together cover all twenty arrays, so imagePrefKey gets set
        // whenever selectedDialog is 0 to 19. This group uses imagePreference and the girl icon.
        if (sentences == lev0dia1Rus || sentences == lev0dia2Rus || sentences == lev1dia0Rus ||
                sentences == lev1dia3Rus || sentences == lev3dia1Rus || sentences == lev3dia2Rus
                || sentences == lev3dia3Rus || sentences == lev4dia0Rus || sentences == lev4dia2Rus) {

            startImage.setImageResource(R.drawable.default_girl_icon_old);
            uploadText.setText(R.string.uploadTextCate);

            imagePrefKey = "imagePreference";
            // getString returns the default "" when nothing is stored under the key, and the check
            // below treats that as no picture yet.
            String previouslyEncodedImage = prefs.getString(imagePrefKey, "");
            Log.i("previouslyEncodedImage", previouslyEncodedImage);


            // Glide loads the stored URI string into startImage, cropped to a circle, and the
            // upload hint is hidden.
            if (!previouslyEncodedImage.equalsIgnoreCase("")) {
                Log.i("encodedResult", "there is something encoded");
                Glide.with(this).load(previouslyEncodedImage).circleCrop().into(startImage);
                uploadText.setVisibility(View.INVISIBLE);
            } else {
                Log.i("encodedResult", "there is nothing encoded");
                startImage.setImageResource(R.drawable.default_girl_icon_old);
                uploadText.setText(R.string.uploadTextCate);
            }
        }

        else if (sentences == lev0dia0Rus || sentences == lev1dia1Rus || sentences == lev0dia3Rus || sentences == lev1dia2Rus ||
        sentences == lev2dia2Rus || sentences == lev2dia0Rus || sentences == lev2dia1Rus || sentences == lev2dia3Rus ||
                sentences == lev3dia0Rus || sentences == lev4dia1Rus || sentences == lev4dia3Rus) {

            // The other group uses imagePreference2 and the default_guy_icon_old image; otherwise
            // it works like the branch above and also hides the close button when a picture is
            // stored.
            startImage.setImageResource(R.drawable.default_guy_icon_old);
            uploadText.setText(R.string.uploadTextHarry);

            imagePrefKey = "imagePreference2";
            String previouslyEncodedImage = prefs.getString(imagePrefKey, "");
            Log.i("previouslyEncodedImage", previouslyEncodedImage);

            if (!previouslyEncodedImage.equalsIgnoreCase("")) {
                Glide.with(this).load(previouslyEncodedImage).circleCrop().into(startImage);
                uploadText.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.INVISIBLE);

            }
            else{
                Log.i("encodedResult", "there is nothing encoded");
                startImage.setImageResource(R.drawable.default_guy_icon_old);
                uploadText.setText(R.string.uploadTextHarry);
            }
        }


        answerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                translationHidden = !translationHidden;

                // Each tap flips between the showTrans label and currentTranslation; the
                // completion listener in cateNextClick resets the flag for every new line.
                if (translationHidden) {
                    answerText2.setText(getResources().getString(R.string.showTrans));
                } else {
                    answerText2.setText(currentTranslation);
                }
            }
        });


        // Each stage icon opens one stage's screen; stage5Icon starts Cate itself.
        ImageView stage1Icon = findViewById(R.id.stage1);
        stage1Icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, DialogueMaterial.class));
            }
        });


        ImageView stage3Icon = findViewById(R.id.stage3);
        stage3Icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, ListenRepeat.class));
            }
        });

        ImageView stage4Icon = findViewById(R.id.stage4);
        stage4Icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, Recreate.class));
            }
        });

        ImageView stage5Icon = findViewById(R.id.stage5);
        stage5Icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, Cate.class));
            }
        });

        ImageView stage6Icon = findViewById(R.id.stage6);
        stage6Icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, Harry.class));
            }
        });

        ImageView stage7Icon = findViewById(R.id.stage7);
        stage7Icon.setOnClickListener((new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, LastStage.class));
            }
        }));

        ImageView stage0Icon = findViewById(R.id.stage0);
        stage0Icon.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, SpeakitDialogs.class));
            }
        }));

        ImageView stage2Icon = findViewById(R.id.stage2);
        stage2Icon.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, VocabTraining.class));
            }
        }));

        stage1Icon.setAlpha(1f);
        stage3Icon.setAlpha(1f);
        stage4Icon.setAlpha(1f);
        stage5Icon.setAlpha(1f);

        // Replays the last clip at the current speed. This icon is made visible only by the
        // completion listener that steps sentenceIndex by 2.
        listenAgainIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                animateSoundIcon();
                replayLastSentence();
            }
        });
        // The same replay, without the icon animation.
        answerBottomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replayLastSentence();
            }
        });

        stage1Icon.setImageResource(R.drawable.ic_stage1);
        stage2Icon.setImageResource(R.drawable.ic_stage2);
        stage3Icon.setImageResource(R.drawable.ic_stage3);
        stage4Icon.setImageResource(R.drawable.ic_stage4);
        stage5Icon.setImageResource(R.drawable.ic_stage5);
        stage6Icon.setImageResource(R.drawable.ic_stage6);
        stage7Icon.setImageResource(R.drawable.ic_stage7);


        // Of the stage icons, only stage5Icon gets this background.
        stage5Icon.setBackgroundResource(R.drawable.bott_round_1);

        // Retrieve the saved speed preference
        String speed = prefs.getString("speed", "");
        // Anything stored other than "" or slow counts as fast, and setSpeed writes the normalized
        // value back, so a first run stores slow.
        setSpeed(speed.equals("") || speed.equals("slow") ? "slow" : "fast");

        playSlowButton.setVisibility(View.INVISIBLE);
        playFastButton.setVisibility(View.INVISIBLE);

        // The slow and fast buttons save the choice before replaying, so later clips in
        // cateNextClick use it too.
        playSlowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpeed("slow");
                listenAgainButton.setBackgroundResource(R.drawable.slow_but_on);
                replayLastSlow();
            }
        });

        playFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpeed("fast");
                listenAgainButton.setBackgroundResource(R.drawable.fast_but_on);
                replayLastFast();
            }
        });


        // Starts the replace icon animation once as the screen opens.
        animateReplace(openImageButton);

        // Coming from SpeakitDialogs, a lessons dialog screen opens with the extra changed to
        // SPEAKITDIALOGS2. Any other non-null value shows nothing, and with no extra the intro
        // dialog for dialog 0, 1, 2 or 3 appears.
        String fromActivity = getIntent().getStringExtra("FROM_ACTIVITY");

        if (fromActivity != null) {

            if (fromActivity.equals("SPEAKITDIALOGS")) {
                Intent intent = new Intent(this, AlertDialogLessons.class);
                intent.putExtra("FROM_ACTIVITY", "SPEAKITDIALOGS2");
                startActivity(intent);
            }

        } else {

            // For dialogs 0, 1 and 2, the OK button shows the tip panel with the tip_p3stage image
            // unless never2 is already stored; closeMe or closeMeAlways stores it.
            if (SpeakitDialogs.selectedDialog == 0) {

                AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper
                        (this, R.style.AlertDialogCustom)).create();

                dialog.setTitle(getString(R.string.explain19_0));
                dialog.setMessage(getString(R.string.explain19));

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String alwaysCloseKey = "never2";

                        String alwaysClose = prefs.getString(alwaysCloseKey, "");

                        if (alwaysClose.equals("never2")) {
                            polyglotLayout.setVisibility(View.GONE);
                        } else {
                            polyglotLayout.setVisibility(View.VISIBLE);

                            Animation inAnimation = AnimationUtils.loadAnimation(Cate.this, R.anim.fui_slide_in_right);
                            polyglotLayout.startAnimation(inAnimation);

                            polyglotQuoteImage.setImageResource(R.drawable.tip_p3stage);

                        }

                    }
                });

                dialog.show();
                // The window is taken after show(), and its background is set to gback_1, as in
                // awardScore.
                Window window = dialog.getWindow();
                window.setBackgroundDrawableResource(R.drawable.gback_1);


            }

            // Same flow as dialog 0, with the explain60_1 title and the explain40 message.
            if (SpeakitDialogs.selectedDialog == 1) {

                AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper
                        (this, R.style.AlertDialogCustom)).create();

                dialog.setTitle(getString(R.string.explain60_1));
                dialog.setMessage(getString(R.string.explain40));

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String alwaysCloseKey = "never2";

                        String alwaysClose = prefs.getString(alwaysCloseKey, "");

                        if (alwaysClose.equals("never2")) {
                            polyglotLayout.setVisibility(View.GONE);
                        } else {
                            polyglotLayout.setVisibility(View.VISIBLE);

                            Animation inAnimation = AnimationUtils.loadAnimation(Cate.this, R.anim.fui_slide_in_right);
                            polyglotLayout.startAnimation(inAnimation);

                            polyglotQuoteImage.setImageResource(R.drawable.tip_p3stage);
                        }


                    }
                });

                dialog.show();
                Window window = dialog.getWindow();
                window.setBackgroundDrawableResource(R.drawable.gback_1);


            }

            // Same flow as dialog 0, with the explain60_1 title and the explain54 message.
            if (SpeakitDialogs.selectedDialog == 2) {

                AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper
                        (this, R.style.AlertDialogCustom)).create();

                dialog.setTitle(getString(R.string.explain60_1));
                dialog.setMessage(getString(R.string.explain54));

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String alwaysCloseKey = "never2";

                        String alwaysClose = prefs.getString(alwaysCloseKey, "");

                        if (alwaysClose.equals("never2")) {
                            polyglotLayout.setVisibility(View.GONE);
                        } else {
                            polyglotLayout.setVisibility(View.VISIBLE);

                            Animation inAnimation = AnimationUtils.loadAnimation(Cate.this, R.anim.fui_slide_in_right);
                            polyglotLayout.startAnimation(inAnimation);

                            polyglotQuoteImage.setImageResource(R.drawable.tip_p3stage);
                        }


                    }
                });

                dialog.show();
                Window window = dialog.getWindow();
                window.setBackgroundDrawableResource(R.drawable.gback_1);


            }

            // For dialog 3 the OK button does nothing, so the tip panel stays hidden.
            if (SpeakitDialogs.selectedDialog == 3) {

                AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper
                        (this, R.style.AlertDialogCustom)).create();

                dialog.setTitle(getString(R.string.explain60_1));
                dialog.setMessage(getString(R.string.explain67));

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {



                    }
                });

                dialog.show();
                Window window = dialog.getWindow();
                window.setBackgroundDrawableResource(R.drawable.gback_1);


            }

        }



    }

    /**
     * Reloads progress and score on every start. doubleScore, cleared in onCreate, stays set when
     * the screen comes back, so a repeat pass keeps its progress.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // This block is the only place userId, stateRef and scoreRef get assigned. While no user
        // is signed in they stay null, and the code below, cateNextClick and createOnceMore skip
        // their writes.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            userId = FirebaseAuth.getInstance().getCurrentUser().getUid(); // Get the unique user ID

            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogKey)!=null){


            // Path databaseInfo/uid/dialogKey, with dialogKey chosen in onCreate.
            stateRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogKey);
            // The listener is kept in stateListener so onStop can detach it. It fires once with
            // the current data and again after each change, including this class's own cateState
            // writes.
            stateRef.addValueEventListener(stateListener = new ValueEventListener() {

                // Field of the listener object, holding the last cateState read.
                long stateValue;
                @Override
                public void onCancelled(DatabaseError error) {

                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Any of the four repeatCount children switches the dialog to double points.
                    if (dataSnapshot.hasChild("repeatCountOne") || dataSnapshot.hasChild("repeatCountTwo") ||
                            dataSnapshot.hasChild("repeatCountThree") || dataSnapshot.hasChild("repeatCountFour"))
                    {

                        // Only the first such callback for this screen sets loopCount to 3 and
                        // passes it on as cateState. Later ones, also after the screen comes back,
                        // keep the in-memory count, and cateState is not read back while any
                        // repeatCount child exists.
                        if (!doubleScore) {
                            // From a count of 3, two finished loops reach 5 and the all-done
                            // state.
                            loopCount = 3;

                            Map<String, Object> map = new HashMap<>();
                            map.put("cateState", loopCount);
                            stateRef.updateChildren(map);
                        }
                        // awardScore adds 2 per award from now on.
                        doubleScore = true;
                    }

                    else if (dataSnapshot.hasChild("cateState")) {

                        // Firebase returns whole numbers as Long, so the cast holds for the int
                        // values this class writes.
                        stateValue = (long)dataSnapshot.child("cateState").getValue();
                        loopCount = (int) stateValue;


                    }

                    else {
                        // No stored state means the drill starts at loop 0.
                        loopCount = 0;
                    }

                    // At 5 or more the drill counts as finished: the next button leads to the
                    // following stage and the repeat button offers one more loop.
                    if (loopCount >= 5) {

                        allLoopsDone = true;
                        repeatButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        nextButton.setText(R.string.next_stage6);
                    }

                    else if (loopCount < 5) {

                        // Below 5 the next button shows the start text; sentenceIndex is not
                        // touched, so a loop under way goes on from where it was.
                        allLoopsDone = false;
                        nextButton.setVisibility(View.VISIBLE);
                        nextButton.setText(R.string.start);
                    }


                    loopTextView.setText(loopCount + " / " + 5 + " ");
                    updateLoopProgress(loopCount);
                }
            });

        }


            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId)!=null){


                // The user's root node. stateRef lies under it, so every cateState write also
                // fires this listener, which rereads earnedScore each time.
                scoreRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                // Kept in scoreListener for onStop.
                scoreRef.addValueEventListener(scoreListener = new ValueEventListener() {


                    @Override
                    public void onCancelled(DatabaseError error) {

                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // The loaded value replaces any score held in memory; Firebase again
                        // returns the whole number as Long.
                        if (dataSnapshot.hasChild("earnedScore")){


                            long earnedScore = (long)dataSnapshot.child("earnedScore").getValue();
                            score = (int) earnedScore;

                            earningsAmountView.setText(score+"");

                        }

                        else {
                            // A missing earnedScore counts as 0 and is shown that way.
                            score = 0;
                            earningsAmountView.setText(score+"");
                        }

                    }
                });}

        }

        // lastStage 4 and the dialog id go in one map, passed to both references (none while
        // signed out).
        Map<String, Object> currentStatemap = new HashMap<>();
        // Written on every start: lastStage is 4 from this screen, together with the dialog id.
        currentStatemap.put("lastStage", 4);
        currentStatemap.put("dialogId", SpeakitDialogs.selectedDialog);
        if (scoreRef != null) scoreRef.updateChildren(currentStatemap);

        if (stateRef != null) stateRef.updateChildren(currentStatemap);



        // Logs an open_cate event with its open_cate parameter set to 1 each time the screen
        // starts.
        analytics = FirebaseAnalytics.getInstance(Cate.this);
        Bundle bundle = new Bundle();
        bundle.putInt("open_cate", 1);
        analytics.logEvent("open_cate", bundle);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null checks cover the signed-out case, where onStart created no references.
        if (stateRef != null) stateRef.removeEventListener(stateListener);
        if (scoreRef != null) scoreRef.removeEventListener(scoreListener);
    }

    @Override
    protected void onDestroy() {
        // Both helpers check for null, so freeing a player that is already freed does nothing.
        super.onDestroy();
        releaseMediaPlayer();
        stopBubbleSound();
    }



    /**
     * Opens the score board, the same screen the reward dialog's positive button opens.
     */
    public void openBonus(View view){
        Intent intent = new Intent(Cate.this, ScoreBoard.class);
        startActivity(intent);
    }




}
