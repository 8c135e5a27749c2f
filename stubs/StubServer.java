// Stand-in for the two servers the app talks to, which can't be reached here: the carrier's page
// (GET shows the free messages left, POST sends one) and the ticker page (GET gives the ticker text).
// Run: java stubs/StubServer.java PORT [TICKER_FILE]; the phone's JVM reaches it as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests keep their host names and the
// two pages are told apart by path.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    // The app's info alert promises 10 free messages a day.
    static int freeLeft = 10;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path tickerFile = Path.of(args.length > 1 ? args[1] : "stubs/ticker.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wp/vi/tai-khoan/0/0/gui-tin-nhan-sms.htm", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (freeLeft > 0) {
                    freeLeft--;
                    OUT.println("sent to " + form.get("idMsisdn") + ": " + form.get("idContent"));
                } else {
                    OUT.println("refused, no free message left, to " + form.get("idMsisdn") + ": " + form.get("idContent"));
                }
            }
            reply(exchange, "<html><body><p>(B\u1ea1n c\u00f2n " + freeLeft + " tin nh\u1eafn mi\u1ec5n ph\u00ed)</p></body></html>");
        });
        server.createContext("/tk.php", exchange -> reply(exchange, Files.readString(tickerFile).trim()));
        server.start();
        OUT.println("listening on 127.0.0.1:" + port);
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
