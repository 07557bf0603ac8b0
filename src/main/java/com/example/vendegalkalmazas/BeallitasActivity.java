/*
 * Copies the login flag and token from MainActivity's getters into the "stored" preferences and
 * reads the token back. It then starts Adatleker, which fetches the user's data in the background
 * and shows the "rangja" value in a TextView. Buttons open portal pages in an external browser
 * with the token as a query parameter, or start VtrList or beallitasList. The logout button runs
 * kilepesFunc, which calls the logout endpoint, then clears the preferences and finishes. The
 * fields usertoken and rangja are shared between the activity and its two inner AsyncTasks, and
 * both tasks reread the token from preferences.
 */
package com.example.vendegalkalmazas;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class BeallitasActivity extends AppCompatActivity {
    private String TAG = BeallitasActivity.class.getSimpleName();
    /**
     * Set in onCreate and overwritten on background threads by both tasks. The click handlers read
     * it when they build their URLs.
     */
    private String usertoken = "";
    /**
     * Filled on the background thread from the response's "rangja" field. Adatleker's
     * onPostExecute then reads it on the main thread.
     */
    private String rangja = "";

    private Integer hirdid = 0;
  
    private String csomagja="";
    private String haz="nem";
    private Integer rangszam=145;
    private String csomagnap="";
    private String hibakod="1";

    private Adatleker mAdatleker = null;
    private kilepesFunc mkilepesFunc = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = getApplicationContext().getSharedPreferences("stored", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("belepve", MainActivity.getbelepve());
        editor.putString("token", MainActivity.gettoken());

        // commit writes synchronously, so the getString just below sees the token stored here.
        editor.commit();


        usertoken = pref.getString("token", ""); // getting String

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The task is started before setContentView, but its onPostExecute is posted to the main
        // thread and cannot run until onCreate returns. By then the layout exists, so findViewById
        // in the task finds feedback_szoveg2.
        mAdatleker = new Adatleker();
        mAdatleker.execute((Void) null);


        setContentView(R.layout.activity_beallitas);


        // Placeholder text that stays until Adatleker's onPostExecute replaces it with the rank or
        // with the failure message.
        TextView feedbackSzoveg = findViewById(R.id.feedback_szoveg2);
        feedbackSzoveg.setText(Html.fromHtml("Adatok ellenőrzése...."), TextView.BufferType.SPANNABLE);




        findViewById(R.id.closebutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();

            }
        });

        findViewById(R.id.button_fullchat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the portal's chat page in an external browser. The token is whatever
                // usertoken holds at click time, which may already have been replaced by a task's
                // reread.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://guestportal.example/cimlap_szemelyes/?p_action=start_chat_p&usertoken="+usertoken));
                startActivity(browserIntent);

            }
        });
        findViewById(R.id.button_szerkesztes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://guestportal.example/cimlap_szemelyes/?usertoken="+usertoken));
                startActivity(browserIntent);
            }
        });



        findViewById(R.id.button_vtrlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                vtrlistfunc();
            }
        });
        findViewById(R.id.button_kedvencek).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://guestportal.example/kedvencek/?usertoken="+usertoken));
                startActivity(browserIntent);
            }
        });

        findViewById(R.id.button_vtrlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                vtrlistfunc();
            }
        });

        findViewById(R.id.button_beallitas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                beallitaslistfunc();
            }
        });

        Button mkilepes = findViewById(R.id.kilepes);
        mkilepes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new task is made on each click because an AsyncTask instance can be executed
                // only once; a second execute throws IllegalStateException.
                mkilepesFunc = new kilepesFunc();
                mkilepesFunc.execute((Void) null);

            }
        });

        if (!rangja.isEmpty()) {
            feedbackSzoveg.setText(rangja);
        }
    }

    /**
     * Starts VtrList. REORDER_TO_FRONT brings an existing VtrList in the task forward instead of
     * stacking another one.
     */
    public void vtrlistfunc(){

        Intent vtrlistintent = new Intent(this, VtrList.class);
        vtrlistintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        vtrlistintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        vtrlistintent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(vtrlistintent);

    }

    /**
     * Same launch pattern as vtrlistfunc, for beallitasList.
     */
    public void beallitaslistfunc(){

        Intent beallitaslistintent = new Intent(this, beallitasList.class);
        beallitaslistintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        beallitaslistintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        beallitaslistintent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(beallitaslistintent);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled, and its result only ends the method. Other codes do
        // nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The result is not acted upon.
                }
                return;
            }
        }
    }


    /**
     * Fetches the user's data for this screen. A true result means "rangja" was read from the
     * response and can be displayed.
     */
    public class Adatleker extends AsyncTask<Void, Void, Boolean> {


        private String msgm="Váratlan hiba lépett fel";
        private String mTelefon;
        private String TAG = BeallitasActivity.class.getSimpleName();

        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        protected Boolean doInBackground(Void... params) {

            SharedPreferences pref = getApplicationContext().getSharedPreferences("stored", MODE_PRIVATE);
            // When no token is stored, "qqq" is sent and also left in the outer usertoken that the
            // button handlers read.
            usertoken = pref.getString("token", "qqq"); // getting String
            getWindow().makeActive();

            HttpHandler sh = new HttpHandler();
            String url = "https://guestportal.example/_ujmobilapp/alap_vendeg.php?mode=adatok&token="+usertoken;
            String jsonStr = sh.makeServiceCall(url);

            // makeServiceCall as shown returns either the body or its fallback JSON, so this check
            // does not change the outcome here.
            if (jsonStr != null) {
                try {
                    // A failed request yields HttpHandler's fallback JSON, which has no "rangja".
                    // getString then throws, and the task reports failure.
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    rangja = jsonObj.getString("rangja");

                } catch (final JSONException e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean mSuccess) {


            // Both branches use the flags form of Html.fromHtml on API 24 (N) and later, and the
            // one-argument form on older versions.
            if (mSuccess) {
          

                TextView feedbackSzoveg = findViewById(R.id.feedback_szoveg2);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // rangja is placed inside HTML, so any markup in the server's value is
                    // rendered rather than shown literally.
                    feedbackSzoveg.setText(Html.fromHtml("Rangod: " + rangja, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                }
                else{
                    feedbackSzoveg.setText(Html.fromHtml("Rangod: " + rangja), TextView.BufferType.SPANNABLE);
                }

            } else {
                // On failure the text becomes a bold red message, replacing the placeholder.
                TextView feedbackSzoveg = findViewById(R.id.feedback_szoveg2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    feedbackSzoveg.setText(Html.fromHtml("<strong><font color='red'>az adatok betöltése sikertelen</font></strong>", Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
                }
                else{
                    feedbackSzoveg.setText(Html.fromHtml("<strong><font color='red'>az adatok betöltése sikertelen</font></strong>"), TextView.BufferType.SPANNABLE);
                }
            }

        }
    }


    /**
     * Logs out on the portal, then wipes the stored login data and closes the screen.
     */
    public class kilepesFunc extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Void... params) {

            SharedPreferences pref = getApplicationContext().getSharedPreferences("stored", MODE_PRIVATE);
            // The token is reread with an empty default, so with no stored token the request is
            // sent with an empty token parameter.
            usertoken = pref.getString("token", "");

            HttpHandler sh = new HttpHandler();
            String url = "https://guestportal.example/_ujmobilapp/kilepes.php?token="+usertoken;
            String jsonStr = sh.makeServiceCall(url);

            if (jsonStr != null) {
                try {
                    // The parsed object is not used, and a parse error is caught and dropped, so
                    // the response never affects the result.
                    JSONObject jsonObj = new JSONObject(jsonStr);

                } catch (final JSONException e) {
                }
            }
            // Always true, so onPostExecute clears the preferences even when the request failed
            // and HttpHandler returned its fallback.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean mSuccess) {

            if(mSuccess){
                SharedPreferences pref = getApplicationContext().getSharedPreferences("stored", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // clear removes every key in "stored", including "belepve" and "token" written in
                // onCreate. commit finishes the write before finish closes the activity.
                editor.clear(); editor.commit();
                finish();}

        }

    }
}
