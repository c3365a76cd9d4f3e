/*
 * Shows the lesson web page for the dialog chosen in SpeakitDialogs.selectedDialog and records the
 * user's progress in Firebase. onCreate sets up the views, points the stage bar at the other stage
 * activities, shows any per-dialog explanation and loads the page. A loading error offers a
 * restart. onStart resolves the dialog's database key and, for a signed-in user, listens for
 * vocabState and writes lastStage and dialogId; it also plays a short sound. onStop detaches the
 * listener, and the next button writes through the databaseRef that onStart sets.
 */
package com.telvavan.dialogokoreng;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * One lesson stage: loads the dialog page picked by SpeakitDialogs.selectedDialog and records progress under
 * databaseInfo/<userId>/<dialog key>.
 */
public class VocabTraining extends AppCompatActivity {

    WebView webView;
    ImageView listenAgainButton, hintGramButton, hintButton;
    WebView hintWebView;
    RelativeLayout diaBackLayout;
    DatabaseReference databaseRef;
    /**
     * Added in onStart and removed in onStop, so a left screen no longer reacts to the database.
     */
    ValueEventListener stateListener;
    /**
     * Mirrors the stored vocabState and is set to 0 when the node has no such child; only the
     * listener writes it.
     */
    int vocabState;
    /**
     * Created anew on each onStart and cleared once its sound completes.
     */
    MediaPlayer player;
    String userId;
    ProgressBar progressBar;
    /**
     * Index x of this array picks dialogKeys[x] and dialogUrls[x], so the three arrays must stay
     * in the same order. Because dialogIds[x] == x, selectedDialog = 5 gives "newDia5" and the lev1/dia1 page.
     */
    int[] dialogIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    String currentDialogKey; // database key of the current dialog
    String[] dialogKeys = new String[]{"newDia0", "newDia1", "newDia2", "newDia3", "newDia4",
            "newDia5", "newDia6", "newDia7", "newDia8", "newDia9", "newDia10", "newDia11", "newDia12",
            "newDia13", "newDia14", "newDia15", "newDia16", "newDia17", "newDia18", "newDia19"};

