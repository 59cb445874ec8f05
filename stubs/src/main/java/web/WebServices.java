// Stand-in for the two web services the plugin talks to: the files API of the plugin's file page, and the statistics server.
package web;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class WebServices {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /**
     * GET /servermods/files lists each file in the releases folder, in name order, as a release named
     * after it; GET /files/NAME serves it; POST /plugin/NAME prints the report and answers OK.
     */
    @SuppressWarnings("unchecked")
    public static HttpServer start(int port, File releases) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/servermods/files", exchange -> {
            JSONArray files = new JSONArray();
            File[] found = releases.listFiles();
            Arrays.sort(found);
            for (File file : found) {
                JSONObject release = new JSONObject();
                release.put("name", file.getName().replaceAll("\\.jar$", ""));
                release.put("downloadUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/"
                        + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20"));
                release.put("releaseType", "release");
                files.add(release);
            }
            answer(exchange, files.toJSONString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange ->
                answer(exchange, Files.readAllBytes(new File(releases, new File(exchange.getRequestURI().getPath()).getName()).toPath())));
        server.createContext("/plugin/", exchange -> {
            System.out.println("Report for " + new File(exchange.getRequestURI().getPath()).getName() + ": "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, "OK".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
