/*
 * Stand-in for the BMS update web service: a SOAP 1.1 and file server on 127.0.0.1. GetVersionFile
 * (version) answers "the file's URL?checksum" for the file <version>.bin in the folder it is given,
 * the checksum being the 8-bit sum of the file's bytes; the URL serves that file.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateService {
    private static final Pattern VERSION = Pattern.compile("<(?:\\w+:)?version>([^<]*)</");

    /** Serves at the port and path of serviceUrl; stop() ends it. */
    public static HttpServer start(String serviceUrl, final File folder) throws IOException {
        URL url = new URL(serviceUrl);
        final String files = "http://127.0.0.1:" + url.getPort() + "/files/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Matcher version = VERSION.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                File file = new File(folder, (version.find() ? version.group(1) : "") + ".bin");
                String body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>no file</faultstring></soap:Fault>";
                if (file.isFile()) {
                    int sum = 0;
                    for (byte b : Files.readAllBytes(file.toPath()))
                        sum += b & 0xFF;
                    body = "<GetVersionFileResponse xmlns=\"http://tempuri.org/\"><GetVersionFileResult>" + files
                            + file.getName() + "?" + (sum & 0xFF) + "</GetVersionFileResult></GetVersionFileResponse>";
                }
                reply(exchange, file.isFile() ? 200 : 500, ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap="
                        + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>")
                        .getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(folder, exchange.getRequestURI().getPath().substring(7));
                if (file.isFile())
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                else
                    reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
