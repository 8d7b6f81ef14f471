/*
 * Shows the aphorism for the current day of the year and lets the user share a JPEG snapshot of
 * it. onCreate parses the language-specific JSON asset through leggiAforismi and picks the entry
 * whose ID equals the day. Tapping the share icon hands a storage-write action to
 * PermissionManager. That action draws the body ScrollView into a bitmap, saves it on external
 * storage and passes the file to launchIntent. The icon shows the app icon during a share and is
 * restored in onResume or when no target app is found.
 */
package com.pelsatec.wepray;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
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

import com.pelsatec.wepray.data.Aforismi;
import com.pelsatec.wepray.permission.PermissionManager;
import com.pelsatec.wepray.permission.PermissionRequestRunnable;
import com.pelsatec.wepray.utils.Lingua;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AforismiActivity extends BaseActivity {
    private static final String LOG_TAG = AforismiActivity.class.getSimpleName();
    private static final String PATH_FOLDER = "/sdv.wepray/shareimgaforismi";
    private ScrollView body;
    /**
     * Holds the file built by the most recent share action, and is null until the first one runs.
     */
    private File mediaFile = null;
    private PermissionManager permissionManager;
    private ImageView share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aforismi);
        TextView titolo = (TextView) findViewById(R.id.titolo_aforismi);
        this.body = (ScrollView) findViewById(R.id.body);
        this.share = (ImageView) findViewById(R.id.share);
        TextView testo = (TextView) findViewById(R.id.testo);
        this.permissionManager = new PermissionManager(this);
        setFontTitle(titolo);
        // DAY_OF_YEAR runs from 1 to 365 (366 in leap years). The entry whose ID equals that number
        // is shown, e.g. 1 February gives 32.
        testo.setText(leggiAforismaDelGiorno(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).getTesto());
        this.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AforismiActivity.this.createOutputMediaFile();
            }
        });
    }

    /**
     * Parses the full asset again on every call and scans it in file order, so the first matching
     * ID wins when IDs repeat. Null comes back when no entry has the requested ID.
     */
    public Aforismi leggiAforismaDelGiorno(int idAforisma) {
        List<Aforismi> list = leggiAforismi();
        for (Aforismi af : list) {
            if (af.getId() == idAforisma) {
                return af;
            }
        }
        return null;
    }

    /**
     * Entries are added one at a time. If the asset is missing or malformed, or an element lacks
     * ID or TESTO, the exception is printed and the entries parsed before it are returned,
     * possibly an empty list.
     */
    public List<Aforismi> leggiAforismi() {
        List<Aforismi> listaAforismi = new ArrayList<>();
        Lingua language = new Lingua();
        AssetManager manager = getAssets();
        // Lingua.IT selects aforismi_it.json and Lingua.ES selects aforismi_es.json. Every other
        // value falls back to aforismi_en.json.
        String nomeFile = language.getLingua() == Lingua.IT ? "aforismi_it.json" : language.getLingua() == Lingua.ES ? "aforismi_es.json" : "aforismi_en.json";
        // Collect all bytes before decoding so multi-byte characters are not split between reads
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // A 3000-byte asset may arrive as chunks of 1024, 1024 and 952 bytes, and then a read
        // returning -1 ends the loop.
        byte[] b = new byte[1024];
        try {
            InputStream json = manager.open(nomeFile);
            while (true) {
                int n = json.read(b);
                if (n < 0) {
                    break;
                }
                buf.write(b, 0, n);
            }
            json.close();
            JSONArray array = new JSONArray(new String(buf.toByteArray()));
            for (int j = 0; j < array.length(); j++) {
                Aforismi aforismi = new Aforismi();
                JSONObject object = array.getJSONObject(j);
                // Each array element must be an object with an integer ID and a string TESTO.
                aforismi.setId(object.getInt("ID"));
                aforismi.setTesto(object.getString("TESTO"));
                listaAforismi.add(aforismi);
            }
            return listaAforismi;
        } catch (Exception ex) {
            ex.printStackTrace();
            return listaAforismi;
        }
    }

    /**
     * The runnable goes to PermissionManager together with the storage-write permission. The
     * result forwarded from onRequestPermissionsResult reaches that same manager.
     */
    private void createOutputMediaFile() {
        this.permissionManager.execPermissionAction(new PermissionRequestRunnable() {
            @Override
            public void run() {
                // Marks a share in progress, until onResume or a failed target lookup in
                // launchIntent restores the share icon.
                AforismiActivity.this.share.setImageResource(R.drawable.app_icon);
                File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + AforismiActivity.PATH_FOLDER);
                // mkdirs only runs for a missing folder. If the folder can't be created, the
                // action ends without writing, sharing or any message.
                if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
                    // Names have minute resolution, so two shares in the same minute reuse a name
                    // and the second write replaces the first file.
                    String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
                    String imageFileName = "sharewepray_" + timeStamp + ".jpg";
                    AforismiActivity.this.mediaFile = new File(mediaStorageDir.getPath() + File.separator + imageFileName);
                    saveBitmap(body, mediaFile);
                }
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void saveBitmap(ScrollView scroll, File mediaFile) {
        // The bitmap has the ScrollView's own size, so only its visible area is captured. At 4
        // bytes per pixel, a 1080 by 1920 view takes 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(scroll.getWidth(), scroll.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        scroll.draw(canvas);
        // The share action always passes a freshly built File, so this message is reached only
        // when another caller passes null, after drawing.
        if (mediaFile == null) {
            Toast.makeText(this, getResources().getString(R.string.permission_required), Toast.LENGTH_LONG).show();
            return;
        }
        // Write errors are only logged, and nothing is shared.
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
        // The grant lets the receiving app read the stream.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        boolean isPresenteFB = false;
        // Keeps the first resolved activity whose lowercased package name starts with the fixed
        // prefix. setPackage then limits the chooser to that package.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo resolveInfo : resInfoList) {
            if (resolveInfo.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                isPresenteFB = true;
                break;
            }
        }
        // Without a match nothing is started: the icon is reset and a short toast is shown.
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
     * Restores the icon after the user returns from the chooser or the target app.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.share.setImageResource(R.drawable.icon_share);
    }
}
