/*
 * An activity that declares no members, so every behaviour comes unchanged from AppCompatActivity.
 */
package com.telvavan.dialogokoreng;

import androidx.appcompat.app.AppCompatActivity;

public class DialogueMaterial extends AppCompatActivity {
}
