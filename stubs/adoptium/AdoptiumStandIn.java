/*
 * A stand-in for the Adoptium API, for local runs and tests where api.adoptium.net can't be
 * reached. Start it with `java stubs/adoptium/AdoptiumStandIn.java <folder> <port>`; it binds to
 * 127.0.0.1 only, port 0 picks a free port, and it prints one line on stdout,
 * "Serving <folder> on http://127.0.0.1:<port>".
 *
 * It answers GET /v3/assets/latest/<major>/hotspot?os=…&architecture=…&image_type=…&vendor=eclipse
 * with a JSON list of the runtime archives in the folder for that os, architecture and image type
 * whose major version is at least the one asked for (so a newer installed JDK can serve a local
 * run), giving binary.os, binary.architecture, binary.image_type, binary.package (name, link,
 * SHA-256 checksum and size, computed from the file when asked) and version.semver. Each archive
 * is served at its link, http://127.0.0.1:<port>/<file name>.
 *
 * Archive names follow <image>_<arch>_<os>_<version>.<tar.gz|zip>, for example
 * jre_x64_linux_21.0.9.tar.gz or jdk_aarch64_mac_21.0.9+10.tar.gz or jre_x64_windows_21.0.9.zip:
 * image jre or jdk, arch and os in Adoptium's words (x64, aarch64; linux, mac, windows), and a
 * version starting with its major number. Other files in the folder are ignored.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class AdoptiumStandIn {

    /** image, arch, os, version, extension. */
    private static final Pattern ARCHIVE = Pattern.compile(
            "(jre|jdk)_([a-z0-9]+)_([a-z]+)_([0-9][0-9A-Za-z.+-]*)\\.(tar\\.gz|zip)");
    private static final Pattern ASSETS = Pattern.compile("/v3/assets/latest/([0-9]+)/hotspot");

    private final Path folder;
    private String base;

    private AdoptiumStandIn(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java AdoptiumStandIn.java <folder> <port>");
            System.exit(2);
        }
        Path folder = Path.of(args[0]).toAbsolutePath().normalize();
        AdoptiumStandIn standIn = new AdoptiumStandIn(folder);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        standIn.base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("Serving " + folder + " on " + standIn.base);
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Matcher assets = ASSETS.matcher(path);
            String name = path.substring(1);
            Path file = folder.resolve(name);
            if (assets.matches()) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String json = list(assets.group(1), query.get("os"), query.get("architecture"),
                        query.get("image_type"));
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (ARCHIVE.matcher(name).matches() && Files.isRegularFile(file)) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (InputStream in = Files.newInputStream(file);
                     OutputStream out = exchange.getResponseBody()) {
                    in.transferTo(out);
                }
            } else {
                send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** The JSON list of matching archives, in file-name order. */
    private String list(String major, String os, String arch, String image) throws IOException {
        List<String> entries = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> stream = Files.list(folder)) {
            files = stream.sorted().toList();
        }
        for (Path file : files) {
            String name = file.getFileName().toString();
            Matcher m = ARCHIVE.matcher(name);
            if (!m.matches() || !Files.isRegularFile(file)) continue;
            String version = m.group(4);
            if (!m.group(1).equals(image) || !m.group(2).equals(arch) || !m.group(3).equals(os)
                    || Integer.parseInt(version.split("[.+-]")[0]) < Integer.parseInt(major)) continue;
            entries.add("{\"binary\":{\"os\":\"" + os + "\",\"architecture\":\"" + arch
                    + "\",\"image_type\":\"" + image + "\",\"package\":{\"name\":\"" + name
                    + "\",\"link\":\"" + base + "/" + name + "\",\"checksum\":\"" + sha256(file)
                    + "\",\"size\":" + Files.size(file) + "}},\"version\":{\"semver\":\"" + version
                    + "\"}}");
        }
        return "[" + String.join(",", entries) + "]";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String sha256(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[1 << 16];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
