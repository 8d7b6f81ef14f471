/*
 * Shows the title and text of one prayer passed in the launching intent and lets the user share a
 * JPEG snapshot of the body. Sharing goes through PermissionManager as a storage-write action that
 * draws the ScrollView into a bitmap, writes it to this screen's folder on external storage and
 * hands the file to launchIntent. The share icon shows the app icon while sharing and is restored
 * in onResume or when no target app is found.
 */
package com.pelsatec.wepray;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsatec.wepray.data.Preghiere;
import com.pelsatec.wepray.permission.PermissionManager;
import com.pelsatec.wepray.permission.PermissionRequestRunnable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DettaglioPreghiereVarieActivity extends BaseActivity {
    /**
     * Callers must supply a Serializable Preghiere under this key, because onCreate reads it
     * unconditionally.
     */
    public static final String BUNDLE_PREGHIERA = "bundle.preghiera";
    private static final String LOG_TAG = DettaglioPreghiereVarieActivity.class.getSimpleName();
    /**
     * Differs from the aforismi screen's folder, so the two screens save to separate directories,
     * though both use the same file name pattern.
     */
    private static final String PATH_FOLDER = "/sdv.wepray/shareimgpreghierevarie";
    private ScrollView body;
    private File mediaFile = null;
    private PermissionManager permissionManager;
    private ImageView share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettagliopreghierevarie);
        // getExtras returns null when the intent has no extras, and the cast fails for any value
        // that isn't a Preghiere.
        Preghiere preghiera = (Preghiere) getIntent().getExtras().getSerializable(BUNDLE_PREGHIERA);
        this.permissionManager = new PermissionManager(this);
        TextView titolo = (TextView) findViewById(R.id.titolo_preghiera);
        this.body = (ScrollView) findViewById(R.id.body);
        this.share = (ImageView) findViewById(R.id.share);
        TextView testo = (TextView) findViewById(R.id.testo_preghiera);
        titolo.setText(preghiera.getTitolo());
        testo.setText(preghiera.getTesto());
        setFontTitle(titolo);
        setFontTesto(testo);
        this.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DettaglioPreghiereVarieActivity.this.createOutputMediaFile();
            }
        });
    }

    private void createOutputMediaFile() {
        // The runnable only writes and shares once the manager runs it. The permission result
        // reaches the manager through onRequestPermissionsResult.
        this.permissionManager.execPermissionAction(new PermissionRequestRunnable() {
            @Override
            public void run() {
                DettaglioPreghiereVarieActivity.this.share.setImageResource(R.drawable.app_icon);
                File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + DettaglioPreghiereVarieActivity.PATH_FOLDER);
                // If the folder neither exists nor can be made, the action stops after switching
                // the icon, with no file and no message.
                if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
                    // With minute-level names, a second share in the same minute overwrites the
                    // first file, because FileOutputStream truncates it.
                    String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
                    String imageFileName = "sharewepray_" + timeStamp + ".jpg";
                    DettaglioPreghiereVarieActivity.this.mediaFile = new File(mediaStorageDir.getPath() + File.separator + imageFileName);
                    saveBitmap(body, mediaFile);
                }
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void saveBitmap(ScrollView scroll, File mediaFile) {
        // Only the ScrollView's visible viewport is drawn, so prayer text scrolled out of view is
        // left out of the image.
        Bitmap bitmap = Bitmap.createBitmap(scroll.getWidth(), scroll.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        scroll.draw(canvas);
        if (mediaFile == null) {
            Toast.makeText(this, getResources().getString(R.string.permission_required), Toast.LENGTH_LONG).show();
            return;
        }
        // Failures are logged, and nothing is shared.
        try {
            FileOutputStream fos = new FileOutputStream(mediaFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            launchIntent(mediaFile);
        } catch (FileNotFoundException e) {
            Log.d(LOG_TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(LOG_TAG, "Error accessing file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void launchIntent(File f) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(f);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/jpeg");
        // The grant gives the target app read access to the stream URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        boolean isPresenteFB = false;
        // Takes the first resolved activity whose lowercased package name starts with the fixed
        // prefix, and setPackage narrows the chooser to it.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo resolveInfo : resInfoList) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                isPresenteFB = true;
                break;
            }
        }
        // With no match no activity is started. The icon is reset and a short toast appears
        // instead.
        if (isPresenteFB) {
            startActivity(Intent.createChooser(shareIntent, "Share"));
            return;
        }
        this.share.setImageResource(R.drawable.icon_share);
        Toast.makeText(this, getResources().getString(R.string.no_facebook), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        this.permissionManager.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Brings the share icon back after the user returns from the chooser or the target app.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.share.setImageResource(R.drawable.icon_share);
    }
}
