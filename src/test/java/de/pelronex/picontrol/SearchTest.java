package de.pelronex.picontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.widget.EditText;

import de.pelronex.picontrol.Classes.Config.ConfigManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SearchTest extends PanelTest {

    /** Makes the device's active network the given type, as ConnectivityManager reports it. */
    static void activeNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void searchShowsTheHintOnceThenNeedsWifi() {
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        waitForDialog(string(R.string.hint_text)).dismiss();
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(activity).clickMenuItem(R.id.menu_search);
        EditText address = (EditText) activity.findViewById(R.id.editText);
        assertFalse(address.isEnabled());
        waitUntil(() -> string(R.string.network_search_no_connection).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(address.isEnabled());
    }

    @Test
    public void cancelledScanGivesTheFieldBack() {
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        new ConfigManager(RuntimeEnvironment.getApplication()).setFirstAppStartHttps(true);
        // the scan's probes are held back and never run: cancel comes first
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        background.runNext();
        click(waitForDialog(string(R.string.explore_the_network)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(((EditText) activity.findViewById(R.id.editText)).isEnabled());
    }
}
