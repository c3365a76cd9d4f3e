package com.telvavan.dialogokoreng;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity that declares no members, so every behaviour comes unchanged from AppCompatActivity.
 */
public class ScoreBoard extends AppCompatActivity {
}
