/*
 * Shows a pop-up in a transparent window, with a message chosen in onCreate from static flags on
 * Harry. While Harry.lastStageReady is false and Harry.roundActive is true, it puts a single or
 * double points prefix (picked by Harry.doubleEarnings) before one of four intro strings picked by
 * Harry.harryState 1 to 4. Once lastStageReady is true, it shows the single end string instead.
 * onCreate finds the views, fills the string lists and sets the text, then calls animateStar.
 * closeMe finishes the activity.
 */
package com.telvavan.dialogokoreng;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PopUpRoleHarry extends AppCompatActivity {

    ImageView starImage;
    ConstraintLayout backgroundLayout;
    TextView contentText;

    /**
     * Positions 0 to 3 match harryState 1 to 4, and onCreate fills all four before any get(), so
     * those indices stay in range.
     */
    List<String> introLines = new ArrayList<String>();
    List<String> endLines = new ArrayList<String>();

    /**
     * Needs starImage to be assigned first; onCreate finds it before calling this.
     */
    public void animateStar() {

        starImage.setImageResource(R.drawable.ic_coinmenu);

            Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.scale2);
            starImage.startAnimation(myAnim);

    }

    /**
     * Click handler from the layout; finishing the activity shows again the screen underneath.
     */
    public void closeMe(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_up_role_harry);

        backgroundLayout = findViewById(R.id.imageView3);
        contentText = findViewById(R.id.loopPopUpContent3);


        backgroundLayout.setBackgroundResource(2131230993);

        introLines.add(getString(R.string.explain26));
        introLines.add(getString(R.string.explain27));
        introLines.add(getString(R.string.explain28));
        introLines.add(getString(R.string.explain29));

        endLines.add(getString(R.string.explain30));

        starImage = findViewById(R.id.starView);

        String pointText = getString(R.string.explain29_0);
        String doublePointsText = getString(R.string.explain29_1);


        Random generator = new Random();
        int randomIndex = generator.nextInt(introLines.size());

        // If lastStageReady and roundActive are both false, no branch sets the text, so the
        // layout's own text stays. Example: harryState 2 with doubleEarnings true gives
        // explain29_1 + " " + explain27.
        if (!Harry.lastStageReady) {
            if (Harry.roundActive) {

                // A harryState outside 1 to 4 matches no branch and leaves the text unchanged.
                if (Harry.harryState == 1) {

                    if (Harry.doubleEarnings)
                        contentText.setText(doublePointsText + " " + introLines.get(0));
                    else contentText.setText(pointText + " " + introLines.get(0));
                }


                if (Harry.harryState == 2) {

                    if (Harry.doubleEarnings)
                        contentText.setText(doublePointsText + " " + introLines.get(1));
                    else contentText.setText(pointText + " " + introLines.get(1));
                }


                if (Harry.harryState == 3)
                    if (Harry.doubleEarnings)
                        contentText.setText(doublePointsText + " " + introLines.get(2));
                    else contentText.setText(pointText + " " + introLines.get(2));

                // The test is inverted compared with the branches above, but each doubleEarnings
                // value still gets the same prefix as in those branches.
                if (Harry.harryState == 4)
                    if (!Harry.doubleEarnings)
                        contentText.setText(pointText + " " + introLines.get(3));
                    else contentText.setText(doublePointsText + " " + introLines.get(3));
            }
			

        } else if (Harry.lastStageReady) {

            backgroundLayout.setBackgroundResource(2131230993);

            {
                if (Harry.doubleEarnings) {

                } else {

                }
            }

            // Only the end line is shown here, with no points prefix.
            contentText.setText(endLines.get(0));
        }


        animateStar();
        // With a transparent window background, the screen underneath shows around the pop-up
        // layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

}
