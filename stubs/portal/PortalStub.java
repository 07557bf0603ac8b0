/*
 * Stand-in for the guest portal (guestportal.example), which can't be had here. It does the portal's
 * work for the calls the app makes under /_ujmobilapp/, computed from the guests in stubs/vendegek.txt.
 * Start: java stubs/portal/PortalStub.java PORT (from the project folder); tests call start(0).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PortalStub {

    private final Map<String, String[]> vendegek = new HashMap<>(); // e-mail -> the guest's fields
    private final Map<String, String[]> munkamenetek = new ConcurrentHashMap<>(); // token -> guest

    public static void main(String[] args) throws IOException {
        System.out.println("A portál helyettese: http://127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        PortalStub portal = new PortalStub();
        for (String sor : Files.readAllLines(Paths.get("stubs/vendegek.txt"), StandardCharsets.UTF_8)) {
            if (!sor.isEmpty() && !sor.startsWith("#")) {
                String[] mezok = sor.split("\\|", -1);
                portal.vendegek.put(mezok[0], mezok);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/_ujmobilapp/", portal::valasz);
        server.start();
        return server;
    }

    private void valasz(HttpExchange csere) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = csere.getRequestURI().getRawQuery();
        for (String par : (query == null ? "" : query).split("&")) {
            String[] kv = par.split("=", 2);
            if (kv.length == 2) {
                q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String oldal = csere.getRequestURI().getPath().substring("/_ujmobilapp/".length());
        String mit = oldal.equals("alap_vendeg.php") ? "mode=" + q.get("mode") : oldal;
        String token = q.getOrDefault("token", "");
        String[] vendeg = mit.equals("mode=belepes") ? vendegek.get(q.getOrDefault("email", "")) : munkamenetek.get(token);
        String json;
        if (mit.equals("mode=belepes") && (vendeg == null || !vendeg[1].equals(q.get("jelszo")))) {
            json = json("hibakod", "0", "msg", "Hibás e-mail cím vagy jelszó");
        } else if (vendeg == null) {
            json = json("hibakod", "0", "msg", "Lejárt vagy ismeretlen munkamenet");
        } else {
            json = switch (mit) {
                case "mode=belepes" -> {
                    String uj = UUID.randomUUID().toString();
                    munkamenetek.put(uj, vendeg);
                    yield json("hibakod", "1", "token", uj);
                }
                case "mode=adatok" -> json("rangja", vendeg[2]);
                case "vtrlist_vendeg.php" -> json("vtradatok", vendeg[3].replace(";", "<br>"));
                case "kedvenclist.php" -> json("kedvencadatok", vendeg[4].replace(";", "<br>"));
                case "beallitaslist.php" -> json("beallitasadatok", vendeg[5].replace(";", "<br>"));
                case "kilepes.php" -> {
                    munkamenetek.remove(token);
                    yield json("hibakod", "1");
                }
                default -> null;
            };
        }
        if (json == null) {
            csere.sendResponseHeaders(404, -1);
            csere.close();
            return;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        csere.getResponseHeaders().set("Content-Type", "application/json");
        csere.sendResponseHeaders(200, body.length);
        csere.getResponseBody().write(body);
        csere.close();
    }

    // A JSON object of the given keys and values; all but printable ASCII goes as \\uXXXX.
    private static String json(String... kulcsokErtekek) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kulcsokErtekek.length; i++) {
            sb.append(i == 0 ? "" : i % 2 == 1 ? ":" : ",").append('"');
            for (char c : kulcsokErtekek[i].toCharArray()) {
                sb.append(c < 32 || c > 126 || c == '"' || c == '\\' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            sb.append('"');
        }
        return sb.append("}").toString();
    }
}
