/*
 * Shows a three-slide intro screen built with the material-intro library. onCreate hides the back
 * button and then adds welcome, design and discovery slides in the order they appear. Each slide
 * takes its title and description from string resources, has its own image and uses the shared
 * base colors.
 */
package de.pelronex.picontrol;

import android.os.Bundle;

import com.heinrichreimersoftware.materialintro.app.IntroActivity;
import com.heinrichreimersoftware.materialintro.slide.SimpleSlide;

public class AppIntroActivity extends IntroActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the back button, so the intro offers no on-screen control for returning to an
        // earlier slide.
        setButtonBackVisible(false);

        addSlide(new SimpleSlide.Builder()
                .title(getResources().getString(R.string.welcome))
                .description(getResources().getString(R.string.to_the_official_app_of_pi_control))
                .image(R.drawable.appintro_icon)
                .background(R.color.baseColor)
                .backgroundDark(R.color.baseColorDark)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(getResources().getString(R.string.material_design))
                .description(getResources().getString(R.string.the_new_app_has_a_modern_and_flat_design))
                .image(R.drawable.appintro_login)
                .background(R.color.baseColor)
                .backgroundDark(R.color.baseColorDark)
                .build());

        addSlide(new SimpleSlide.Builder()
                .title(getResources().getString(R.string.search_your_pi_control))
                .description(getResources().getString(R.string.start_an_automatic_search_for_your_pi_control))
                .image(R.drawable.appintro_discover)
                .background(R.color.baseColor)
                .backgroundDark(R.color.baseColorDark)
                .build());
    }
}
