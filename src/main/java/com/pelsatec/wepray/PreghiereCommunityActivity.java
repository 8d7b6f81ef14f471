/*
 * Shows a community feed of prayers downloaded from a server in pages and lets the local user post
 * new ones. onCreate reads the user from the local database, binds the adapter to the shared
 * preghiere list and, when online, calls makeVolleyGetRequest. Each page is appended through
 * updateListPost, and downloadMorePrayers then adds or removes a tappable footer that fetches the
 * next page. Writing goes through DialogTerms (skipped once the terms are marked as seen) and then
 * DialogScrivi, which calls makeVolleyPostRequest; a successful post is prepended with
 * insertNewPost. Both requests use one Volley queue, stopped in onDestroy, and every path through
 * them closes the wait dialog.
 */
package com.pelsatec.wepray;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelsatec.wepray.data.PreghiereCommunity;
import com.pelsatec.wepray.data.Utente;
import com.pelsatec.wepray.db.DbClass;
import com.pelsatec.wepray.utils.Lingua;
import com.pelsatec.wepray.widget.RoundedImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreghiereCommunityActivity extends BaseActivity {

    private static final String LOG_TAG = PreghiereCommunityActivity.class.getSimpleName();

    /**
     * The "load more" view currently attached to the list. It is null until the first full page
     * arrives and is kept so it can be removed before a replacement is added.
     */
    private View footer;

    /**
     * Backing list for the adapter. Downloaded pages are appended and the user's own new posts go
     * to index 0, so the last element is always the most recently downloaded item, whose id is the
     * paging cursor.
     */
    private List<PreghiereCommunity> preghiere;

    private RequestQueue queue;
    private ListView listViewPreghiere;

    /**
     * The local user, read once in onCreate; its name and image are used for the header, the name
     * checks and every post.
     */
    private Utente utente;

    private PreghiereAdapter preghiereAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preghierecommunity);

        TextView titolo = (TextView) findViewById(R.id.titolo);
        listViewPreghiere = (ListView) findViewById(R.id.listview_preghiere);
        RoundedImageView userScrivi = (RoundedImageView) findViewById(R.id.user_scrivi);
        TextView textScrivi = (TextView) findViewById(R.id.text_scrivi);
        TextView report = (TextView) findViewById(R.id.report);

        DbClass dbClass = new DbClass(this);
        // Read once; later name and image checks all use this copy, not fresh database reads.
        utente = dbClass.getUtente();

        setFontTitle(titolo);
        setFontTesto(textScrivi, report);

        // Having image bytes decides whether the stored bitmap or the default user icon is shown.
        if (utente.getImg() != null) {
            userScrivi.setImageBitmap(utente.getBitmap());
        } else {
            userScrivi.setImageResource(R.drawable.icon_user);
        }

        preghiere = new ArrayList<>();

        preghiereAdapter = new PreghiereAdapter();

        listViewPreghiere.setAdapter(preghiereAdapter);

        // One queue per activity instance, shared by the download and the post requests.
        queue = Volley.newRequestQueue(this);

        // Only the first page is requested here; later pages are requested from the footer.
        if (isNetworkAvailable()) {
            makeVolleyGetRequest();
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_connessione), Toast.LENGTH_SHORT).show();
        }

        findViewById(R.id.info_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true marks the dialog as information only, so its OK button just closes it.
                new DialogTerms(true).show();
            }
        });

        findViewById(R.id.scrivi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user without a name cannot post and is sent back from this screen.
                if (TextUtils.isEmpty(utente.getNome())) {
                    Toast.makeText(PreghiereCommunityActivity.this, getResources().getString(R.string.utente_non_esiste), Toast.LENGTH_SHORT).show();
                    onBackPressed();
                } else {
                    // Once the terms are marked as seen the writing dialog opens directly;
                    // otherwise the terms dialog opens with info false, and its OK button opens
                    // the writing dialog.
                    if (isTermsSeen()) {
                        new DialogScrivi().show();
                    } else {
                        new DialogTerms(false).show();
                    }
                }
            }
        });

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds an email intent to the address stored in resources, with an empty body
                // and a language-dependent subject; the chooser lets the user pick a mail app.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.mail)});
                Lingua lingua = new Lingua();
                // Lingua.IT selects the Italian subject, Lingua.ES the Spanish one, and anything
                // else English.
                switch (lingua.getLingua()) {
                    case Lingua.ES:
                        i.putExtra(Intent.EXTRA_SUBJECT, "Informa contenido");
                        break;

                    case Lingua.IT:
                        i.putExtra(Intent.EXTRA_SUBJECT, "Segnala post");
                        break;

                    default:
                        i.putExtra(Intent.EXTRA_SUBJECT, "Report content");
                        break;
                }
                i.putExtra(Intent.EXTRA_TEXT, "");
                try {
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.send_email)));
                } catch (ActivityNotFoundException ex) {
                    // Shown when no activity can handle the send intent.
                    Toast.makeText(PreghiereCommunityActivity.this, "No client mail", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatcher threads, which would otherwise outlive this screen.
        queue.stop();
        super.onDestroy();
    }


    /**
     * Requests one page of prayers (action "2"), passing the id of the last loaded item as lastid
     * and the current language code. Each item is decoded, converted from HTML and appended; the
     * page size then decides whether the footer for further pages is shown.
     */
    private void makeVolleyGetRequest() {

        showWaitDialog();

        // 0 on the first call. Example: if the list ends with an item whose id is 120, lastid is
        // "120", so the next request continues after the items already shown.
        long lastId = preghiere.size() == 0 ? 0 : preghiere.get(preghiere.size() - 1).getIdPreghiera();

        String lastid = String.valueOf(lastId);

        Log.i(LOG_TAG, "last id " + lastid);

        Map<String, String> params = new HashMap<>();

        params.put("action", "2");
        params.put("lastid", lastid);
        params.put("lingua", String.valueOf(new Lingua().getLingua()));

        JSONObject parameters = new JSONObject(params);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, getApp().getApiManager().getApiPost(), parameters,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // A null or empty response only closes the wait dialog; the empty case
                        // also tells the user the list is empty.
                        if (response == null) {
                            Log.i(LOG_TAG, "makeVolley response null");
                            dismissWaitDialog();
                            return;
                        }

                        if (response.length() == 0) {
                            Log.i(LOG_TAG, "makeVolley response lenght 0");
                            dismissWaitDialog();
                            Toast.makeText(PreghiereCommunityActivity.this, getResources().getString(R.string.lista_vuota), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Log.i(LOG_TAG, "makeVolley response " + response.toString());

                        try {
                            // getInt throws JSONException when "errore" is missing; the catch
                            // below then closes the wait dialog.
                            int errore = response.getInt("errore");
                            if (errore == -1) {
                                Log.i(LOG_TAG, "makeVolley errore -1");
                                dismissWaitDialog();
                                return;
                            }
                            // A missing "wepray" array is taken as no more items: the footer is
                            // removed.
                            JSONArray jsonArray = response.optJSONArray("wepray");
                            if (jsonArray == null) {
                                Log.i(LOG_TAG, "makeVolley jsonArray null");
                                downloadMorePrayers(false);
                                dismissWaitDialog();
                                return;
                            }

                            Log.i(LOG_TAG, "response preghiere" + response.toString());

                            for (int i = 0; i < jsonArray.length(); i++) {

                                PreghiereCommunity pc = new PreghiereCommunity();
                                JSONObject objectPreghiera = jsonArray.getJSONObject(i);
                                // The image arrives as Base64 text and is stored as raw bytes.
                                byte[] imgPreg = Base64.decode(objectPreghiera.getString("img"), Base64.NO_WRAP);

                                pc.setIdPreghiera(objectPreghiera.getLong("id"));
                                pc.setNome(objectPreghiera.getString("nome"));
                                pc.setDataPreghiera(objectPreghiera.getString("data"));
                                pc.setImg(imgPreg);
                                // The post is stored as text converted from the HTML the server
                                // holds, matching what makeVolleyPostRequest does for its local
                                // copy.
                                pc.setPreghiera(getHtmltoString(objectPreghiera.getString("post")));

                                // Each item is appended and the adapter notified, one item at a
                                // time.
                                updateListPost(pc);
                            }

                            dismissWaitDialog();

                            // A full page of 15 means more prayers may be available
                            downloadMorePrayers(jsonArray.length() == 15);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissWaitDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(LOG_TAG, "volley error " + error.getMessage());
                // The error's localized message is shown to the user as is.
                Toast.makeText(PreghiereCommunityActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                dismissWaitDialog();
            }
        });

        queue.add(req);

    }

    /**
     * Sends a new post (action "2" is the download; "1" is this one). The wait dialog is shown
     * first and closed on every rejection. Checks run in order: name length against the inherited
     * MAX_LENGHT_NOME, raw post length against MAX_LENGHT_POST, then whitespace-only text, which
     * is dropped with no message.
     */
    private void makeVolleyPostRequest(String pre) {

        showWaitDialog();

        if (utente.getNome().length() > MAX_LENGHT_NOME) {
            dismissWaitDialog();
            Toast.makeText(this, getResources().getString(R.string.nome_max), Toast.LENGTH_SHORT).show();
            return;
        }

        // Measured on the untrimmed text, so trailing spaces count toward the limit.
        if (pre.length() > MAX_LENGHT_POST) {
            dismissWaitDialog();
            Toast.makeText(this, getResources().getString(R.string.post_max), Toast.LENGTH_SHORT).show();
            return;
        }

        if (pre.trim().equals("")) {
            dismissWaitDialog();
            return;
        }

        // The text is HTML-escaped and newlines become <br> before sending. Example: "a<b" +
        // newline + "c" becomes "a&lt;b<br>c". The same string is turned back with getHtmltoString
        // for the local copy, so a fresh post shows like downloaded ones.
        final String textpost = TextUtils.htmlEncode(pre.trim()).replace("\n", "<br>");

        Map<String, String> params = new HashMap<>();

        params.put("action", "1");
        params.put("nome", utente.getNome());
        // User image as Base64 with default flags, or an empty string when the user has no image.
        params.put("img", utente.getImg() != null ? Base64.encodeToString(utente.getImg(), Base64.DEFAULT) : "");
        params.put("data", getDataPost());
        params.put("post", textpost);
        params.put("lingua", String.valueOf(new Lingua().getLingua()));

        JSONObject parameters = new JSONObject(params);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, getApp().getApiManager().getApiPost(), parameters,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (response == null) {
                            dismissWaitDialog();
                            return;
                        }

                        if (response.length() == 0) {
                            dismissWaitDialog();
                            return;
                        }

                        try {
                            int errore = response.getInt("errore");
                            if (errore == -1) {
                                Log.i(LOG_TAG, "makeVolleySetPreghiere errore -1");
                                dismissWaitDialog();
                                return;
                            }

                            // Only a "success" value of 1 adds the post locally; any other value
                            // closes the dialog with no message.
                            boolean success = response.getInt("success") == 1;

                            dismissWaitDialog();

                            if (success) {

                                // The server returns the new post's id as "lastid"; the local copy
                                // takes it so it carries the same id as on the server.
                                long idPreghiera = response.getLong("lastid");

                                PreghiereCommunity pc = new PreghiereCommunity();

                                pc.setIdPreghiera(idPreghiera);
                                pc.setNome(utente.getNome());
                                // The date is formatted again at response time rather than reused
                                // from the request.
                                pc.setDataPreghiera(getDataPost());
                                pc.setImg(utente.getImg());
                                pc.setPreghiera(getHtmltoString(textpost));

                                // Prepended so the newest own post is on top; the paging cursor is
                                // unaffected because it reads the last element.
                                insertNewPost(pc);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            dismissWaitDialog();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(LOG_TAG, "volley error " + error.getMessage());
                Toast.makeText(PreghiereCommunityActivity.this, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                dismissWaitDialog();
            }
        });

        queue.add(req);

    }

    /**
     * Adds a downloaded item at the end and refreshes the list.
     */
    private void updateListPost(PreghiereCommunity p) {
        preghiere.add(p);
        preghiereAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the user's own post at the top and refreshes the list.
     */
    private void insertNewPost(PreghiereCommunity p) {
        preghiere.add(0, p);
        preghiereAdapter.notifyDataSetChanged();
    }

    /**
     * With exist true, removes any current footer and attaches a newly inflated one, so at most
     * one footer is ever attached; with false, only removes the footer. Tapping the footer
     * requests the next page if the network is available.
     */
    private void downloadMorePrayers(final boolean exist) {
        if (exist) {

            if (footer != null) {
                listViewPreghiere.removeFooterView(footer);
            }

            LayoutInflater li = LayoutInflater.from(this);
            footer = li.inflate(R.layout.footer_download, null);

            TextView txt = (TextView) footer.findViewById(R.id.text_footer);

            setFontTesto(txt);

            listViewPreghiere.addFooterView(footer);

            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (exist) {
                        if (isNetworkAvailable()) {
                            makeVolleyGetRequest();
                        } else {
                            Toast.makeText(PreghiereCommunityActivity.this, getResources().getString(R.string.no_connessione), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(PreghiereCommunityActivity.this, getResources().getString(R.string.lista_vuota), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            if (footer != null) {
                listViewPreghiere.removeFooterView(footer);
            }
        }
    }

    /**
     * Today's date as two-digit day, abbreviated month name and four-digit year, using the default
     * locale for the month name.
     */
    private String getDataPost() {

        final DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

        return dateFormat.format(Calendar.getInstance().getTime());
    }

    /**
     * Reads directly from preghiere, so it must be notified after every change to that list; item
     * ids are simply positions.
     */
    private class PreghiereAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return preghiere.size();
        }

        @Override
        public Object getItem(int position) {
            return preghiere.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // Rows are inflated once and their child views cached in the tag, so recycled rows
            // skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(PreghiereCommunityActivity.this);

                convertView = inflater.inflate(R.layout.single_item_preghieracommunity, null);
                viewHolder.imgUtente = (RoundedImageView) convertView.findViewById(R.id.img_utente);
                viewHolder.nomeUtente = (TextView) convertView.findViewById(R.id.nome_utente);
                viewHolder.data = (TextView) convertView.findViewById(R.id.data);
                viewHolder.post = (TextView) convertView.findViewById(R.id.preghiera);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Populate the text
            if (preghiere.get(position).getBitmap() == null) {
                // Posts without a bitmap fall back to the default user icon.
                viewHolder.imgUtente.setImageResource(R.drawable.icon_user);
            } else {
                viewHolder.imgUtente.setImageBitmap(preghiere.get(position).getBitmap());
            }
            // Fonts are reapplied on every bind, both for new and recycled rows.
            setFontBold(viewHolder.nomeUtente);
            setFontTesto(viewHolder.post);

            viewHolder.nomeUtente.setText(preghiere.get(position).getNome());
            viewHolder.data.setText(preghiere.get(position).getDataPreghiera());
            viewHolder.post.setText(preghiere.get(position).getPreghiera());

            return convertView;
        }

        private class ViewHolder {
            RoundedImageView imgUtente;
            TextView nomeUtente;
            TextView data;
            TextView post;

        }
    }

    /**
     * Terms dialog. info true means it was opened from the info button; false means it was opened
     * before writing, so OK then opens DialogScrivi.
     */
    private class DialogTerms extends Dialog {

        private boolean info;
        private ImageView imgGotIt;

        private DialogTerms(boolean info) {
            super(PreghiereCommunityActivity.this);

            this.info = info;

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_terms);
            TextView terms = (TextView) findViewById(R.id.terms);
            TextView ok = (TextView) findViewById(R.id.ok);
            TextView gotIt = (TextView) findViewById(R.id.gotit);
            imgGotIt = (ImageView) findViewById(R.id.img_gotit);

            setFontTesto(terms, ok, gotIt);

            // The check icon reflects the stored terms-seen flag when the dialog opens.
            imgGotIt.setImageResource(isTermsSeen() ? R.drawable.icon_seen : R.drawable.icon_noseen);

            findViewById(R.id.layout_gotit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips the stored flag and the icon together, so the next press of
                    // the write button follows the new value.
                    if (isTermsSeen()) {
                        setTermsSeen(false);
                        imgGotIt.setImageResource(R.drawable.icon_noseen);
                    } else {
                        setTermsSeen(true);
                        imgGotIt.setImageResource(R.drawable.icon_seen);
                    }
                }
            });

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the writing dialog only when shown before writing, even if the user
                    // left the terms unchecked.
                    if (!info) {
                        new DialogScrivi().show();
                    }
                    dismiss();
                }
            });
        }
    }

    /**
     * Bottom-anchored, full-width dialog for writing a post; the input is capped at
     * MAX_LENGHT_POST characters by a length filter.
     */
    private class DialogScrivi extends Dialog {

        private EditText editPreghiera;

        private DialogScrivi() {
            super(PreghiereCommunityActivity.this);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_scrivi);
            // Window size and gravity are set after setContentView so they apply to the inflated
            // layout.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            getWindow().getAttributes().gravity = Gravity.BOTTOM;

            RoundedImageView userDialog = (RoundedImageView) findViewById(R.id.user_dialog);
            editPreghiera = (EditText) findViewById(R.id.edit_preghiera);
            editPreghiera.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGHT_POST)});

            if (utente.getImg() != null) {
                userDialog.setImageBitmap(utente.getBitmap());
            } else {
                userDialog.setImageResource(R.drawable.icon_user);
            }

            findViewById(R.id.invia).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The name is checked again because this dialog may open after the terms
                    // dialog.
                    if (TextUtils.isEmpty(utente.getNome())) {
                        Toast.makeText(PreghiereCommunityActivity.this, getResources().getString(R.string.utente_non_esiste), Toast.LENGTH_SHORT).show();
                    } else {
                        if (isNetworkAvailable()) {
                            makeVolleyPostRequest(editPreghiera.getText().toString());
                        } else {
                            Toast.makeText(PreghiereCommunityActivity.this, getResources().getString(R.string.no_connessione), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The dialog closes in every case, so the typed text is discarded even when
                    // nothing was sent.
                    dismiss();
                }
            });
        }
    }
}
