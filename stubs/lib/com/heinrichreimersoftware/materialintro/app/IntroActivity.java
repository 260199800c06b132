/*
 * Stand-in for material-intro's IntroActivity, which no registry here serves. Shows the added
 * slides one at a time (background colour, image, title, description) with a "Next" button that
 * reads "Done" on the last slide and then finishes the activity, and a back button that
 * setButtonBackVisible(false) hides. Its views are built in code.
 */
package com.heinrichreimersoftware.materialintro.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {
    private final List<SimpleSlide> slides = new ArrayList<>();
    private int position = 0;
    private LinearLayout root;
    private ImageView image;
    private TextView title;
    private TextView description;
    private Button buttonBack;
    private Button buttonNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        image = new ImageView(this);
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1));
        title = new TextView(this);
        title.setTextSize(24);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        description = new TextView(this);
        description.setTextSize(16);
        description.setTextColor(Color.WHITE);
        description.setGravity(Gravity.CENTER);
        root.addView(description);
        LinearLayout buttons = new LinearLayout(this);
        buttonBack = new Button(this);
        buttonBack.setText("Back");
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position > 0) {
                    showSlide(position - 1);
                }
            }
        });
        buttons.addView(buttonBack, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttonNext = new Button(this);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position + 1 < slides.size()) {
                    showSlide(position + 1);
                } else {
                    finish();
                }
            }
        });
        buttons.addView(buttonNext, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void setButtonBackVisible(boolean visible) {
        buttonBack.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean addSlide(SimpleSlide slide) {
        slides.add(slide);
        showSlide(position);
        return true;
    }

    private void showSlide(int index) {
        position = index;
        SimpleSlide slide = slides.get(index);
        root.setBackgroundColor(ContextCompat.getColor(this, slide.getBackground()));
        if (Build.VERSION.SDK_INT >= 21 && slide.getBackgroundDark() != 0) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, slide.getBackgroundDark()));
        }
        image.setImageResource(slide.getImage());
        title.setText(slide.getTitle());
        description.setText(slide.getDescription());
        buttonNext.setText(index + 1 < slides.size() ? "Next" : "Done");
    }
}
