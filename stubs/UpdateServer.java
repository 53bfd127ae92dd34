// Stand-in for the update server, which can't be had here. JDK only; listens on localhost.
// Start: java stubs/UpdateServer.java <port> <folder> [--solo-link]
// POST (any path), body fecha=<version>: full.zip of <folder> when fecha is empty or "null", else the
// newest <name>.zip whose name sorts after fecha; answers "<link>;<md5 hex>;<size>" (the link alone
// with --solo-link), or nothing when there is no such zip. GET and HEAD /<name>: that file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Answers each POST with status 200, even when no zip qualifies; in that case the body is empty
 * and no length is sent. GET and HEAD for a name that is not a file in the folder get 404, and
 * HEAD carries the file's Content-Length without a body. Candidate zip names are compared as plain
 * strings, so they order correctly only in one fixed-width date format.
 */
public class UpdateServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        boolean soloLink = args.length > 2 && args[2].equals("--solo-link");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            try {
                if (ex.getRequestMethod().equals("POST")) {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    String fecha = URLDecoder.decode(body.replaceFirst("^fecha=", ""), "UTF-8").trim();
                    File zip = pick(folder, fecha);
                    String answer = "";
                    if (zip != null) {
                        answer = "http://localhost:" + port + "/" + zip.getName();
                        if (!soloLink) {
                            answer += ";" + md5(zip) + ";" + zip.length();
                        }
                    }
                    System.out.println("fecha=" + fecha + " -> " + answer);
                    send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
                } else {
                    File file = new File(folder, ex.getRequestURI().getPath().substring(1));
                    if (!file.isFile()) {
                        send(ex, 404, new byte[0]);
                    } else {
                        send(ex, 200, Files.readAllBytes(file.toPath()));
                    }
                }
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("UpdateServer escuchando en http://localhost:" + port + "/ con " + folder);
    }

    static File pick(File folder, String fecha) {
        if (fecha.isEmpty() || fecha.equals("null")) {
            File full = new File(folder, "full.zip");
            return full.isFile() ? full : null;
        }
        File newest = null;
        File[] zips = folder.listFiles((dir, name) -> name.endsWith(".zip") && !name.equals("full.zip"));
        for (File zip : zips == null ? new File[0] : zips) {
            String name = zip.getName().substring(0, zip.getName().length() - 4);
            if (name.compareTo(fecha) > 0 && (newest == null || zip.getName().compareTo(newest.getName()) > 0)) {
                newest = zip;
            }
        }
        return newest;
    }

    static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
