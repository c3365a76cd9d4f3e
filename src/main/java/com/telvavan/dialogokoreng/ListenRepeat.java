/*
 * Runs the listen-and-repeat stage for the dialog chosen in SpeakitDialogs.selectedDialog.
 * onCreate takes that dialog's lines, its two translation rows, and its slow and normal audio
 * clips from parallel tables. Each press of the next button shows and plays one line, and a full
 * pass through the dialog counts as a loop. Progress lives in lineIndex, the static loopCount (0
 * to 5) and the static score. nextLineLoad and repeatOnce write these to the Firebase Realtime
 * Database, and the listeners added in onStart read them back and redraw the screen. The user can
 * also record their voice to one cache file and play it back, open a grammar page in a WebView,
 * and switch clip speed, which is kept in SharedPreferences.
 */
package com.telvavan.dialogokoreng;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.threeten.bp.LocalDateTime;

public class ListenRepeat extends AppCompatActivity {

    /**
     * The selected dialog's lines and its two translation rows, set in onCreate. Entry n of each
     * belongs to the same line, and nextLineLoad and repeatOnce index all three with the same
     * value.
     */
    String[] dialogLines, translationLines, translationLines2;
    String userId;
    /**
     * Opened in onCreate on the file named by prefsName. It holds the chosen speed under "speed"
     * and the tip-panel flag under "never3".
     */
    SharedPreferences prefs;
    /**
     * Database child name of the selected dialog, looked up in onStart from dialogKeys. It names
     * the node that holds listenState.
     */
    String dialogKey;
    /**
     * Points at databaseInfo/<uid>/<dialogKey> after onStart has run for a signed-in user. The
     * progress writes in nextLineLoad and repeatOnce check it for null and skip the write when it
     * is unset.
     */
    DatabaseReference dialogRef;
    /**
     * Points at the user's databaseInfo/<uid> node, which holds earnedScore, firstTimer and the
     * last-opened fields written in onStart.
     */
    DatabaseReference userRef;
    /**
     * Added in onStart and removed in onStop, so a left screen no longer reacts to the database.
     */
    ValueEventListener dialogListener, userListener;

    TextView flyingScoreView, earningsAmountView, dialogTitleView, dialogLineView, vocabLineView, vocabLineView2, transcriptView, loopTextView, literaryTranslationView, checkBonusView;
    /**
     * updateLoopIcons also looks up the five loop icons by the names loopIcon0 to loopIcon4, so
     * the layout ids must keep that numbering.
     */
    ImageView earningsIcon, recordButton, playBackButton, loopIcon0, loopIcon1, loopIcon2, loopIcon3, loopIcon4, hintGrammarButton, polyglotQuote;
    Resources res;
    Button nextLineButton, repeatButton, slowButton, fastButton, speedButton;
    /**
     * Boxed flags that must be assigned before they are read: canGoBack in onCreate, slowSpeed
     * through setSpeed in onCreate, and isRecording in startRecording. Reading one while it is
     * still null would fail on unboxing.
     */
    Boolean canGoBack, isRecording, slowSpeed;
    /**
     * Static, so the values are shared by every instance of this screen and persist while the
     * process lives. onCreate sets both back to false for each new instance.
     */
    static Boolean loopFinished, allLoopsDone;
    RelativeLayout diaBack;
    /**
     * Index of the next line to show, so the line on screen is lineIndex - 1. It ranges from 0 to
     * dialogLines.length and returns to 0 when a loop completes. Example: in a 6-line dialog it is
     * 6 after the sixth line is shown, and the next press completes the loop.
     */
    int lineIndex;
    /**
     * Completed passes through the dialog, held at 5 or below by the clamps in nextLineLoad,
     * repeatOnce and the onStart listener. It is static, and the saved listenState overwrites it
     * whenever the dialog listener fires.
     */
    static int loopCount;
    /**
     * Raw clip ids for the selected dialog, indexed like dialogLines. slowSpeed decides which of
     * the two arrays a play reads.
     */
    int[] slowSounds, normalSounds;
    /**
     * Both players are replaced on each play and set to null when stopped. stopLinePlayer and
     * stopSentencePlayer check for null, so a call after a stop does nothing.
     */
    MediaPlayer bubblePlayer = new MediaPlayer(), sentencePlayer = new MediaPlayer();
    ConstraintLayout polyglotLayout;
    WebView hintWebView;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Set once in onCreate to a fixed file in the external cache directory. Each recording writes
     * over the previous one at this path, and playRecording reads from it.
     */
    private static String recordFilePath = null;
    /**
     * Coins earned, held in a static field. onCreate sets it to 0, the user listener in onStart
     * replaces it with the saved earnedScore, and onScoreEarned adds to it.
     */
    static int score;

    /**
     * Created by startRecording and released by stopRecording or onStop, which both set it back to
     * null.
     */
    private MediaRecorder recorder = null;
    /**
     * Created anew on each playRecording call and released in onStop.
     */
    private MediaPlayer recordingPlayer = null;

