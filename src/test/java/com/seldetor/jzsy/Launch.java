/*
 * A manual run rather than an assertion test: it starts the local login server, builds
 * MainActivity through its lifecycle under Robolectric, and prints the visible text of the latest
 * dialog to standard output.
 */
package com.seldetor.jzsy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import example.game.LoginServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as Android would (Application from the manifest, then MainActivity) and prints the screen's text. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        LoginServer.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        // getLatestDialog returns null when no dialog was shown, in which case this line throws a
        // NullPointerException.
        print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth-first; isShown also needs every ancestor visible, and buttons
     * extend TextView, so their labels print too.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
