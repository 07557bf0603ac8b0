/*
 * Loads a list as an HTML fragment from the portal's vtrlist endpoint in a background task and
 * renders it into a TextView. The token read in onCreate drives the chat button, which opens the
 * portal chat in a browser and closes this screen. The other button only closes the screen.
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

public class VtrList extends AppCompatActivity {

    /**
     * Read once in onCreate and used only by the chat button. The task uses its own local copy.
     */
    private String usertoken = "";
    /**
     * HTML fragment taken from the response's "vtradatok" field on the background thread and
     * rendered in onPostExecute.
     */
    private String vtradatok = "";
    private VtrAdatleker mVtrAdatleker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences pref = getApplicationContext().getSharedPreferences("stored", MODE_PRIVATE);
        usertoken = pref.getString("token", ""); // getting String

        super.onCreate(savedInstanceState);

        setContentView(R.layout.vtrlist);

        mVtrAdatleker = new VtrAdatleker();
        // onPostExecute runs on the main thread only after onCreate returns, so vtrlist_list
        // already exists when the task writes to it.
        mVtrAdatleker.execute((Void) null);

        findViewById(R.id.button_fullchat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://guestportal.example/cimlap_szemelyes/?p_action=start_chat_p&usertoken="+usertoken));
                startActivity(browserIntent);
                // Closes this screen as soon as the browser intent is started.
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
     * Fetches the vtrlist content. The result is true once "vtradatok" has been read.
     */
    public class VtrAdatleker extends AsyncTask<Void, Void, Boolean> {


        private String msgm="Váratlan hiba lépett fel";
        private String mTelefon;
        private String TAG = BeallitasActivity.class.getSimpleName();

        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        protected Boolean doInBackground(Void... params) {

            SharedPreferences pref = getApplicationContext().getSharedPreferences("stored", MODE_PRIVATE);
            // "qqq" is sent when no token is stored. The outer usertoken, which the chat button
            // reads, is left as onCreate set it.
            String usertoken = pref.getString("token", "qqq"); // getting String
            getWindow().makeActive();


            HttpHandler sh = new HttpHandler();
            String url = "https://guestportal.example/_ujmobilapp/vtrlist_vendeg.php?&token="+usertoken;

            // Never null as shown: on failure it returns HttpHandler's fallback JSON, which the
            // getString below rejects.
            String jsonStr = sh.makeServiceCall(url);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // HttpHandler's fallback JSON has no "vtradatok". getString then throws, and
                    // the task reports failure.
                    vtradatok = jsonObj.getString("vtradatok");


                } catch (final JSONException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean mSuccess) {

            // The success path picks the fromHtml overload by API level: the flags form on API 24
            // (N) and later, the one-argument form before.
            if(mSuccess){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    TextView listaSzoveg = findViewById(R.id.vtrlist_list);
                    // The server string is treated as HTML, so its tags format the list.
                    listaSzoveg.setText(Html.fromHtml(vtradatok, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                }
                else{
                    TextView listaSzoveg = findViewById(R.id.vtrlist_list);
                    listaSzoveg.setText(Html.fromHtml(vtradatok), TextView.BufferType.SPANNABLE);
                }

            } else {
                TextView listaSzoveg = findViewById(R.id.vtrlist_list);
                // The failure message always uses the one-argument fromHtml, whatever the API
                // level.
                listaSzoveg.setText(Html.fromHtml("<strong><font color='red'>az adatok betöltése sikertelen</font></strong>"), TextView.BufferType.SPANNABLE);
            }


        }
    }
}
