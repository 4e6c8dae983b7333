/*
 * Stand-in for the VT API NLP / readability service. It serves:
 *   POST {base}/v1/documents       multipart scan submit (file, whiteLists, watchwordLists, sentence
 *                                  thresholds, proofing flags) -> [{"docId": n}]
 *   GET  {base}/v1/documents/{id}  the scan result (document and paragraph statistics, long words,
 *                                  long sentences, passives, adverbs, hidden verbs, watchwords,
 *                                  whitelist and watchword summaries); 404 for an unknown id
 *   POST {base}/v1/analyses        paragraph NLP request {paragraphs, language, whiteList, reference}
 *                                  -> {"id": n}
 *   GET  {base}/v1/analyses/{id}   {"status":"COMPLETE", paragraphs[{index,text,sentences,passives,
 *                                  hiddenVerbs,nounChunks}], whiteListHits}
 *   GET  {base}/info               {"name","version"}
 * Every request must carry the header apiKey with the key the server was started with. Text is
 * taken from .docx files (word/document.xml paragraphs) or read as UTF-8; the analysis itself is
 * ReadabilityEngine's. Start it in-process with VtApiStubServer.start(0, key) and point
 * vtapi.docs-endpoint at docsEndpoint(), or run main(port [key]).
 */
package com.calvitra.stubs.vtapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class VtApiStubServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Paragraphs are found by text matching, not by an XML parser. A paragraph nested inside
     * another, as in a text box, ends the outer match at its first closing tag.
     */
    private static final Pattern PARAGRAPH = Pattern.compile("<w:p[ >].*?</w:p>|<w:p/>", Pattern.DOTALL);
    /**
     * Only w:t runs, a bare w:tab and a bare w:br add text. A break or tab element that carries
     * attributes is skipped, as is any other element that would show content in a word processor.
     */
    private static final Pattern TEXT_RUN = Pattern.compile("<w:t(?: [^>]*)?>(.*?)</w:t>|<w:tab/>|<w:br/>", Pattern.DOTALL);

    private final HttpServer server;
    private final String apiKey;
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<Long, ObjectNode> scans = new ConcurrentHashMap<>();
    private final Map<Long, ObjectNode> analyses = new ConcurrentHashMap<>();
    /** Paths of every request received, in order, so tests can check what the program called. */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private VtApiStubServer(HttpServer server, String apiKey) {
        this.server = server;
        this.apiKey = apiKey;
    }

    /** Starts the server on 127.0.0.1 at {@code port} (0 picks a free port). */
    public static VtApiStubServer start(int port, String apiKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        VtApiStubServer stub = new VtApiStubServer(server, apiKey);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vtapi-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        String key = args.length > 1 ? args[1] : "local-dev-key";
        VtApiStubServer stub = start(port, key);
        System.out.println("VT API stand-in listening on " + stub.docsEndpoint());
    }

    /** The value for vtapi.docs-endpoint. */
    public String docsEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/documents";
    }

    public List<String> calls() {
        return calls;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            calls.add(method + " " + path);
            if (apiKey != null && !apiKey.equals(exchange.getRequestHeaders().getFirst("apiKey"))) {
                json(exchange, 401, MAPPER.createObjectNode().put("errorMessage", "invalid api key"));
                return;
            }
            if (method.equals("GET") && path.endsWith("/info")) {
                json(exchange, 200, MAPPER.createObjectNode().put("name", "vtapi-stand-in").put("version", "1.0-stub"));
            } else if (method.equals("POST") && path.endsWith("/v1/documents")) {
                submitScan(exchange);
            } else if (method.equals("GET") && path.matches(".*/v1/documents/\\d+")) {
                sendStored(exchange, scans, idOf(path));
            } else if (method.equals("POST") && path.endsWith("/v1/analyses")) {
                submitAnalysis(exchange);
            } else if (method.equals("GET") && path.matches(".*/v1/analyses/\\d+")) {
                sendStored(exchange, analyses, idOf(path));
            } else {
                json(exchange, 404, MAPPER.createObjectNode().put("errorMessage", "unknown path " + path));
            }
        } catch (Exception e) {
            json(exchange, 500, MAPPER.createObjectNode().put("errorMessage", e.getClass().getSimpleName() + ": " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private static long idOf(String path) {
        return Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
    }

    private void sendStored(HttpExchange exchange, Map<Long, ObjectNode> store, long id) throws IOException {
        ObjectNode result = store.get(id);
        if (result == null) {
            json(exchange, 404, MAPPER.createObjectNode().put("errorMessage", "unknown id " + id));
        } else if (result.has("unparseable")) {
            json(exchange, 415, MAPPER.createObjectNode().put("errorMessage", "document could not be parsed"));
        } else {
            json(exchange, 200, result);
        }
    }

    // ---------------------------------------------------------------- paragraph analyses

    private void submitAnalysis(HttpExchange exchange) throws IOException {
        JsonNode request = MAPPER.readTree(exchange.getRequestBody().readAllBytes());
        if (!request.path("paragraphs").isArray()) {
            json(exchange, 400, MAPPER.createObjectNode().put("errorMessage", "paragraphs missing"));
            return;
        }
        long id = ids.incrementAndGet();
        List<String> whitelist = new ArrayList<>();
        request.path("whiteList").forEach(w -> whitelist.add(w.asText().toLowerCase(Locale.ROOT)));
        ObjectNode result = MAPPER.createObjectNode().put("id", id)
                .put("reference", request.path("reference").asText(null)).put("status", "COMPLETE");
        ArrayNode paragraphs = result.putArray("paragraphs");
        Map<String, Integer> hits = new LinkedHashMap<>();
        int index = 0;
        for (JsonNode paragraph : request.path("paragraphs")) {
            String text = paragraph.asText();
            ReadabilityEngine.Analysis analysis = ReadabilityEngine.analyse(text);
            ObjectNode p = paragraphs.addObject().put("index", index++).put("text", text).put("skipped", false);
            ArrayNode sentences = p.putArray("sentences");
            analysis.sentences().forEach(s -> sentences.addObject().put("start", s.start()).put("end", s.end())
                    .put("wordCount", s.wordCount()).put("syllableCount", s.syllableCount())
                    .put("lixLongWordCount", s.lixLongWordCount()).put("passive", s.passive())
                    .put("hiddenVerb", s.hiddenVerb()));
            ArrayNode passives = p.putArray("passives");
            analysis.passives().forEach(x -> passives.addObject().put("start", x.start()).put("end", x.end())
                    .put("verb", x.verb()).put("text", x.text()));
            ArrayNode hidden = p.putArray("hiddenVerbs");
            analysis.hiddenVerbs().forEach(x -> hidden.addObject().put("start", x.start()).put("end", x.end())
                    .put("noun", x.noun()).put("text", x.text()));
            ArrayNode chunks = p.putArray("nounChunks");
            analysis.nounChunks().forEach(x -> {
                ObjectNode chunk = chunks.addObject().put("start", x.start()).put("end", x.end()).put("text", x.text());
                x.nouns().forEach(chunk.putArray("nouns")::add);
            });
            for (ReadabilityEngine.Span word : analysis.words()) {
                String lower = word.text().toLowerCase(Locale.ROOT);
                if (whitelist.contains(lower)) {
                    hits.merge(lower, 1, Integer::sum);
                }
            }
        }
        ObjectNode hitNode = result.putObject("whiteListHits");
        hits.forEach(hitNode::put);
        analyses.put(id, result);
        json(exchange, 200, MAPPER.createObjectNode().put("id", id));
    }

    // ---------------------------------------------------------------- document scans

    private void submitScan(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = Multipart.parse(contentType, exchange.getRequestBody().readAllBytes());
        Part file = parts.get("file");
        if (file == null) {
            json(exchange, 400, MAPPER.createObjectNode().put("errorMessage", "file part missing"));
            return;
        }
        int longCutoff = intPart(parts, "longSentenceWordCount", 25);
        int veryLongCutoff = intPart(parts, "veryLongSentenceWordCount", 40);
        JsonNode whiteLists = jsonPart(parts, "whiteLists");
        JsonNode watchwordLists = jsonPart(parts, "watchwordLists");
        long id = ids.incrementAndGet();
        long now = System.currentTimeMillis();
        List<String> paragraphs = extractParagraphs(file.filename(), file.content());
        ObjectNode result;
        if (paragraphs == null) {
            result = MAPPER.createObjectNode().put("unparseable", true);
        } else {
            result = Scan.result(id, file.filename(), now, paragraphs, longCutoff, veryLongCutoff, whiteLists,
                    watchwordLists, "true".equals(text(parts, "isTextScan")));
        }
        scans.put(id, result);
        ArrayNode ack = MAPPER.createArrayNode();
        ack.addObject().put("docId", id).put("title", file.filename());
        json(exchange, 200, ack);
    }

    private static int intPart(Map<String, Part> parts, String name, int fallback) {
        String value = text(parts, name);
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String text(Map<String, Part> parts, String name) {
        Part part = parts.get(name);
        return part == null ? null : new String(part.content(), StandardCharsets.UTF_8);
    }

    private static JsonNode jsonPart(Map<String, Part> parts, String name) throws IOException {
        String value = text(parts, name);
        return value == null || value.isBlank() ? MAPPER.createArrayNode() : MAPPER.readTree(value);
    }

    /** The paragraphs of a .docx, or the lines of a text file; null when the file cannot be read. */
    static List<String> extractParagraphs(String filename, byte[] content) throws IOException {
        boolean zip = content.length > 3 && content[0] == 'P' && content[1] == 'K';
        if (zip) {
            String xml = null;
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(content))) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    if (entry.getName().equals("word/document.xml")) {
                        xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        break;
                    }
                }
            }
            if (xml == null) {
                return null;
            }
            List<String> paragraphs = new ArrayList<>();
            Matcher p = PARAGRAPH.matcher(xml);
            while (p.find()) {
                StringBuilder text = new StringBuilder();
                Matcher t = TEXT_RUN.matcher(p.group());
                while (t.find()) {
                    if (t.group(1) != null) {
                        text.append(unescape(t.group(1)));
                    } else {
                        text.append(t.group().startsWith("<w:tab") ? '\t' : '\n');
                    }
                }
                paragraphs.add(text.toString());
            }
            return paragraphs;
        }
        String lower = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".pdf") || lower.endsWith(".doc") || lower.endsWith(".xls")) {
            return null;
        }
        return List.of(new String(content, StandardCharsets.UTF_8).split("\\r?\\n"));
    }

    /**
     * Only the five predefined XML entities are decoded. Numeric character references stay as
     * written, whereas an XML parser would resolve them.
     */
    private static String unescape(String xml) {
        return xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static void json(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One part of a multipart body. */
    record Part(String name, String filename, byte[] content) {
    }
}