    // Requesting permission to RECORD_AUDIO
    private boolean recordPermissionGranted = false;
    /**
     * Passed to requestPermissions with request code 200, the code onRequestPermissionsResult
     * matches.
     */
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};

    /**
     * Tells whether the next record press starts (true) or stops (false) a recording. It flips
     * after each press made with permission, and the playback button sets it back to true.
     */
    private boolean startRecordingNext;
    /**
     * Becomes true after the first record press made with permission and then stays true. The
     * playback button plays the file only while it is set.
     */
    private boolean hasRecording;

    /**
     * With true, a recording in progress is stopped first, which closes the file before it is
     * played. With false, only the bubble-sound player is stopped.
     */
    private void togglePlayback(boolean mStartPlaying) {
        if (mStartPlaying) {
            if (isRecording) {
                stopRecording();
            }
            playRecording();
        } else {
            stopLinePlayer();
        }
    }
    /**
     * Called with startRecordingNext, so successive presses alternate between starting and
     * stopping.
     */
    private void toggleRecording(boolean mStartRecording) {
        if (mStartRecording) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * A new player is made on each call, after the previous one is released, and prepare() blocks
     * until the file is ready. If the file cannot be opened, the error is only logged.
     */
    private void playRecording() {
        if (recordingPlayer != null) recordingPlayer.release();
        recordingPlayer = new MediaPlayer();
        try {
            recordingPlayer.setDataSource(recordFilePath);
            recordingPlayer.prepare();
            recordingPlayer.start();
        } catch (IOException e) {
            Log.e("AudioRecordTest", "prepare() failed");

        }
    }

    /**
     * Sets source, output format, output file and encoder before prepare(), the order
     * MediaRecorder accepts. The file at recordFilePath is written as 3GP with AMR narrowband
     * audio. A prepare() failure is only logged.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(recordFilePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("AudioRecordTest", "prepare() failed");
        }

        recorder.start();
        // togglePlayback reads this so that a play press ends the recording first.
        isRecording = true;
    }

    /**
     * Releases the player used for the bubble sound. playBubbleSound calls this before creating a
     * new player, so only one bubble player exists at a time.
     */
    private void stopLinePlayer() {
        if (bubblePlayer != null) {
            bubblePlayer.stop();
            bubblePlayer.release();
            bubblePlayer = null;
        }
    }

    // for play sentence sounds

    private void stopSentencePlayer() {
        // reset() before release() stops any clip still playing. The field is set to null so the
        // next MediaPlayer.create replaces it.
        if (sentencePlayer != null) {
            sentencePlayer.reset();
            sentencePlayer.release();
            sentencePlayer = null;
        }
    }

    /**
     * stop() finishes the file at recordFilePath. The null check makes a second call do nothing,
     * including after onStop has released the recorder.
     */
    private void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            isRecording = false;
        }
    }


    /**
     * Hides the tip panel with a slide-out and saves the "never3" flag. The intro dialogs in
     * onCreate read that flag and keep the panel hidden on later visits. Does nothing when the
     * panel is not visible.
     */
    public void closeMe(View v) {

      if (polyglotLayout.getVisibility() == View.VISIBLE) {
          Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
          polyglotLayout.startAnimation(slideOut);

          prefs.edit().putString("never3","never3").apply();

          polyglotLayout.setVisibility(View.GONE);

      }


    }

    /**
     * Takes the same steps as closeMe: slide out, save the "never3" flag, hide the panel.
     */
    public void closeMeAlways(View v) {
        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(slideOut);

            prefs.edit().putString("never3","never3").apply();

            polyglotLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Adds one coin with the bubble sound and two animations. For dialog 1 or 2 during the first
     * loop (loopCount 1), a score still under 2 after the increment gets a one-time bonus of 10 or
     * 25. Example: dialog 2 starting from 0 goes 0 to 1, then 1 + 25 = 26. The amount view is set
     * before the bonus, so the bonus shows the next time the score is drawn, such as when the user
     * listener fires after nextLineLoad saves earnedScore.
     */
    public void onScoreEarned() {
        playBubbleSound();
        score++;
        Animation clickAnim = AnimationUtils.loadAnimation(this, R.anim.sample_anim_rot);
        Animation clickAnim2 = AnimationUtils.loadAnimation(this, R.anim.sample_anim);
        earningsAmountView.setText(Integer.toString(score));

        earningsIcon.startAnimation(clickAnim);
        earningsAmountView.startAnimation(clickAnim2);

        if(SpeakitDialogs.selectedDialog == 2 && loopCount == 1 ) {
            if (score < 2) {
                score += 25;
            }
        }


        if(SpeakitDialogs.selectedDialog == 1 && loopCount == 1 ) {
            if (score < 2) {
                score += 10;
            }
        }


            // Only exact values open the dialog, so a jump past one of them skips it. For example,
            // the bonus takes the score from 1 to 26 and passes 25.
            if (score == 25 || score == 45 || score == 55 || score == 65 ||score==80|| score == 120) {
                AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).create();
                alertDialog.setTitle(getString(R.string.explain88));
                alertDialog.setIcon(R.drawable.ic_coinmenu);

                alertDialog.setMessage(getString(R.string.explain86));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.explain87),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button opens ScoreBoard; the negative one only
                                // closes the dialog.
                                Intent intent = new Intent(ListenRepeat.this, ScoreBoard.class);
                                startActivity(intent);
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.navigation_drawer_close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialog.show();
                // getWindow() is used after show(), once the dialog window exists, to set its
                // background.
                alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
            }

        }



    /**
     * Redraws the five loop icons from loopCount. Icons below it turn orange, the one at it
     * becomes the current icon with a fade-in, and those above turn grey. Example: loopCount 2
     * gives icons 0 and 1 orange, icon 2 animating, and 3 and 4 grey. At 5 all are orange and none
     * animates.
     */
    public void updateLoopIcons() {


    loopTextView.setText(loopCount+" / 5 ");

    for(int i=0; i<=4; i++) {

        if (i < loopCount) {

            // getIdentifier builds the view id from the name at runtime, so each icon id has to
            // exist under exactly that name.
            ImageView activeLoopIcon = findViewById(getResources().getIdentifier("loopIcon" + i, "id", getPackageName()));
            activeLoopIcon.setImageResource(R.drawable.round_edg_orange);
            activeLoopIcon.setAlpha(1.0f);
        }else if( i == loopCount) {
            ImageView activeLoopIcon = findViewById(getResources().getIdentifier("loopIcon" + i, "id", getPackageName()));
            activeLoopIcon.setImageResource(R.drawable.round_but_edges);
            Animation animBlink = AnimationUtils.loadAnimation(this, R.anim.fadein);
            activeLoopIcon.setAlpha(1.0f);
            activeLoopIcon.startAnimation(animBlink);
        }else if(i > loopCount) {
            ImageView activeLoopIcon = findViewById(getResources().getIdentifier("loopIcon" + i, "id", getPackageName()));
            activeLoopIcon.setImageResource(R.drawable.grey_round);

        }
    }
    }




    public void playSentence() {

        stopSentencePlayer();

        sentencePlayer= MediaPlayer.create(this, slowSpeed?slowSounds[lineIndex-1]:normalSounds[lineIndex-1]);

        sentencePlayer.start();


    }

    /**
     * Handler for the next button. Once all loops are done it opens Recreate. Otherwise, while
     * lines remain, it shows line lineIndex with its translations, plays its clip and advances
     * lineIndex. When lineIndex has passed the last line it completes a loop: lineIndex returns to
     * 0, LoopPopup opens, loopCount rises and a coin is earned. Reaching loopCount 5 switches the
     * buttons to their end state. The save at the end runs on every path, including the Recreate
     * one.
     */
    public void nextLineLoad(View view)
    {


        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            polyglotLayout.setVisibility(View.INVISIBLE);
        }

        if (allLoopsDone) {
            Intent intent = new Intent(this, Recreate.class);
            startActivity(intent);

        }else if(!allLoopsDone) {


            slowButton.setVisibility(View.VISIBLE);
            fastButton.setVisibility(View.VISIBLE);
            dialogLineView.setVisibility(View.VISIBLE);
            vocabLineView.setVisibility(View.VISIBLE);
            vocabLineView2.setVisibility(View.VISIBLE);
            dialogLineView.setText("");
            vocabLineView.setText("");
            vocabLineView2.setText("");
            transcriptView.setText("");
            nextLineButton.setEnabled(true);
            nextLineButton.setText(R.string.next);

            // Shows the bonus note when the press starts with lineIndex 1 and the score is exactly
            // 26, a value the dialog 2 bonus in onScoreEarned can produce.
            if(score==26 && lineIndex==1) {
                checkBonusView.setVisibility(View.VISIBLE);
                Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
                checkBonusView.startAnimation(fadeOut);
            }


            if (lineIndex <= dialogLines.length - 1) {
                // On the first line there is nothing to go back to, so the back button is hidden
                // and repeatOnce will not step back.
                if (lineIndex < 1 || lineIndex == dialogLines.length) {
                    repeatButton.setVisibility(View.GONE);
                    canGoBack = false;
                } else {
                    repeatButton.setVisibility(View.VISIBLE);
                    repeatButton.setText(R.string.prev);
                    canGoBack = true;
                }

                dialogLineView.setText(dialogLines[lineIndex]);
                vocabLineView.setText(translationLines[lineIndex]);
                vocabLineView2.setText(translationLines2[lineIndex]);


                    // The previous sentence player is released before a new one is made, so clips
                    // do not overlap.
                    stopSentencePlayer();


                    sentencePlayer= MediaPlayer.create(this, slowSpeed?slowSounds[lineIndex]:normalSounds[lineIndex]);

                    sentencePlayer.start();

                slowButton.setVisibility(View.VISIBLE);
                fastButton.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                // Advanced after the display, so lineIndex - 1 is the line now on screen.
                // playSentence and repeatOnce rely on that.
                lineIndex++;

            } else if (lineIndex > dialogLines.length - 1) {

                // Returning to 0 makes the next press show the first line again for the next loop.
                lineIndex = 0;
                repeatButton.setVisibility(View.GONE);
                canGoBack = false;

                //popup
                loopFinished = true;

                startActivity(new Intent(ListenRepeat.this, LoopPopup.class));


                playBubbleSound();


                // With lineIndex now 0, playSentence would read clip -1, so the speed buttons are
                // hidden here.
                slowButton.setVisibility(View.INVISIBLE);
                fastButton.setVisibility(View.INVISIBLE);
                recordButton.setVisibility(View.VISIBLE);

                // Raised before onScoreEarned, so the first completed loop reaches it as loopCount
                // 1, the value its bonus checks.
                loopCount++;

                onScoreEarned();

                nextLineButton.setText(R.string.repeat1);

                updateLoopIcons();

            }

            // Both branches put the screen into the end state. The second also brings a count
            // above 5 back to 5.
            if(loopCount==5){

                allLoopsDone = true;

                nextLineButton.setText(R.string.next_stage4);

                repeatButton.setVisibility(View.VISIBLE);

                repeatButton.setText(R.string.repeat1);
                animateButtons();

                slowButton.setVisibility(View.INVISIBLE);
                fastButton.setVisibility(View.INVISIBLE);
                recordButton.setVisibility(View.INVISIBLE);


            }else if(loopCount>5){
                allLoopsDone = true;
                loopCount=5;

                nextLineButton.setText(R.string.next_stage4);
                repeatButton.setVisibility(View.VISIBLE);
                repeatButton.setText(R.string.repeat1);
                animateButtons();

                slowButton.setVisibility(View.INVISIBLE);
                fastButton.setVisibility(View.INVISIBLE);
                recordButton.setVisibility(View.INVISIBLE);

            }
        }

        // Progress is saved after every press, even when nothing changed. It uses the keys onStart
        // reads back: listenState on the dialog node and earnedScore on the user node. dialogRef
        // and userRef are set by onStart for a signed-in user only; signed out nothing is saved.
        Map<String, Object> stateUpdate = new HashMap<>();

        stateUpdate.put("listenState", loopCount);

        if (dialogRef != null) dialogRef.updateChildren(stateUpdate);

        Map<String, Object> scoreUpdate = new HashMap<>();
        scoreUpdate.put("earnedScore", score);

        if (userRef != null) userRef.updateChildren(scoreUpdate);
    }


    public void prevLineLoad(View view) {


    }


    /**
     * Scales the repeat and next buttons from half size to full over 200 ms around their centres.
     * One animation object is started on both, so they grow together.
     */
    public void animateButtons() {
        ScaleAnimation grow =  new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        grow.setDuration(200);     // animation duration in milliseconds

        repeatButton.startAnimation(grow);
        nextLineButton.startAnimation(grow);
    }
    /**
     * Each value equals its position, so matching selectedDialog against this table in onStart and
     * openGrammar finds position selectedDialog. dialogKeys and grammarUrls are read at that same
     * position.
     */
    int[] dialogIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10,11,12,13,14,15,16,17,18,19 };

    /**
     * Database child name for each dialog, indexed like dialogIds.
     */
    String[] dialogKeys = { "newDia0","newDia1","newDia2","newDia3","newDia4","newDia5","newDia6","newDia7","newDia8","newDia9","newDia10","newDia11","newDia12","newDia13","newDia14","newDia15","newDia16","newDia17","newDia18","newDia19" };

    /**
     * Name of the SharedPreferences file opened in onCreate.
     */
    String prefsName = "com.telvavan.dialogokoreng";

    // slow-speed sentence sounds

    int[] slowLev0Dia0 = { R.raw.lev0diaslow0_6, R.raw.lev0diaslow0_7, R.raw.lev0diaslow0_8, R.raw.lev0diaslow0_9, R.raw.lev0diaslow0_10 ,R.raw.lev0diaslow0_11
            };

    /**
     * Each clip array lists one clip per line of a dialog, in line order. The order of
     * slowSoundSets in onCreate decides which dialog position each array serves.
     */
    int[] slowLev0Dia1 = { R.raw.lev0diaslow1_0, R.raw.lev0diaslow1_1, R.raw.lev0diaslow1_2, R.raw.lev0diaslow1_3, R.raw.lev0diaslow1_4, R.raw.lev0diaslow1_5,
   };

    int[] slowLev2Dia3A = { R.raw.lev2diaslow3_0, R.raw.lev2diaslow3_1, R.raw.lev2diaslow3_2, R.raw.lev2diaslow3_3,R.raw.lev2diaslow3_4,
            };

    int[] slowLev2Dia3B = { R.raw.lev2diaslow3_5, R.raw.lev2diaslow3_6, R.raw.lev2diaslow3_7, R.raw.lev2diaslow3_8, R.raw.lev2diaslow3_9, R.raw.lev2diaslow3_10,

    };

    int[] slowLev1Dia2A = { R.raw.lev1diaslow2_0, R.raw.lev1diaslow2_1, R.raw.lev1diaslow2_2, R.raw.lev1diaslow2_3, R.raw.lev1diaslow2_4,
             };

    int[] slowLev1Dia2B = { R.raw.lev1diaslow2_5, R.raw.lev1diaslow2_6, R.raw.lev1diaslow2_7, R.raw.lev1diaslow2_8, R.raw.lev1diaslow2_9, R.raw.lev1diaslow2_10,
   };

    int[] slowLev2Dia2A = { R.raw.lev2diaslow2_0, R.raw.lev2diaslow2_1, R.raw.lev2diaslow2_2, R.raw.lev2diaslow2_3, R.raw.lev2diaslow2_4, R.raw.lev2diaslow2_5, R.raw.lev2diaslow2_6,
    };

    int[] slowLev2Dia2B = { R.raw.lev2diaslow2_7, R.raw.lev2diaslow2_8, R.raw.lev2diaslow2_9, R.raw.lev2diaslow2_10,
    };

    int[] slowLev2Dia1A = { R.raw.lev2diaslow1_0, R.raw.lev2diaslow1_1, R.raw.lev2diaslow1_2, R.raw.lev2diaslow1_3, R.raw.lev2diaslow1_4, R.raw.lev2diaslow1_5, R.raw.lev2diaslow1_6, R.raw.lev2diaslow1_7,
    };


    int[] slowLev2Dia1B = { R.raw.lev2diaslow1_8, R.raw.lev2diaslow1_9, R.raw.lev2diaslow1_10 ,R.raw.lev2diaslow1_11,
    };


    int[] slowLev0Dia2 = { R.raw.lev0diaslow2_0, R.raw.lev0diaslow2_1, R.raw.lev0diaslow2_2, R.raw.lev0diaslow2_3, R.raw.lev0diaslow2_4, R.raw.lev0diaslow2_5, R.raw.lev0diaslow2_6
   };

    int[] slowLev0Dia3 = { R.raw.lev0diaslow3_0, R.raw.lev0diaslow3_1, R.raw.lev0diaslow3_2, R.raw.lev0diaslow3_3, R.raw.lev0diaslow3_4, R.raw.lev0diaslow3_5,
            R.raw.lev0diaslow3_6, R.raw.lev0diaslow3_7, R.raw.lev0diaslow3_8,    };

    int[] slowLev1Dia0 = { R.raw.lev1diaslow0_0, R.raw.lev1diaslow0_1, R.raw.lev1diaslow0_2, R.raw.lev1diaslow0_3, R.raw.lev1diaslow0_4,
            R.raw.lev1diaslow0_5, R.raw.lev1diaslow0_6, R.raw.lev1diaslow0_7, R.raw.lev1diaslow0_8,
            };

    int[] slowLev1Dia1 = { R.raw.lev1diaslow1_0, R.raw.lev1diaslow1_1, R.raw.lev1diaslow1_2, R.raw.lev1diaslow1_3, R.raw.lev1diaslow1_4,
            R.raw.lev1diaslow1_5, R.raw.lev1diaslow1_6, R.raw.lev1diaslow1_7, R.raw.lev1diaslow1_8,
     };

    int[] slowLev1Dia3 = { R.raw.lev1diaslow3_0, R.raw.lev1diaslow3_1, R.raw.lev1diaslow3_2, R.raw.lev1diaslow3_3, R.raw.lev1diaslow3_4,
            R.raw.lev1diaslow3_5, R.raw.lev1diaslow3_6, R.raw.lev1diaslow3_7, R.raw.lev1diaslow3_8, R.raw.lev1diaslow3_9, R.raw.lev1diaslow3_10,
            };


    int[] slowLev2Dia0 = { R.raw.lev2diaslow0_0, R.raw.lev2diaslow0_1, R.raw.lev2diaslow0_2, R.raw.lev2diaslow0_3, R.raw.lev2diaslow0_4,
            R.raw.lev2diaslow0_5, R.raw.lev2diaslow0_6, R.raw.lev2diaslow0_7, R.raw.lev2diaslow0_8,R.raw.lev2diaslow0_9,  R.raw.lev2diaslow0_10, R.raw.lev2diaslow0_11 };


    int[] slowLev3Dia0 = { R.raw.lev3diaslow0_0, R.raw.lev3diaslow0_1, R.raw.lev3diaslow0_2, R.raw.lev3diaslow0_3, R.raw.lev3diaslow0_4,
            R.raw.lev3diaslow0_5, R.raw.lev3diaslow0_6, R.raw.lev3diaslow0_7, R.raw.lev3diaslow0_8, R.raw.lev3diaslow0_9 };


    int[] slowLev3Dia1 = { R.raw.lev3diaslow1_0, R.raw.lev3diaslow1_1, R.raw.lev3diaslow1_2, R.raw.lev3diaslow1_3, R.raw.lev3diaslow1_4,
            R.raw.lev3diaslow1_5, R.raw.lev3diaslow1_6, R.raw.lev3diaslow1_7, R.raw.lev3diaslow1_8, R.raw.lev3diaslow1_9 };


    int[] slowLev3Dia2 = { R.raw.lev3diaslow2_0, R.raw.lev3diaslow2_1, R.raw.lev3diaslow2_2, R.raw.lev3diaslow2_3, R.raw.lev3diaslow2_4,
            R.raw.lev3diaslow2_5, R.raw.lev3diaslow2_6, R.raw.lev3diaslow2_7, R.raw.lev3diaslow2_8, R.raw.lev3diaslow2_9, R.raw.lev3diaslow2_10 };


    int[] slowLev3Dia3 = { R.raw.lev3diaslow3_0, R.raw.lev3diaslow3_1, R.raw.lev3diaslow3_2, R.raw.lev3diaslow3_3, R.raw.lev3diaslow3_4,
            R.raw.lev3diaslow3_5, R.raw.lev3diaslow3_6, R.raw.lev3diaslow3_7, R.raw.lev3diaslow3_8, R.raw.lev3diaslow3_9, R.raw.lev3diaslow3_10 };





    // normal-speed sentence sounds
    int[] normalLev0Dia0 = { R.raw.lev0dia0_6, R.raw.lev0dia0_7, R.raw.lev0dia0_8, R.raw.lev0dia0_9, R.raw.lev0dia0_10, R.raw.lev0dia0_11,
    };

    /**
     * Normal-speed clips, paired by position in normalSoundSets with the slow array at the same
     * position. The paired arrays need the same length, because a speed switch keeps lineIndex
     * unchanged.
     */
    int[] normalLev0Dia1 = { R.raw.lev0dia1_0, R.raw.lev0dia1_1, R.raw.lev0dia1_2, R.raw.lev0dia1_3, R.raw.lev0dia1_4, R.raw.lev0dia1_5,
    };

    int[] normalLev2Dia3A = { R.raw.lev2dia3_0, R.raw.lev2dia3_1, R.raw.lev2dia3_2, R.raw.lev2dia3_3,R.raw.lev2dia3_4,
    };

    int[] normalLev2Dia3B = { R.raw.lev2dia3_5, R.raw.lev2dia3_6, R.raw.lev2dia3_7, R.raw.lev2dia3_8, R.raw.lev2dia3_9, R.raw.lev2dia3_10,
    };

    int[] normalLev1Dia2A = { R.raw.lev1dia2_0, R.raw.lev1dia2_1, R.raw.lev1dia2_2, R.raw.lev1dia2_3, R.raw.lev1dia2_4,
    };

    int[] normalLev1Dia2B = { R.raw.lev1dia2_5, R.raw.lev1dia2_6, R.raw.lev1dia2_7, R.raw.lev1dia2_8, R.raw.lev1dia2_9, R.raw.lev1dia2_10,

    };

    int[] normalLev2Dia2A = { R.raw.lev2dia2_0, R.raw.lev2dia2_1, R.raw.lev2dia2_2, R.raw.lev2dia2_3, R.raw.lev2dia2_4, R.raw.lev2dia2_5, R.raw.lev2dia2_6,
    };

    int[] normalLev2Dia2B = { R.raw.lev2dia2_7, R.raw.lev2dia2_8, R.raw.lev2dia2_9, R.raw.lev2dia2_10,
    };

    int[] normalLev2Dia1A = { R.raw.lev2dia1_0, R.raw.lev2dia1_1, R.raw.lev2dia1_2, R.raw.lev2dia1_3, R.raw.lev2dia1_4, R.raw.lev2dia1_5, R.raw.lev2dia1_6, R.raw.lev2dia1_7,
    };

    int[] normalLev2Dia1B = { R.raw.lev2dia1_8, R.raw.lev2dia1_9, R.raw.lev2dia1_10 ,R.raw.lev2dia1_11
    };

    int[] normalLev0Dia2 = { R.raw.lev0dia2_0, R.raw.lev0dia2_1, R.raw.lev0dia2_2, R.raw.lev0dia2_3, R.raw.lev0dia2_4, R.raw.lev0dia2_5, R.raw.lev0dia2_6
    };

    int[] normalLev0Dia3 = { R.raw.lev0dia3_0, R.raw.lev0dia3_1, R.raw.lev0dia3_2, R.raw.lev0dia3_3, R.raw.lev0dia3_4, R.raw.lev0dia3_5,
            R.raw.lev0dia3_6, R.raw.lev0dia3_7, R.raw.lev0dia3_8,};

    int[] normalLev1Dia0 = { R.raw.lev1dia0_0, R.raw.lev1dia0_1, R.raw.lev1dia0_2, R.raw.lev1dia0_3, R.raw.lev1dia0_4,
            R.raw.lev1dia0_5, R.raw.lev1dia0_6, R.raw.lev1dia0_7, R.raw.lev1dia0_8
    };

    int[] normalLev1Dia1 = { R.raw.lev1dia1_0, R.raw.lev1dia1_1, R.raw.lev1dia1_2, R.raw.lev1dia1_3, R.raw.lev1dia1_4,
            R.raw.lev1dia1_5, R.raw.lev1dia1_6, R.raw.lev1dia1_7, R.raw.lev1dia1_8,
    };

    int[] normalLev1Dia3 = { R.raw.lev1dia3_0, R.raw.lev1dia3_1, R.raw.lev1dia3_2, R.raw.lev1dia3_3, R.raw.lev1dia3_4,
            R.raw.lev1dia3_5, R.raw.lev1dia3_6, R.raw.lev1dia3_7, R.raw.lev1dia3_8, R.raw.lev1dia3_9, R.raw.lev1dia3_10,
    };


    int[] normalLev2Dia0 = { R.raw.lev2dia0_0, R.raw.lev2dia0_1, R.raw.lev2dia0_2, R.raw.lev2dia0_3, R.raw.lev2dia0_4,
            R.raw.lev2dia0_5, R.raw.lev2dia0_6, R.raw.lev2dia0_7, R.raw.lev2dia0_8,R.raw.lev2dia0_9,  R.raw.lev2dia0_10, R.raw.lev2dia0_11 };


    int[] normalLev3Dia0 = { R.raw.lev3dia0_0, R.raw.lev3dia0_1, R.raw.lev3dia0_2, R.raw.lev3dia0_3, R.raw.lev3dia0_4,
            R.raw.lev3dia0_5, R.raw.lev3dia0_6, R.raw.lev3dia0_7, R.raw.lev3dia0_8, R.raw.lev3dia0_9 };


    int[] normalLev3Dia1 = { R.raw.lev3dia1_0, R.raw.lev3dia1_1, R.raw.lev3dia1_2, R.raw.lev3dia1_3, R.raw.lev3dia1_4,
            R.raw.lev3dia1_5, R.raw.lev3dia1_6, R.raw.lev3dia1_7, R.raw.lev3dia1_8, R.raw.lev3dia1_9 };


    int[] normalLev3Dia2 = { R.raw.lev3dia2_0, R.raw.lev3dia2_1, R.raw.lev3dia2_2, R.raw.lev3dia2_3, R.raw.lev3dia2_4,
            R.raw.lev3dia2_5, R.raw.lev3dia2_6, R.raw.lev3dia2_7, R.raw.lev3dia2_8, R.raw.lev3dia2_9, R.raw.lev3dia2_10 };


    int[] normalLev3Dia3 = { R.raw.lev3dia3_0, R.raw.lev3dia3_1, R.raw.lev3dia3_2, R.raw.lev3dia3_3, R.raw.lev3dia3_4,
            R.raw.lev3dia3_5, R.raw.lev3dia3_6, R.raw.lev3dia3_7, R.raw.lev3dia3_8, R.raw.lev3dia3_9, R.raw.lev3dia3_10 };

    /**
     * Grammar page for each dialog, read in openGrammar at the position that matches
     * selectedDialog in dialogIds.
     */
    String[] grammarUrls = {"http://lessons.example/speakitContentKorEng3/lev0/dia0/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev0/dia1/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev2/dia3/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev2/dia3/dia0-00.html",
            "http://lessons.example/speakitContentKorEng3/lev1/dia2/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev1/dia2/dia0-00.html",
            "http://lessons.example/speakitContentKorEng3/lev2/dia2/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev2/dia2/dia0-00.html",
            "http://lessons.example/speakitContentKorEng3/lev2/dia1/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev2/dia1/dia0-00.html",
            "http://lessons.example/speakitContentKorEng3/lev0/dia2/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev0/dia3/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev1/dia0/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev1/dia1/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev1/dia3/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev2/dia0/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev3/dia0/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev3/dia1/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev3/dia2/dia0-0.html",
            "http://lessons.example/speakitContentKorEng3/lev3/dia3/dia0-0.html"
};


    /**
     * True while the grammar WebView is shown; each openGrammar call flips it.
     */
    boolean hintVisible;


    /**
     * Builds the screen for the selected dialog. It finds the views and sets their starting
     * visibility, resets the loop state, and selects the dialog's text and clip arrays. It then
     * wires the speed, stage, record and playback buttons, restores the saved speed, and shows an
     * intro dialog for dialogs 0 to 3. Saved progress is not read here; the listeners in onStart
     * do that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the time-zone data the ThreeTen backport needs before the user listener calls
        // LocalDateTime.now().
        AndroidThreeTen.init(this);

        setContentView(R.layout.activity_listen_repeat);

        // close an instance that was only brought to the front
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        res = getResources();
        loopTextView = findViewById(R.id.loopText);
        String diaTitleArray[] = res.getStringArray(R.array.diaNames);
        dialogTitleView = findViewById(R.id.diaTitle);


        checkBonusView=findViewById(R.id.checkBonus);
        checkBonusView.setVisibility(View.INVISIBLE);

        polyglotLayout = findViewById(R.id.polyglot);

        polyglotQuote = findViewById(R.id.polyglotQuote);

        polyglotLayout.setVisibility(View.INVISIBLE);

        hintWebView = findViewById(R.id.diaHintWeb);
        diaBack = findViewById(R.id.diaBack);
        diaBack.setVisibility(View.INVISIBLE);
        hintWebView.setVisibility(View.INVISIBLE);

        allLoopsDone=false;


        earningsIcon = findViewById(R.id.earnings);
        earningsAmountView = findViewById(R.id.earningsAmount);
        flyingScoreView = findViewById(R.id.flyingScore);
        flyingScoreView.setVisibility(View.INVISIBLE);

        slowButton = findViewById(R.id.playSound1But);
        fastButton = findViewById(R.id.playSound1But1);

        speedButton = findViewById(R.id.listenAgainBut);

        recordButton = findViewById(R.id.recordAudio);
        playBackButton = findViewById(R.id.playBackAudio);

        playBackButton.setImageResource(R.drawable.play_audio_rec_back);
        playBackButton.setVisibility(View.GONE);

        recordButton.setImageResource(R.drawable.record_audio);

        transcriptView = findViewById(R.id.transcript);


        // The same file name is used for every recording, so each one replaces the last.
        recordFilePath = getExternalCacheDir().getAbsolutePath();
        recordFilePath += "/audiorecordtest.3gp";

        // Reset here; the user listener in onStart later replaces it with the saved earnedScore.
        score=0;


        TextView el = findViewById(R.id.pressMeBut);
        TextView rl = findViewById(R.id.pressMeBut2);

        literaryTranslationView= findViewById(R.id.literaryTranslation);


        dialogLineView =  findViewById(R.id.dialogLineView);
        vocabLineView =  findViewById(R.id.vocabLineView);
        vocabLineView2 =  findViewById(R.id.vocabLineView2);
        nextLineButton =  findViewById(R.id.nextLineBut);
        repeatButton =  findViewById(R.id.repeatBut);

        // The line views start hidden, and nextLineLoad makes them visible on the first press.
        literaryTranslationView.setVisibility(View.GONE);
        vocabLineView.setVisibility(View.INVISIBLE);
        vocabLineView2.setVisibility(View.INVISIBLE);
        transcriptView.setVisibility(View.GONE);
        repeatButton.setVisibility(View.GONE);
        canGoBack=false;
        dialogLineView.setVisibility(View.INVISIBLE);




        res = getResources();

        hintGrammarButton = findViewById(R.id.hintGramBut);

        hintGrammarButton.setVisibility(View.GONE);


        String c0[] = res.getStringArray(R.array.lev0dia0);
        String c1[] = res.getStringArray(R.array.lev0dia1);
        String c2[] = res.getStringArray(R.array.lev0dia2);
        String c3[] = res.getStringArray(R.array.lev0dia3);
        String c4[] = res.getStringArray(R.array.lev1dia0);
        String c5[] = res.getStringArray(R.array.lev1dia1);
        String c6[] = res.getStringArray(R.array.lev1dia2);
        String c7[] = res.getStringArray(R.array.lev1dia3);
        String c8[] = res.getStringArray(R.array.lev2dia0);
        String c9[] = res.getStringArray(R.array.lev2dia1);
        String c10[] = res.getStringArray(R.array.lev2dia2);
        String c11[] = res.getStringArray(R.array.lev2dia3);
        String c12[] = res.getStringArray(R.array.lev3dia0);
        String c13[] = res.getStringArray(R.array.lev3dia1);
        String c14[] = res.getStringArray(R.array.lev3dia2);
        String c15[] = res.getStringArray(R.array.lev3dia3);
        String c16[] = res.getStringArray(R.array.lev4dia0);
        String c17[] = res.getStringArray(R.array.lev4dia1);
        String c18[] = res.getStringArray(R.array.lev4dia2);
        String c19[] = res.getStringArray(R.array.lev4dia3);

        String c0T[] = res.getStringArray(R.array.lev0dia0Rus);
        String c1T[] = res.getStringArray(R.array.lev0dia1Rus);
        String c2T[] = res.getStringArray(R.array.lev0dia2Rus);
        String c3T[] = res.getStringArray(R.array.lev0dia3Rus);
        String c4T[] = res.getStringArray(R.array.lev1dia0Rus);
        String c5T[] = res.getStringArray(R.array.lev1dia1Rus);
        String c6T[] = res.getStringArray(R.array.lev1dia2Rus);
        String c7T[] = res.getStringArray(R.array.lev1dia3Rus);
        String c8T[] = res.getStringArray(R.array.lev2dia0Rus);
        String c9T[] = res.getStringArray(R.array.lev2dia1Rus);
        String c10T[] = res.getStringArray(R.array.lev2dia2Rus);
        String c11T[] = res.getStringArray(R.array.lev2dia3Rus);
        String c12T[] = res.getStringArray(R.array.lev3dia0Rus);
        String c13T[] = res.getStringArray(R.array.lev3dia1Rus);
        String c14T[] = res.getStringArray(R.array.lev3dia2Rus);
        String c15T[] = res.getStringArray(R.array.lev3dia3Rus);
        String c16T[] = res.getStringArray(R.array.lev4dia0Rus);
        String c17T[] = res.getStringArray(R.array.lev4dia1Rus);
        String c18T[] = res.getStringArray(R.array.lev4dia2Rus);
        String c19T[] = res.getStringArray(R.array.lev4dia3Rus);


        String c0T2[] = res.getStringArray(R.array.lev0dia0Rus2);
        String c1T2[] = res.getStringArray(R.array.lev0dia1Rus2);
        String c2T2[] = res.getStringArray(R.array.lev0dia2Rus2);
        String c3T2[] = res.getStringArray(R.array.lev0dia3Rus2);
        String c4T2[] = res.getStringArray(R.array.lev1dia0Rus2);
        String c5T2[] = res.getStringArray(R.array.lev1dia1Rus2);
        String c6T2[] = res.getStringArray(R.array.lev1dia2Rus2);
        String c7T2[] = res.getStringArray(R.array.lev1dia3Rus2);
        String c8T2[] = res.getStringArray(R.array.lev2dia0Rus2);
        String c9T2[] = res.getStringArray(R.array.lev2dia1Rus2);
        String c10T2[] = res.getStringArray(R.array.lev2dia2Rus2);
        String c11T2[] = res.getStringArray(R.array.lev2dia3Rus2);
        String c12T2[] = res.getStringArray(R.array.lev3dia0Rus2);
        String c13T2[] = res.getStringArray(R.array.lev3dia1Rus2);
        String c14T2[] = res.getStringArray(R.array.lev3dia2Rus2);
        String c15T2[] = res.getStringArray(R.array.lev3dia3Rus2);
        String c16T2[] = res.getStringArray(R.array.lev4dia0Rus2);
        String c17T2[] = res.getStringArray(R.array.lev4dia1Rus2);
        String c18T2[] = res.getStringArray(R.array.lev4dia2Rus2);
        String c19T2[] = res.getStringArray(R.array.lev4dia3Rus2);


        // Every table built here is indexed by the same dialog number. The selection loop below
        // takes entry i from dialogLineSets, translationLineSets, translationLine2Sets,
        // slowSoundSets and normalSoundSets together, so reordering, inserting or removing an
        // entry in one table means doing the same in all of them.
        String dialogLineSets[][] = new String[][]{c0, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, c11, c12, c13, c14, c15, c16, c17, c18, c19};
        String translationLineSets[][] = new String[][]{c0T, c1T, c2T, c3T, c4T, c5T, c6T, c7T, c8T, c9T, c10T, c11T, c12T, c13T, c14T, c15T, c16T, c17T, c18T, c19T};
        String translationLine2Sets[][] = new String[][]{c0T2, c1T2, c2T2, c3T2, c4T2, c5T2, c6T2, c7T2, c8T2, c9T2, c10T2, c11T2, c12T2, c13T2, c14T2, c15T2, c16T2, c17T2, c18T2, c19T2};


        // Position i here must be the slow-clip array for the dialog at position i of
        // dialogLineSets. The loop pairs them by index only, and each array needs at least as many
        // clips as that dialog has lines, or nextLineLoad runs past its end.
        int[][]    slowSoundSets = { slowLev0Dia0, slowLev0Dia1, slowLev2Dia3A, slowLev2Dia3B, slowLev1Dia2A, slowLev1Dia2B, slowLev2Dia2A, slowLev2Dia2B, slowLev2Dia1A, slowLev2Dia1B, slowLev0Dia2,slowLev0Dia3,slowLev1Dia0,slowLev1Dia1,slowLev1Dia3,slowLev2Dia0,slowLev3Dia0,slowLev3Dia1,slowLev3Dia2,slowLev3Dia3} ;


        // This table must follow the same order as slowSoundSets, entry for entry. setSpeed only
        // switches between slowSounds and normalSounds at the same lineIndex.
        int[][]    normalSoundSets = { normalLev0Dia0, normalLev0Dia1, normalLev2Dia3A, normalLev2Dia3B, normalLev1Dia2A, normalLev1Dia2B, normalLev2Dia2A, normalLev2Dia2B, normalLev2Dia1A, normalLev2Dia1B,normalLev0Dia2,normalLev0Dia3,normalLev1Dia0,normalLev1Dia1,normalLev1Dia3,normalLev2Dia0,normalLev3Dia0,normalLev3Dia1,normalLev3Dia2,normalLev3Dia3};

        Timer myTimer = new Timer();

        // Static loop state is reset for this instance. The dialog listener in onStart then loads
        // the saved listenState.
        loopFinished = false;
        allLoopsDone = false;
        loopCount=0;

        ConstraintLayout stageBar = findViewById(R.id.stageBar);
        loopIcon0 = findViewById(R.id.loopIcon0);
        loopIcon1 = findViewById(R.id.loopIcon1);
        loopIcon2 = findViewById(R.id.loopIcon2);
        loopIcon3 = findViewById(R.id.loopIcon3);
        loopIcon4 = findViewById(R.id.loopIcon4);

        // All icons start grey until updateLoopIcons runs from the dialog listener or after a
        // completed loop.
        loopIcon0.setImageResource(R.drawable.grey_round);
        loopIcon1.setImageResource(R.drawable.grey_round);
        loopIcon2.setImageResource(R.drawable.grey_round);
        loopIcon3.setImageResource(R.drawable.grey_round);
        loopIcon4.setImageResource(R.drawable.grey_round);




        lineIndex = 0;


        prefs = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);



        // Recording is offered only once a line is on screen; nextLineLoad shows the button.
        recordButton.setVisibility(View.INVISIBLE);

        dialogLineView = findViewById(R.id.dialogLineView);
        dialogLineView.setVisibility(View.INVISIBLE);

        // Copies position i of every table when i equals selectedDialog. A value outside 0 to 19
        // matches nothing and leaves the arrays null.
        for( int i=0; i<dialogIds.length;i++)

        {


            if(SpeakitDialogs.selectedDialog == i) {
                dialogLines = dialogLineSets[i];
                translationLines = translationLineSets[i];
                translationLines2 = translationLine2Sets[i];
               slowSounds = slowSoundSets[i];
                normalSounds = normalSoundSets[i];
                dialogTitleView.setText(diaTitleArray[i]);
            }

            Animation clickAnim = AnimationUtils.loadAnimation(this, R.anim.sample_anim_rot);
            earningsIcon.startAnimation(clickAnim);

        }



      // Each speed button saves its choice through setSpeed, then replays the current line at that
      // speed through playSentence, which reads clip lineIndex - 1.
      slowButton.setOnClickListener(new View.OnClickListener() {

          public void onClick(View view) {


                  setSpeed("slow");
                  speedButton.setBackgroundResource(R.drawable.slow_but_on);
                  playSentence();


            }
        });

        fastButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {


                    setSpeed("fast");
                    speedButton.setBackgroundResource(R.drawable.fast_but_on);
                    playSentence();



            }
        });





        // The stage icons open the other stages. Stage 3 opens this screen again and gets its own
        // background further down.
        ImageView stage1Icon = findViewById(R.id.stage1);
        stage1Icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ListenRepeat.this, DialogueMaterial.class);
                startActivity(intent);

            }
        });


        ImageView stage3Icon = findViewById(R.id.stage3);
        stage3Icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ListenRepeat.this, ListenRepeat.class);
                startActivity(intent);

            }
        });
        
        ImageView stage4Icon = findViewById(R.id.stage4);
        stage4Icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ListenRepeat.this, Recreate.class);
                startActivity(intent);

                Log.d("ddddsound", "soundsound");
            }
        });


        ImageView stage5Icon = findViewById(R.id.stage5);
        stage5Icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ListenRepeat.this, Cate.class);
                startActivity(intent);

            }
        });

        ImageView stage6Icon = findViewById(R.id.stage6);
        stage6Icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ListenRepeat.this, Harry.class);
                startActivity(intent);

            }
        });

        ImageView stage7Icon = findViewById(R.id.stage7);
        stage7Icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ListenRepeat.this, LastStage.class);
                startActivity(intent);

            }
        });

        ImageView stage0Icon = findViewById(R.id.stage0);
        stage0Icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ListenRepeat.this, SpeakitDialogs.class);
                startActivity(intent);

            }
        });

        ImageView stage2Icon = findViewById(R.id.stage2);
        stage2Icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ListenRepeat.this, VocabTraining.class);
                startActivity(intent);

            }
        });
        stage1Icon.setImageResource(R.drawable.ic_stage1);
        stage2Icon.setImageResource(R.drawable.ic_stage2);
        stage3Icon.setImageResource(R.drawable.ic_stage3);
        stage4Icon.setImageResource(R.drawable.ic_stage4);
        stage5Icon.setImageResource(R.drawable.ic_stage5);
        stage6Icon.setImageResource(R.drawable.ic_stage6);
        stage7Icon.setImageResource(R.drawable.ic_stage7);

        stage3Icon.setBackgroundResource(R.drawable.bott_round_1);


        // Plays the bubble sound on entry. Later calls to playBubbleSound release this player
        // first.
        playBubbleSound();

        startRecordingNext = true;
        hasRecording=false;


        // Asks for microphone permission on every press. The answer arrives later in
        // onRequestPermissionsResult, so this press acts on recordPermissionGranted as set by an
        // earlier answer. Until permission has been granted once, a press only shows the request.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(ListenRepeat.this, permissions, 200);
                if(recordPermissionGranted) {

                    toggleRecording(startRecordingNext);

                    // startRecordingNext still holds its value from before the toggle, so true
                    // here means a recording has just started. The playback button appears and the
                    // record icon's animation runs if it is an animated vector.
                    if(startRecordingNext) {

                        playBackButton.setVisibility(View.VISIBLE);

                        playBackButton.setImageResource(R.drawable.play_audio_rec_back);
                        recordButton.setImageResource(R.drawable.record_audio);
                        Drawable d2 = recordButton.getDrawable();
                        if(d2 instanceof AnimatedVectorDrawableCompat) {
                            // For Vector Assets
                            ((AnimatedVectorDrawableCompat) d2).start();
                        } else if(d2 instanceof AnimatedVectorDrawable) {
                            // For Image Assets
                            ((AnimatedVectorDrawable) d2).start();
                        }

                        }else {

                        // A recording has just stopped. The icon switches to its back drawable,
                        // and that drawable's animation runs if it is an animated vector.
                        recordButton.setImageResource(R.drawable.record_audio_back);
                        Drawable d = recordButton.getDrawable();
                        if(d instanceof AnimatedVectorDrawableCompat) {
                            // For Vector Assets
                            ((AnimatedVectorDrawableCompat) d).start();
                        } else if(d instanceof AnimatedVectorDrawable) {
                            // For Image Assets
                            ((AnimatedVectorDrawable) d).start();
                        }

                    }

                    // Flipped only after a press made with permission, so those presses alternate
                    // between start and stop.
                    startRecordingNext = !startRecordingNext;
                    hasRecording=true;

                }
            }


        });

        // Plays the saved file if a recording has been made, ending one in progress first. It then
        // sets startRecordingNext, so the next record press starts a new recording over the same
        // file.
        playBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback(hasRecording);
                if(hasRecording) {
                    recordButton.setImageResource(R.drawable.record_audio_back);
                }
                startRecordingNext=true;
            }
        });


        // An empty or "slow" value selects slow and anything else selects fast, the same test
        // setSpeed applies.
        String speed = prefs.getString("speed", "");

        if(speed.equals("") || speed.equals("slow"))
            setSpeed("slow");
        else
            setSpeed("fast");


        // Hidden until a line is shown, because playSentence needs lineIndex of at least 1.
        slowButton.setVisibility(View.INVISIBLE);
        fastButton.setVisibility(View.INVISIBLE);




        hintVisible=false;


        // For dialogs 0, 1 and 2, closing the intro dialog slides in the tip panel unless closeMe
        // or closeMeAlways has saved "never3". Dialog 3 gets a dialog with a different message and
        // no tip panel.
        if(SpeakitDialogs.selectedDialog == 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom ))
                    .create();
            alertDialog.setTitle(getString(R.string.explain9_0));

            alertDialog.setMessage(getString(R.string.explain9));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {





                            String alwaysClose = prefs.getString("never3", "");

                            if (alwaysClose.equals("never3")) {

                                polyglotLayout.setVisibility(View.GONE);

                            } else {
                                polyglotLayout.setVisibility(View.VISIBLE);
                                Animation slideIn = AnimationUtils.loadAnimation(ListenRepeat.this, R.anim.fui_slide_in_right);
                                polyglotLayout.startAnimation(slideIn);
                                polyglotQuote.setImageResource(R.drawable.tip_p1stage);
                            }


                        }
                    });


            alertDialog.show();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }

        if(SpeakitDialogs.selectedDialog == 1) {
            AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom ))
                    .create();
            alertDialog.setTitle(getString(R.string.explain9_0));

            alertDialog.setMessage(getString(R.string.explain9));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {


                        String alwaysClose = prefs.getString("never3", "");

                        if (alwaysClose.equals("never3")) {

                            polyglotLayout.setVisibility(View.GONE);

                        } else {
                            polyglotLayout.setVisibility(View.VISIBLE);
                            Animation slideIn = AnimationUtils.loadAnimation(ListenRepeat.this, R.anim.fui_slide_in_right);
                            polyglotLayout.startAnimation(slideIn);
                            polyglotQuote.setImageResource(R.drawable.tip_p1stage);
                        }


                        }
                    });


            alertDialog.show();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }

        if(SpeakitDialogs.selectedDialog == 2) {
            AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom ))
                    .create();
            alertDialog.setTitle(getString(R.string.explain9_0));
            if(score>20) {
                alertDialog.setMessage(getString(R.string.explain50));
            }else
                alertDialog.setMessage(getString(R.string.explain9));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {



                        String alwaysClose = prefs.getString("never3", "");

                        if (alwaysClose.equals("never3")) {

                            polyglotLayout.setVisibility(View.GONE);

                        } else {
                            polyglotLayout.setVisibility(View.VISIBLE);
                            Animation slideIn = AnimationUtils.loadAnimation(ListenRepeat.this, R.anim.fui_slide_in_right);
                            polyglotLayout.startAnimation(slideIn);
                            polyglotQuote.setImageResource(R.drawable.tip_p1stage);
                        }

                        }
                    });

            alertDialog.show();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }

        if(SpeakitDialogs.selectedDialog == 3) {
            AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom ))
                    .create();
            alertDialog.setTitle(getString(R.string.explain9_0));

            alertDialog.setMessage(getString(R.string.explain50));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {



                        }
                    });


            alertDialog.show();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }



    }


    // for request permission and get callback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Only request code 200, the one the record button uses, is handled; other codes change
        // nothing.
        switch (requestCode){
            case 200:
                // An empty result array counts as not granted.
                recordPermissionGranted  = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
        }
    }

    /**
     * Finds the dialog's database key. For a signed-in user it then adds listeners on the dialog
     * node and the user node and writes which dialog and stage were last opened. The listener
     * callbacks arrive later on the main thread and overwrite loopCount and score with the saved
     * values, redrawing the loop icons and the coin count. Each onStart adds the listeners again
     * and onStop removes them. An analytics event is logged on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();


        // dialogIds[i] equals i, so this sets dialogKey to dialogKeys[selectedDialog]. With no
        // match, dialogKey keeps its earlier value.
        for( int i=0; i<dialogIds.length;i++)

        {
            if(dialogIds[i] == SpeakitDialogs.selectedDialog) {

                dialogKey = dialogKeys[i];
            }
        }


        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogKey) != null) {
                // This node holds listenState, the saved loopCount for this dialog.
                dialogRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogKey);

                // Fires once with the current data and again on each change, including the
                // listenState writes this screen makes itself.
                dialogRef.addValueEventListener(dialogListener = new ValueEventListener() {

                    long storedValue;


                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (dataSnapshot.hasChild("listenState")) {
                            // The Realtime Database returns whole numbers as Long, so the value is
                            // cast to Long before it is narrowed to int.
                            storedValue = (Long) dataSnapshot.child("listenState").getValue();
                            loopCount = (int) storedValue;
                        } else {
                            loopCount = 0;
                        }

                        // A saved 5 shows the end state. Below 5, the next button resets to the
                        // start label. Above 5, the count is clamped to 5 and treated as done.
                        // Example: a saved 3 gives loopCount 3, icons 0 to 2 orange and icon 3
                        // current.
                        if (loopCount == 5) {
                            loopFinished = true;
                            allLoopsDone = true;

                            repeatButton.setVisibility(View.VISIBLE);
                            nextLineButton.setText(R.string.next_stage4);
                            repeatButton.setText(R.string.repeat1);
                            animateButtons();

                        } else if(loopCount <=5) {

                            if (loopCount < 5) {
                                allLoopsDone = false;
                                nextLineButton.setVisibility(View.VISIBLE);
                                nextLineButton.setText(R.string.start);
                            }
                        }else {
                            loopFinished = true;
                            allLoopsDone = true;
                            loopCount=5;

                            nextLineButton.setText(R.string.next_stage4);
                            repeatButton.setVisibility(View.VISIBLE);
                            repeatButton.setText(R.string.repeat1);

                            animateButtons();


                        }


                        loopTextView.setText(loopCount+" / 5 ");

                        updateLoopIcons();

                    }

                    @Override
                    public void onCancelled(DatabaseError firebaseError) {

                    }
                });
            }

             if(FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId)!= null) {
                 userRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);

                 // Reads the saved coin total into score, or 0 when none exists, and draws it.
                 userRef.addValueEventListener(userListener = new ValueEventListener() {

                     @Override
                     public void onDataChange(DataSnapshot dataSnapshot) {


                         if (dataSnapshot.hasChild("earnedScore")) {
                             score = (int) ((Long) dataSnapshot.child("earnedScore").getValue()).longValue();
                             earningsAmountView.setText(Integer.toString(score));
                         } else {
                             score = 0;
                             earningsAmountView.setText(Integer.toString(0));
                         }

                         // Writes the first-visit time only once. The write fires this listener
                         // again, but the child then exists, so no further write follows.
                         if (!dataSnapshot.hasChild("firstTimer")) {
                             String firstTime = LocalDateTime.now().toString();
                             Map<String, Object> firstTimerData = new HashMap<>();
                             firstTimerData.put("firstTimer", firstTime);
                             userRef.updateChildren(firstTimerData);
                         }
                     }

                     @Override
                     public void onCancelled(DatabaseError firebaseError) {

                     }
                 });

                 // Records the selected dialog and stage number 2 on both the user node and the
                 // dialog node. The map ends with three keys: lastDia, dialogId and lastStage.
                 Map<String, Object> stageUpdate = new HashMap<>();
                 stageUpdate.put("lastDia", SpeakitDialogs.selectedDialog);
                 stageUpdate.put("dialogId", SpeakitDialogs.selectedDialog);
                 stageUpdate.put("lastStage", 2);
                 stageUpdate.put("dialogId", SpeakitDialogs.selectedDialog);

                 userRef.updateChildren(stageUpdate);
                 dialogRef.updateChildren(stageUpdate);

             }
         }

        // Runs before either listener delivers data, so a saved listenState can still replace this
        // label afterwards.
        if(lineIndex==0&&loopCount==0){
            nextLineButton.setText(R.string.start);

        }


        // Logs an open_listening event each time the screen starts.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle params = new Bundle();
        params.putInt("open_listening",1);
        firebaseAnalytics.logEvent("open_listening", params);


    }
    /**
     * The recorder and the recording player are released when the screen leaves view, which frees
     * the microphone, and the database listeners are removed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (dialogRef != null) dialogRef.removeEventListener(dialogListener);
        if (userRef != null) userRef.removeEventListener(userListener);
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (recordingPlayer != null) {
            recordingPlayer.release();
            recordingPlayer = null;
        }
    }

    /**
     * Releases the sentence and bubble players. The recorder and recording player are released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        stopSentencePlayer();
        stopLinePlayer();
        super.onDestroy();
    }

    /**
     * Opens ScoreBoard.
     */
    public void openBonus(View view) {

        startActivity(new Intent(ListenRepeat.this, ScoreBoard.class));

    }


        /**
         * Toggles the grammar WebView and its backdrop. Each call clears the cache, enables
         * JavaScript, and keeps navigation inside the WebView through a plain WebViewClient. It
         * also loads the selected dialog's page, even on a call that hides the view. The panel
         * grows or shrinks over 200 ms, and hintVisible records the new state.
         */
        public void openGrammar (View view) {


            hintWebView.clearCache(true);
            WebSettings ws = hintWebView.getSettings();
            ws.setJavaScriptEnabled(true);
            WebViewClient client = new WebViewClient();
            hintWebView.setWebViewClient(client);

            for (int i = 0; i < dialogIds.length; i++) {

                if (SpeakitDialogs.selectedDialog == dialogIds[i]) {
                    hintWebView.loadUrl(grammarUrls[i]);
                }
            }


            if (hintVisible == true) {

                // The pivot sits at x = 1 and y = 0 of the view's own size, its top-right corner,
                // so the panel shrinks toward that corner.
                ScaleAnimation shrink = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f);
                shrink.setDuration(200);     // animation duration in milliseconds

                hintWebView.startAnimation(shrink);
                hintWebView.setVisibility(View.INVISIBLE);

                diaBack.startAnimation(shrink);
                diaBack.setVisibility(View.INVISIBLE);


                hintVisible = false;

            } else {

                ScaleAnimation grow = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f);
                grow.setDuration(200);     // animation duration in milliseconds

                hintWebView.startAnimation(grow);
                hintWebView.setVisibility(View.VISIBLE);

                diaBack.startAnimation(grow);
                diaBack.setVisibility(View.VISIBLE);


                hintVisible = true;


            }

        }

    /**
     * Sets slowSpeed and the speed button's background from the name: "" or "slow" means slow, and
     * any other value means fast. The raw value is saved under "speed", so onCreate restores the
     * same choice next time.
     */
    public void setSpeed(String speed){

        if(speed.equals("")||speed.equals("slow")){

            slowSpeed = true;
            speedButton.setBackgroundResource(R.drawable.slow_but_on);

        }else {

            slowSpeed = false;
            speedButton.setBackgroundResource(R.drawable.fast_but_on);

        }

        // remember the chosen speed
        prefs.edit().putString("speed",speed).apply();

    }




    /**
     * Plays the bubble clip on a fresh player after releasing the old one, so repeated calls do
     * not stack players.
     */
    public void playBubbleSound() {

        stopLinePlayer();

        bubblePlayer= MediaPlayer.create(this, R.raw.sound_text_bubble);



        bubblePlayer.start();

    }

    /**
     * Handler for the repeat/back button, with two roles chosen by canGoBack. When canGoBack is
     * true it steps back one line: lineIndex drops by one and the line before it is shown and
     * played, or the screen clears at 0. When it is false, as after all five loops, it reopens the
     * lesson from loopCount 4. It then shows the line at lineIndex and advances, or completes a
     * loop if the dialog is already finished, saving progress in that case.
     */
    public  void repeatOnce(View view)
    {
        nextLineButton.setVisibility(View.VISIBLE);
        if( canGoBack)
        {

            lineIndex--;

            if(!allLoopsDone) {
                if (allLoopsDone) {
                    return;
                }

                dialogLineView.setText("");
                vocabLineView.setText("");
                vocabLineView2.setText("");
                transcriptView.setText("");
                dialogLineView.setText("");
                nextLineButton.setEnabled(true);
                nextLineButton.setText(R.string.next);

                if (lineIndex <= dialogLines.length - 1) {
                    if (lineIndex < 1) {
                        repeatButton.setVisibility(View.GONE);
                        canGoBack = false;
                        slowButton.setVisibility(View.INVISIBLE);
                        fastButton.setVisibility(View.INVISIBLE);
                    } else {
                        repeatButton.setVisibility(View.VISIBLE);
                        repeatButton.setText(R.string.prev);
                        canGoBack = true;

                        dialogLineView.setText(dialogLines[lineIndex - 1]);
                        vocabLineView.setText(translationLines[lineIndex - 1]);
                        vocabLineView2.setText(translationLines2[lineIndex - 1]);

                        stopSentencePlayer();

                        sentencePlayer= MediaPlayer.create(this, slowSpeed?slowSounds[lineIndex-1]:normalSounds[lineIndex-1]);

                        sentencePlayer.start();


                        recordButton.setVisibility(View.VISIBLE);
                        slowButton.setVisibility(View.VISIBLE);
                        fastButton.setVisibility(View.VISIBLE);

                    }
                }

                // Returns while loops remain. At loopCount 5 it falls through and hides the back
                // button.
                if (loopCount != 5 && loopCount <= 5) {
                    return;
                }
            }

            repeatButton.setVisibility(View.GONE);
            canGoBack = false;

        }else {

                nextLineButton.setEnabled(true);
                slowButton.setVisibility(View.VISIBLE);
                fastButton.setVisibility(View.VISIBLE);
                recordButton.setVisibility(View.VISIBLE);
                repeatButton.setVisibility(View.GONE);
                vocabLineView.setVisibility(View.VISIBLE);
                vocabLineView2.setVisibility(View.VISIBLE);
                dialogLineView.setVisibility(View.VISIBLE);
                allLoopsDone = false;
                loopFinished = false;

                // Set to 4 so that finishing one more pass, in nextLineLoad or below, brings it
                // back to 5 and restores the end state, earning one more coin.
                loopCount=4;
                // All five icons show the current-loop drawable until updateLoopIcons next redraws
                // them.
                loopIcon0.setImageResource(R.drawable.round_but_edges);
                loopIcon1.setImageResource(R.drawable.round_but_edges);
                loopIcon2.setImageResource(R.drawable.round_but_edges);
                loopIcon3.setImageResource(R.drawable.round_but_edges);
                loopIcon4.setImageResource(R.drawable.round_but_edges);
                dialogLineView.setText("");
                vocabLineView.setText("");
                vocabLineView2.setText("");
                transcriptView.setText("");


                nextLineButton.setText(R.string.next);

                if (lineIndex <= dialogLines.length -1) {


                    dialogLineView.setText(dialogLines[lineIndex]);
                    vocabLineView.setText(translationLines[lineIndex]);
                    vocabLineView2.setText(translationLines2[lineIndex]);

                    stopSentencePlayer();

                    sentencePlayer= MediaPlayer.create(this, slowSpeed?slowSounds[lineIndex]:normalSounds[lineIndex]);

                    sentencePlayer.start();

                        lineIndex++;

                } else if (lineIndex > dialogLines.length - 1){

                    lineIndex = 0;
                    loopFinished = true;
                    startActivity(new Intent(ListenRepeat.this, LoopPopup.class));
                        playBubbleSound();

                        // Unlike nextLineLoad, the coin is earned here before loopCount rises, so
                        // onScoreEarned sees the count from before this loop.
                        onScoreEarned();

                        loopCount++;

                        if(loopCount==5){

                            loopFinished = true;

                            allLoopsDone = true;
                            nextLineButton.setText(R.string.next_stage4);

                            repeatButton.setVisibility(View.VISIBLE);

                            repeatButton.setText(R.string.repeat1);

                            animateButtons();

                            slowButton.setVisibility(View.INVISIBLE);
                            fastButton.setVisibility(View.INVISIBLE);
                            recordButton.setVisibility(View.INVISIBLE);



                        }else if(loopCount>5){
                            loopFinished = true;
                            allLoopsDone = true;

                            loopCount=5;

                            nextLineButton.setText(R.string.next_stage4);
                            repeatButton.setVisibility(View.VISIBLE);
                            repeatButton.setText(R.string.repeat1);

                            slowButton.setVisibility(View.INVISIBLE);
                            fastButton.setVisibility(View.INVISIBLE);
                            recordButton.setVisibility(View.INVISIBLE);

                        }

                    // Progress is saved only on this loop-end path; the step-back path and the
                    // line-showing path save nothing here.
                    Map<String, Object> stateUpdate = new HashMap<>();

                    stateUpdate.put("listenState", loopCount);

                    if (dialogRef != null) dialogRef.updateChildren(stateUpdate);





                    Map<String, Object> scoreUpdate = new HashMap<>();
                    scoreUpdate.put("earnedScore", score);

                    if (userRef != null) userRef.updateChildren(scoreUpdate);



            }
            }



    }

}
