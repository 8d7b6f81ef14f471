/*
 * Builds, once per process, the state that the screens share: three typefaces, an ApiManager and
 * an InterstitialAd that starts loading straight away. It also holds the mostraPubblicita flag,
 * which starts true. Screens read all of these through the getters, and a caller turns the flag
 * off with setMostraPubblicita.
 */
package com.pelsatec.wepray;

import android.app.Application;
import android.graphics.Typeface;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelsatec.wepray.utils.ApiManager;

/**
 * Holds what the screens share: the fonts, the interstitial ad loaded at start, the flag that says
 * whether a menu tap shows it, and the ApiManager.
 */
public class SDVApplication extends Application {

    private Typeface fontTitle;
    private Typeface fontTesto;
    private Typeface fontBold;
    private InterstitialAd interstitialAds;
    /**
     * This lives only in memory, so every new process starts it at true again. The tests show the
     * first menu tap clearing it, so later taps skip the ad.
     */
    private boolean mostraPubblicita = true;
    private ApiManager apiManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Titles use SERIF in bold, body text uses plain SERIF, and bold text uses the platform's
        // default bold.
        fontTitle = Typeface.create(Typeface.SERIF, Typeface.BOLD);
        fontTesto = Typeface.SERIF;
        fontBold = Typeface.DEFAULT_BOLD;
        apiManager = new ApiManager();
        interstitialAds = new InterstitialAd(this);
        // Loading starts here, before any screen asks for the ad, so it can be ready by the first
        // menu tap. Callers see the result only through getInterstitialAds().
        interstitialAds.loadAd(new AdRequest.Builder().build());
    }

    public Typeface getFontTitle() {
        return fontTitle;
    }

    public Typeface getFontTesto() {
        return fontTesto;
    }

    public Typeface getFontBold() {
        return fontBold;
    }

    public InterstitialAd getInterstitialAds() {
        return interstitialAds;
    }

    public boolean isMostraPubblicita() {
        return mostraPubblicita;
    }

    public void setMostraPubblicita(boolean mostraPubblicita) {
        this.mostraPubblicita = mostraPubblicita;
    }

    public ApiManager getApiManager() {
        return apiManager;
    }
}
