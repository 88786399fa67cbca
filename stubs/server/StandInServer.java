/*
 * Stand-in for the game's servers, downloads.example and game-server.example, which can't be had
 * here. It answers /test/server/ajax.php on 127.0.0.1 (a hosts file points both names there):
 * "?download&code=C" with the pack it holds for C (a File-Name header, Content-Length and the
 * bytes, or the bytes in chunks with no Content-Length while streamed is set), or without
 * File-Name for a code that it has no pack for; the "?set_statistic" post and the
 * download_status post are accepted, printed and kept in statistics and confirmations.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    public static final List<Map<String, String>> statistics = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public static final List<Map<String, String>> confirmations = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static final Map<String, String> packNames = Collections.synchronizedMap(new HashMap<String, String>());
    private static final Map<String, byte[]> packs = Collections.synchronizedMap(new HashMap<String, byte[]>());
    private static HttpServer server;
    /** Whether packs are sent in chunks, with no Content-Length, as a server that streams them does. */
    public static volatile boolean streamed;

    /** Starts the server on 127.0.0.1:port once. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/test/server/ajax.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** Serves bytes as the pack fileName for code. */
    public static void addPack(String code, String fileName, byte[] bytes) {
        packNames.put(code, fileName);
        packs.put(code, bytes);
    }

    /** Serves the folder, zipped, as the pack NAME.pak for the code NAME, the folder's name. */
    public static void addPackFolder(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zipFolder(zip, folder, "");
        zip.close();
        addPack(folder.getName(), folder.getName() + ".pak", bytes.toByteArray());
    }

    private static void zipFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
                zipFolder(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                zip.write(readAll(new FileInputStream(file)));
            }
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        input.close();
        return output.toByteArray();
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return values;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> parameters = parse(query == null ? "" : query);
        byte[] body = "ok".getBytes("UTF-8");

        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), "UTF-8"));
            if (parameters.containsKey("set_statistic")) {
                statistics.add(form);
            } else if (form.containsKey("download_status")) {
                confirmations.add(form);
            }
            System.out.println("stand-in server: " + query + " " + form);
        } else if (parameters.containsKey("download")) {
            String code = parameters.get("code");
            byte[] pack = code == null ? null : packs.get(code);
            if (pack == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("File-Name", packNames.get(code));
            body = pack;
        }
        // a length of 0 sends the body in chunks
        exchange.sendResponseHeaders(200, streamed && parameters.containsKey("download") ? 0 : body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }
}
