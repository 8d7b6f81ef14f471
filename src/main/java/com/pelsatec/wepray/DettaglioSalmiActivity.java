/*
 * Shows the title and text of one psalm taken from the launching intent, using the title and body
 * typefaces from BaseActivity.
 */
package com.pelsatec.wepray;

import android.os.Bundle;
import android.widget.TextView;

import com.pelsatec.wepray.data.Salmi;

public class DettaglioSalmiActivity extends BaseActivity {
    public static final String BUNDLE_SALMO = "bundle.salmo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettagliosalmi);
        Bundle extras = getIntent().getExtras();
        // The launcher must put a Salmi under BUNDLE_SALMO. With no extras the bundle is null, and
        // any other value type fails the cast.
        Salmi salmo = (Salmi) extras.getSerializable(BUNDLE_SALMO);
        TextView titolo = (TextView) findViewById(R.id.titolo_salmo);
        TextView testo = (TextView) findViewById(R.id.testo_salmo);
        titolo.setText(salmo.getTitolo());
        testo.setText(salmo.getTesto());
        setFontTitle(titolo);
        setFontTesto(testo);
    }
}
