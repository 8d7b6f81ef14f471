/*
 * Shows the psalms from a JSON asset picked by the current Lingua, reusing the prayers' list
 * layout and row. leggiSalmi builds the whole list once in onCreate. The adapter and the click
 * listener both index that same salmiList, so a row's position is also its list index. A tap
 * passes the chosen Salmi to DettaglioSalmiActivity as an Intent extra under BUNDLE_SALMO.
 */
package com.pelsatec.wepray;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsatec.wepray.data.Salmi;
import com.pelsatec.wepray.utils.Lingua;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the psalms bundled as assets in the current language, on the prayers' list layouts.
 * Tapping one opens DettaglioSalmiActivity.
 */
public class SalmiActivity extends BaseActivity {

    /**
     * This is assigned only in onCreate, so the click listener's position maps straight onto it.
     * It is empty when the asset can't be read at all.
     */
    private List<Salmi> salmiList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preghierevarie);

        TextView titolo = (TextView) findViewById(R.id.titolo);
        ListView listViewSalmi = (ListView) findViewById(R.id.listview_preghiere);
        titolo.setText(R.string.salmi);
        setFontTitle(titolo);

        salmiList = leggiSalmi();

        // On its own, ArrayAdapter would fill R.id.titolo with toString(). getView overwrites that
        // with getTitolo() and sets the icon and font on every call, because recycled rows come
        // back through convertView still carrying the old content.
        listViewSalmi.setAdapter(new ArrayAdapter<Salmi>(this, R.layout.single_item_preghiere, R.id.titolo, salmiList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                TextView titoloSalmo = (TextView) row.findViewById(R.id.titolo);
                ((ImageView) row.findViewById(R.id.img)).setImageResource(R.drawable.icon_preghiere_item);
                titoloSalmo.setText(getItem(position).getTitolo());
                setFontTitle(titoloSalmo);
                return row;
            }
        });

        listViewSalmi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent in = new Intent(SalmiActivity.this, DettaglioSalmiActivity.class);
                // Salmi is Serializable through Preghiere, so the extra carries the whole title
                // and text, not only the id.
                in.putExtra(DettaglioSalmiActivity.BUNDLE_SALMO, salmiList.get(position));
                startActivity(in);
            }
        });
    }

    /**
     * Reads salmi_it.json, salmi_es.json or, for any other language, salmi_en.json. A missing
     * asset or malformed JSON keeps the entries parsed before it.
     */
    private List<Salmi> leggiSalmi() {
        List<Salmi> lista = new ArrayList<>();
        int lingua = new Lingua().getLingua();
        // Only Lingua.IT and Lingua.ES have their own files. Every other value falls back to the
        // English asset.
        String file = lingua == Lingua.IT ? "salmi_it.json" : lingua == Lingua.ES ? "salmi_es.json" : "salmi_en.json";
        try {
            InputStream json = getAssets().open(file);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            // Reads in 1 KiB chunks into a byte buffer and decodes only once, after the last
            // chunk. This way a multi-byte UTF-8 character split between two reads stays whole.
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = json.read(b)) >= 0; ) {
                buf.write(b, 0, n);
            }
            json.close();
            // The charset is named explicitly, so the text doesn't depend on the platform's
            // default encoding.
            JSONArray array = new JSONArray(buf.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Salmi salmo = new Salmi();
                // Each entry needs the keys ID, TITOLO and TESTO. If any of them is missing,
                // getInt or getString throws and the loop stops at that entry.
                salmo.setId(object.getInt("ID"));
                salmo.setTitolo(object.getString("TITOLO"));
                salmo.setTesto(object.getString("TESTO"));
                lista.add(salmo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lista;
    }
}
