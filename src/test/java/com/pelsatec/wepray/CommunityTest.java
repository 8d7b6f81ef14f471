/*
 * Runs PreghiereCommunityActivity under Robolectric against a local PrayersServer, whose URL goes
 * into the wepray.api.post system property before each test. The tests seed posts by sending
 * action-1 JSON through server.rispondi. They then open the screen and pump the main looper until
 * the latest dialog stops showing. After each test the server stops, the property is cleared and
 * the default Locale is restored, so no test's server or language leaks into the next one.
 */
package com.pelsatec.wepray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsatec.wepray.data.PreghiereCommunity;
import com.pelsatec.wepray.data.Utente;
import com.pelsatec.wepray.db.DbClass;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prayers.PrayersServer;

/**
 * The community list, writing a prayer, the terms and the report, against the stand-in prayers
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

    /**
     * Saved when the test object is built, so fermaServer can restore whatever default the run
     * began with. Several tests change it to choose a language.
     */
    private final Locale locale = Locale.getDefault();
    private PrayersServer server;

    @Before
    public void avviaServer() throws Exception {
        server = new PrayersServer();
        // The screen's requests follow this property, as serverErrorShowsNothing shows by pointing
        // it at another server.
        System.setProperty("wepray.api.post", server.getUrl());
    }

    @After
    public void fermaServer() {
        server.stop();
        System.clearProperty("wepray.api.post");
        Locale.setDefault(locale);
    }

    /**
     * Adds quante posts named N1 to Nquante with the text Prayer i, sent in that order, so the
     * highest i is the newest. lingua is sent exactly as given. The first test shows that a post
     * under "1" doesn't appear in the list shown in the default locale.
     */
    private void semina(int quante, String lingua) {
        for (int i = 1; i <= quante; i++) {
            server.rispondi("{\"action\":\"1\",\"nome\":\"N" + i + "\",\"img\":\"\",\"data\":\"01 Jan 2026\",\"post\":\"Prayer " + i + "\",\"lingua\":\"" + lingua + "\"}");
        }
    }

    /**
     * Changes row 0 through DbClass, as saving the profile would, so the next screen that is
     * opened sees this name and picture.
     */
    private static void salvaNome(String nome, byte[] img) {
        DbClass db = new DbClass(RuntimeEnvironment.getApplication());
        Utente utente = db.getUtente();
        utente.setNome(nome);
        utente.setImg(img);
        db.updateUtente(utente);
    }

    /** Starts the screen and waits for the answer to the request it makes. */
    private static PreghiereCommunityActivity apri() throws Exception {
        PreghiereCommunityActivity community = Robolectric.buildActivity(PreghiereCommunityActivity.class).setup().get();
        attendiRisposta();
        return community;
    }

    private static void attendiRisposta() throws Exception {
        // Polls every 20 ms for up to 10 seconds. idle() runs whatever the answer posted to the
        // main looper, and the loop ends once the latest dialog is dismissed. The time check comes
        // before each sleep, so a hung request fails with the message rather than blocking.
        for (long fine = System.currentTimeMillis() + 10000; ShadowDialog.getLatestDialog().isShowing(); Thread.sleep(20)) {
            assertTrue("no answer from the server", System.currentTimeMillis() < fine);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String testo(View riga, int id) {
        return ((TextView) riga.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsFifteenAndTheFooterLoadsTheRest() throws Exception {
        semina(17, "0");
        semina(1, "1");
        PreghiereCommunityActivity community = apri();
        ListView lista = community.findViewById(R.id.listview_preghiere);
        // The first page holds 15 posts plus one footer row. The footer stays because 17
        // language-0 posts exist, and the language-1 post is not among them.
        assertEquals(15, lista.getCount() - lista.getFooterViewsCount());
        assertEquals(1, lista.getFooterViewsCount());
        View riga = lista.getAdapter().getView(0, null, lista);
        // Row 0 is the newest post, N17. Its empty img string falls back to icon_user.
        assertEquals("N17", testo(riga, R.id.nome_utente));
        assertEquals("01 Jan 2026", testo(riga, R.id.data));
        assertEquals("Prayer 17", testo(riga, R.id.preghiera));
        assertEquals(R.drawable.icon_user, shadowOf(((ImageView) riga.findViewById(R.id.img_utente)).getDrawable()).getCreatedFromResId());

        // Position 15 is the footer, just after the 15 rows. Clicking it fetches the rest, and
        // once all 17 are loaded the footer is removed.
        lista.getAdapter().getView(15, null, lista).performClick();
        attendiRisposta();
        assertEquals(17, lista.getCount());
        assertEquals(0, lista.getFooterViewsCount());
        assertEquals("N1", testo(lista.getAdapter().getView(16, null, lista), R.id.nome_utente));
    }

    @Test
    public void emptyListNoNetworkAndRequestErrorsEachTellTheUser() throws Exception {
        apri();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lista_vuota), ShadowToast.getTextOfLatestToast());

        // With the server stopped, the next request fails to connect, and the exception's name
        // ends up in the toast.
        server.stop();
        apri();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen toasts no_connessione without showing the waiting
        // dialog, so this open skips apri().
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(PreghiereCommunityActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_connessione), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorShowsNothing() throws Exception {
        // A second server on loopback, on a port the system picks (port 0), answers every request
        // with status 200 and {"errore":-1}.
        HttpServer errore = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        errore.createContext("/", scambio -> {
            byte[] risposta = "{\"errore\":-1}".getBytes("UTF-8");
            scambio.sendResponseHeaders(200, risposta.length);
            scambio.getResponseBody().write(risposta);
            scambio.close();
        });
        errore.start();
        System.setProperty("wepray.api.post", "http://127.0.0.1:" + errore.getAddress().getPort() + "/");
        try {
            ListView lista = apri().findViewById(R.id.listview_preghiere);
            // An error answer leaves the list empty and shows no toast at all, unlike the
            // empty-list and connection-failure cases.
            assertEquals(0, lista.getCount());
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            errore.stop(0);
        }
    }

    @Test
    public void writingWithoutANameSendsTheUserBack() throws Exception {
        PreghiereCommunityActivity community = apri();
        // With no name saved in DbClass, tapping scrivi toasts utente_non_esiste and finishes the
        // screen.
        community.findViewById(R.id.scrivi).performClick();
        assertEquals(community.getString(R.string.utente_non_esiste), ShadowToast.getTextOfLatestToast());
        assertTrue(community.isFinishing());
    }

    @Test
    public void termsComeFirstThenTheNewPrayerGoesOnTopWithTheServersId() throws Exception {
        semina(3, "0");
        byte[] foto = new byte[100]; // Base64 of more than 57 bytes spans lines
        // A nonzero last byte makes assertArrayEquals fail if the picture comes back cut short.
        foto[99] = 7;
        salvaNome("Anna", foto);
        PreghiereCommunityActivity community = apri();
        community.findViewById(R.id.scrivi).performClick();
        // The terms haven't been seen yet, so scrivi shows the terms dialog first. Its ok button
        // then opens the writing dialog.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertNotNull(terms.findViewById(R.id.terms));
        terms.findViewById(R.id.ok).performClick();
        Dialog scrivi = ShadowDialog.getLatestDialog();
        ((EditText) scrivi.findViewById(R.id.edit_preghiera)).setText(" Lord,\nbless <us> ");
        scrivi.findViewById(R.id.invia).performClick();
        attendiRisposta();

        // Checks both the screen that sent the post and a fresh one that reloads from the server.
        // After 3 seeded posts the new one gets id 4 from the server and sits at row 0 in both.
        for (PreghiereCommunityActivity schermata : new PreghiereCommunityActivity[]{community, apri()}) {
            ListView lista = schermata.findViewById(R.id.listview_preghiere);
            PreghiereCommunity nuova = (PreghiereCommunity) lista.getAdapter().getItem(0);
            assertEquals(4, nuova.getIdPreghiera());
            assertEquals("Anna", nuova.getNome());
            assertArrayEquals(foto, nuova.getImg());
            assertEquals("Lord,\nbless <us>", nuova.getPreghiera());
        }
    }

    @Test
    public void tooLongNameOrBlankTextSendsNothing() throws Exception {
        PreghiereCommunityActivity community = apri();
        // Marks the terms as seen, so scrivi goes straight to the writing dialog. The later
        // screens show that the flag outlasts this activity.
        community.setTermsSeen(true);
        salvaNome("Anna", null);
        community = apri();
        community.findViewById(R.id.scrivi).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.invia).performClick();
        // With no text, invia closes the dialog. The last assertion confirms that nothing was
        // posted.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // This name is 22 characters, over the 20 allowed, so sending toasts nome_max instead of
        // posting.
        salvaNome("Anna Maria Benedetta R", null);
        community = apri();
        community.findViewById(R.id.scrivi).performClick();
        Dialog scrivi = ShadowDialog.getLatestDialog();
        ((EditText) scrivi.findViewById(R.id.edit_preghiera)).setText("Amen");
        scrivi.findViewById(R.id.invia).performClick();
        assertEquals(community.getString(R.string.nome_max), ShadowToast.getTextOfLatestToast());
        // Asking the server for posts after id 0 in language 0 returns {}, so neither attempt
        // stored anything.
        assertEquals("{}", server.rispondi("{\"action\":\"2\",\"lastid\":0,\"lingua\":\"0\"}"));
    }

    @Test
    public void gotItTogglesTheStoredFlagAndItsIcon() throws Exception {
        PreghiereCommunityActivity community = apri();
        // info_terms opens the same terms dialog without going on to writing.
        community.findViewById(R.id.info_terms).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        ImageView icona = terms.findViewById(R.id.img_gotit);
        assertEquals(R.drawable.icon_noseen, shadowOf(icona.getDrawable()).getCreatedFromResId());
        // Each tap on layout_gotit flips isTermsSeen and swaps the icon between icon_seen and
        // icon_noseen.
        terms.findViewById(R.id.layout_gotit).performClick();
        assertTrue(community.isTermsSeen());
        assertEquals(R.drawable.icon_seen, shadowOf(icona.getDrawable()).getCreatedFromResId());
        terms.findViewById(R.id.layout_gotit).performClick();
        assertFalse(community.isTermsSeen());
        assertEquals(R.drawable.icon_noseen, shadowOf(icona.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void reportMailsWithTheSubjectOfTheLanguage() throws Exception {
        Locale.setDefault(Locale.ITALIAN);
        PreghiereCommunityActivity community = apri();
        community.findViewById(R.id.report).performClick();
        // The report starts a chooser, and the mail intent travels inside it as EXTRA_INTENT.
        Intent mail = shadowOf(community).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Segnala post", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(community.getString(R.string.mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // French has no subject of its own and gets the English one. The locale is read again at
        // each tap, not once when the screen is created.
        Locale.setDefault(Locale.FRENCH);
        community.findViewById(R.id.report).performClick();
        mail = shadowOf(community).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Report content", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // With checkActivities(true), Robolectric makes starting an intent that nothing resolves
        // throw, and the screen answers with the "No client mail" toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        community.findViewById(R.id.report).performClick();
        assertEquals("No client mail", ShadowToast.getTextOfLatestToast());
    }
}
