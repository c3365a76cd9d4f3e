/*
 * Tests the final phrase-card screen. It checks card flipping and the clip each card plays, and
 * what tapping Finish writes. That means highestDialog, the next repeat counter and timerState,
 * followed by the RateMePopUp. The tests also check the signed-out path and that scrolling shuts
 * down the speech engine of the card before. Finish is found by its position as the last child of
 * the content root, so a layout that reorders children would break that helper.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class LastStageTest extends AppTest {

    /**
     * The static dialog index is set before the screen is built, because the cards shown depend on
     * it.
     */
    private static LastStage launch(int dialog) {
        SpeakitDialogs.selectedDialog = dialog;
        return launch(LastStage.class);
    }

    private static void finish(LastStage activity) {
        // Takes the content root's first child and its last child, then checks the label so that a
        // different last view fails clearly.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Button finish = (Button) root.getChildAt(root.getChildCount() - 1);
        assertEquals("Finish", finish.getText().toString());
        finish.performClick();
        // Drains the looper so the database writes made by Finish have landed.
        idle();
    }

    @Test
    public void aTapFlipsAPhraseCardToItsTranslationAndPlaysItsClip() {
        // Uses dialog 2 and checks the card at position 1 against index 1 of the l0d2org and
        // l0d2trans arrays.
        LastStage activity = launch(2);
        String[] org = activity.getResources().getStringArray(R.array.l0d2org);
        String[] trans = activity.getResources().getStringArray(R.array.l0d2trans);
        RecyclerView cards = activity.findViewById(R.id.recyclerView1);
        PhraseAdapter adapter = (PhraseAdapter) cards.getAdapter();
        assertEquals(org.length, adapter.getItemCount());

        View card = cards.getLayoutManager().findViewByPosition(1);
        TextView phrase = card.findViewById(R.id.phraseNat);
        TextView translation = card.findViewById(R.id.phraseTrans);
        CardView cardView = card.findViewById(R.id.cardView1);
        assertEquals(org[1], phrase.getText().toString());
        assertEquals(View.VISIBLE, phrase.getVisibility());
        assertEquals(View.GONE, translation.getVisibility());

        // A tap hides the phrase, shows the translation, tints the card with the stage1 colour and
        // starts the clip. A second tap restores the phrase and a white background.
        card.findViewById(R.id.cardLayout).performClick();
        assertEquals(View.GONE, phrase.getVisibility());
        assertEquals(View.VISIBLE, translation.getVisibility());
        assertEquals(trans[1], translation.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.stage1), cardView.getCardBackgroundColor().getDefaultColor());
        // Dialog 2 plays the clips of its own audio table entry (rawLevel2Dia3), clip of line 1.
        ShadowMediaPlayer clip = shadowOf(adapter.player);
        assertEquals(R.raw.pplev2d3_1, clip.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, clip.getState());

        card.findViewById(R.id.cardLayout).performClick();
        assertEquals(View.VISIBLE, phrase.getVisibility());
        assertEquals(View.GONE, translation.getVisibility());
        assertEquals(ContextCompat.getColor(activity, R.color.colorWhite), cardView.getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void finishStoresHighestDialogAndTheNextRepeatCounterThenOpensRateMe() {
        // Both role-play states are above four, and counters one and two are already set. Finish
        // therefore adds repeatCountThree only, and records a timer stamp.
        store("newDia5", "cateState", 5, "harryState", 6, "repeatCountOne", 1, "repeatCountTwo", 1);
        LastStage activity = launch(5);
        // Opening the screen already stores lastStage as 6 for this dialog.
        assertEquals(6L, stored("newDia5", "lastStage"));

        finish(activity);

        assertEquals(5L, stored("highestDialog"));
        assertEquals(1L, stored("newDia5", "repeatCountThree"));
        assertNull(stored("newDia5", "repeatCountFour"));
        assertNotNull(stored("newDia5", "timerState"));
        assertEquals("RateMePopUp", nextScreen(activity));
    }

    /**
     * Counters advance only when both states are above four. With cateState 5 and harryState 4, no
     * counter or timer is written, though highestDialog still is.
     */
    @Test
    public void repeatCountersNeedBothCateAndHarryAboveFour() {
        store("newDia1", "cateState", 5, "harryState", 5);
        finish(launch(1));
        assertEquals(1L, stored("newDia1", "repeatCountOne"));
        assertNull(stored("newDia1", "repeatCountTwo"));
        assertNotNull(stored("newDia1", "timerState"));

        store("newDia2", "cateState", 5, "harryState", 4, "repeatCountOne", 1);
        finish(launch(2));
        assertEquals(2L, stored("highestDialog"));
        assertNull(stored("newDia2", "repeatCountTwo"));
        assertNull(stored("newDia2", "timerState"));
    }

    /**
     * Signed out, Finish writes nothing and opens no screen.
     */
    @Test
    public void aSignedOutUserOpensAndFinishesTheScreenWithoutSaving() {
        FirebaseAuth.getInstance().signOut();
        LastStage activity = launch(5);
        finish(activity);
        assertNull(stored("highestDialog"));
        assertNull(nextScreen(activity));
    }

    /**
     * highestDialog only goes up: finishing dialog 5 leaves a stored 9 in place.
     */
    @Test
    public void finishingAnEarlierDialogKeepsTheHigherStoredHighestDialog() {
        store("", "highestDialog", 9);
        finish(launch(5));
        assertEquals(9L, stored("highestDialog"));
    }

    /**
     * Scrolling 2000 px makes new cards bind. The static speech engine is replaced, and the
     * previous one is shut down while the new one stays open.
     */
    @Test
    public void aCardMadeWhileScrollingShutsDownTheSpeechEngineOfTheCardBefore() {
        RecyclerView cards = launch(0).findViewById(R.id.recyclerView1);
        TextToSpeech before = PhraseAdapter.tts;
        cards.scrollBy(0, 2000);
        assertNotSame(before, PhraseAdapter.tts);
        assertTrue(shadowOf(before).isShutdown());
        assertFalse(shadowOf(PhraseAdapter.tts).isShutdown());
    }
}
