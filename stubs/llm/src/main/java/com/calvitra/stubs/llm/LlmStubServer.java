/*
 * Stand-in for an OpenAI-compatible LLM provider (framework OPENAI with a custom endpoint). It
 * serves POST /v1/chat/completions (blocking JSON and SSE streaming, with tool calls and token
 * usage), GET /v1/models and POST /v1/images/generations, answering through the deterministic
 * TextEngine. A request offering tools gets a call of the tool its last user message names, whose
 * required arguments come from the conversation; an argument naming one item (an id, number,
 * position or index) is read from that message: "show row 3" gives the third value the conversation
 * listed for it, or 3 itself. Start it in-process with LlmStubServer.start(0) and point the settings at
 * endpoint() ("http://127.0.0.1:<port>"), or run main(port) to serve it on its own.
 */
package com.calvitra.stubs.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/** An in-process OpenAI-compatible chat server for tests and local runs. */
public final class LlmStubServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong();
    /** Every request body received, in order, so tests can check what the program sent. */
    private final List<JsonNode> requests = new CopyOnWriteArrayList<>();

    private LlmStubServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1 at {@code port} (0 picks a free port). */
    public static LlmStubServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LlmStubServer stub = new LlmStubServer(server);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "llm-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        LlmStubServer stub = start(port);
        System.out.println("LLM stand-in listening on " + stub.endpoint());
    }

    /** The base URL to configure as the provider endpoint. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<JsonNode> requests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.endsWith("/models")) {
                ObjectNode body = MAPPER.createObjectNode().put("object", "list");
                body.putArray("data").addObject().put("id", "stub-model").put("object", "model").put("owned_by", "stub");
                json(exchange, 200, body);
                return;
            }
            if (!method.equals("POST")) {
                json(exchange, 404, error("Not found"));
                return;
            }
            JsonNode request = MAPPER.readTree(exchange.getRequestBody().readAllBytes());
            requests.add(request);
            if (path.endsWith("/chat/completions")) {
                chat(exchange, request);
            } else if (path.endsWith("/images/generations")) {
                image(exchange, request);
            } else {
                json(exchange, 404, error("Unknown path " + path));
            }
        } catch (Exception e) {
            json(exchange, 500, error(e.getClass().getSimpleName() + ": " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void chat(HttpExchange exchange, JsonNode request) throws IOException {
        List<TextEngine.Message> messages = new ArrayList<>();
        StringBuilder promptText = new StringBuilder();
        for (JsonNode message : request.path("messages")) {
            String content = contentOf(message.path("content"));
            messages.add(new TextEngine.Message(message.path("role").asText(), content));
            promptText.append(content).append('\n');
        }
        String model = request.path("model").asText("stub-model");
        ToolCall toolCall = toolCall(request, messages);
        String text = toolCall == null ? TextEngine.answer(messages) : null;
        int promptTokens = TextEngine.tokens(promptText.toString());
        int completionTokens = toolCall == null ? TextEngine.tokens(text) : TextEngine.tokens(toolCall.arguments()) + 1;
        String id = "chatcmpl-stub-" + ids.incrementAndGet();
        long created = System.currentTimeMillis() / 1000;
        if (request.path("stream").asBoolean(false)) {
            stream(exchange, request, id, created, model, text, toolCall, promptTokens, completionTokens);
            return;
        }
        ObjectNode body = MAPPER.createObjectNode();
        body.put("id", id).put("object", "chat.completion").put("created", created).put("model", model);
        ObjectNode choice = body.putArray("choices").addObject();
        choice.put("index", 0);
        ObjectNode message = choice.putObject("message").put("role", "assistant");
        if (toolCall == null) {
            message.put("content", text);
            choice.put("finish_reason", "stop");
        } else {
            message.putNull("content");
            ObjectNode call = message.putArray("tool_calls").addObject();
            call.put("id", toolCall.id()).put("type", "function");
            call.putObject("function").put("name", toolCall.name()).put("arguments", toolCall.arguments());
            choice.put("finish_reason", "tool_calls");
        }
        choice.putNull("logprobs");
        usage(body.putObject("usage"), promptTokens, completionTokens);
        json(exchange, 200, body);
    }

    private void stream(HttpExchange exchange, JsonNode request, String id, long created, String model, String text,
                        ToolCall toolCall, int promptTokens, int completionTokens) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            if (toolCall == null) {
                List<String> pieces = new ArrayList<>();
                for (String word : text.split("(?<= )")) {
                    pieces.add(word);
                }
                boolean first = true;
                for (String piece : pieces) {
                    ObjectNode delta = MAPPER.createObjectNode();
                    if (first) {
                        delta.put("role", "assistant");
                        first = false;
                    }
                    delta.put("content", piece);
                    send(out, chunk(id, created, model, delta, null));
                }
            } else {
                ObjectNode delta = MAPPER.createObjectNode().put("role", "assistant");
                ObjectNode call = delta.putArray("tool_calls").addObject();
                call.put("index", 0).put("id", toolCall.id()).put("type", "function");
                call.putObject("function").put("name", toolCall.name()).put("arguments", toolCall.arguments());
                send(out, chunk(id, created, model, delta, null));
            }
            send(out, chunk(id, created, model, MAPPER.createObjectNode(), toolCall == null ? "stop" : "tool_calls"));
            if (request.path("stream_options").path("include_usage").asBoolean(false)) {
                ObjectNode usage = MAPPER.createObjectNode();
                usage.put("id", id).put("object", "chat.completion.chunk").put("created", created).put("model", model);
                usage.putArray("choices");
                usage(usage.putObject("usage"), promptTokens, completionTokens);
                send(out, usage);
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private static ObjectNode chunk(String id, long created, String model, ObjectNode delta, String finishReason) {
        ObjectNode chunk = MAPPER.createObjectNode();
        chunk.put("id", id).put("object", "chat.completion.chunk").put("created", created).put("model", model);
        ObjectNode choice = chunk.putArray("choices").addObject();
        choice.put("index", 0);
        choice.set("delta", delta);
        if (finishReason == null) {
            choice.putNull("finish_reason");
        } else {
            choice.put("finish_reason", finishReason);
        }
        return chunk;
    }

    private static void send(OutputStream out, JsonNode event) throws IOException {
        out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void usage(ObjectNode usage, int promptTokens, int completionTokens) {
        usage.put("prompt_tokens", promptTokens).put("completion_tokens", completionTokens)
                .put("total_tokens", promptTokens + completionTokens);
        usage.putObject("prompt_tokens_details").put("cached_tokens", 0);
    }

    private record ToolCall(String id, String name, String arguments) {
    }

    /**
     * A tool is called when the request offers tools and no tool result has come back since the
     * user's last message: the tool whose name and description share most words with the message,
     * with its required arguments filled from the conversation (the value an earlier answer or tool
     * result gave a field of the same name), else from the message; one that names an item (an id,
     * number, position or index) from the message's word holding a digit (TextEngine.identifierFor).
     */
    private ToolCall toolCall(JsonNode request, List<TextEngine.Message> messages) {
        JsonNode tools = request.path("tools");
        if (!tools.isArray() || tools.isEmpty()) {
            return null;
        }
        JsonNode rawMessages = request.path("messages");
        for (int i = rawMessages.size() - 1; i >= 0; i--) {
            String role = rawMessages.get(i).path("role").asText();
            if (role.equals("tool")) {
                return null;
            }
            if (role.equals("user")) {
                break;
            }
        }
        String user = "";
        for (int i = messages.size() - 1; i >= 0; i--) {
            if ("user".equals(messages.get(i).role())) {
                // The request proper is the message's last paragraph: what the program puts before it frames it.
                user = messages.get(i).content().substring(messages.get(i).content().lastIndexOf("\n\n") + 1);
                break;
            }
        }
        List<String> wanted = TextEngine.terms(user);
        JsonNode best = null;
        long bestScore = -1;
        for (JsonNode tool : tools) {
            JsonNode function = tool.path("function");
            List<String> named = TextEngine.terms(function.path("name").asText().replace('_', ' '));
            List<String> have = TextEngine.terms(function.path("description").asText());
            // The name's words count twice: a tool the message names outright is the one meant.
            long score = wanted.stream().filter(named::contains).count() * 2 + wanted.stream().filter(have::contains).count();
            if (score > bestScore) {
                best = function;
                bestScore = score;
            }
        }
        ObjectNode arguments = MAPPER.createObjectNode();
        JsonNode properties = best.path("parameters").path("properties");
        for (JsonNode required : best.path("parameters").path("required")) {
            String name = required.asText();
            String type = properties.path(name).path("type").asText("string");
            switch (type) {
                case "integer", "number" -> arguments.put(name, TextEngine.identifierFor(name, messages, user)
                        .filter(value -> value.matches("-?\\d{1,9}")).map(Integer::parseInt).orElse(1));
                case "boolean" -> arguments.put(name, false);
                case "array" -> arguments.putArray(name);
                case "object" -> arguments.putObject(name);
                default -> {
                    JsonNode allowed = properties.path(name).path("enum");
                    // An argument naming one item (an id, number, position or index) is taken from the request.
                    Optional<String> value = name.matches("(?i).*(id|number|position|index)")
                            ? TextEngine.identifierFor(name, messages, user) : TextEngine.valueNamed(name, messages);
                    arguments.put(name, allowed.isArray() && !allowed.isEmpty() ? allowed.get(0).asText() : value.orElse(user.trim()));
                }
            }
        }
        return new ToolCall("call_stub_" + ids.incrementAndGet(), best.path("name").asText(), arguments.toString());
    }

    /** A PNG drawn from the prompt: its colour and text come from the prompt itself. */
    private void image(HttpExchange exchange, JsonNode request) throws IOException {
        String prompt = request.path("prompt").asText("");
        BufferedImage picture = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(prompt.hashCode() | 0x404040));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.BLACK);
        g.drawString(TextEngine.abbreviate(prompt, 40), 8, 128);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        ObjectNode body = MAPPER.createObjectNode().put("created", System.currentTimeMillis() / 1000);
        ArrayNode data = body.putArray("data");
        data.addObject().put("b64_json", Base64.getEncoder().encodeToString(png.toByteArray()));
        usage(body.putObject("usage"), TextEngine.tokens(prompt), 0);
        json(exchange, 200, body);
    }

    private static String contentOf(JsonNode content) {
        if (content.isTextual()) {
            return content.asText();
        }
        if (content.isArray()) {
            StringBuilder text = new StringBuilder();
            for (JsonNode part : content) {
                if ("text".equals(part.path("type").asText(""))) {
                    text.append(part.path("text").asText()).append('\n');
                }
            }
            return text.toString();
        }
        return "";
    }

    private static ObjectNode error(String message) {
        ObjectNode body = MAPPER.createObjectNode();
        body.putObject("error").put("message", message).put("type", "invalid_request_error");
        return body;
    }

    private static void json(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

}
