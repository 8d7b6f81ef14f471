/*
 * Runs MainActivity under Robolectric and checks its effects through the shared SDVApplication,
 * the main Looper, the dialogs, the toasts and the intents it starts. It then exercises
 * PermissionManager and DbClass directly. Each test builds a fresh MainActivity through start()
 * and reaches dialogs as the latest one ShadowDialog saw. The menu test depends on the order of
 * steps: the first tap uses up the ad, and the screen opens only after the looper idles.
 */
package com.pelsatec.wepray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsatec.wepray.data.Utente;
import com.pelsatec.wepray.db.DbClass;
import com.pelsatec.wepray.permission.PermissionManager;
import com.pelsatec.wepray.permission.PermissionRequestRunnable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, menu, info dialog, profile and its picture, through SDVApplication and MainActivity;
 * then the rules they rest on, PermissionManager and DbClass.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The same Application object that MainActivity runs in, so its flag and its ad show what the
     * screens did.
     */
    private final SDVApplication app = (SDVApplication) RuntimeEnvironment.getApplication();

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startBuildsTheAppAndShowsTheMenuInTheTitleFont() {
        MainActivity main = start();
        assertTrue(app.isMostraPubblicita());
        // The ad load that SDVApplication.onCreate started has finished by the time setup()
        // returns.
        assertTrue(app.getInterstitialAds().isLoaded());
        TextView salmi = main.findViewById(R.id.salmi_text);
        assertEquals("Psalms", salmi.getText().toString());
        assertEquals(app.getFontTitle(), salmi.getTypeface());
    }

    @Test
    public void menuShowsTheAdOnceThenOpensEachScreenAtOnce() {
        MainActivity main = start();
        // The first tap shows the ad and clears mostraPubblicita. No screen starts until queued
        // main-thread work runs.
        main.findViewById(R.id.salmi).performClick();
        assertFalse(app.isMostraPubblicita());
        assertNull(shadowOf(main).getNextStartedActivity());
        idle(); // the viewer closes the ad
        assertEquals(SalmiActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The flag is now false, so each entry starts its screen on the same tap. The two arrays
        // pair up by index.
        int[] voci = {R.id.salmi, R.id.aforismi, R.id.preghiere_varie, R.id.preghiere_community};
        Class<?>[] schermate = {SalmiActivity.class, AforismiActivity.class, PreghiereVarieActivity.class, PreghiereCommunityActivity.class};
        for (int i = 0; i < voci.length; i++) {
            main.findViewById(voci[i]).performClick();
            assertEquals(schermate[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void infoDialogShowsVersionAndMailsAssistance() {
        MainActivity main = start();
        main.findViewById(R.id.info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // The app_version text holds the name and the version on two lines.
        assertEquals("WePray\nVersion: 1.6", ((TextView) info.findViewById(R.id.app_version)).getText().toString());

        // With checkActivities(true) nothing resolves the mail intent, so assistance shows the
        // fallback toast instead of starting anything.
        shadowOf(app).checkActivities(true);
        info.findViewById(R.id.assistance).performClick();
        assertEquals("No client mail", ShadowToast.getTextOfLatestToast());

        // With the check off, the chooser starts, and the mail intent inside it carries the
        // address from R.string.mail and the subject Help.
        shadowOf(app).checkActivities(false);
        info.findViewById(R.id.assistance).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.mail), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Help", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void profileSavesTheTrimmedNameCappedAt20AndShowsItAfterRestart() {
        Dialog profilo = apriProfilo(start());
        ImageView img = profilo.findViewById(R.id.img_profilo);
        assertEquals(R.drawable.icon_user, shadowOf(img.getDrawable()).getCreatedFromResId());
        EditText nome = profilo.findViewById(R.id.nome_profilo);
        // The field caps input at 20 characters, spaces included. The two leading spaces use up
        // two of them, leaving "  Anna Maria Benedet".
        nome.setText("  Anna Maria Benedetta Rossi");
        assertEquals("  Anna Maria Benedet", nome.getText().toString());
        // The text is trimmed on save, so "  Anna  " is stored as Anna.
        nome.setText("  Anna  ");
        profilo.findViewById(R.id.salva).performClick();

        assertEquals("Anna", new DbClass(app).getUtente().getNome());
        // A new MainActivity reads the saved name back from DbClass into the profile field.
        EditText dopo = apriProfilo(start()).findViewById(R.id.nome_profilo);
        assertEquals("Anna", dopo.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPictureIsScaledTo256WideShownAndSaved() {
        MainActivity main = start();
        Dialog profilo = apriProfilo(main);
        // The permission is granted in advance, so tapping the picture goes straight to the
        // chooser.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profilo.findViewById(R.id.img_profilo).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Robolectric's MediaStore hands back a 100 x 100 picture for any uri.
        Uri uri = Uri.parse("content://media/external/images/1");
        // Delivers the pick as the chooser's result. The square 100 x 100 picture is scaled up to
        // 256 wide, and so also 256 high.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        profilo.findViewById(R.id.salva).performClick();

        Bitmap salvata = new DbClass(app).getUtente().getBitmap();
        assertEquals(256, salvata.getWidth());
        assertEquals(256, salvata.getHeight());
        ImageView img = profilo.findViewById(R.id.img_profilo);
        // The profile view shows the scaled bitmap too, not only the saved bytes.
        assertEquals(256, img.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void deniedPictureGivesTheToastAndNoChooser() {
        MainActivity main = start();
        Dialog profilo = apriProfilo(main);
        // Without the grant, the tap asks for READ_EXTERNAL_STORAGE. The result has to carry that
        // request's code to be matched.
        profilo.findViewById(R.id.img_profilo).performClick();
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_required), ShadowToast.getTextOfLatestToast());
        // The only intent started is the permission request itself. No chooser follows a denial.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static Dialog apriProfilo(MainActivity main) {
        main.findViewById(R.id.profilo).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void permissionManagerRunsGrantedDeniesRefusedAndIgnoresUnknownCodes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> esiti = new ArrayList<>();
        PermissionRequestRunnable azione = new PermissionRequestRunnable() {
            @Override
            public void run() {
                esiti.add("run");
            }

            @Override
            public void permissionDenied() {
                esiti.add("denied");
            }
        };
        PermissionManager manager = new PermissionManager(activity);
        String permesso = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the grant, each call returns false and asks for the permission. The results
        // below answer those two requests with codes 1 and 2.
        assertFalse(manager.execPermissionAction(azione, permesso));
        manager.execPermissionAction(azione, permesso);
        // Code 7 matches no request and is ignored.
        manager.handlePermissionResult(7, new String[]{permesso}, new int[]{PackageManager.PERMISSION_GRANTED});
        manager.handlePermissionResult(1, new String[]{permesso}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A second result for code 1 adds nothing, so each pending action is handled only once.
        manager.handlePermissionResult(1, new String[]{permesso}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Empty arrays for code 2 count as a refusal and call permissionDenied.
        manager.handlePermissionResult(2, new String[0], new int[0]);
        assertEquals("[run, denied]", esiti.toString());

        shadowOf(activity.getApplication()).grantPermissions(permesso);
        // Once the permission is granted, execPermissionAction runs the action at once and returns
        // true.
        assertTrue(manager.execPermissionAction(azione, permesso));
        assertEquals("[run, denied, run]", esiti.toString());
    }

    @Test
    public void dbClassReadsAndUpdatesRowZero() {
        DbClass db = new DbClass(app);
        Utente utente = db.getUtente();
        // A fresh row 0 has id 0 and no name. With no picture bytes, getBitmap returns null.
        assertEquals(0, utente.getId());
        assertNull(utente.getNome());
        assertNull(utente.getBitmap());
        utente.setNome("Luca");
        utente.setImg(new byte[]{1, 2, 3});
        db.updateUtente(utente);
        // A new DbClass reads back what updateUtente wrote.
        Utente letto = new DbClass(app).getUtente();
        assertEquals("Luca", letto.getNome());
        assertEquals(3, letto.getImg().length);
    }
}
