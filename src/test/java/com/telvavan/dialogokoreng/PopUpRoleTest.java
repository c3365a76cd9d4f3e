/*
 * Checks the text shown by the two role-play pop-ups for each finished round, with and without
 * double points, and their closing text. The tests set the static state of Cate and Harry directly
 * and then build a fresh pop-up for each case, because the pop-up reads that state when it is set
 * up.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PopUpRoleTest extends AppTest {

    /**
     * Index `round - 1` holds the message for that finished round (1 to 4).
     */
    static final String[] ROUNDS = {"Round 1 is done. Now try it again.", "Round 2 is done. Try to be a little faster.",
            "Round 3 is done. Try it without the text.", "Round 4 is done. One more to go."};
    static final String POINT = "You earned a point!";
    static final String DOUBLE = "You earned double points!";

    static String shown(Class<? extends Activity> popUp) {
        // Builds and sets up a new pop-up on every call, so each one reads the static fields as
        // they are at that moment.
        return text(Robolectric.buildActivity(popUp).setup().get(), R.id.loopPopUpContent3);
    }

    @Test
    public void rolePlayPopUpNamesTheFinishedLoopAndItsScoreThenTheEnd() {
        Cate.allLoopsDone = false;
        Cate.sentenceDone = true;
        for (int loop = 1; loop <= 4; loop++) {
            Cate.loopCount = loop;
            Cate.doubleScore = false;
            // The role-play pop-up puts " \n" between the score line and the round line, while
            // Harry's pop-up uses a single space.
            assertEquals(POINT + " \n" + ROUNDS[loop - 1], shown(PopUpRolePlay.class));
            Cate.doubleScore = true;
            assertEquals(DOUBLE + " \n" + ROUNDS[loop - 1], shown(PopUpRolePlay.class));
        }

        // With all loops done, the round-specific text is replaced by the end text, and `closeMe`
        // finishes the activity.
        Cate.allLoopsDone = true;
        Cate.loopCount = 5;
        PopUpRolePlay end = Robolectric.buildActivity(PopUpRolePlay.class).setup().get();
        assertEquals("All rounds are done. Great work!", end.contentText.getText().toString());
        end.closeMe(null);
        assertTrue(end.isFinishing());
    }

    @Test
    public void harryPopUpNamesTheFinishedRoundAndItsScoreThenTheEnd() {
        Harry.lastStageReady = false;
        Harry.roundActive = true;
        for (int round = 1; round <= 4; round++) {
            Harry.harryState = round;
            Harry.doubleEarnings = false;
            assertEquals(POINT + " " + ROUNDS[round - 1], shown(PopUpRoleHarry.class));
            Harry.doubleEarnings = true;
            assertEquals(DOUBLE + " " + ROUNDS[round - 1], shown(PopUpRoleHarry.class));
        }

        // With the last stage ready, the pop-up shows its end text instead of a round message.
        Harry.lastStageReady = true;
        Harry.harryState = 5;
        PopUpRoleHarry end = Robolectric.buildActivity(PopUpRoleHarry.class).setup().get();
        assertEquals("The role play is done. Great work!", end.contentText.getText().toString());
        end.closeMe(null);
        assertTrue(end.isFinishing());
    }
}
