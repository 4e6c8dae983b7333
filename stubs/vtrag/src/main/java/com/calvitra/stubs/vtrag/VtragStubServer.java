/*
 * Stand-in for the "vtrag" RAG service that collections and Visi RAG chat use. It keeps an
 * in-memory index: POST /index (multipart file + metadata JSON with the document id) extracts the
 * file's text (.docx through POI, other files as UTF-8 text), splits it into passages and indexes
 * them; POST /indexed/list and POST /index/status report which ids are indexed; POST
 * /similarity/search ranks the passages of the given documents by term overlap with the query; GET
 * /actuator/health answers {"status":"UP"}. Every call but the health check needs the x-api-key it
 * was started with. With deferred indexing on, /index answers 202 and the document becomes indexed
 * on its first status query, as a slow real service would. Start it in-process with
 * VtragStubServer.start(0, key) or run main(port, key).
 */
package com.calvitra.stubs.vtrag;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

/** An in-process RAG service for tests and local runs. */
public final class VtragStubServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Set<String> STOP_WORDS = Set.of("the", "a", "an", "and", "or", "of", "to", "in", "on",
            "for", "is", "are", "was", "be", "with", "what", "which", "who", "how", "does", "do", "this", "that", "it");

    private record Passage(String id, String text, String documentId, String documentName) {
    }

    private record Document(String id, String name, List<Passage> passages, boolean failed, String error) {
    }

    private final HttpServer server;
    private final String apiKey;
    private final Map<String, Document> documents = new ConcurrentHashMap<>();
    private final Map<String, Document> pending = new ConcurrentHashMap<>();
    private volatile boolean deferIndexing;

    private VtragStubServer(HttpServer server, String apiKey) {
        this.server = server;
        this.apiKey = apiKey;
    }

    public static VtragStubServer start(int port, String apiKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        VtragStubServer stub = new VtragStubServer(server, apiKey);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vtrag-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        VtragStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? args[1] : "local-rag-key");
        System.out.println("vtrag stand-in listening on " + stub.endpoint());
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** When on, /index answers 202 and documents are indexed when their status is first asked for. */
    public void setDeferIndexing(boolean deferIndexing) {
        this.deferIndexing = deferIndexing;
    }

    /** The ids currently indexed. */
    public Set<String> indexedIds() {
        return Set.copyOf(documents.keySet());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/actuator/health")) {
                json(exchange, 200, MAPPER.createObjectNode().put("status", "UP").put("version", "vtrag-stub-1"));
                return;
            }
            if (apiKey != null && !apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                json(exchange, 401, MAPPER.createObjectNode().put("error", "invalid api key"));
                return;
            }
            switch (path) {
                case "/index" -> index(exchange);
                case "/indexed/list" -> indexedList(exchange);
                case "/index/status" -> status(exchange);
                case "/similarity/search" -> search(exchange);
                default -> json(exchange, 404, MAPPER.createObjectNode().put("error", "unknown path " + path));
            }
        } catch (Exception e) {
            json(exchange, 500, MAPPER.createObjectNode().put("error", e.getClass().getSimpleName() + ": " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void index(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = Multipart.parse(exchange.getRequestBody().readAllBytes(), contentType);
        Part file = parts.get("file");
        Part metadata = parts.get("metadata");
        if (file == null || metadata == null) {
            text(exchange, 400, "false");
            return;
        }
        JsonNode meta = MAPPER.readTree(metadata.content());
        String id = meta.path("id").asText(null);
        if (id == null || id.isBlank()) {
            text(exchange, 400, "false");
            return;
        }
        String name = file.fileName() == null ? id : file.fileName();
        Document document;
        try {
            List<String> paragraphs = paragraphs(name, file.content());
            List<Passage> passages = new ArrayList<>();
            for (String paragraph : paragraphs) {
                passages.add(new Passage(id + "#" + passages.size(), paragraph, id, name));
            }
            document = passages.isEmpty()
                    ? new Document(id, name, List.of(), true, "The document has no text")
                    : new Document(id, name, passages, false, null);
        } catch (IOException | RuntimeException e) {
            document = new Document(id, name, List.of(), true, "The document could not be read: " + e.getMessage());
        }
        if (deferIndexing) {
            pending.put(id, document);
            text(exchange, 202, "true");
            return;
        }
        if (document.failed()) {
            text(exchange, 200, "false");
            return;
        }
        documents.put(id, document);
        text(exchange, 200, "true");
    }

    private void indexedList(HttpExchange exchange) throws IOException {
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode id : MAPPER.readTree(exchange.getRequestBody().readAllBytes())) {
            if (documents.containsKey(id.asText())) {
                result.add(id.asText());
            }
        }
        json(exchange, 200, result);
    }

    private void status(HttpExchange exchange) throws IOException {
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode idNode : MAPPER.readTree(exchange.getRequestBody().readAllBytes())) {
            String id = idNode.asText();
            Document waiting = pending.remove(id);
            if (waiting != null && !waiting.failed()) {
                documents.put(id, waiting);
            }
            ObjectNode entry = result.addObject().put("docId", id);
            if (documents.containsKey(id)) {
                entry.put("indexed", true).put("failed", false).putNull("errorMessage");
            } else if (waiting != null) {
                entry.put("indexed", false).put("failed", true).put("errorMessage", waiting.error());
            } else {
                entry.put("indexed", false).put("failed", false).putNull("errorMessage");
            }
        }
        json(exchange, 200, result);
    }

    private void search(HttpExchange exchange) throws IOException {
        JsonNode request = MAPPER.readTree(exchange.getRequestBody().readAllBytes());
        List<String> queryTerms = terms(request.path("query").asText(""));
        int topK = request.path("topK").asInt(15);
        List<Passage> candidates = new ArrayList<>();
        for (JsonNode id : request.path("documentIds")) {
            Document document = documents.get(id.asText());
            if (document != null) {
                candidates.addAll(document.passages());
            }
        }
        Map<Passage, Double> scores = new HashMap<>();
        for (Passage passage : candidates) {
            List<String> passageTerms = terms(passage.text());
            double score = 0;
            for (String term : queryTerms) {
                long hits = passageTerms.stream().filter(term::equals).count();
                score += hits == 0 ? 0 : 1 + Math.log(hits);
            }
            scores.put(passage, score / Math.sqrt(1 + passageTerms.size()));
        }
        ArrayNode result = MAPPER.createArrayNode();
        candidates.stream()
                .sorted(Comparator.comparingDouble((Passage p) -> scores.get(p)).reversed().thenComparing(Passage::id))
                .limit(topK)
                .forEach(passage -> {
                    ObjectNode chunk = result.addObject().put("id", passage.id()).put("text", passage.text());
                    chunk.putObject("metadata").put("id", passage.documentId()).put("documentName", passage.documentName())
                            .put("score", scores.get(passage));
                });
        json(exchange, 200, result);
    }

    private static List<String> paragraphs(String name, byte[] content) throws IOException {
        List<String> paragraphs = new ArrayList<>();
        if (name.toLowerCase(Locale.ROOT).endsWith(".docx")) {
            try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(content))) {
                for (XWPFParagraph paragraph : document.getParagraphs()) {
                    if (!paragraph.getText().isBlank()) {
                        paragraphs.add(paragraph.getText().trim());
                    }
                }
            }
            return paragraphs;
        }
        for (String paragraph : new String(content, StandardCharsets.UTF_8).split("\\r?\\n\\s*\\r?\\n|\\r?\\n")) {
            if (!paragraph.isBlank()) {
                paragraphs.add(paragraph.trim());
            }
        }
        return paragraphs;
    }

    private static List<String> terms(String text) {
        List<String> terms = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 1 && !STOP_WORDS.contains(word)) {
                terms.add(word);
            }
        }
        return terms;
    }

    private static void json(HttpExchange exchange, int status, JsonNode body) throws IOException {
        send(exchange, status, "application/json", MAPPER.writeValueAsBytes(body));
    }

    private static void text(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** One multipart part. */
    record Part(String name, String fileName, byte[] content) {
    }

    /** A minimal multipart/form-data reader. */
    static final class Multipart {

        private Multipart() {
        }

        static Map<String, Part> parse(byte[] body, String contentType) {
            Map<String, Part> parts = new LinkedHashMap<>();
            if (contentType == null || !contentType.contains("boundary=")) {
                return parts;
            }
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int position = indexOf(body, delimiter, 0);
            while (position >= 0) {
                int start = position + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, headerEnd);
                if (headerEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                String name = attribute(headers, "name");
                if (name != null) {
                    parts.put(name, new Part(name, attribute(headers, "filename"), content));
                }
                position = next;
            }
            return parts;
        }

        private static String attribute(String headers, String attribute) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
