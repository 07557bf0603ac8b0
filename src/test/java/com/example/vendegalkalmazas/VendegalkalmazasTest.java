/*
 * Robolectric tests that drive the real activities end to end against PortalStub over HTTP, plus
 * helpers that Inditas also calls. A test typically runs indit for the launcher activity and belep
 * to fill the login form and click. It then runs var to pump the main looper until a task's result
 * shows, and kovetkezo to turn the queued start intent into the next running activity. The login
 * result reaches later screens through MainActivity's static token.
 */
package com.example.vendegalkalmazas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class VendegalkalmazasTest {

    /** Starts the portal's stand-in once a JVM, unless vendegalkalmazas.portal already names one. */
    @BeforeClass
    public static void portal() throws Exception {
        if (System.getProperty("vendegalkalmazas.portal") == null) {
            // Port 0 lets the system pick a free port, and the server's bound address then gives
            // the real one. Once the property is set, a later call in the same JVM, such as the
            // one from Inditas, starts no second server.
            System.setProperty("vendegalkalmazas.portal", "http://127.0.0.1:" + PortalStub.start(0).getAddress().getPort());
        }
    }

    /** The activity that the manifest's launcher intent names, started. */
    static Activity indit() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Looking the class up through the manifest keeps this in step with whichever activity is
        // the launcher.
        String nev = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners exist on return.
        return Robolectric.buildActivity(Class.forName(nev).asSubclass(Activity.class), intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void var(BooleanSupplier kesz) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Each AsyncTask's onPostExecute is posted to the main looper, so it runs only when
            // idle() is called here, while the sleep gives the background HTTP call time. 500
            // rounds of 10 ms make the five seconds. On timeout the method just returns, and the
            // caller's assertion fails.
            shadowOf(Looper.getMainLooper()).idle();
            if (kesz.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Filling the fields and clicking belepes starts a Belepes task with these values. The result
     * arrives later, so callers follow with var or kovetkezo.
     */
    static void belep(Activity main, String email, String jelszo) {
        ((EditText) main.findViewById(R.id.email)).setText(email);
        ((EditText) main.findViewById(R.id.jelszo)).setText(jelszo);
        main.findViewById(R.id.belepes).performClick();
    }

    /** Waits for the activity that a started, then starts it as Android would. */
    static Activity kovetkezo(Activity a) throws Exception {
        var(() -> shadowOf(a).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, unlike the peek used while
        // waiting, so the next call sees only later starts.
        Intent intent = shadowOf(a).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static String szoveg(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in as anna and waits on the personal page for her rank. */
    private static Activity szemelyes() throws Exception {
        Activity main = indit();
        belep(main, "anna@example.com", "alma123");
        Activity beallitas = kovetkezo(main);
        var(() -> szoveg(beallitas, R.id.feedback_szoveg2).startsWith("Rangod"));
        return beallitas;
    }

    /**
     * Asks the portal directly for the guest's data. A reply containing rangja shows that the
     * token is still a live session.
     */
    private static String adatok(String token) {
        return new HttpHandler().makeServiceCall("https://guestportal.example/_ujmobilapp/alap_vendeg.php?mode=adatok&token=" + token);
    }

    @Test
    public void belepes() throws Exception {
        Activity main = indit();
        belep(main, "anna@example.com", "rossz");
        var(() -> !szoveg(main, R.id.feedback_szoveg).isEmpty());
        assertEquals("Hibás e-mail cím vagy jelszó", szoveg(main, R.id.feedback_szoveg));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        belep(main, "anna@example.com", "alma123");
        assertTrue(kovetkezo(main) instanceof BeallitasActivity);
        assertEquals(1, MainActivity.getbelepve());
        assertTrue(adatok(MainActivity.gettoken()).contains("rangja"));
    }

    @Test
    public void szemelyesOldal() throws Exception {
        Activity beallitas = szemelyes();
        assertEquals("Rangod: Törzsvendég", szoveg(beallitas, R.id.feedback_szoveg2));
        String token = MainActivity.gettoken();
        int[] gombok = {R.id.button_fullchat, R.id.button_szerkesztes, R.id.button_kedvencek};
        String[] cimek = {"https://guestportal.example/cimlap_szemelyes/?p_action=start_chat_p&usertoken=",
                "https://guestportal.example/cimlap_szemelyes/?usertoken=", "https://guestportal.example/kedvencek/?usertoken="};
        for (int i = 0; i < gombok.length; i++) {
            beallitas.findViewById(gombok[i]).performClick();
            // Each click's intent is popped right after the click, so each round checks only the
            // intent from its own button.
            Intent intent = shadowOf(beallitas).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(cimek[i] + token, intent.getDataString());
        }
        beallitas.findViewById(R.id.closebutton).performClick();
        assertTrue(beallitas.isFinishing());
    }

    @Test
    public void vtrLista() throws Exception {
        Activity beallitas = szemelyes();
        beallitas.findViewById(R.id.button_vtrlist).performClick();
        Activity vtr = kovetkezo(beallitas);
        assertTrue(vtr instanceof VtrList);
        var(() -> !szoveg(vtr, R.id.vtrlist_list).isEmpty());
        // The portal separates the entries with <br>, which the list renders as newlines.
        assertEquals("Asztalfoglalás péntek 19:00\nSzületésnapi torta rendelés", szoveg(vtr, R.id.vtrlist_list));

        vtr.findViewById(R.id.button_fullchat).performClick();
        assertEquals("https://guestportal.example/cimlap_szemelyes/?p_action=start_chat_p&usertoken=" + MainActivity.gettoken(),
                shadowOf(vtr).getNextStartedActivity().getDataString());
        assertTrue(vtr.isFinishing());

        beallitas.findViewById(R.id.button_vtrlist).performClick();
        Activity vtr2 = kovetkezo(beallitas);
        vtr2.findViewById(R.id.button_bezaras).performClick();
        assertTrue(vtr2.isFinishing());
    }

    @Test
    public void beallitasLista() throws Exception {
        Activity beallitas = szemelyes();
        beallitas.findViewById(R.id.button_beallitas).performClick();
        Activity lista = kovetkezo(beallitas);
        assertTrue(lista instanceof beallitasList);
        var(() -> !szoveg(lista, R.id.beallitaslist_list).isEmpty());
        assertEquals("Hírlevél: be\nNyelv: magyar", szoveg(lista, R.id.beallitaslist_list));
    }

    @Test
    public void kedvencLista() throws Exception {
        Activity main = indit();
        belep(main, "bela@example.com", "korte456");
        // Consumes the BeallitasActivity start that the login queued, so the next kovetkezo sees
        // KedvencList's.
        kovetkezo(main);
        main.findViewById(R.id.button_kedvenclist).performClick();
        Activity lista = kovetkezo(main);
        assertTrue(lista instanceof KedvencList);
        var(() -> !szoveg(lista, R.id.kedvenclist_list).isEmpty());
        assertEquals("Halászlé", szoveg(lista, R.id.kedvenclist_list));
        lista.findViewById(R.id.button_bezaras).performClick();
        assertTrue(lista.isFinishing());
    }

    @Test
    public void kilepes() throws Exception {
        Activity beallitas = szemelyes();
        String token = MainActivity.gettoken();
        beallitas.findViewById(R.id.kilepes).performClick();
        var(beallitas::isFinishing);
        assertTrue(beallitas.isFinishing());
        // After logout the old token must be refused, and the "stored" preferences must be left
        // empty.
        assertFalse(adatok(token).contains("rangja"));
        assertTrue(beallitas.getSharedPreferences("stored", Activity.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void httpHandler() {
        String portal = System.getProperty("vendegalkalmazas.portal");
        String hiba = "{\"version\":1,\"giveview\":\"true\",\"msg\":\"varatlan hiba tortent\",\"hibakod\":\"0\"}";
        assertEquals("{\"hibakod\":\"0\",\"msg\":\"Lej\\u00e1rt vagy ismeretlen munkamenet\"}\n",
                new HttpHandler().makeServiceCall(portal + "/_ujmobilapp/kilepes.php?token=nincs"));
        // A 404 from a path outside /_ujmobilapp/ and a failed connection to port 1 must both
        // yield the same fixed error JSON.
        assertEquals(hiba, new HttpHandler().makeServiceCall(portal + "/nincs"));
        assertEquals(hiba, new HttpHandler().makeServiceCall("http://127.0.0.1:1/"));
    }
}
