/*
 * Stand-in for vt-opportunities-fetcher, the internal service that collects SAM.gov and PIEE
 * opportunity datasets and notice attachments (client: opportunitiesfetcher.OpportunitiesFetcherClient,
 * which documents the HTTP interface). It serves what it is given: datasets and attachments put in
 * through the put* methods, or read from a directory (run main(port, apiKey, dir) with
 * dir/<source>/<yyyy-MM-dd>.csv for the datasets of a source, the newest date being the latest;
 * dir/archived/FY<year>.csv for archived years; dir/attachments/<source>/<noticeId>/<file> for
 * attachments). It computes each dataset's SHA-256, answers 503 with Retry-After for content still
 * being prepared and 404 for anything unknown, and refuses calls without the X-Api-Key it was
 * started with (the health check excepted).
 */
package com.calvitra.stubs.opportunitiesfetcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/** An in-process opportunities fetcher for tests and local runs. */
public final class OpportunitiesFetcherStubServer implements AutoCloseable {

    private record Dataset(LocalDate date, byte[] content) {
    }

    private record Attachment(String name, String contentType, byte[] content, String status, String reason) {
    }

    private final HttpServer server;
    private final String apiKey;
    private final Map<String, Dataset> datasets = new ConcurrentHashMap<>();
    private final Set<String> preparing = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, Attachment>> attachments = new ConcurrentHashMap<>();

    private OpportunitiesFetcherStubServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on the loopback interface (port 0: any free port). */
    public static OpportunitiesFetcherStubServer start(int port, String apiKey) throws IOException {
        return new OpportunitiesFetcherStubServer(port, apiKey);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes this the latest dataset of the source ("sam-gov", "piee"). */
    public void putLatestDataset(String source, LocalDate date, byte[] content) {
        datasets.put("latest/" + source, new Dataset(date, content));
        preparing.remove("latest/" + source);
    }

    public void putArchivedDataset(int fiscalYear, LocalDate date, byte[] content) {
        datasets.put("archived/" + fiscalYear, new Dataset(date, content));
    }

    /** The source's latest dataset is being prepared: metadata says "preparing", content 503. */
    public void markPreparing(String source) {
        preparing.add("latest/" + source);
    }

    /** An attachment of a notice; status "ready" serves content, others (downloading, failed, skipped) do not. */
    public void putAttachment(String source, String noticeId, String attachmentId, String name, String contentType,
                              byte[] content, String status, String reason) {
        attachments.computeIfAbsent(source + "/" + noticeId, k -> new LinkedHashMap<>())
                .put(attachmentId, new Attachment(name, contentType, content, status, reason));
    }

    /** Loads the directory layout described at the top of this file. */
    public void loadDirectory(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Path rel = dir.relativize(file);
                String first = rel.getName(0).toString();
                String name = file.getFileName().toString();
                if (first.equals("attachments") && rel.getNameCount() == 4) {
                    putAttachment(rel.getName(1).toString(), rel.getName(2).toString(), name, name,
                            Files.probeContentType(file), Files.readAllBytes(file), "ready", null);
                } else if (first.equals("archived") && name.matches("FY\\d{4}\\.csv")) {
                    int year = Integer.parseInt(name.substring(2, 6));
                    putArchivedDataset(year, LocalDate.of(year, 9, 30), Files.readAllBytes(file));
                } else if (rel.getNameCount() == 2 && name.matches("\\d{4}-\\d{2}-\\d{2}\\.csv")) {
                    LocalDate date = LocalDate.parse(name.substring(0, 10));
                    Dataset current = datasets.get("latest/" + first);
                    if (current == null || date.isAfter(current.date())) {
                        putLatestDataset(first, date, Files.readAllBytes(file));
                    }
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            if (path.equals("/health")) {
                send(exchange, 200, "{\"status\":\"UP\",\"version\":\"stub\"}");
                return;
            }
            if (apiKey != null && !apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) {
                send(exchange, 401, "{\"reason\":\"bad api key\"}");
                return;
            }
            List<String> parts = new ArrayList<>();
            for (String p : path.split("/")) {
                if (!p.isEmpty()) {
                    parts.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
                }
            }
            if (parts.size() >= 4 && parts.get(0).equals("v1") && parts.get(1).equals("datasets")) {
                String key = parts.get(2).equals("archived") ? "archived/" + parts.get(3) : "latest/" + parts.get(2);
                boolean content = parts.get(parts.size() - 1).equals("content");
                dataset(exchange, key, content);
            } else if (parts.size() >= 4 && parts.get(0).equals("v1") && parts.get(1).equals("attachments")) {
                attachment(exchange, parts.get(2) + "/" + parts.get(3), parts.size() == 6 ? parts.get(4) : null);
            } else {
                send(exchange, 404, "{\"reason\":\"unknown path\"}");
            }
        }
    }

    private void dataset(HttpExchange exchange, String key, boolean content) throws IOException {
        Dataset dataset = datasets.get(key);
        boolean beingPrepared = preparing.contains(key);
        if (!content) {
            if (dataset == null && !beingPrepared) {
                send(exchange, 404, "{\"reason\":\"no such dataset\"}");
            } else if (beingPrepared || dataset == null) {
                send(exchange, 200, "{\"status\":\"preparing\"}");
            } else {
                send(exchange, 200, "{\"status\":\"ready\",\"date\":\"" + dataset.date() + "\",\"sha256\":\""
                        + sha256(dataset.content()) + "\"}");
            }
            return;
        }
        if (beingPrepared) {
            exchange.getResponseHeaders().add("Retry-After", "30");
            send(exchange, 503, "{\"reason\":\"dataset is being prepared\"}");
        } else if (dataset == null) {
            send(exchange, 404, "{\"reason\":\"no such dataset\"}");
        } else {
            exchange.getResponseHeaders().add("Content-Type", "text/csv");
            exchange.getResponseHeaders().add("X-Dataset-Date", dataset.date().toString());
            exchange.getResponseHeaders().add("X-Dataset-Sha256", sha256(dataset.content()));
            sendBytes(exchange, 200, dataset.content());
        }
    }

    private void attachment(HttpExchange exchange, String notice, String attachmentId) throws IOException {
        Map<String, Attachment> items = attachments.get(notice);
        if (attachmentId == null) {
            if (items == null) {
                send(exchange, 200, "{\"status\":\"downloading\",\"items\":[]}");
                return;
            }
            StringBuilder json = new StringBuilder("{\"status\":\"");
            boolean done = items.values().stream().noneMatch(a -> a.status().equals("downloading"));
            json.append(done ? "ready" : "downloading").append("\",\"items\":[");
            String sep = "";
            for (Map.Entry<String, Attachment> e : items.entrySet()) {
                json.append(sep).append("{\"attachmentId\":\"").append(escape(e.getKey())).append("\",\"name\":\"")
                        .append(escape(e.getValue().name())).append("\",\"status\":\"").append(e.getValue().status())
                        .append("\",\"reason\":").append(e.getValue().reason() == null ? "null"
                                : "\"" + escape(e.getValue().reason()) + "\"").append('}');
                sep = ",";
            }
            send(exchange, 200, json.append("]}").toString());
            return;
        }
        Attachment attachment = items == null ? null : items.get(attachmentId);
        if (attachment == null || attachment.status().equals("failed") || attachment.status().equals("skipped")) {
            send(exchange, 404, "{\"reason\":\"attachment not available\"}");
        } else if (!attachment.status().equals("ready")) {
            exchange.getResponseHeaders().add("Retry-After", "10");
            send(exchange, 503, "{\"reason\":\"attachment not cached yet\"}");
        } else {
            exchange.getResponseHeaders().add("Content-Type",
                    attachment.contentType() == null ? "application/octet-stream" : attachment.contentType());
            exchange.getResponseHeaders().add("X-File-Name", attachment.name());
            sendBytes(exchange, 200, attachment.content());
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String sha256(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        sendBytes(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs until stopped: main(port, apiKey, directory). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
        String key = args.length > 1 ? args[1] : null;
        OpportunitiesFetcherStubServer stub = start(port, key);
        if (args.length > 2) {
            stub.loadDirectory(Path.of(args[2]));
        }
        System.out.println("opportunities-fetcher stand-in on " + stub.baseUrl());
    }
}
