/*
 * Prints what the app shows under Robolectric, using VendegalkalmazasTest's helpers. It starts
 * PortalStub if needed, launches the launcher activity and dumps the text of each TextView on its
 * screen. With an email property it also logs in, then dumps either the main screen again, now
 * carrying the failure message, or the personal page once its rank line has loaded.
 */
package com.example.vendegalkalmazas;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher would and prints its screen:
 * mvn test -Dtest=Inditas [-Demail=… -Djelszo=…] logs in too and prints the page it reaches.
 * Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class Inditas {

    @Test
    public void indit() throws Exception {
        VendegalkalmazasTest.portal();
        Activity main = VendegalkalmazasTest.indit();
        kiir(main);
        if (System.getProperty("email") != null) {
            VendegalkalmazasTest.belep(main, System.getProperty("email"), System.getProperty("jelszo", ""));
            // Waiting stops at either outcome: a queued activity start means success, and a
            // non-empty feedback_szoveg means refusal. var gives up silently after five seconds,
            // which leads to the failure branch.
            VendegalkalmazasTest.var(() -> shadowOf(main).peekNextStartedActivity() != null
                    || !VendegalkalmazasTest.szoveg(main, R.id.feedback_szoveg).isEmpty());
            if (shadowOf(main).peekNextStartedActivity() == null) {
                kiir(main);
                return;
            }
            Activity szemelyes = VendegalkalmazasTest.kovetkezo(main);
            VendegalkalmazasTest.var(() -> VendegalkalmazasTest.szoveg(szemelyes, R.id.feedback_szoveg2).startsWith("Rangod"));
            kiir(szemelyes);
        }
    }

    private static void kiir(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName() + " ==");
        kiir(a.getWindow().getDecorView());
    }

    private static void kiir(View v) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                kiir(((ViewGroup) v).getChildAt(i));
            }
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Subclasses such as AppCompatEditText print as EditText. An empty field prints its
            // hint in parentheses instead.
            System.out.println(v.getClass().getSimpleName().replace("AppCompat", "") + ": "
                    + (t.getText().length() == 0 && t.getHint() != null ? "(" + t.getHint() + ")" : t.getText()));
        }
    }
}
