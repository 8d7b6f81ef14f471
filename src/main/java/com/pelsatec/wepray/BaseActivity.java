/*
 * Common base for the app's screens. It applies typefaces held by the application object, stores
 * whether the terms were seen in private shared preferences, converts HTML across Android versions
 * and keeps at most one blocking wait dialog referenced.
 */
package com.pelsatec.wepray;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    public static final int MAX_LENGHT_NOME = 20;
    public static final int MAX_LENGHT_POST = 300;
    private static final String PREFERENCES = "SharedPreferencesTerms";
    private static final String SEEN_KEY = "SEEN";
    public static final String VERSIONNAME = "1.6";
    /**
     * References only the dialog from the latest showWaitDialog call, and is null when none is
     * shown.
     */
    private WaitDialog waitDialog;

    private class WaitDialog extends Dialog {
        public WaitDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The transparent background means only the progress layout is visible.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.progress_dialog);
            // The back key can't cancel it, so the dialog stays up until dismissWaitDialog runs.
            setCancelable(false);
        }
    }

    /**
     * The cast throws ClassCastException unless the Application object is an SDVApplication, and
     * the font setters below depend on it.
     */
    public SDVApplication getApp() {
        return (SDVApplication) getApplication();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True whenever any active network is reported. Its connection state isn't examined.
        return info != null;
    }

    /**
     * The typeface is fetched from the application on each call, and with no arguments nothing
     * happens.
     */
    public void setFontTitle(TextView... views) {
        for (TextView v : views) {
            v.setTypeface(getApp().getFontTitle());
        }
    }

    public void setFontTesto(TextView... views) {
        for (TextView v : views) {
            v.setTypeface(getApp().getFontTesto());
        }
    }

    public void setFontBold(TextView... views) {
        for (TextView v : views) {
            v.setTypeface(getApp().getFontBold());
        }
    }

    public void setTermsSeen(boolean seen) {
        // commit writes synchronously, so the flag is stored before this returns.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SEEN_KEY, seen);
        editor.commit();
    }

    public boolean isTermsSeen() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(SEEN_KEY, false);
    }

    /**
     * Turning the Spanned into a String drops the markup, so "<b>Amen</b>" becomes "Amen".
     */
    public String getHtmltoString(String text) {
        return getHtml(text).toString();
    }

    public Spanned getHtml(String text) {
        // Android N (API 24) and later take the flags argument, where 0 means legacy mode. Older
        // releases only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(text, 0);
        }
        return Html.fromHtml(text);
    }

    /**
     * Dismissing first stops a repeated call from leaving an earlier dialog on screen with no
     * reference left to close it.
     */
    public void showWaitDialog() {
        dismissWaitDialog();
        this.waitDialog = new WaitDialog(this);
        this.waitDialog.show();
    }

    /**
     * When no dialog is referenced this does nothing, so a second call is a no-op.
     */
    public void dismissWaitDialog() {
        if (this.waitDialog != null) {
            this.waitDialog.dismiss();
            this.waitDialog = null;
        }
    }
}
