/*
 * Opens the reading screens under Robolectric, either directly or by walking from the MainActivity
 * menu through a list to the detail of its first row. It checks the texts read from the bundled
 * assets in each locale. The share tests check the JPEG written under sdv.wepray in external
 * storage, the package the chooser is pinned to, and the toasts, with the storage permission
 * granted or refused. The default Locale is restored after each test because several tests pick
 * their language by changing it.
 */
package com.pelsatec.wepray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsatec.wepray.data.Aforismi;
import com.pelsatec.wepray.data.Preghiere;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Psalms, the aphorism of the day, prayers, and the share of a text as a picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void ripristinaLocale() {
        Locale.setDefault(locale);
    }

    /** Opens the menu entry, taps the list's first row and returns the screen it opens. */
    private static Activity apriPrimo(int voce) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SDVApplication) main.getApplication()).setMostraPubblicita(false);
        main.findViewById(voce).performClick();
        // Robolectric records started intents without launching them, so avvia builds each screen
        // from the recorded intent, extras included.
        Activity lista = avvia(shadowOf(main).getNextStartedActivity());
        ListView listView = lista.findViewById(R.id.listview_preghiere);
        // Clicks row 0 as a user would, which makes the list start its detail screen.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        return avvia(shadowOf(lista).getNextStartedActivity());
    }

    private static Activity avvia(Intent intent) throws Exception {
        // The class name in the intent's component decides which Activity to build.
        Class<? extends Activity> schermata = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(schermata, intent).setup().get();
    }

    @Test
    public void psalmOpensWithItsTitleAndText() throws Exception {
        Activity salmo = apriPrimo(R.id.salmi);
        // The first psalm in the English asset.
        assertEquals("Psalm 23", ((TextView) salmo.findViewById(R.id.titolo_salmo)).getText().toString());
        assertTrue(((TextView) salmo.findViewById(R.id.testo_salmo)).getText().toString().startsWith("The LORD is my shepherd"));
    }

    @Test
    public void italianLocaleListsTheItalianPsalms() {
        Locale.setDefault(Locale.ITALIAN);
        SalmiActivity salmi = Robolectric.buildActivity(SalmiActivity.class).setup().get();
        ListView listView = salmi.findViewById(R.id.listview_preghiere);
        View riga = listView.getAdapter().getView(1, null, listView);
        assertEquals("Salmo 100", ((TextView) riga.findViewById(R.id.titolo)).getText().toString());
    }

    @Test
    public void prayerOpensWithItsTitleAndText() throws Exception {
        Activity preghiera = apriPrimo(R.id.preghiere_varie);
        assertEquals("Our Father", ((TextView) preghiera.findViewById(R.id.titolo_preghiera)).getText().toString());
        assertTrue(((TextView) preghiera.findViewById(R.id.testo_preghiera)).getText().toString().endsWith("deliver us from evil. Amen."));
    }

    @Test
    public void italianPrayersKeepTheirAccentsAcrossTheOneKibReads() {
        Locale.setDefault(Locale.ITALIAN);
        // The "é" of "perché" in Atto di carità takes bytes 2047 and 2048 of preghiere_varie_it.json.
        ListView listView = Robolectric.buildActivity(PreghiereVarieActivity.class).setup().get().findViewById(R.id.listview_preghiere);
        // All nine Italian prayers load, so no failed parse cut the list short.
        assertEquals(9, listView.getAdapter().getCount());
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Preghiere preghiera = (Preghiere) listView.getAdapter().getItem(i);
            assertFalse(preghiera.getTitolo() + preghiera.getTesto(), (preghiera.getTitolo() + preghiera.getTesto()).contains("\uFFFD"));
        }
    }

    @Test
    public void aphorismOfTheDayIsTodaysEntry() {
        Locale.setDefault(new Locale("es"));
        AforismiActivity aforismi = Robolectric.buildActivity(AforismiActivity.class).setup().get();
        // The screen shows the entry at index DAY_OF_YEAR - 1, so day 1 of the year shows the
        // first entry.
        String atteso = aforismi.leggiAforismi().get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1).getTesto();
        assertEquals(atteso, ((TextView) aforismi.findViewById(R.id.testo)).getText().toString());
    }

    @Test
    public void everyAphorismFileHasAnEntryForEachDayInItsLanguage() {
        Locale[] lingue = {Locale.ENGLISH, Locale.ITALIAN, new Locale("es")};
        String[] primi = {"Begin each day with a prayer.", "Inizia ogni giorno con una preghiera.", "Empieza cada día con una oración."};
        for (int i = 0; i < lingue.length; i++) {
            Locale.setDefault(lingue[i]);
            // create() alone is enough to call leggiAforismi, since no view is checked here.
            AforismiActivity aforismi = Robolectric.buildActivity(AforismiActivity.class).create().get();
            Set<Integer> giorni = new HashSet<>();
            for (Aforismi aforisma : aforismi.leggiAforismi()) {
                giorni.add(aforisma.getId());
            }
            // Day 366 has to exist as well, so a leap year's last day has an entry.
            for (int giorno = 1; giorno <= 366; giorno++) {
                assertTrue(lingue[i] + " " + giorno, giorni.contains(giorno));
            }
            // Day 1 in each language is that file's own first aphorism, which also shows the right
            // file was chosen.
            assertEquals(primi[i], aforismi.leggiAforismaDelGiorno(1).getTesto());
        }
    }

    private static File cartella(String nome) {
        return new File(Environment.getExternalStorageDirectory(), "sdv.wepray/" + nome);
    }

    /** The picture a share wrote: in that folder, named by the minute, not empty. */
    private static void verificaCondiviso(File file, String nome) {
        assertEquals(cartella(nome), file.getParentFile());
        // The name is sharewepray_, eight digits, an underscore and four digits, then .jpg. The
        // length check rules out an empty file.
        assertTrue(file.getName(), file.getName().matches("sharewepray_\\d{8}_\\d{4}\\.jpg"));
        assertTrue(file.length() > 0);
    }

    @Test
    public void shareWritesThePictureAndPinsTheChooserToFacebookOrSaysItIsMissing() {
        // With the write permission granted, the share writes the picture without asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AforismiActivity aforismi = Robolectric.buildActivity(AforismiActivity.class).setup().get();
        ImageView share = aforismi.findViewById(R.id.share);
        share.performClick();
        // No app is registered for the package the share targets, so it toasts no_facebook, and
        // the icon ends back at icon_share.
        assertEquals(aforismi.getString(R.string.no_facebook), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_share, shadowOf(share.getDrawable()).getCreatedFromResId());

        // Registers a resolver in the target package for image/jpeg sends, so the next share
        // starts a chooser pinned to that package.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"), facebook);
        share.performClick();

        Intent chooser = shadowOf(aforismi).getNextStartedActivity();
        Intent condivisione = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", condivisione.getPackage());
        // The stream extra is a file uri whose path lies in shareimgaforismi.
        verificaCondiviso(new File(((android.net.Uri) condivisione.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()), "shareimgaforismi");
    }

    @Test
    public void prayerShareWritesToItsOwnFolder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity preghiera = apriPrimo(R.id.preghiere_varie);
        ImageView share = preghiera.findViewById(R.id.share);
        share.performClick();

        // A prayer's share goes to shareimgpreghierevarie. Taking listFiles()[0] assumes this
        // share wrote a file there.
        verificaCondiviso(cartella("shareimgpreghierevarie").listFiles()[0], "shareimgpreghierevarie");
        assertEquals(preghiera.getString(R.string.no_facebook), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_share, shadowOf(share.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareWithThePermissionDeniedWritesNothing() {
        AforismiActivity aforismi = Robolectric.buildActivity(AforismiActivity.class).setup().get();
        aforismi.findViewById(R.id.share).performClick();
        // Answers the storage request with a denial.
        aforismi.onRequestPermissionsResult(shadowOf(aforismi).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // The folder itself was never created, so a denial stops the share before any file work.
        assertFalse(cartella("shareimgaforismi").exists());
    }
}
