package com.pelsatec.wepray;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import prayers.PrayersServer;

/**
 * Starts the app as Android would, from its manifest: SDVApplication, then the launcher
 * MainActivity, with the app pointed at the stand-in prayers server; prints what the first screen
 * shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWePray {

    @Test
    public void start() throws Exception {
        PrayersServer server = new PrayersServer();
        System.setProperty("wepray.api.post", server.getUrl());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(main.getApp().getClass().getSimpleName() + " started " + main.getLocalClassName()
                + ", prayers server at " + main.getApp().getApiManager().getApiPost());
        stampa(main.getWindow().getDecorView());
        server.stop();
    }

    private static void stampa(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                stampa(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
