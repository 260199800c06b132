/*
 * Follows a first app start. A LoginActivity with nothing saved starts AppIntroActivity, and the
 * test then walks its three slides with Next and Done. Back is hidden on the first slide. Done
 * finishes the intro. The login screen shows the empty-list image instead of the list. A second
 * LoginActivity in the same test starts nothing, so the first run is recorded in state that
 * outlives the first activity.
 */
package de.pelronex.picontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void introStepsThroughThreeSlidesOnceAndLoginShowsEmptyList() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Robolectric records started intents instead of launching them. This takes the one
        // LoginActivity asked for during setup.
        Intent intro = shadowOf(login).getNextStartedActivity();
        assertNotNull(intro);
        assertEquals(AppIntroActivity.class.getName(), intro.getComponent().getClassName());

        // The intro is built from the recorded intent, so it gets the extras the login screen put
        // on it.
        ActivityController<AppIntroActivity> controller = Robolectric.buildActivity(AppIntroActivity.class, intro).setup();
        AppIntroActivity activity = controller.get();
        View root = activity.findViewById(android.R.id.content);
        // Back is hidden while the first slide shows.
        assertEquals(View.GONE, findButton(root, "Back").getVisibility());
        assertTrue(hasText(root, activity.getString(R.string.welcome)));
        findButton(root, "Next").performClick();
        assertTrue(hasText(root, activity.getString(R.string.material_design)));
        findButton(root, "Next").performClick();
        assertTrue(hasText(root, activity.getString(R.string.search_your_pi_control)));
        findButton(root, "Done").performClick();
        assertTrue(activity.isFinishing());

        // the login screen: address field, and the empty-list image while nothing is saved
        assertNotNull(login.findViewById(R.id.editText));
        assertTrue(login.findViewById(R.id.editText) instanceof EditText);
        assertEquals(View.VISIBLE, login.findViewById(R.id.imageViewEmptyList).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.listView).getVisibility());

        LoginActivity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The intro is not started a second time.
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    static Button findButton(View view, String text) {
        // Buttons are matched by their exact text. contentEquals compares the CharSequence from
        // getText without converting it. hasText relies on find returning null when nothing
        // matches.
        return PanelTest.find(view, Button.class, b -> text.contentEquals(b.getText()));
    }

    static boolean hasText(View view, String text) {
        return PanelTest.find(view, TextView.class, t -> text.contentEquals(t.getText())) != null;
    }
}
