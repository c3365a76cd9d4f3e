/*
 * Checks that picking an entry in the dialog list sets the selected dialog and its level and then
 * opens vocabulary training. The list is found as the first child of the content view and has 20
 * entries. Position 6 gives dialog 6 and level index 1.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SpeakitDialogsTest extends AppTest {

    @Test
    public void pickingADialogSetsItAndItsLevelAndOpensVocabTraining() {
        SpeakitDialogs activity = Robolectric.setupActivity(SpeakitDialogs.class);
        ListView dialogs = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(20, dialogs.getCount());

        dialogs.performItemClick(null, 6, 6);

        assertEquals(6, SpeakitDialogs.selectedDialog);
        assertEquals(1, Levels.levelIndex);
        assertEquals("VocabTraining", nextScreen(activity));
    }
}
