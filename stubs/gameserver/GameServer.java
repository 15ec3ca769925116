/*
 * Stand-in for the game's server, which is not rebuilt here: the DC report collector, the GSP
 * payment server (order init and tracking records) and the CI registration. It listens on
 * 127.0.0.1:18080, the address that the shipped settings name (DcUrl and CIServiceUrl in
 * assets/StartupConfig.plist, GSP_PAYMENT_HOST_* in AndroidManifest.xml), prints each request and
 * keeps it for the tests. An order init gets a new order id, or a failed result when product_id or
 * price is missing; every other path gets 200 "OK".
 * Alone: java -cp target/classes gameserver.GameServer
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class GameServer {
    public static final int PORT = 18080;

    private static final Pattern ORDER_INIT = Pattern.compile(".*/userpayment/104/1/init/[^/]+/[^/]+");
    private static final List<Request> requests = new CopyOnWriteArrayList<Request>();
    private static final AtomicLong orderCount = new AtomicLong();
    private static HttpServer server;

    /** One request as the server saw it: the query's or the form's pairs, decoded, in order. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("[game server] listening on http://127.0.0.1:" + PORT + "/");
    }

    /** Every request received so far, oldest first. */
    public static List<Request> requests() {
        return requests;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String pairs = "POST".equals(method)
                ? new String(exchange.getRequestBody().readAllBytes(), "UTF-8")
                : exchange.getRequestURI().getRawQuery();
        Request request = new Request(method, path, decode(pairs));
        requests.add(request);
        System.out.println("[game server] " + request);

        String body = "OK";
        if (ORDER_INIT.matcher(path).matches()) {
            String productId = request.params.get("product_id");
            String price = request.params.get("price");
            if (productId == null || productId.isEmpty() || price == null || price.isEmpty()) {
                body = "{\"result\":\"failed\",\"message\":\"product_id and price are required\"}";
            } else {
                body = "{\"result\":\"success\",\"order_id\":\"" + System.currentTimeMillis() + "-"
                        + orderCount.incrementAndGet() + "\"}";
            }
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> decode(String pairs) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (pairs == null || pairs.isEmpty()) {
            return params;
        }
        for (String pair : pairs.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }
}
