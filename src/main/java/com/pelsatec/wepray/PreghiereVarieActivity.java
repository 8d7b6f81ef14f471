/*
 * Lists general prayers read from a language-specific JSON asset and opens a detail screen for the
 * tapped one. onCreate fills preghiereList once through leggiPreghiere, the adapter shows only
 * each title with a fixed icon, and the click handler passes the item at the tapped position in a
 * Bundle to DettaglioPreghiereVarieActivity.
 */
package com.pelsatec.wepray;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsatec.wepray.data.Preghiere;
import com.pelsatec.wepray.utils.Lingua;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreghiereVarieActivity extends BaseActivity {

    /**
     * Filled once in onCreate and only read afterwards by the adapter and the click handler.
     */
    private List<Preghiere> preghiereList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preghierevarie);

        TextView titolo = (TextView) findViewById(R.id.titolo);
        ListView listViewPreghiere = (ListView) findViewById(R.id.listview_preghiere);
        setFontTitle(titolo);

        // Read synchronously on the main thread; if reading or parsing fails, the list holds only
        // the items parsed before the failure, possibly none.
        preghiereList = leggiPreghiere();

        listViewPreghiere.setAdapter(new PreghiereAdapter());

        listViewPreghiere.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent in = new Intent(PreghiereVarieActivity.this, DettaglioPreghiereVarieActivity.class);
                Bundle bundle = new Bundle();
                // The whole Preghiere object is passed as a Serializable.
                bundle.putSerializable(DettaglioPreghiereVarieActivity.BUNDLE_PREGHIERA, preghiereList.get(position));
                in.putExtras(bundle);
                startActivity(in);
            }
        });
    }

    private class PreghiereAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return preghiereList.size();
        }

        @Override
        public Object getItem(int position) {
            return preghiereList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(PreghiereVarieActivity.this);

                convertView = inflater.inflate(R.layout.single_item_preghiere, null);
                viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
                viewHolder.titolo = (TextView) convertView.findViewById(R.id.titolo);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Populate the text
            viewHolder.img.setImageResource(R.drawable.icon_preghiere_item);
            viewHolder.titolo.setText(preghiereList.get(position).getTitolo());

            // The title font is reapplied on every bind.
            setFontTitle(viewHolder.titolo);

            return convertView;
        }

        private class ViewHolder {
            ImageView img;
            TextView titolo;
        }
    }

    /**
     * Picks the asset by language, reads the whole file into memory, parses it as a JSON array and
     * turns each object's ID, TITOLO and TESTO into a Preghiere. Every exception is caught and
     * logged, keeping the items parsed so far. Example: if the third object lacks "TESTO", the
     * list holds the first two.
     */
    private List<Preghiere> leggiPreghiere() {

        List<Preghiere> listP = new ArrayList<>();

        Lingua lingua = new Lingua();

        AssetManager assetMgr = getAssets();


        String file = "";

        // Lingua.IT selects the _it file, Lingua.ES the _es file, and anything else the _en file.
        switch (lingua.getLingua()) {
            case Lingua.ES:
                file = "preghiere_varie_es.json";
                break;

            case Lingua.IT:
                file = "preghiere_varie_it.json";
                break;

            default:
                file = "preghiere_varie_en.json";
                break;
        }

        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        InputStream json;

        byte[] buffer = new byte[1024];
        int byteread = 0;

        /*
         * Read including line breaks
         */
        try {
            json = assetMgr.open(file);
            // read returns -1 only at the end of the stream, so a read of zero bytes just loops
            // again.
            while ((byteread = json.read(buffer)) >= 0) {
                // Collect the bytes, decoded only once the whole file is read, so that no
                // multi-byte character is split between reads
                buf.write(buffer, 0, byteread);
            }

            json.close();

            // The collected bytes are decoded with the platform's default charset.
            JSONArray jArray = new JSONArray(buf.toString());

            // Extract data from json and store into ArrayList as class objects
            for (int i = 0; i < jArray.length(); i++) {

                Preghiere preghiere = new Preghiere();

                JSONObject json_data = jArray.getJSONObject(i);

                preghiere.setId(json_data.getInt("ID"));
                preghiere.setTitolo(json_data.getString("TITOLO"));
                preghiere.setTesto(json_data.getString("TESTO"));

                listP.add(preghiere);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return listP;

    }
}
