/*
 * Login screen. A click on belepes reads the e-mail and password fields and runs a Belepes task.
 * Its background step asks alap_vendeg.php in belepes mode, and its main-thread step either opens
 * BeallitasActivity or puts the portal's message into feedback_szoveg. A successful answer is kept
 * in the static belepve and token fields, which other classes read through getbelepve and gettoken
 * without an instance. The second button opens KedvencList, and this class does no login check
 * before it.
 */
package com.example.vendegalkalmazas;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends AppCompatActivity {

    // The login state that BeallitasActivity copies into the "stored" preferences.
    private static int belepve = 0;
    /**
     * MainActivity only sets these two fields, on a successful login, and never clears them.
     */
    private static String token = "";

    private Belepes mBelepes = null;

    public static int getbelepve() {
        return belepve;
    }

    public static String gettoken() {
        return token;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.belepes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A fresh task is made per click because an AsyncTask can be executed only once.
                // The field text is read here on the main thread and passed in, instead of being
                // read from the background.
                mBelepes = new Belepes(((EditText) findViewById(R.id.email)).getText().toString(),
                        ((EditText) findViewById(R.id.jelszo)).getText().toString());
                mBelepes.execute((Void) null);
            }
        });

        findViewById(R.id.button_kedvenclist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                kedvenclistfunc();
            }
        });
    }

    /**
     * Uses the same flags as BeallitasActivity.vtrlistfunc, here for KedvencList.
     */
    public void kedvenclistfunc(){

        Intent kedvenclistintent = new Intent(this, KedvencList.class);
        kedvenclistintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // REORDER_TO_FRONT brings an existing KedvencList instance forward instead of stacking a
        // second one.
        kedvenclistintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        kedvenclistintent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(kedvenclistintent);

    }

    /**
     * Logs in with the e-mail and password. On hibakod 1 it keeps the token and opens the
     * personal page; any other answer shows the answer's "msg".
     */
    public class Belepes extends AsyncTask<Void, Void, Boolean> {

        private String msgm = "Váratlan hiba lépett fel";
        private final String mEmail;
        private final String mJelszo;

        Belepes(String email, String jelszo) {
            mEmail = email;
            mJelszo = jelszo;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                HttpHandler sh = new HttpHandler();
                String url = "https://guestportal.example/_ujmobilapp/alap_vendeg.php?mode=belepes&email="
                        + URLEncoder.encode(mEmail, "UTF-8") + "&jelszo=" + URLEncoder.encode(mJelszo, "UTF-8");
                JSONObject jsonObj = new JSONObject(sh.makeServiceCall(url));

                // optString gives "" for a missing hibakod, so only an explicit "1" counts as
                // success. If such an answer has no token, getString throws, the catch is taken
                // and the default message is shown.
                if (jsonObj.optString("hibakod").equals("1")) {
                    token = jsonObj.getString("token");
                    belepve = 1;
                    return true;
                }
                // A refusal without msg keeps the default text. The wrong-password reply
                // {"hibakod":"0","msg":"Hibás e-mail cím vagy jelszó"} shows that msg.
                msgm = jsonObj.optString("msg", msgm);

            } catch (final JSONException | UnsupportedEncodingException e) {
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean mSuccess) {

            if (mSuccess) {
                startActivity(new Intent(MainActivity.this, BeallitasActivity.class));
            } else {
                TextView feedbackSzoveg = findViewById(R.id.feedback_szoveg);
                feedbackSzoveg.setText(msgm);
            }
        }
    }
}
