/*
 * Builds its whole screen in code as one list fed by the diaNames string array. A tap writes two
 * pieces of static state, the dialog index here and the level in Levels, before starting the next
 * screen. Later screens read that state instead of intent extras.
 */
package com.telvavan.dialogokoreng;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher and stage 0 of every stage bar: lists the 20 dialogs, four to a level. A tap
 * selects that dialog and its level and opens VocabTraining, the first stage.
 */
public class SpeakitDialogs extends AppCompatActivity {

    /**
     * The tapped row's position, which is also its index in diaNames. It is static, so it keeps
     * the last choice for the life of the process, and the tests set it directly.
     */
    public static int selectedDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView dialogList = new ListView(this);
        // Each row shows one entry of diaNames in order, so a row's position is the dialog number
        // used by every later screen.
        dialogList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.diaNames)));
        dialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedDialog = position;
                // Integer division groups four dialogs to a level: position 6 gives level 1, and
                // position 19 gives 4. Both statics are written before startActivity, so the new
                // screen sees them when it is created.
                Levels.levelIndex = position / 4;
                startActivity(new Intent(SpeakitDialogs.this, VocabTraining.class));
            }
        });
        // The list is the entire content view. No layout file is inflated for this screen.
        setContentView(dialogList);
    }
}