    /**
     * Entries go four per level, so index x maps to lev(x/4)/dia(x%4): for example, x = 13 gives
     * lev3/dia1.
     */
    final String[] dialogUrls = new String[]{
            "https://lessons.example/speakitContentKorEng2/lev0/dia0/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev0/dia1/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev0/dia2/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev0/dia3/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev1/dia0/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev1/dia1/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev1/dia2/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev1/dia3/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev2/dia0/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev2/dia1/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev2/dia2/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev2/dia3/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev3/dia0/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev3/dia1/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev3/dia2/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev3/dia3/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev4/dia0/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev4/dia1/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev4/dia2/dia0-4.html",
            "https://lessons.example/speakitContentKorEng2/lev4/dia3/dia0-4.html"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call, or those calls find nothing.
        setContentView(R.layout.activity_vocab_training);
        progressBar = findViewById(R.id.vocabProgressBar2);
        // Visible from the start, so the bar covers the wait until the first page finishes.
        progressBar.setVisibility(View.VISIBLE);

        listenAgainButton = findViewById(R.id.listenAgainBut);
        hintGramButton = findViewById(R.id.hintGramBut);
        hintButton = findViewById(R.id.hintBut);
        hintWebView = findViewById(R.id.diaHintWeb);
        diaBackLayout = findViewById(R.id.diaBack);
        // INVISIBLE keeps the layout space of the back layout, hint web view and hint button. The
        // listen-again and grammar-hint buttons are set to GONE and take no space.
        diaBackLayout.setVisibility(View.INVISIBLE);

        hintWebView.setVisibility(View.INVISIBLE);
        hintButton.setVisibility(View.INVISIBLE);

        listenAgainButton.setVisibility(View.GONE);
        hintGramButton.setVisibility(View.GONE);

        // web view
        webView = findViewById(R.id.webView0);
        // true also deletes cached disk files, so the lesson page is fetched again rather than
        // served from cache.
        webView.clearCache(true);
        // The lesson page needs JavaScript enabled to run its scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Pairs with onPageStarted, so the bar shows for every load, including the blank
                // page loaded after an error.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // The exception is swallowed so that a failure to stop cannot block the recovery
                // steps below.
                try {
                    view.stopLoading();
                } catch (Exception e) {
                }

                if (view.canGoBack()) {
                    view.goBack();
                }

                // Loading a blank page replaces whatever error content the WebView was showing.
                view.loadUrl("about:blank");
                AlertDialog alertDialog = new AlertDialog.Builder(VocabTraining.this).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Check your internet connection and try again.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Finishing and then starting the same intent builds a fresh
                                // instance, which reruns onCreate and reloads the page.
                                finish();
                                startActivity(getIntent());
                            }
                        });
                alertDialog.show();

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });


        // state bar
        ImageView stage1 = findViewById(R.id.stage1);
        // Each stage icon starts its stage's activity on top of this one; none of them finishes
        // this activity.
        stage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(VocabTraining.this, DialogueMaterial.class));
            }
        });
        ImageView stage3 = findViewById(R.id.stage3);
        stage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(VocabTraining.this, ListenRepeat.class));
            }
        });
        ImageView stage4 = findViewById(R.id.stage4);
        stage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(VocabTraining.this, Recreate.class));
            }
        });
        ImageView stage5 = findViewById(R.id.stage5);
        stage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(VocabTraining.this, Cate.class));
            }
        });
        ImageView stage6 = findViewById(R.id.stage6);
        stage6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(VocabTraining.this, Harry.class));
            }
        });
        ImageView stage7 = findViewById(R.id.stage7);
        stage7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(VocabTraining.this, LastStage.class));
            }
        });
        ImageView stage0 = findViewById(R.id.stage0);
        stage0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(VocabTraining.this, SpeakitDialogs.class));
            }
        });
        ImageView stage2 = findViewById(R.id.stage2);
        stage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // stage2 is this activity's own stage, so tapping it stacks a new copy that runs
                // onCreate and onStart again and rewrites progress.
                startActivity(new Intent(VocabTraining.this, VocabTraining.class));
            }
        });

        // next stage button
        Button nextBtn = findViewById(R.id.goFinishBut);
        // Marks this stage done on the dialog node that onStart points databaseRef at (for a
        // signed-in user only), then moves on to the next stage.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // update firebase
                Map<String, Object> dataMap = new HashMap<>();
                // 1 marks the stage as done; the listener reads it back as a Long.
                dataMap.put("vocabState", 1);
                // databaseRef stays null unless onStart found a signed-in user, and then nothing
                // is written.
                if (databaseRef != null) databaseRef.updateChildren(dataMap);

                // launch next stage
                startActivity(new Intent(VocabTraining.this, ListenRepeat.class));
            }
        });

        // set stage icons
        stage1.setImageResource(R.drawable.ic_stage1);
        stage2.setImageResource(R.drawable.ic_stage2);
        stage3.setImageResource(R.drawable.ic_stage3);
        stage4.setImageResource(R.drawable.ic_stage4);
        stage5.setImageResource(R.drawable.ic_stage5);
        stage6.setImageResource(R.drawable.ic_stage6);
        stage7.setImageResource(R.drawable.ic_stage7);

        // Only stage1 and stage2 get a background colour; stage2, this activity's own stage, is
        // marked light orange.
        stage1.setBackgroundColor(getResources().getColor(R.color.stage1));
        stage2.setBackgroundColor(getResources().getColor(R.color.lightOrange));

        // For selectedDialog 0 or 1, BeforeAfter opens on top, and the explanation dialog below is shown on
        // this activity underneath it.
        if (SpeakitDialogs.selectedDialog == 0 || SpeakitDialogs.selectedDialog == 1) {
            startActivity(new Intent(VocabTraining.this, BeforeAfter.class));
        }

        // selectedDialog 0 and 1 show the same text and 3 shows another. Any other value shows no dialog.
        if (SpeakitDialogs.selectedDialog == 0) {
            // Each branch builds its own themed dialog. The button listener is empty, so tapping
            // it only dismisses the dialog.
            AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(VocabTraining.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain7_1));
            alertDialog.setMessage(getString(R.string.explain7));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.show();
        } else if (SpeakitDialogs.selectedDialog == 1) {
            AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(VocabTraining.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain7_1));
            alertDialog.setMessage(getString(R.string.explain7));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.show();
        } else if (SpeakitDialogs.selectedDialog == 3) {
            // selectedDialog 3 uses the explain35 title and message strings instead of the
            // explain7 pair.
            AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(VocabTraining.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain35_0));
            alertDialog.setMessage(getString(R.string.explain35));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.show();
        }


        // dialog text
        for (int x = 0; x < dialogIds.length; x++) {
            // A selectedDialog outside 0 to 19 matches no index, so no URL loads and the progress
            // bar stays up.
            if (SpeakitDialogs.selectedDialog == dialogIds[x]) {
                webView.loadUrl(dialogUrls[x]);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // save last stage on firebase
        for (int x = 0; x < dialogIds.length; x++) {
            // Same index lookup as the URL in onCreate; selectedDialog = 12 gives "newDia12".
            if (dialogIds[x] == SpeakitDialogs.selectedDialog) {
                currentDialogKey = dialogKeys[x];
            }
        }

        // Everything that touches the database sits inside this check, so for a signed-out user
        // the listener and the writes are skipped.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(currentDialogKey) != null) {
                // The node path is databaseInfo/<userId>/<currentDialogKey>. The listener is added
                // on every start and removed on every stop, so the two calls stay paired.
                databaseRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(currentDialogKey);
                // The listener is kept in the field as it is added so that onStop can remove this
                // same instance.
                databaseRef.addValueEventListener(stateListener = new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing child means the stage has not been completed yet.
                        if (dataSnapshot.hasChild("vocabState")) {
                            vocabState = 0;
                            // Firebase returns whole numbers as Long, so the value is unboxed to
                            // long and then narrowed; a stored 1 becomes 1L and then 1.
                            long state = (long) dataSnapshot.child("vocabState").getValue();
                            vocabState = (int) state;
                        } else { // doesn't exist yet
                            vocabState = 0;
                        }
                    }
                });
            }

            // set lastStage value
            Map<String, Object> dataMap = new HashMap<>();

            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {
                // firebase connection
                DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);

                // updateChildren changes only the keys listed in dataMap, so other children such
                // as vocabState keep their values.
                dataMap.put("lastStage", 1);
                dataMap.put("dialogId", SpeakitDialogs.selectedDialog);
                userRef.updateChildren(dataMap);
                // The same lastStage and dialogId are written to the dialog node as well as to the
                // user node; databaseRef was set earlier in this block.
                databaseRef.updateChildren(dataMap);
            }
        }

        // begin textBubble sound
        player = MediaPlayer.create(this, R.raw.sound_text_bubble);
        player.start();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The player releases itself once its sound completes, and clearing the field
                // drops the released instance.
                player.release();
                player = null;
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The guard matches onStart, which adds the listener only when databaseRef was set for a
        // signed-in user.
        if (databaseRef != null) databaseRef.removeEventListener(stateListener);
    }
}
