/*
 * Checks the stage bar on each stage screen. For dialog 5 at level 1, the test launches the
 * screen, confirms that the stage-0 icon has an image, and clicks each listed stage icon. It
 * expects the started screen to be the one named at that stage's index in SCREENS, and it clears
 * the screens that opened at launch first so they aren't mistaken for a click's result.
 */
package com.telvavan.dialogokoreng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Each stage screen's bar: the stage-0 icon shows, and every stage icon it has opens the screen its code names. */
public class StageBarTest extends AppTest {

    /**
     * Entry i is the class name that stage icon i must open. It is kept in step with STAGE_IDS.
     */
    private static final String[] SCREENS = {"SpeakitDialogs", "DialogueMaterial", "VocabTraining",
            "ListenRepeat", "Recreate", "Cate", "Harry", "LastStage"};
    private static final int[] STAGE_IDS = {R.id.stage0, R.id.stage1, R.id.stage2, R.id.stage3,
            R.id.stage4, R.id.stage5, R.id.stage6, R.id.stage7};

    /** Launches the screen for dialog 5 (no intro pop-ups) and clicks each given stage icon. */
    private static void assertStageBar(Class<? extends Activity> screen, int... stages) {
        SpeakitDialogs.selectedDialog = 5;
        Levels.levelIndex = 1;
        Activity activity = Robolectric.setupActivity(screen);
        idle();
        // The way back to the list has art of its own.
        assertNotNull(((ImageView) activity.findViewById(R.id.stage0)).getDrawable());
        // Drains the queue of started activities, so the next one read must come from a click.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the screen opened by itself
        }
        for (int stage : stages) {
            activity.findViewById(STAGE_IDS[stage]).performClick();
            // `idle()` lets each click's handler run before the started screen is read.
            idle();
            assertEquals(screen.getSimpleName() + " stage" + stage, SCREENS[stage], nextScreen(activity));
        }
    }

    @Test
    public void vocabTrainingBarOpensEveryStage() {
        assertStageBar(VocabTraining.class, 0, 1, 2, 3, 4, 5, 6, 7);
    }

    @Test
    public void listenRepeatBarOpensEveryStage() {
        assertStageBar(ListenRepeat.class, 0, 1, 2, 3, 4, 5, 6, 7);
    }

    @Test
    public void cateBarOpensEveryStage() {
        assertStageBar(Cate.class, 0, 1, 2, 3, 4, 5, 6, 7);
    }

    @Test
    public void harryBarOpensEveryStage() {
        assertStageBar(Harry.class, 0, 1, 2, 3, 4, 5, 6, 7);
    }

    @Test
    public void lastStageBarOpensTheStagesItShows() {
        // LastStage has no icons for stages 1 and 2, so only the others are clicked.
        assertStageBar(LastStage.class, 0, 3, 4, 5, 6, 7);
    }
}
