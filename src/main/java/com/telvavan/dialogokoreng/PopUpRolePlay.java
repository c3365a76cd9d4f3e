/*
 * Shows a pop-up in a transparent window, with its message chosen in onCreate from static flags on
 * Cate. While Cate.allLoopsDone is false and Cate.sentenceDone is true, it shows a single or
 * double points prefix (picked by Cate.doubleScore) and, on a new line, one of four intro strings
 * picked by Cate.loopCount 1 to 4. Once allLoopsDone is true, it shows the single end string. The
 * views are found before the text is set and before animateStar runs. closeMe finishes the
 * activity.
 */
package com.telvavan.dialogokoreng;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PopUpRolePlay extends Activity {

    ImageView starImage;
    ConstraintLayout backgroundLayout;
    TextView contentText;

    /**
     * Positions 0 to 3 match loopCount 1 to 4 and are filled in onCreate before any lookup.
     */
    List<String> introLines = new ArrayList<String>();
    List<String> endLines = new ArrayList<String>();

    /**
     * Relies on starImage, which onCreate assigns before calling this.
     */
    public void animateStar() {

        starImage.setImageResource(R.drawable.ic_coinmenu);

            Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.scale2);
            starImage.startAnimation(myAnim);
    }

    public void closeMe(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_up_role_play);

        introLines.add(getString(R.string.explain20));
        introLines.add(getString(R.string.explain21));
        introLines.add(getString(R.string.explain22));
        introLines.add(getString(R.string.explain23));

        endLines.add(getString(R.string.explain24));

        String pointText = getString(R.string.explain29_0);
        String doublePointsText = getString(R.string.explain29_1);

        starImage = findViewById(R.id.starView);
        contentText = findViewById(R.id.loopPopUpContent3);
        backgroundLayout = findViewById(R.id.imageView3);

        Random generator = new Random();
        int randomIndex = generator.nextInt(introLines.size());

        backgroundLayout.setBackgroundResource(2131230993);

        // If sentenceDone is false while loops remain, no text is set, so the layout's text stays.
        if (!Cate.allLoopsDone) {

            if (Cate.sentenceDone) {
                // The " \n" separator puts the intro line under the prefix. Example: loopCount 3
                // with doubleScore false gives explain29_0, a space, a line break, then explain22.
                if (Cate.loopCount == 1) {

                    if (Cate.doubleScore)
                        contentText.setText(doublePointsText + " \n" + introLines.get(0));
                    else contentText.setText(pointText + " \n" + introLines.get(0));
                }


                if (Cate.loopCount == 2) {

                    if (Cate.doubleScore)
                        contentText.setText(doublePointsText + " \n" + introLines.get(1));
                    else contentText.setText(pointText + " \n" + introLines.get(1));
                }


                if (Cate.loopCount == 3)
                    if (Cate.doubleScore)
                        contentText.setText(doublePointsText + " \n" + introLines.get(2));
                    else contentText.setText(pointText + " \n" + introLines.get(2));

                // The inverted test still gives the single prefix when doubleScore is false and
                // the double prefix when it is true.
                if (Cate.loopCount == 4)
                    if (!Cate.doubleScore)
                        contentText.setText(pointText + " \n" + introLines.get(3));
                    else contentText.setText(doublePointsText + " \n" + introLines.get(3));
            }

        } else {

            backgroundLayout.setBackgroundResource(2131230993);


            if (Cate.doubleScore) {

            } else {

            }

            // The end line replaces any prefix, whatever doubleScore is.
            contentText.setText(endLines.get(0));
        }


        animateStar();
        // Clearing the window background lets the previous screen show around the pop-up.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

}
