// Stand-in for the community prayers server behind ApiManager.getApiPost (a PHP endpoint that
// can't be had here): an HTTP server on 127.0.0.1 that keeps the prayers in memory while it runs.
package prayers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the JSON body the app posts. Action "2" answers a page of the stored prayers of a language,
 * newest first, with ids below lastid (0: from the newest); action "1" stores a prayer under the
 * next id. A request it can't take answers {"errore":-1}.
 */
public class PrayersServer {

    private static final int PAGINA = 15;

    private final HttpServer server;
    /** The prayer with id n is at index n - 1. */
    private final List<JSONObject> preghiere = new ArrayList<>();
    private final List<String> lingue = new ArrayList<>();

    public PrayersServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) >= 0; ) {
                    body.write(b, 0, n);
                }
                byte[] risposta = rispondi(body.toString("UTF-8")).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, risposta.length);
                OutputStream out = exchange.getResponseBody();
                out.write(risposta);
                out.close();
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/wepray/postpray.php";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String rispondi(String body) {
        try {
            JSONObject richiesta = new JSONObject(body);
            String action = richiesta.getString("action");
            if (action.equals("2")) {
                return elenca(richiesta.getLong("lastid"), richiesta.getString("lingua")).toString();
            }
            if (action.equals("1")) {
                return salva(richiesta).toString();
            }
        } catch (JSONException e) {
            // Answered below, like any other request it can't take.
        }
        return "{\"errore\":-1}";
    }

    private JSONObject elenca(long lastId, String lingua) throws JSONException {
        JSONArray pagina = new JSONArray();
        long id = lastId == 0 || lastId > preghiere.size() ? preghiere.size() : lastId - 1;
        for (; id >= 1 && pagina.length() < PAGINA; id--) {
            if (lingue.get((int) id - 1).equals(lingua)) {
                pagina.put(preghiere.get((int) id - 1));
            }
        }
        if (pagina.length() == 0) {
            return new JSONObject();
        }
        return new JSONObject().put("errore", 0).put("wepray", pagina);
    }

    private JSONObject salva(JSONObject richiesta) throws JSONException {
        int id = preghiere.size() + 1;
        JSONObject preghiera = new JSONObject().put("id", id);
        for (String campo : new String[]{"nome", "img", "data", "post"}) {
            preghiera.put(campo, richiesta.getString(campo));
        }
        lingue.add(richiesta.getString("lingua"));
        preghiere.add(preghiera);
        return new JSONObject().put("errore", 0).put("success", 1).put("lastid", id);
    }
}
