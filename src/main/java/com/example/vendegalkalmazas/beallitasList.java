/*
 * Shows the guest's settings. onCreate reads the saved token and at once starts a
 * BeallitasAdatleker task, which fetches beallitaslist.php and renders the returned HTML into
 * beallitaslist_list when it finishes. The chat button opens the portal's chat page in a browser
 * with the same token and closes this screen, and bezaras only closes it.
 */
package com.example.vendegalkalmazas;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class beallitasList extends AppCompatActivity {

    /**
     * Set in onCreate with default "", so without a saved login the chat link ends in an empty
     * usertoken.
     */
    private String usertoken = "";
    /**
     * Written by the task's background step and read by its main-thread step. It stays "" when the
     * portal gives no reply.
     */
    private String beallitasadatok = "";
    private BeallitasAdatleker mBeallitasAdatleker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences pref = getApplicationContext().getSharedPreferences("stored", MODE_PRIVATE);
        usertoken = pref.getString("token", ""); // getting String

        super.onCreate(savedInstanceState);

        setContentView(R.layout.beallitaslist);

        mBeallitasAdatleker = new BeallitasAdatleker();
        mBeallitasAdatleker.execute((Void) null);

        findViewById(R.id.button_fullchat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://guestportal.example/cimlap_szemelyes/?p_action=start_chat_p&usertoken="+usertoken));
                startActivity(browserIntent);
                finish();

            }
        });

        findViewById(R.id.button_bezaras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();

            }
        });
    }

    /**
     * Fetches the settings as an HTML fragment under "beallitasadatok" and shows it in
     * beallitaslist_list.
     */
    public class BeallitasAdatleker extends AsyncTask<Void, Void, Boolean> {

        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        protected Boolean doInBackground(Void... params) {

            SharedPreferences pref = getApplicationContext().getSharedPreferences("stored", MODE_PRIVATE);
            // This local shadows the field and falls back to "qqq" rather than "" when no token is
            // saved.
            String usertoken = pref.getString("token", "qqq"); // getting String
            getWindow().makeActive();

            HttpHandler sh = new HttpHandler();
            String url = "https://guestportal.example/_ujmobilapp/beallitaslist.php?&token="+usertoken;

            String jsonStr = sh.makeServiceCall(url);

            // A null reply is not treated as failure: the task still returns true and the list
            // shows the empty beallitasadatok. A reply lacking beallitasadatok throws and takes
            // the false branch with the red error text.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    beallitasadatok = jsonObj.getString("beallitasadatok");

                } catch (final JSONException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean mSuccess) {

            if(mSuccess){
                // The mode-flag form of Html.fromHtml exists only from API 24; older devices use
                // the one-argument form. Either way a <br> becomes a line break, so "Hírlevél:
                // be<br>Nyelv: magyar" shows as two lines.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    TextView listaSzoveg = findViewById(R.id.beallitaslist_list);
                    listaSzoveg.setText(Html.fromHtml(beallitasadatok, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                }
                else{
                    TextView listaSzoveg = findViewById(R.id.beallitaslist_list);
                    listaSzoveg.setText(Html.fromHtml(beallitasadatok), TextView.BufferType.SPANNABLE);
                }

            } else {
                TextView listaSzoveg = findViewById(R.id.beallitaslist_list);
                listaSzoveg.setText(Html.fromHtml("<strong><font color='red'>az adatok betöltése sikertelen</font></strong>"), TextView.BufferType.SPANNABLE);
            }

        }
    }
}
