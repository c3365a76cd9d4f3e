/*
 * Shows one card per phrase in a RecyclerView, and tapping a card switches it between the phrase
 * and its translation with a scale-and-fade animation. Revealing the translation plays that
 * position's audio clip through one MediaPlayer shared by the whole adapter. The three arrays are
 * read by the same position, so translations and audioIds need at least as many entries as
 * phrases, whose length sets the item count. Each holder creation also replaces a static
 * text-to-speech engine set to English. The owner ends playback with releasePlayer.
 */
package com.telvavan.dialogokoreng;

import android.content.Context;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.transitionseverywhere.extra.Scale;

public class PhraseAdapter extends RecyclerView.Adapter<PhraseAdapter.PhraseViewHolder> {
    Context context;
    /**
     * Static, so it is shared by every adapter instance rather than owned by one.
     */
    public static TextToSpeech tts;
    String[] phrases;
    String[] translations;
    int[] audioIds;
    boolean playing;
    /**
     * Written by the click listener just before playAudio, which reads it to pick the clip.
     */
    int audioRes;
    /**
     * Shared by all cards, so starting a clip on one card ends the clip of any other.
     */
    MediaPlayer player = new MediaPlayer();

    public PhraseAdapter(Context context, String[] phrases, String[] translations, int[] audioIds) {
        this.context = context;
        this.phrases = phrases;
        this.translations = translations;
        this.audioIds = audioIds;
    }

    @Override
    public PhraseViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.last_stage_adapter, parent, false);
        // A new engine is made for every view holder and stored in the static field, which
        // therefore refers to the latest one; the one it replaces is shut down first. Missing
        // language data and an unsupported language are logged.
        if (tts != null) tts.shutdown();
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Starts as the init-failure text and is replaced only when init succeeded but the
                // language was rejected.
                String message = "Failed to initialize";
                if (status == TextToSpeech.SUCCESS) {
                    // setLanguage returns a status code, and only the missing-data and
                    // not-supported codes count as failure. Any other code returns without
                    // logging.
                    int language = tts.setLanguage(Locale.ENGLISH);
                    if (language != TextToSpeech.LANG_MISSING_DATA && language != TextToSpeech.LANG_NOT_SUPPORTED) {
                        return;
                    }
                    message = "language not supported";
                }
                Log.e("tts", message);
            }
        });
        return new PhraseViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final PhraseViewHolder holder, final int position) {

        // Recycled holders may arrive still showing a translation on an orange card, so binding
        // first resets the phrase view and the white background.
        holder.nativeText.setVisibility(View.VISIBLE);
        holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));

        holder.nativeText.setText(phrases[position]);
        holder.translationText.setText(translations[position]);

        // nativeText was just made visible, so this hides the translation and every card starts on
        // its phrase side.
        if (holder.nativeText.getVisibility() == View.VISIBLE) {
            holder.translationText.setVisibility(View.GONE);
        } else {
            holder.translationText.setVisibility(View.VISIBLE);

            if (SpeakitDialogs.selectedDialog != 20) {
            }
        }

        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // beginDelayedTransition must run before the visibility changes below so that the
                // scale and fade animate them inside cardLayout.
                TransitionSet transition = new TransitionSet().addTransition(new Scale(0.95f)).addTransition(new Fade().setInterpolator(new FastOutSlowInInterpolator()));
                TransitionManager.beginDelayedTransition(holder.cardLayout, transition);

                // The visibility of nativeText tells which side the card shows, and that decides
                // which way to flip.
                if (holder.nativeText.getVisibility() == View.VISIBLE) { // reveal the translation
                    holder.nativeText.setVisibility(View.GONE);
                    holder.translationText.setVisibility(View.VISIBLE);

                    holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.stage1));

                    // play audio
                    audioRes = audioIds[position];
                    playAudio();
                } else { // show the native phrase again
                    holder.nativeText.setVisibility(View.VISIBLE);
                    holder.translationText.setVisibility(View.GONE);
                    holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));

                }
            }

        });
    }

    /**
     * Clearing the field makes a second call do nothing. LastStage calls this when it is destroyed.
     */
    void releasePlayer() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    private void playAudio() {

        // stop previous player
        releasePlayer();
        // Releasing first stops and frees any earlier clip. MediaPlayer.create returns a prepared
        // player, so start can follow at once.
        player = MediaPlayer.create(context, audioRes);
        player.start();
    }

    @Override
    public int getItemCount() {
        // phrases alone sets the count; the other arrays are indexed with the same positions.
        return phrases.length;
    }

    /**
     * Looks up the card's four views once per inflated item so binding can reuse them.
     */
    public class PhraseViewHolder extends RecyclerView.ViewHolder {
        TextView nativeText;
        TextView translationText;
        ConstraintLayout cardLayout;
        CardView cardView;

        public PhraseViewHolder(View itemView) {
            super(itemView);
            nativeText = itemView.findViewById(R.id.phraseNat);
            translationText = itemView.findViewById(R.id.phraseTrans);
            cardLayout = itemView.findViewById(R.id.cardLayout);
            cardView = itemView.findViewById(R.id.cardView1);
            playing = false;
        }
    }
}
