/*
 * Home screen that opens four content screens, an info dialog and a profile dialog. A navigation
 * tap starts its screen at once, unless showBanner reports an interstitial is due and loaded. In
 * that case the ad is shown, the app's ad flag is cleared and the target Intent is parked in the
 * intent field for the listener set in onCreate to start on close. The profile dialog edits the
 * Utente loaded from DbClass in onCreate. A photo is picked via PermissionManager, then
 * addPhotoClick, then onActivityResult, which scales and sets the image on utente for refreshImage
 * to show, while db.updateUtente runs only on the dialog's save button.
 */
package com.pelsatec.wepray;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.pelsatec.wepray.data.Utente;
import com.pelsatec.wepray.db.DbClass;
import com.pelsatec.wepray.permission.PermissionManager;
import com.pelsatec.wepray.permission.PermissionRequestRunnable;
import com.pelsatec.wepray.widget.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MainActivity extends BaseActivity {

    private static final String LOG_TAG = "MainActivity";
    /**
     * Loaded once in onCreate; this single instance is read and changed by DialogProfilo and by
     * onActivityResult.
     */
    private Utente utente;
    private DbClass db;
    /**
     * Assigned in DialogProfilo.onCreate; refreshImage writes to it, so it relies on the profile
     * dialog having been created first.
     */
    private RoundedImageView imgProfilo;
    private EditText nomeProfilo;
    /**
     * Set only in the ad branches of the navigation taps; onAdClosed starts whatever it holds when
     * the interstitial is dismissed.
     */
    private Intent intent;
    /**
     * Replaced on every tap of the profile image so onRequestPermissionsResult forwards to the
     * manager of the latest request.
     */
    private PermissionManager permissionManager;
    /**
     * Request code passed to startActivityForResult in addPhotoClick and matched in
     * onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.db = new DbClass(this);
        // Read here, before any dialog exists, so both dialogs and the picker result work on the
        // same object.
        this.utente = this.db.getUtente();

        // Opens the screen that was chosen while the interstitial was showing
        getApp().getInterstitialAds().setAdListener(new AdListener() {
            // The listener is shared by all four tiles; the screen opened is the one whose tap
            // last set intent.
            public void onAdClosed() {
                if(intent != null)
                    startActivity(intent);
            }
        });

        setFontTitle((TextView) findViewById(R.id.app_title),
                (TextView) findViewById(R.id.salmi_text),
                (TextView) findViewById(R.id.aforismi_text),
                (TextView) findViewById(R.id.preghiere_text),
                (TextView) findViewById(R.id.community_text),
                (TextView) findViewById(R.id.profilo_text));

        findViewById(R.id.salmi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the ad flag after showing makes showBanner false for later taps until
                // the flag is set true again, so each shown ad gates one navigation.
                if(showBanner()) {
                    getApp().getInterstitialAds().show();
                    getApp().setMostraPubblicita(false);
                    intent = new Intent(MainActivity.this, SalmiActivity.class);
                } else {
                    startActivity(new Intent(MainActivity.this, SalmiActivity.class));
                }
            }
        });

        // Same pattern as the psalms tile: ad and deferred start, or an immediate start.
        findViewById(R.id.aforismi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showBanner()) {
                    getApp().getInterstitialAds().show();
                    getApp().setMostraPubblicita(false);
                    intent = new Intent(MainActivity.this, AforismiActivity.class);
                } else {
                    startActivity(new Intent(MainActivity.this, AforismiActivity.class));
                }
            }
        });

        // Same deferred-start pattern, targeting PreghiereVarieActivity.
        findViewById(R.id.preghiere_varie).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showBanner()) {
                    getApp().getInterstitialAds().show();
                    getApp().setMostraPubblicita(false);
                    intent = new Intent(MainActivity.this, PreghiereVarieActivity.class);
                } else {
                    startActivity(new Intent(MainActivity.this, PreghiereVarieActivity.class));
                }
            }
        });

        // Same deferred-start pattern, targeting PreghiereCommunityActivity.
        findViewById(R.id.preghiere_community).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showBanner()) {
                    getApp().getInterstitialAds().show();
                    getApp().setMostraPubblicita(false);
                    intent = new Intent(MainActivity.this, PreghiereCommunityActivity.class);
                } else {
                    startActivity(new Intent(MainActivity.this, PreghiereCommunityActivity.class));
                }
            }
        });

        findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogInfo().show();
            }
        });

        findViewById(R.id.profilo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogProfilo().show();
            }
        });
    }

    public boolean showBanner() {
        // Both conditions are needed, so an ad that has not finished loading never holds up
        // navigation: the callers fall through to startActivity directly.
        return getApp().isMostraPubblicita() && getApp().getInterstitialAds().isLoaded();
    }

    private class DialogInfo extends Dialog {
        private DialogInfo() {
            super(MainActivity.this);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_info);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView title = (TextView) findViewById(R.id.wepray);
            TextView version = (TextView) findViewById(R.id.app_version);
            TextView assitanceText = (TextView) findViewById(R.id.assistance_text);

            // Builds two lines, the app name, then the version label, a colon and VERSIONNAME,
            // e.g. "name\nlabel: 1.0" when VERSIONNAME is "1.0".
            version.setText(getResources().getString(R.string.app_name) + "\n" + getResources().getString(R.string.version) + ": " + VERSIONNAME);

            setFontTitle(title);
            setFontTesto(version, assitanceText);

            findViewById(R.id.assistance).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits the chooser to apps that handle email
                    // messages; EXTRA_EMAIL takes an array of recipients, here the one address
                    // from resources.
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.mail)});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Help");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                    try {
                        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(MainActivity.this, "No client mail", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private class DialogProfilo extends Dialog {
        private DialogProfilo() {
            super(MainActivity.this);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_profilo);
            // Size is derived from screen width only: on a 1080 px wide screen the dialog is 950
            // px wide and 880 px tall.
            int tot = getResources().getDisplayMetrics().widthPixels;
            getWindow().setLayout(tot - 130, tot - 200);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            imgProfilo = (RoundedImageView) findViewById(R.id.img_profilo);
            nomeProfilo = (EditText) findViewById(R.id.nome_profilo);
            // Caps the typed name at MAX_LENGHT_NOME characters, so the value saved later is
            // bounded too.
            nomeProfilo.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_LENGHT_NOME) });

            if(utente == null) {
                Log.i(LOG_TAG, "utente null");
            } else {
                Log.i(LOG_TAG, "utente ID: " + utente.getId() + "\nNOME: " + utente.getNome());
            }

            // Falls back to the bundled user icon when no picture has been stored yet.
            if(utente.getBitmap() == null)
                imgProfilo.setImageResource(R.drawable.icon_user);
            else
                imgProfilo.setImageBitmap(utente.getBitmap());

            nomeProfilo.setText(utente.getNome());

            imgProfilo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // execPermissionAction receives a runnable whose run opens the image picker
                    // and whose permissionDenied shows a toast after the base handling.
                    permissionManager = new PermissionManager(MainActivity.this);
                    permissionManager.execPermissionAction(new PermissionRequestRunnable() {
                        @Override
                        public void run() {
                            addPhotoClick();
                        }

                        @Override
                        public void permissionDenied() {
                            super.permissionDenied();
                            Toast.makeText(MainActivity.this,
                                    getResources().getString(R.string.permission_required),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }, Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            });

            findViewById(R.id.salva).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The saved record always gets id 0, the trimmed name from the field and
                    // whatever image onActivityResult last set on utente; the dialog closes after
                    // the update.
                    utente.setId(0);
                    utente.setNome(nomeProfilo.getText().toString().trim());
                    db.updateUtente(utente);
                    dismiss();
                }
            });
        }
    }

    private void addPhotoClick() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
    }

    private void refreshImage() {
        // Does nothing when utente has no bitmap; CENTER_CROP fills the rounded view and
        // invalidate forces a redraw with the new image.
        if(utente.getBitmap() != null) {
            imgProfilo.setImageBitmap(utente.getBitmap());
            imgProfilo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgProfilo.invalidate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so PermissionManager runs or denies the pending picture request.
        permissionManager.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled picks fall through untouched.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {

            // A result without a data URI is ignored, leaving the current picture in place.
            if (data == null || data.getData() == null) return;
            Uri filePath = data.getData();

            try {
                Bitmap bit = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                // Scale to a width of 256 px, keeping the aspect ratio
                int height = (int) (bit.getHeight() * (256.0 / bit.getWidth()));
                // Example: a 1024x768 picture gives height 768 * (256.0 / 1024) = 192, so the
                // bitmap becomes 256x192.
                Bitmap bitmap = Bitmap.createScaledBitmap(bit, 256, height, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 80 keeps the stored bytes small; the bytes are set on utente and
                // refreshImage then displays utente's bitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                utente.setImg(stream.toByteArray());
                refreshImage();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
