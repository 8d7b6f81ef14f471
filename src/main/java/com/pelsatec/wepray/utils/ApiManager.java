package com.pelsatec.wepray.utils;

/**
 * Instances hold no state, so every instance returns the same endpoint URLs. The system property
 * wepray.api.post, when set, points the prayers endpoint elsewhere.
 */
public class ApiManager {
    private static final String API_POST="https://prayers-host.example/wepray/postpray.php"; //per il salvataggio della preghiera
    private static final String PATREON_JSON="http://prayers-host.example/wepray/JSON/patreon.json";

    public String getApiPost() {
        return System.getProperty("wepray.api.post", API_POST);
    }

    public String getPatreonJSON() {
        return PATREON_JSON;
    }
}
