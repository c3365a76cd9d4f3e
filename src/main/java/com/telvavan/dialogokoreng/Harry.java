/*
 * Runs a listen-and-answer drill over one dialog, picked by the static
 * SpeakitDialogs.selectedDialog. onCreate takes the matching rows of prompt lines, answer texts
 * and slow and fast clip ids. Each next click goes through harryNextClick and playNextLine, which
 * play a clip and then show the next prompt; its answer appears when the panel is tapped. When the
 * lines run out, advanceStage counts a round in harryState, adds points and writes both to
 * Firebase Realtime Database under databaseInfo and the user id. onStart attaches listeners that
 * load the stored round count and score back into the same fields, and onStop detaches them.
 * Progress lives in static fields (currentLine, harryState, roundActive, lastStageReady,
 * doubleEarnings), so any other code that reads them shares it with this screen.
 */
package com.telvavan.dialogokoreng;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class Harry extends AppCompatActivity {

    ImageView earningsIcon, polyglotQuoteImage,
            loopIcon0, loopIcon1, loopIcon2, loopIcon3, loopIcon4,  openImageButton;

    /**
     * answerContainer holds the prompt and its hidden answer; polyglotPanel is the tip panel that
     * slides in after the explanation dialog unless neverHarry is stored.
     */
    ConstraintLayout answerContainer, polyglotPanel;

    /**
     * Only the length, 20, is used, as the bound of the row-picking loop in onCreate.
     */
    int[]dialogIds={0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19};
    /**
     * Total points. addEarnings raises it, and scoreListener overwrites it with the stored value
     * on every database callback, so after a save it follows the database.
     */
    int earnedScore;
    String dialogKey;
    /**
     * Database child name per dialog, indexed like the row tables in onCreate; onStart reads and
     * writes round data under the entry picked there.
     */
    String[]dialogKeys={"newDia0","newDia1","newDia2","newDia3",
            "newDia4","newDia5","newDia6","newDia7","newDia8","newDia9",
            "newDia10","newDia11","newDia12","newDia13","newDia14","newDia15","newDia16","newDia17","newDia18","newDia19"};

    TextView earningsText, translationText, bonusCheckText, answerBottomText, loopText;

    Animation scaleAnimation;
    /**
     * Chooses between slowAudioIds and fastAudioIds in playNextLine, replayLine and
     * harryNextClick; setSpeed sets it, and onCreate calls setSpeed before any click can read it.
     */
    Boolean isSlowSpeed;
    /**
     * Static, so the values outlive this screen and onCreate resets both. currentLine is the index
     * of the prompt shown; in this class it is only set to 0 or raised by 2. harryState is the
     * count of finished rounds, shown as n / 5.
     */
    static int currentLine, harryState;
    TextView diaTitleText;

    Button nextButton, repeatButton, playSlowButton,playFastButton, speedButton;
    ConstraintLayout container;
    String userId;
    /**
     * These are boxed Booleans that are unboxed in tests, so they must be assigned before use.
     * onCreate sets all three.
     */
    static Boolean roundActive, lastStageReady, doubleEarnings;
    ImageView characterImage;
    String imagePrefKey;

    private Uri pickedImageUri;

    /**
     * scoreRef points at the user node databaseInfo/userId; harryStateRef points at this dialog's
     * child of that node.
     */
    DatabaseReference scoreRef;
    DatabaseReference harryStateRef;
    /**
     * Added in onStart and removed in onStop, so a left screen no longer reacts to the database.
     */
    ValueEventListener harryStateListener, scoreListener;
    private FirebaseAnalytics analytics;

    String[] answerTexts,dialogLines;

    /**
     * currentLineText is the prompt shown; translationValue is its answer, shown when the panel is
     * tapped.
     */
    String currentLineText, translationValue;
    Resources appResources;
    /**
     * Number of leading characters of the say_in_eng label that showLine colours grey; that string
     * must be at least this long or setSpan throws.
     */
    int labelLength=8;

    private Context context;

    TextView  answerText;

    String prefsName = "com.telvavan.dialogokoreng";
    SharedPreferences prefs;
    HashMap<String, String> streamMap = new HashMap<>();

    ImageView replayIcon;
    MediaPlayer voicePlayer = new MediaPlayer();
    boolean firstLine;

    private ArrayList<MediaPlayer> recordingPlayers = new ArrayList<>();
    /**
     * The clip row for the chosen dialog, indexed like dialogLines: playNextLine reads currentLine
     * + 1, replayLine reads currentLine - 1 and the speed buttons read currentLine - 2.
     */
    int[] slowAudioIds, fastAudioIds;

    /**
     * Clip resource tables. Each slow array has a fast array of the same length in the matching
     * place of the two tables that onCreate builds.
     */
    int[] audioLev0SlowDia0={R.raw.lev0diaslow0_6,R.raw.lev0diaslow0_7,R.raw.lev0diaslow0_8,R.raw.lev0diaslow0_9,R.raw.lev0diaslow0_10,R.raw.lev0diaslow0_11};
    int[] audioLev0SlowDia1={R.raw.lev0diaslow1_0, R.raw.lev0diaslow1_1, R.raw.lev0diaslow1_2, R.raw.lev0diaslow1_3, R.raw.lev0diaslow1_4, R.raw.lev0diaslow1_5};

    int[] audioLev2SlowDia3First={R.raw.lev2diaslow3_0,R.raw.lev2diaslow3_1,R.raw.lev2diaslow3_2,R.raw.lev2diaslow3_3, R.raw.lev2diaslow3_4};
    int[] audioLev2SlowDia3Second={R.raw.lev2diaslow3_5,R.raw.lev2diaslow3_6,R.raw.lev2diaslow3_7,R.raw.lev2diaslow3_8,R.raw.lev2diaslow3_9,R.raw.lev2diaslow3_10};

    int[] audioLev1SlowDia2First={R.raw.lev1diaslow2_0,R.raw.lev1diaslow2_1,R.raw.lev1diaslow2_2,R.raw.lev1diaslow2_3,R.raw.lev1diaslow2_4};
    int[] audioLev1SlowDia2Second={R.raw.lev1diaslow2_5,R.raw.lev1diaslow2_6,R.raw.lev1diaslow2_7,R.raw.lev1diaslow2_8,R.raw.lev1diaslow2_9,R.raw.lev1diaslow2_10};

    int[] audioLev2SlowDia2First={R.raw.lev2diaslow2_0,R.raw.lev2diaslow2_1,R.raw.lev2diaslow2_2,R.raw.lev2diaslow2_3,
            R.raw.lev2diaslow2_4,R.raw.lev2diaslow2_5,R.raw.lev2diaslow2_6};
    int[] audioLev2SlowDia2Second={R.raw.lev2diaslow2_7,R.raw.lev2diaslow2_8,R.raw.lev2diaslow2_9,R.raw.lev2diaslow2_10};

    int[] audioLev2SlowDia1First={R.raw.lev2diaslow1_0,R.raw.lev2diaslow1_1,R.raw.lev2diaslow1_2,R.raw.lev2diaslow1_3, R.raw.lev2diaslow1_4,
            R.raw.lev2diaslow1_5,R.raw.lev2diaslow1_6,R.raw.lev2diaslow1_7};
    int[] audioLev2SlowDia1Second={R.raw.lev2diaslow1_8,R.raw.lev2diaslow1_9,R.raw.lev2diaslow1_10,R.raw.lev2diaslow1_11};

    int[] audioLev0SlowDia2={R.raw.lev0diaslow2_0,R.raw.lev0diaslow2_1,R.raw.lev0diaslow2_2,R.raw.lev0diaslow2_3,
            R.raw.lev0diaslow2_4,R.raw.lev0diaslow2_5, R.raw.lev0diaslow2_6};

    int[] audioLev0SlowDia3={R.raw.lev0diaslow3_0,R.raw.lev0diaslow3_1,R.raw.lev0diaslow3_2,R.raw.lev0diaslow3_3,
            R.raw.lev0diaslow3_4,R.raw.lev0diaslow3_5, R.raw.lev0diaslow3_6,R.raw.lev0diaslow3_7,R.raw.lev0diaslow3_8};

    int[] audioLev1SlowDia0={R.raw.lev1diaslow0_0,R.raw.lev1diaslow0_1,R.raw.lev1diaslow0_2,R.raw.lev1diaslow0_3,
            R.raw.lev1diaslow0_4,R.raw.lev1diaslow0_5, R.raw.lev1diaslow0_6,R.raw.lev1diaslow0_7,R.raw.lev1diaslow0_8};

    int[] audioLev1SlowDia1={R.raw.lev1diaslow1_0,R.raw.lev1diaslow1_1,R.raw.lev1diaslow1_2,R.raw.lev1diaslow1_3,
            R.raw.lev1diaslow1_4,R.raw.lev1diaslow1_5, R.raw.lev1diaslow1_6,R.raw.lev1diaslow1_7,R.raw.lev1diaslow1_8};

    int[] audioLev1SlowDia3={R.raw.lev1diaslow3_0,R.raw.lev1diaslow3_1,R.raw.lev1diaslow3_2,R.raw.lev1diaslow3_3,
            R.raw.lev1diaslow3_4,R.raw.lev1diaslow3_5, R.raw.lev1diaslow3_6,R.raw.lev1diaslow3_7,R.raw.lev1diaslow3_8,
            R.raw.lev1diaslow3_9,R.raw.lev1diaslow3_10};

    int[] audioLev2SlowDia0={R.raw.lev2diaslow0_0,R.raw.lev2diaslow0_1,R.raw.lev2diaslow0_2,R.raw.lev2diaslow0_3,
            R.raw.lev2diaslow0_4,R.raw.lev2diaslow0_5,R.raw.lev2diaslow0_6, R.raw.lev2diaslow0_7,R.raw.lev2diaslow0_8,
            R.raw.lev2diaslow0_9,R.raw.lev2diaslow0_10, R.raw.lev2diaslow0_11};

    int[] audioLev3SlowDia0={R.raw.lev3diaslow0_0,R.raw.lev3diaslow0_1,R.raw.lev3diaslow0_2,R.raw.lev3diaslow0_3,
            R.raw.lev3diaslow0_4,R.raw.lev3diaslow0_5,R.raw.lev3diaslow0_6, R.raw.lev3diaslow0_7,R.raw.lev3diaslow0_8,R.raw.lev3diaslow0_9};

    int[] audioLev3SlowDia1={R.raw.lev3diaslow1_0,R.raw.lev3diaslow1_1,R.raw.lev3diaslow1_2,R.raw.lev3diaslow1_3,
            R.raw.lev3diaslow1_4,R.raw.lev3diaslow1_5,R.raw.lev3diaslow1_6, R.raw.lev3diaslow1_7,R.raw.lev3diaslow1_8,R.raw.lev3diaslow1_9};

    int[] audioLev3SlowDia2={R.raw.lev3diaslow2_0,R.raw.lev3diaslow2_1,R.raw.lev3diaslow2_2,R.raw.lev3diaslow2_3,
            R.raw.lev3diaslow2_4,R.raw.lev3diaslow2_5,R.raw.lev3diaslow2_6, R.raw.lev3diaslow2_7,R.raw.lev3diaslow2_8,R.raw.lev3diaslow2_9,R.raw.lev3diaslow2_10};

    int[] audioLev3SlowDia3={R.raw.lev3diaslow3_0,R.raw.lev3diaslow3_1,R.raw.lev3diaslow3_2,R.raw.lev3diaslow3_3,
            R.raw.lev3diaslow3_4,R.raw.lev3diaslow3_5,R.raw.lev3diaslow3_6, R.raw.lev3diaslow3_7,R.raw.lev3diaslow3_8,R.raw.lev3diaslow3_9,R.raw.lev3diaslow3_10};

    int[] audioLev0Dia0={R.raw.lev0dia0_6,R.raw.lev0dia0_7,R.raw.lev0dia0_8,R.raw.lev0dia0_9,R.raw.lev0dia0_10,R.raw.lev0dia0_11};
    int[] audioLev0Dia1={R.raw.lev0dia1_0, R.raw.lev0dia1_1, R.raw.lev0dia1_2, R.raw.lev0dia1_3, R.raw.lev0dia1_4, R.raw.lev0dia1_5};

    int[] audioLev2Dia3First={R.raw.lev2dia3_0,R.raw.lev2dia3_1,R.raw.lev2dia3_2,R.raw.lev2dia3_3, R.raw.lev2dia3_4};
    int[] audioLev2Dia3Second={R.raw.lev2dia3_5,R.raw.lev2dia3_6,R.raw.lev2dia3_7,R.raw.lev2dia3_8,R.raw.lev2dia3_9,R.raw.lev2dia3_10};

    int[] audioLev1Dia2First={R.raw.lev1dia2_0,R.raw.lev1dia2_1,R.raw.lev1dia2_2,R.raw.lev1dia2_3, R.raw.lev1dia2_4};
    int[] audioLev1Dia2Second={R.raw.lev1dia2_5,R.raw.lev1dia2_6,R.raw.lev1dia2_7,R.raw.lev1dia2_8,R.raw.lev1dia2_9,R.raw.lev1dia2_10};

    int[] audioLev2Dia2First={R.raw.lev2dia2_0,R.raw.lev2dia2_1,R.raw.lev2dia2_2,R.raw.lev2dia2_3,
            R.raw.lev2dia2_4,R.raw.lev2dia2_5,R.raw.lev2dia2_6};
    int[] audioLev2Dia2Second={R.raw.lev2dia2_7,R.raw.lev2dia2_8,R.raw.lev2dia2_9,R.raw.lev2dia2_10};

    int[] audioLev2Dia1First={R.raw.lev2dia1_0,R.raw.lev2dia1_1,R.raw.lev2dia1_2,R.raw.lev2dia1_3, R.raw.lev2dia1_4,
            R.raw.lev2dia1_5,R.raw.lev2dia1_6,R.raw.lev2dia1_7};
    int[] audioLev2Dia1Second={R.raw.lev2dia1_8,R.raw.lev2dia1_9,R.raw.lev2dia1_10,R.raw.lev2dia1_11};

    int[] audioLev0Dia2={R.raw.lev0dia2_0,R.raw.lev0dia2_1,R.raw.lev0dia2_2,R.raw.lev0dia2_3,
            R.raw.lev0dia2_4,R.raw.lev0dia2_5, R.raw.lev0dia2_6};

    int[] audioLev0Dia3={R.raw.lev0dia3_0,R.raw.lev0dia3_1,R.raw.lev0dia3_2,R.raw.lev0dia3_3,
            R.raw.lev0dia3_4,R.raw.lev0dia3_5, R.raw.lev0dia3_6,R.raw.lev0dia3_7,R.raw.lev0dia3_8};

    int[] audioLev1Dia0={R.raw.lev1dia0_0,R.raw.lev1dia0_1,R.raw.lev1dia0_2,R.raw.lev1dia0_3,
            R.raw.lev1dia0_4,R.raw.lev1dia0_5, R.raw.lev1dia0_6,R.raw.lev1dia0_7,R.raw.lev1dia0_8};

    int[] audioLev1Dia1={R.raw.lev1dia1_0,R.raw.lev1dia1_1,R.raw.lev1dia1_2,R.raw.lev1dia1_3,
            R.raw.lev1dia1_4,R.raw.lev1dia1_5, R.raw.lev1dia1_6,R.raw.lev1dia1_7,R.raw.lev1dia1_8};

    int[] audioLev1Dia3={R.raw.lev1dia3_0,R.raw.lev1dia3_1,R.raw.lev1dia3_2,R.raw.lev1dia3_3,
            R.raw.lev1dia3_4,R.raw.lev1dia3_5, R.raw.lev1dia3_6,R.raw.lev1dia3_7,R.raw.lev1dia3_8,R.raw.lev1dia3_9,R.raw.lev1dia3_10};

    int[] audioLev2Dia0={R.raw.lev2dia0_0,R.raw.lev2dia0_1,R.raw.lev2dia0_2,R.raw.lev2dia0_3,
            R.raw.lev2dia0_4,R.raw.lev2dia0_5,R.raw.lev2dia0_6, R.raw.lev2dia0_7,R.raw.lev2dia0_8,
            R.raw.lev2dia0_9,R.raw.lev2dia0_10, R.raw.lev2dia0_11};

    int[] audioLev3Dia0={R.raw.lev3dia0_0,R.raw.lev3dia0_1,R.raw.lev3dia0_2,R.raw.lev3dia0_3,
            R.raw.lev3dia0_4,R.raw.lev3dia0_5,R.raw.lev3dia0_6, R.raw.lev3dia0_7,R.raw.lev3dia0_8,R.raw.lev3dia0_9};

    int[] audioLev3Dia1={R.raw.lev3dia1_0,R.raw.lev3dia1_1,R.raw.lev3dia1_2,R.raw.lev3dia1_3,
            R.raw.lev3dia1_4,R.raw.lev3dia1_5,R.raw.lev3dia1_6, R.raw.lev3dia1_7,R.raw.lev3dia1_8,R.raw.lev3dia1_9};

    int[] audioLev3Dia2={R.raw.lev3dia2_0,R.raw.lev3dia2_1,R.raw.lev3dia2_2,R.raw.lev3dia2_3,
            R.raw.lev3dia2_4,R.raw.lev3dia2_5,R.raw.lev3dia2_6, R.raw.lev3dia2_7,R.raw.lev3dia2_8,R.raw.lev3dia2_9,R.raw.lev3dia2_10};

    int[] audioLev3Dia3={R.raw.lev3dia3_0,R.raw.lev3dia3_1,R.raw.lev3dia3_2,R.raw.lev3dia3_3,
            R.raw.lev3dia3_4,R.raw.lev3dia3_5,R.raw.lev3dia3_6, R.raw.lev3dia3_7,R.raw.lev3dia3_8,R.raw.lev3dia3_9,R.raw.lev3dia3_10};

    /**
     * Short sound for a new bubble or new points. Every play goes through releaseBubblePlayer
     * first, so at most one instance is held.
     */
    MediaPlayer bubblePlayer=new MediaPlayer();

    /**
     * True while the answer panel shows the prompt instead of the answer; tapping the panel
     * toggles it and showLine resets it.
     */
    boolean showTranslationPrompt = true;

    private TextView flyingScore;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_harry);

        // When the launching intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the screen finishes at
        // once and none of the setup below runs.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        appResources = getResources();
        loopText = findViewById(R.id.loopText);
        firstLine=true;
        // Dialog titles, read at the same index as the row tables below.
        String[] diaNames = appResources.getStringArray(R.array.diaNames);
        String[] lev0dia0Rus= appResources.getStringArray(R.array.lev0dia0Rus);
        String[] lev0dia1Rus = appResources.getStringArray(R.array.lev0dia1Rus);

        String[] lev0dia2Rus = appResources.getStringArray(R.array.lev0dia2Rus);
        String[] lev0dia3Rus = appResources.getStringArray(R.array.lev0dia3Rus);

        String[] lev1dia0Rus = appResources.getStringArray(R.array.lev1dia0Rus);
        String[] lev1dia1Rus = appResources.getStringArray(R.array.lev1dia1Rus);
        String[] lev1dia2Rus = appResources.getStringArray(R.array.lev1dia2Rus);
        String[] lev1dia3Rus = appResources.getStringArray(R.array.lev1dia3Rus);

        String[] lev2dia0Rus = appResources.getStringArray(R.array.lev2dia0Rus);
        String[] lev2dia1Rus = appResources.getStringArray(R.array.lev2dia1Rus);
        String[] lev2dia2Rus = appResources.getStringArray(R.array.lev2dia2Rus);
        String[] lev2dia3Rus = appResources.getStringArray(R.array.lev2dia3Rus);

        String[] lev3dia0Rus = appResources.getStringArray(R.array.lev3dia0Rus);
        String[] lev3dia1Rus = appResources.getStringArray(R.array.lev3dia1Rus);
        String[] lev3dia2Rus = appResources.getStringArray(R.array.lev3dia2Rus);
        String[] lev3dia3Rus = appResources.getStringArray(R.array.lev3dia3Rus);

        String[] lev4dia0Rus = appResources.getStringArray(R.array.lev4dia0Rus);
        String[] lev4dia1Rus = appResources.getStringArray(R.array.lev4dia1Rus);
        String[] lev4dia2Rus = appResources.getStringArray(R.array.lev4dia2Rus);
        String[] lev4dia3Rus = appResources.getStringArray(R.array.lev4dia3Rus);

        // Rows are ordered by level, then dialog. Row i goes with row i of dialogLineSets,
        // slowAudioIdSets and fastAudioIdSets. Each row needs at least as many entries as the
        // matching dialog lines, because showLine reads both at the same index.
        String[][] answerTextSets = {appResources.getStringArray(R.array.lev0dia0),
                appResources.getStringArray(R.array.lev0dia1),
                appResources.getStringArray(R.array.lev0dia2),
                appResources.getStringArray(R.array.lev0dia3),

                appResources.getStringArray(R.array.lev1dia0),
                appResources.getStringArray(R.array.lev1dia1),
                appResources.getStringArray(R.array.lev1dia2),
                appResources.getStringArray(R.array.lev1dia3),

                appResources.getStringArray(R.array.lev2dia0),
                appResources.getStringArray(R.array.lev2dia1),
                appResources.getStringArray(R.array.lev2dia2),
                appResources.getStringArray(R.array.lev2dia3),

                appResources.getStringArray(R.array.lev3dia0),
                appResources.getStringArray(R.array.lev3dia1),
                appResources.getStringArray(R.array.lev3dia2),
                appResources.getStringArray(R.array.lev3dia3),

                appResources.getStringArray(R.array.lev4dia0),
                appResources.getStringArray(R.array.lev4dia1),
                appResources.getStringArray(R.array.lev4dia2),
                appResources.getStringArray(R.array.lev4dia3)};

        // The position of each array in this table, not its name, decides which clips play with
        // which dialog: row i is used with dialogLineSets row i. Each row needs an entry for every
        // index that playNextLine, replayLine and the speed buttons can reach.
        int[][] slowAudioIdSets={audioLev0SlowDia0, audioLev0SlowDia1, audioLev2SlowDia3First, audioLev2SlowDia3Second,
                audioLev1SlowDia2First, audioLev1SlowDia2Second,
                audioLev2SlowDia2First, audioLev2SlowDia2Second,
                audioLev2SlowDia1First, audioLev2SlowDia1Second,
                audioLev0SlowDia2, audioLev0SlowDia3,
                audioLev1SlowDia0,
                audioLev1SlowDia1, audioLev1SlowDia3,
                audioLev2SlowDia0, audioLev3SlowDia0,
                audioLev3SlowDia1, audioLev3SlowDia2,
                audioLev3SlowDia3};

        // Must keep the same row order and row lengths as slowAudioIdSets, because the speed
        // setting switches between the two tables at the same index.
        int[][] fastAudioIdSets={audioLev0Dia0, audioLev0Dia1, audioLev2Dia3First, audioLev2Dia3Second,
                audioLev1Dia2First, audioLev1Dia2Second,
                audioLev2Dia2First, audioLev2Dia2Second,
                audioLev2Dia1First, audioLev2Dia1Second,
                audioLev0Dia2, audioLev0Dia3,
                audioLev1Dia0,
                audioLev1Dia1, audioLev1Dia3,
                audioLev2Dia0, audioLev3Dia0,
                audioLev3Dia1, audioLev3Dia2,
                audioLev3Dia3};

        // Prompt lines per dialog. Besides being picked by index, these arrays are compared by
        // reference below to choose the character picture, so each row must stay the very array
        // held in its local variable.
        String[][] dialogLineSets={lev0dia0Rus, lev0dia1Rus, lev0dia2Rus, lev0dia3Rus,
                lev1dia0Rus, lev1dia1Rus, lev1dia2Rus, lev1dia3Rus,
                lev2dia0Rus, lev2dia1Rus, lev2dia2Rus, lev2dia3Rus,
                lev3dia0Rus, lev3dia1Rus, lev3dia2Rus, lev3dia3Rus,
                lev4dia0Rus, lev4dia1Rus, lev4dia2Rus, lev4dia3Rus};

        diaTitleText = findViewById(R.id.diaTitle);

        bonusCheckText=findViewById(R.id.checkBonus);
        bonusCheckText.setVisibility(View.INVISIBLE);

        polyglotPanel=findViewById(R.id.polyglot);
        polyglotQuoteImage=findViewById(R.id.polyglotQuote);

        polyglotPanel.setVisibility(View.INVISIBLE);

        earningsIcon=findViewById(R.id.earnings);
        earningsText=findViewById(R.id.earningsAmount);

        flyingScore=findViewById(R.id.flyingScore);

        playSlowButton =findViewById(R.id.playSound1But);
        playFastButton =findViewById(R.id.playSound1But1);
        speedButton =findViewById(R.id.listenAgainBut);

        // Static state from an earlier visit is cleared here; harryStateListener later replaces it
        // with the stored round count.
        harryState=0;
        doubleEarnings=false;

        context=this.getApplicationContext();
        speedButton =findViewById(R.id.listenAgainBut);

        replayIcon = findViewById(R.id.listenAgainBut1);
        playSlowButton.setVisibility(View.INVISIBLE);
        playFastButton.setVisibility(View.INVISIBLE);
        speedButton.setVisibility(View.INVISIBLE);
        replayIcon.setVisibility(View.INVISIBLE);

        // Plays the bubble sound on opening. The previous player, the one from the field
        // initializer, is released first.
        releaseBubblePlayer();
        bubblePlayer=MediaPlayer.create(Harry.this, R.raw.sound_text_bubble);
        bubblePlayer.start();

        Timer mTimer = new Timer();

        roundActive=false;
        // lastStageReady turns true only in harryStateListener, once the round count it holds
        // reaches 5.
        lastStageReady=false;
        characterImage=findViewById(R.id.startImage);
        characterImage.setImageResource(R.drawable.default_guy_icon_old);
        characterImage.setVisibility(View.VISIBLE);

        answerContainer=findViewById(R.id.yourAnswerContainer);
        answerText=findViewById(R.id.yourAnswerText1);
        translationText=findViewById(R.id.yourAnswerText2);
        translationText.setText(getResources().getString(R.string.showTrans));

        answerContainer.setVisibility(View.INVISIBLE);

        answerBottomText=findViewById(R.id.yourAnswerContainerBottom);

        // Holds the speed setting, the tip opt-out flag neverHarry and the two picture URIs.
        prefs=getSharedPreferences(prefsName, MODE_PRIVATE);
        openImageButton = findViewById(R.id.openImageBut);

        translationValue="";

        // Picks the row whose index equals SpeakitDialogs.selectedDialog. If that value is outside 0 to 19,
        // nothing is assigned and dialogLines and dialogKey stay null.
        for (int i = 0; i< dialogIds.length; i++) {
            if (SpeakitDialogs.selectedDialog == i) {
                dialogLines = dialogLineSets[i];
                answerTexts=answerTextSets[i];
                slowAudioIds=slowAudioIdSets[i];
                fastAudioIds=fastAudioIdSets[i];
                diaTitleText.setText(diaNames[i]);
                dialogKey=dialogKeys[i];
            }
        }

        // Together the two lists cover all 20 prompt arrays, so for a selectedDialog from 0 to 19
        // exactly one branch runs and sets imagePrefKey. An empty stored string keeps the default
        // picture; otherwise Glide loads the stored URI cropped to a circle.
        if (dialogLines == lev0dia0Rus || dialogLines == lev1dia1Rus||dialogLines == lev0dia3Rus||dialogLines == lev1dia2Rus||
                dialogLines == lev2dia2Rus||dialogLines == lev2dia0Rus||dialogLines == lev2dia1Rus||dialogLines == lev2dia3Rus
                ||dialogLines == lev3dia0Rus||dialogLines == lev4dia1Rus||dialogLines == lev4dia3Rus) {

            characterImage.setImageResource(R.drawable.default_girl_icon_old);
            imagePrefKey="imagePreference";
            String storedImage=prefs.getString("imagePreference", "");

            if(storedImage.equalsIgnoreCase("")) {
                characterImage.setImageResource(R.drawable.default_girl_icon_old);
            }
            else {
                Glide.with(this).load(storedImage).circleCrop().into(characterImage);
            }
        }

        // The other character: the same steps with the key imagePreference2.
        if (dialogLines == lev0dia1Rus||dialogLines == lev0dia2Rus||dialogLines == lev1dia0Rus||dialogLines == lev1dia3Rus
                ||dialogLines == lev3dia1Rus||dialogLines == lev3dia2Rus||dialogLines == lev3dia3Rus||dialogLines == lev4dia0Rus
                ||dialogLines == lev4dia2Rus){
            // default images
            characterImage.setImageResource(R.drawable.default_guy_icon_old);
            imagePrefKey="imagePreference2";
            String storedImage=prefs.getString("imagePreference2", "");

            if(storedImage.equalsIgnoreCase("")) {
                characterImage.setImageResource(R.drawable.default_guy_icon_old);
            }

            else {
                Glide.with(this).load(storedImage).circleCrop().into(characterImage);
            }

        }


        // Static, so it is reset here to start at the first line.
        currentLine=0;

        repeatButton = findViewById(R.id.repeatBut);
        nextButton = findViewById(R.id.nextHarry);

        nextButton.setText(R.string.start);
        // repeatButton appears only when harryStateListener finds 5 or more rounds.
        repeatButton.setVisibility(View.GONE);

        nextButton.setVisibility(View.VISIBLE);

        container = findViewById(R.id.stageBar);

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

        // Fills all five icons and shows 5 / 5 until harryStateListener reports the stored count
        // or a round ends. With no signed-in user, no listener is attached.
        updateLoopIcons(5);

        answerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ^= flips the flag and tests the new value. From true it becomes false and the
                // answer shows; the next tap restores the prompt. showLine sets the flag back to
                // true, so each new line starts hidden.
                if(showTranslationPrompt ^=true)
                    translationText.setText(getResources().getString(R.string.showTrans));
                else
                    translationText.setText(translationValue);
            }

        });

        // Stage bar: each icon opens another screen of the course with an intent that carries no
        // extras.
        final ImageView stage1Icon=findViewById(R.id.stage1);
        stage1Icon.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Harry.this, DialogueMaterial.class));
            }
        });


        final ImageView stage3Icon=findViewById(R.id.stage3);
        stage3Icon.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Harry.this, ListenRepeat.class));
            }
        });

        final ImageView stage4Icon=findViewById(R.id.stage4);
        stage4Icon.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Harry.this, Recreate.class));
            }
        });

        final ImageView stage5Icon=findViewById(R.id.stage5);
        stage5Icon.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {

                startActivity(new Intent(Harry.this, Cate.class));
            }
        });

        // Starts this screen again. Unless the new instance finishes at the
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT check, its onCreate resets the static currentLine,
        // harryState, roundActive, lastStageReady and doubleEarnings, which this instance reads
        // too.
        final ImageView stage6Icon=findViewById(R.id.stage6);
        stage6Icon.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {

                startActivity(new Intent(Harry.this, Harry.class));
            }
        });

        final ImageView stage7Icon=findViewById(R.id.stage7);
        stage7Icon.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Harry.this, LastStage.class));
            }
        });

        final ImageView stage0Icon=findViewById(R.id.stage0);
        stage0Icon.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Harry.this, SpeakitDialogs.class));
            }
        });

        final ImageView stage2Icon=findViewById(R.id.stage2);
        stage2Icon.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Harry.this, VocabTraining.class));
            }
        });

        // Both the sound icon and the lower text of the answer panel replay the last clip; only
        // the icon animates.
        replayIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateSoundIcon();
                replayLine();
            }
        });

        answerBottomText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replayLine();
            }
        });

        stage1Icon.setImageResource(R.drawable.ic_stage1);
        stage2Icon.setImageResource(R.drawable.ic_stage2);
        stage3Icon.setImageResource(R.drawable.ic_stage3);
        stage4Icon.setImageResource(R.drawable.ic_stage4);
        stage5Icon.setImageResource(R.drawable.ic_stage5);
        stage6Icon.setImageResource(R.drawable.ic_stage6);
        stage7Icon.setImageResource(R.drawable.ic_stage7);

        // Marks this screen's own icon in the stage bar.
        stage6Icon.setBackgroundResource(R.drawable.bott_round_1);

        // An empty stored value, as on the first visit, counts as slow.
        String currentSpeed = prefs.getString("speed", "");

        if (currentSpeed.equals("") || currentSpeed.equals("slow"))
            setSpeed("slow");
        else
            setSpeed("fast");

        playSlowButton.setVisibility(View.INVISIBLE);
        playFastButton.setVisibility(View.INVISIBLE);

        // Switches the shared speed to slow, which later playNextLine and replayLine calls also
        // use, then plays the slow clip at index currentLine - 2.
        playSlowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpeed("slow");
                speedButton.setBackgroundResource(R.drawable.slow_but_on);
                playSlowLine();
            }
        });

        // Fast counterpart of the slow button; it also changes the speed used by later clips.
        playFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpeed("fast");
                speedButton.setBackgroundResource(R.drawable.fast_but_on);
                playFastLine();
            }
        });

        // Starts the animated picture-change icon once on opening.
        animateReplace(openImageButton);

        // Explanations shown on entry when SpeakitDialogs.selectedDialog is 0, 1 or 2. On OK, the tip panel
        // slides in unless closeMe or closeMeAlways has stored neverHarry. For 3 the button only
        // closes the dialog.
        if(SpeakitDialogs.selectedDialog==0){
            AlertDialog alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(Harry.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain25_0));
            alertDialog.setMessage(getString(R.string.explain25));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                @SuppressLint("ByteOrderMark")
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(prefs.getString("neverHarry", "").equals("neverHarry")) {
                        polyglotPanel.setVisibility(View.GONE);
                    }
                    else{
                        polyglotPanel.setVisibility(View.VISIBLE);
                        Animation slideIn = AnimationUtils.loadAnimation(Harry.this, R.anim.fui_slide_in_right);
                        polyglotPanel.startAnimation(slideIn);
                        polyglotQuoteImage.setImageResource(R.drawable.tip_p4stage);
                    }
                }});
            alertDialog.show();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }

        if(SpeakitDialogs.selectedDialog==2){
            AlertDialog alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(Harry.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain60_1));
            alertDialog.setMessage(getString(R.string.explain42));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                @SuppressLint("ByteOrderMark")
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(prefs.getString("neverHarry", "").equals("neverHarry")) {
                        polyglotPanel.setVisibility(View.GONE);
                    }
                    else{
                        polyglotPanel.setVisibility(View.VISIBLE);
                        Animation slideIn = AnimationUtils.loadAnimation(Harry.this, R.anim.fui_slide_in_right);
                        polyglotPanel.startAnimation(slideIn);
                        polyglotQuoteImage.setImageResource(R.drawable.tip_p4stage);
                    }
                }});
            alertDialog.show();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }

        if(SpeakitDialogs.selectedDialog==1){
            AlertDialog alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(Harry.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain60_1));
            alertDialog.setMessage(getString(R.string.explain25));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                @SuppressLint("ByteOrderMark")
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(prefs.getString("neverHarry", "").equals("neverHarry")) {
                        polyglotPanel.setVisibility(View.GONE);
                    }
                    else{
                        polyglotPanel.setVisibility(View.VISIBLE);
                        Animation slideIn = AnimationUtils.loadAnimation(Harry.this, R.anim.fui_slide_in_right);
                        polyglotPanel.startAnimation(slideIn);
                        polyglotQuoteImage.setImageResource(R.drawable.tip_p4stage);
                    }
                }});
            alertDialog.show();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }

        if(SpeakitDialogs.selectedDialog==3){
            AlertDialog alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(Harry.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain60_1));
            alertDialog.setMessage(getString(R.string.explain68));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                @SuppressLint("ByteOrderMark")
                public void onClick(DialogInterface dialog, int whichButton) {
                }});
            alertDialog.show();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
    }

    /**
     * Shows or hides the three speed controls together; replayIcon is handled by
     * setAnswerPanelVisible instead.
     */
    private void setSpeakButtonsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        playSlowButton.setVisibility(visibility);
        playFastButton.setVisibility(visibility);
        speedButton.setVisibility(visibility);
    }

    /**
     * Builds the prompt text for line nextLineNum and loads its answer into translationValue,
     * hidden behind the showTrans prompt. nextLineNum must be a valid index in both dialogLines
     * and answerTexts.
     */
    private void showLine(int nextLineNum) {
        // Get the line from the data structure.
        currentLineText = dialogLines[nextLineNum];
        Log.d("Harry", " dialogLines[nextLineNum] " +nextLineNum);
        // Prefix the line with the grey "say in English" label.
        String englishLine = appResources.getString(R.string.say_in_eng);
        SpannableStringBuilder linePlaceholder = new SpannableStringBuilder(englishLine);
        // Greys characters 0 to labelLength of the label; any part of the label past that keeps
        // the view's colour.
        linePlaceholder.setSpan(new ForegroundColorSpan(Color.GRAY),
                0, labelLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // One space and two line breaks put the line two rows below the label.
        linePlaceholder.append(" ");
        linePlaceholder.append('\n');
        linePlaceholder.append('\n');
        // Append the new line of text.
        linePlaceholder.append(currentLineText);
        // Resetting the flag and the prompt text means the first tap after a new line always
        // reveals this line's answer.
        translationValue=answerTexts[nextLineNum];
        showTranslationPrompt=true;
        translationText.setText(appResources.getString(R.string.showTrans));
        answerText.setText(linePlaceholder);
        Log.d("Harry", " YES nextLineNum in showLine = "+nextLineNum);

    }

    /**
     * Showing replays the scale animation each time; hiding is instant. replayIcon follows the
     * panel, so replay is only offered while a line is shown.
     */
    private void setAnswerPanelVisible(boolean visible) {
        if(visible) {
            answerContainer.setVisibility(View.VISIBLE);
            replayIcon.setVisibility(View.VISIBLE);
            scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);
            answerContainer.startAnimation(scaleAnimation);
        } else {
            answerContainer.setVisibility(View.INVISIBLE);
            replayIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the animated icon and starts it. The drawable may be the support-library or the
     * platform animated vector, depending on how it was inflated, so both types are checked; if it
     * is neither, it stays still.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void animateReplace(View view){
        openImageButton.setImageResource(R.drawable.replace_icon_anim);
        Drawable drawable = openImageButton.getDrawable();
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat) drawable).start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        }
    }

    /**
     * Slides the tip panel out and stores neverHarry, so the explanation dialogs in onCreate no
     * longer bring it back. Does nothing if the panel is not visible.
     */
    public void closeMe(View view){
        if(polyglotPanel.getVisibility()== View.VISIBLE) {
            Animation slideOut = AnimationUtils.loadAnimation(Harry.this, R.anim.fui_slide_out_left);
            polyglotPanel.startAnimation(slideOut);
            prefs.edit().putString("neverHarry", "neverHarry").apply();
            polyglotPanel.setVisibility(View.GONE);

        }
    }

    /**
     * Does exactly what closeMe does.
     */
    public void closeMeAlways(View view){
        if(polyglotPanel.getVisibility()== View.VISIBLE) {
            Animation slideOut = AnimationUtils.loadAnimation(Harry.this, R.anim.fui_slide_out_left);
            polyglotPanel.startAnimation(slideOut);
            prefs.edit().putString("neverHarry", "neverHarry").apply();
            polyglotPanel.setVisibility(View.GONE);

        }
    }

    /**
     * Sets up one more round before the last stage: with harryState at 4, the next advanceStage
     * brings it to 5. The value is saved at once, unless no user is signed in.
     */
    public void createOnceMore(View view){
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.start);
        repeatButton.setVisibility(View.GONE);
        roundActive=false;
        lastStageReady=false;
        harryState=4;

        // Draws all five icons outlined without going through updateLoopIcons, so loopText keeps
        // its old value. When a user is signed in, the write below fires harryStateListener, which
        // then redraws icons and text from harryState.
        loopIcon0.setImageResource(R.drawable.round_but_edges);
        loopIcon1.setImageResource(R.drawable.round_but_edges);
        loopIcon2.setImageResource(R.drawable.round_but_edges);
        loopIcon3.setImageResource(R.drawable.round_but_edges);
        loopIcon4.setImageResource(R.drawable.round_but_edges);

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("harryState", harryState);
        if (harryStateRef != null) harryStateRef.updateChildren(childUpdates);

    }

    /**
     * Adds 2 points while doubleEarnings is set, else 1. Example: from 24 with doubleEarnings the
     * score goes to 26. doubleEarnings is a Boolean unboxed here, so it must be non-null; onCreate
     * sets it to false first.
     */
    public void addEarnings() {

        playBubbleSound();
        int scoreBefore = earnedScore;
        if(doubleEarnings==true){
            earnedScore=earnedScore+2;
        }
        else{
            earnedScore=earnedScore+1;
        }
        // Extra 10 points when SpeakitDialogs.selectedDialog is 1, harryState is 1 and the score is under 23.
        // Example: 5 + 1 = 6, then 16.
        if(SpeakitDialogs.selectedDialog==1&&Harry.harryState==1&&earnedScore<23){
            earnedScore=earnedScore+10;
        }

        Animation animationRot = AnimationUtils.loadAnimation(this, R.anim.sample_anim_rot);
        Animation animationScale = AnimationUtils.loadAnimation(this, R.anim.sample_anim);

        // Only updates the view. advanceStage, the only caller in this class, saves the new total
        // right after.
        earningsText.setText(Integer.toString(earnedScore));
        earningsIcon.startAnimation(animationRot);
        earningsText.startAnimation(animationScale);

        // The dialog appears when the score reaches one of Cate's reward scores, also when a step
        // of 2 or 10 passes over it (24 + 2 = 26 passes 25).
        if(Cate.reachesRewardScore(scoreBefore, earnedScore)){
            AlertDialog alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(Harry.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain88));
            alertDialog.setIcon(R.drawable.ic_coinmenu);
            alertDialog.setMessage(getString(R.string.explain86));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.explain87), new DialogInterface.OnClickListener() {
                @SuppressLint("ByteOrderMark")
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The positive button opens the score board; the negative one only closes the
                    // dialog.
                    startActivity(new Intent(Harry.this, ScoreBoard.class));
                }});
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.navigation_drawer_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }});
            alertDialog.show();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
    }

    /**
     * Ends a round. It goes back to line 0 and shows it, counts the round, and saves both the
     * round count and the score. harryState must be raised before addEarnings, whose bonus tests
     * harryState == 1. Saves through harryStateRef and scoreRef, which only onStart assigns, and
     * only while a user is signed in.
     */
    public void advanceStage() {

        roundActive=true;

        currentLine = 0;

        // Opens the role pop-up over this screen. The rest of this method still runs at once,
        // since startActivity does not wait.
        startActivity(new Intent(Harry.this, PopUpRoleHarry.class));

        nextButton.setVisibility(View.VISIBLE);

        setAnswerPanelVisible(false);
        showLine(currentLine);
        setSpeakButtonsVisible(false);

        nextButton.setText(R.string.repeat1);

        harryState++;

        addEarnings();

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("harryState", harryState);
        // Reaching 5 does not set lastStageReady here; only harryStateListener sets it, when it
        // receives this write. Without a signed-in user the next button therefore does not turn to
        // the last stage.
        if (harryStateRef != null) harryStateRef.updateChildren(childUpdates);

        Map<String, Object> childUpdates2 = new HashMap<>();
        childUpdates2.put("earnedScore", (earnedScore));
        // scoreListener, which watches the user node, hears this write and sets earnedScore to the
        // same value.
        if (scoreRef != null) scoreRef.updateChildren(childUpdates2);

        // Example: harryState 2 becomes 3, so icons 0 to 2 turn orange, icon 3 fades in outlined
        // and icon 4 stays grey.
        updateLoopIcons(harryState);

    }

    /**
     * Colours the five round icons for nextLoopCount finished rounds and writes n / 5. Icons below
     * the count are orange, the one at the count is outlined and fades in, and those above are
     * grey; with 5 or more, all are orange and none fades. Example: 2 gives orange 0 and 1,
     * outlined 2, grey 3 and 4.
     */
    public void updateLoopIcons (int nextLoopCount){

        loopText.setText(nextLoopCount+" / 5 ");

        for (int i=0; i<= 4; i=i+1){

            if(i<nextLoopCount){
                // Ids are looked up by the names loopIcon0 to loopIcon4, so the layout must keep
                // those names.
                ImageView loopIcon = findViewById(getResources().getIdentifier("loopIcon"+i, "id", getPackageName()));
                loopIcon.setImageResource(R.drawable.round_edg_orange);
            }
            else if(i==nextLoopCount){
                ImageView loopIcon = findViewById(getResources().getIdentifier("loopIcon"+i, "id", getPackageName()));
                loopIcon.setImageResource(R.drawable.round_but_edges);
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(Harry.this, R.anim.fadein);
                loopIcon.setAlpha(1.0f);
                loopIcon.startAnimation(myFadeInAnimation);
            }

            else if(i>nextLoopCount){
                ImageView loopIcon = findViewById(getResources().getIdentifier("loopIcon"+i, "id", getPackageName()));
                loopIcon.setImageResource(R.drawable.grey_round);
            }
        }
    }

    public void openBonus(View view){
        startActivity(new Intent(Harry.this, ScoreBoard.class));
    }

    /**
     * The request code 1 here must match the one checked in onActivityResult. The document picker
     * lets the app keep its read grant, so the stored picture still loads after a restart.
     */
    public void openImageChooserMale(View view) {

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);

        startActivityForResult(galleryIntent, 1);

    }


    /**
     * Handles the next button. Once lastStageReady is set it opens the last stage; otherwise it
     * steps through the lines, two per click, and ends the round when they run out. The end test
     * depends on whether the line count is even or odd.
     */
    public void harryNextClick(View view){
        Timer mTimer = new Timer();
        nextButton.setText(R.string.next);
        characterImage.setVisibility(View.VISIBLE);
        if(polyglotPanel.getVisibility()== View.VISIBLE) {
            polyglotPanel.setVisibility(View.INVISIBLE);
        }
        // The two ifs are exclusive, since nothing between them changes lastStageReady.
        if(lastStageReady) {

            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.next_stage7);
            startActivity(new Intent(Harry.this, LastStage.class));

        }

        if (!lastStageReady){

            nextButton.setText(R.string.next);
            roundActive=false;
            lastStageReady=false;
            if (earnedScore==26&&Harry.currentLine==3) {
                bonusCheckText.setVisibility(View.VISIBLE);
                Animation myFadeOutAnimation = AnimationUtils.loadAnimation(Harry.this, R.anim.fadeout);
                bonusCheckText.startAnimation(myFadeOutAnimation);
            }

            if (dialogLines.length % 2 == 0 && currentLine + 2 != dialogLines.length && currentLine + 2 <= dialogLines.length) {
                playNextLine();
            } else if (dialogLines.length % 2 == 0) {

                // The last clip plays with no completion listener, and advanceStage resets
                // currentLine to 0 at once.
                releaseVoicePlayer();
                voicePlayer = MediaPlayer.create(Harry.this, isSlowSpeed ? slowAudioIds[currentLine + 1] : fastAudioIds[currentLine + 1]);
                voicePlayer.start();
                advanceStage();
            } else if (dialogLines.length % 2 != 0 && currentLine + 1 != dialogLines.length && currentLine + 1 <= dialogLines.length) {
                playNextLine();
            } else {

                advanceStage();
            }
        }

    }

    /**
     * Replays the clip that playNextLine started most recently, which sits just below currentLine.
     * At currentLine 0, the first prompt of a round, no clip has played yet and nothing happens.
     */
    public void replayLine() {
        if (currentLine < 1) return;
        releaseVoicePlayer();

        voicePlayer = MediaPlayer.create(Harry.this, isSlowSpeed ? slowAudioIds[currentLine - 1] : fastAudioIds[currentLine - 1]);
        voicePlayer.start();
    }

    /**
     * Plays the fast clip at currentLine - 2. The speed buttons that call it become visible only
     * in the completion callback of playNextLine, after currentLine has been raised by 2, so the
     * index is at least 0 then.
     */
    public void playFastLine() {
        releaseVoicePlayer();

        voicePlayer = MediaPlayer.create(Harry.this, fastAudioIds[currentLine - 2]);
        voicePlayer.start();
    }

    /**
     * Releases any bubble player still held before making a new one, so repeated calls do not pile
     * up players.
     */
    public void playBubbleSound() {

        releaseBubblePlayer();
        bubblePlayer=MediaPlayer.create(Harry.this, R.raw.sound_text_bubble);
        bubblePlayer.start();
    }


    /**
     * Slow counterpart of playFastLine, with the same index rule.
     */
    public void playSlowLine() {
        releaseVoicePlayer();

        voicePlayer = MediaPlayer.create(Harry.this, slowAudioIds[currentLine - 2]);
        voicePlayer.start();
    }



    /**
     * Plays the clip after the shown line, then shows the line after that. currentLine + 1 must be
     * a valid index in the active clip row.
     */
    public void playNextLine() {

        releaseVoicePlayer();

        // The player is created in both branches, but in the first branch it is never started.
        voicePlayer = MediaPlayer.create(Harry.this, isSlowSpeed ? slowAudioIds[currentLine + 1] : fastAudioIds[currentLine + 1]);

        if (firstLine) {

            showLine(currentLine);
            setAnswerPanelVisible(true);
            setSpeakButtonsVisible(false);

            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.next);

            firstLine = false;

        } else {
            voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {

                                setSpeakButtonsVisible(true);
                                showLine(currentLine);
                                setAnswerPanelVisible(true);
                                releaseBubblePlayer();
                                bubblePlayer = MediaPlayer.create(getApplicationContext(), R.raw.sound_text_bubble);
                                bubblePlayer.start();
                                nextButton.setVisibility(View.VISIBLE);
                            }
                        });

            // The next button stays hidden until the callback, so a second click cannot raise
            // currentLine again during playback.
            nextButton.setVisibility(View.INVISIBLE);
            voicePlayer.start();

            setSpeakButtonsVisible(false);
            setAnswerPanelVisible(false);

            // Raised right after start, before the clip ends; replayLine and the speed buttons
            // count back from this value.
            currentLine = currentLine + 2;
        }
    }

    /**
     * Same start pattern as animateReplace, used for the sound icon.
     */
    public void animateSoundIcon(){
        replayIcon.setImageResource(R.drawable.ic_icon_sound1);
        Drawable drawable = replayIcon.getDrawable();
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat) drawable).start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        }
    }


    /**
     * Any value other than "" or "slow" selects fast. The value is stored as given and read back
     * by onCreate on the next visit.
     */
    public void setSpeed(String newSetting) {
        if (newSetting.equals("") || newSetting.equals("slow")){
            isSlowSpeed = true;
            speedButton.setBackgroundResource(R.drawable.slow_but_on);
        }
            else{
            isSlowSpeed = false;
            speedButton.setBackgroundResource(R.drawable.fast_but_on);
        }
        prefs.edit().putString("speed", newSetting).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //user also can select wrong and exit
        if (requestCode == 1 && resultCode == RESULT_OK && data != null&& data.getData()!=null) {
            pickedImageUri = data.getData();
            // Keeps read access to the URI after restarts, which onCreate relies on when Glide
            // loads the stored string.
            getContentResolver().takePersistableUriPermission(pickedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Glide.with(this).load(pickedImageUri).circleCrop().into(characterImage);
            String uriString = pickedImageUri.toString();
            SharedPreferences.Editor editor = prefs.edit();
            // Saved under the key onCreate chose for this dialog's character, so the two
            // characters keep separate pictures.
            if (imagePrefKey.equals("imagePreference")) {
                editor.putString("imagePreference", uriString);
            } else {
                if (imagePrefKey.equals("imagePreference2")) {
                    editor.putString("imagePreference2", uriString);
                }
            }
            // commit writes synchronously, unlike the apply calls elsewhere in this class.
            editor.commit();
        }
    }

    /**
     * doubleEarnings is reset in onCreate, not here. So only the first callback for this screen
     * that finds repeat counts writes harryState 3; when the screen comes back, the round count
     * is kept. Both database references are built only inside the outer if; otherwise (signed
     * out) harryStateRef and scoreRef stay null and the rounds are not saved.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if(FirebaseAuth.getInstance().getCurrentUser()!=null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            if (FirebaseDatabase.getInstance().getReference()
                    .child("databaseInfo").child(userId).child(dialogKey) != null) {

                harryStateRef = FirebaseDatabase.getInstance().getReference()
                        .child("databaseInfo").child(userId).child(dialogKey);


                // The listener is kept in a field so onStop can remove it; each onStart adds a new
                // one.
                harryStateRef.addValueEventListener(harryStateListener = new ValueEventListener() {
                    long harryStateValue;

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Any repeatCount child forces the round count to 3 and turns on double
                        // points. The write happens only on the first such callback for this
                        // screen, because doubleEarnings is set true right after. Later callbacks,
                        // also after the screen comes back, keep the local harryState and ignore
                        // the stored one.
                        if (dataSnapshot.hasChild("repeatCountOne") || dataSnapshot.hasChild("repeatCountTwo") || dataSnapshot.hasChild("repeatCountThree") || dataSnapshot.hasChild("repeatCountFour")) {

                            if (doubleEarnings == false) {
                                harryState = 3;

                                Map<String, Object> childUpdates = new HashMap<>();
                                childUpdates.put("harryState", harryState);
                                harryStateRef.updateChildren(childUpdates);

                            }

                            doubleEarnings = true;

                        } else {
                            if (dataSnapshot.hasChild("harryState")) {
                                // The database returns whole numbers as Long, hence the cast
                                // before narrowing; a missing harryState means no rounds yet.
                                harryStateValue = (Long) dataSnapshot.child("harryState").getValue();
                                harryState = (int) harryStateValue;
                            } else {
                                harryState = 0;
                            }
                            //getting progress bar state
                        }
                        // With 5 or more rounds, the repeat button shows and the next button turns
                        // to the last stage, which harryNextClick then opens. Example: a stored 5
                        // gives all icons orange and 5 / 5.
                        if (harryState >= 5) {
                            lastStageReady = true;
                            repeatButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            nextButton.setText(R.string.next_stage7);
                        }
                        if (harryState < 5) {
                            lastStageReady = false;
                        }
                        loopText.setText(harryState + " / 5 ");
                        updateLoopIcons(harryState);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }

            if (FirebaseDatabase.getInstance().getReference()
                    .child("databaseInfo").child(userId) != null) {

                scoreRef = FirebaseDatabase.getInstance().getReference()
                        .child("databaseInfo").child(userId);

                // Listens on the whole user node, so it also fires for changes under the dialog
                // node, such as the round saves from advanceStage.
                scoreRef.addValueEventListener(scoreListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // A missing earnedScore means 0 points.
                        if (dataSnapshot.hasChild("earnedScore")) {
                            long earnedValue = (Long) dataSnapshot.child("earnedScore").getValue();
                            earnedScore = (int) earnedValue;
                            earningsText.setText(Integer.toString(earnedScore));
                        } else {
                            earnedScore = 0;
                            earningsText.setText(Integer.toString(0));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                // On each start with a user signed in, lastStage 5 and the dialog index are
                // written both to the user node and to this dialog's node.
                Map<String, Object> childUpdates2 = new HashMap<>();
                childUpdates2.put("lastStage", 5);
                childUpdates2.put("dialogId", SpeakitDialogs.selectedDialog);
                scoreRef.updateChildren(childUpdates2);
                harryStateRef.updateChildren(childUpdates2);

            }
        }

        answerContainer.setVisibility(View.INVISIBLE);

        // Logged on every start, signed in or not.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putInt("open_harry", 1);
        analytics.logEvent("open_harry", bundle);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The references stay null after a signed-out start, hence the checks.
        if (harryStateRef != null) harryStateRef.removeEventListener(harryStateListener);
        if (scoreRef != null) scoreRef.removeEventListener(scoreListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees both players when the screen is destroyed.
        releaseVoicePlayer();
        releaseBubblePlayer();
    }

    /**
     * Stops and frees the bubble player and clears the field, so a second call does nothing.
     */
    private void releaseBubblePlayer(){
        if (bubblePlayer != null) {
            bubblePlayer.stop();
            bubblePlayer.release();
            bubblePlayer = null;
        }
    }
    /**
     * reset is allowed in any player state, including the idle player the field starts with, and
     * it runs before release. Clearing the field makes repeat calls do nothing.
     */
    private void releaseVoicePlayer(){
        if (voicePlayer != null) {
            voicePlayer.reset();
            voicePlayer.release();
            voicePlayer = null;
        }
    }

}
