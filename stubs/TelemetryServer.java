/*
 * Stand-in for the telemetry server behind http://telemetry.example/upload.php: an HTTP server on
 * 127.0.0.1 that takes GET /upload.php?s_1=..&s_2=..&s_3=..&s_4=..&s_5=.., records the five values
 * of each upload as a line, printed and appended to a file, and answers 200.
 * The phone reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>).
 * Usage: java TelemetryServer [port (8086)] [file (telemetry.log)]
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class TelemetryServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086,
                new File(args.length > 1 ? args[1] : "telemetry.log"));
        System.out.println("TelemetryServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on the port (0: any free one) and records the uploads to the file. */
    public static HttpServer start(int port, File log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            StringBuilder values = new StringBuilder();
            for (int i = 1; i <= 5; i++) {
                values.append(i > 1 ? " " : "").append(parameter(query, "s_" + i));
            }
            System.out.println("upload: " + values);
            synchronized (TelemetryServer.class) {
                try (Writer out = new FileWriter(log, true)) {
                    out.write(values + "\n");
                }
            }
            byte[] answer = "OK".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String parameter(String query, String name) {
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }
}
