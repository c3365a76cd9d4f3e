/*
 * A single static field that any screen can read, kept only while the process lives.
 */
package com.telvavan.dialogokoreng;

/**
 * Holds the level (0 to 4) of the selected dialog, four dialogs to a level. Set by SpeakitDialogs.
 */
public class Levels {
    /**
     * Derived as list position / 4, so positions 0 to 3 give 0 and 16 to 19 give 4; tests reset it
     * to 0.
     */
    static int levelIndex;
}
