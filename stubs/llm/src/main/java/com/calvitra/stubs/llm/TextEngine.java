/*
 * Stand-in for the LLM provider (OpenAI-compatible chat completions) used by Visi, the writing
 * tools, technical alignment and outline generation. This is the deterministic "model": it reads
 * the conversation and answers in the shape the prompt asks for. A prompt that spells out a JSON
 * shape gets a JSON value of that shape, filled from the conversation (lists of titled or quoted
 * items list the message's numbered headings, e.g. "L.1 Technical Volume", and the lines under
 * them; a JSON Schema is read as the shape it describes; a node-and-edge diagram gets one node per
 * item its source lists; numbers, and the categories beside them, are the figures the source
 * lists, e.g. "Engineers 12, Analysts 7", and what they are of; a type name such as "string" is
 * text written for its key and an "optional" one is left out); after a tool call the JSON, or else
 * an answer quoting the result, is filled from what the tools returned; a connection test gets
 * "OK"; a prompt that carries numbered sources gets an answer quoting the best-matching source with
 * its citation marker; anything else gets a short extractive answer built from the user's words.
 */
package com.calvitra.stubs.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Deterministic answers to chat prompts. */
public final class TextEngine {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final Set<String> STOP_WORDS = Set.of(
            "the", "a", "an", "and", "or", "of", "to", "in", "on", "for", "is", "are", "was", "be", "with",
            "what", "which", "who", "how", "why", "when", "does", "do", "did", "this", "that", "it", "its",
            "please", "can", "you", "me", "my", "i", "we", "our", "about", "from", "by", "as", "at", "tell");
    private static final Pattern ENUM_CHOICE = Pattern.compile("[A-Z][A-Z0-9_]*(\\|[A-Z][A-Z0-9_]*)+");
    /** A numbered heading line such as "L.1 Technical Volume" (also listed, "## "-marked or heading a table row). */
    private static final Pattern HEADING = Pattern.compile("(?:#+\\s*|\\d+\\.\\s+|[-*]\\s+)?((?:[A-Z]|\\d+)(?:\\.\\d+)+\\s+[A-Z][^|.!?:]{1,78}?)\\s*(?:\\|.*)?");
    /** A figure written in a text: digits with optional thousands separators and decimals. */
    private static final Pattern FIGURE = Pattern.compile("-?\\d[\\d,]*(?:\\.\\d+)?");
    /** A word of a message that can name an item: one holding a digit, such as "3", "Terms:4" or "SOL-12". */
    private static final Pattern IDENTIFIER = Pattern.compile("[\\p{L}\\p{N}_:-]*\\d(?:[\\p{L}\\p{N}_.:-]*[\\p{L}\\p{N}_])?");
    private static final Pattern SOURCE = Pattern.compile("<source>\\s*<source_id>(\\d+)</source_id>\\s*<source_snippet>(.*?)</source_snippet>\\s*</source>", Pattern.DOTALL);

    /** One chat message. */
    public record Message(String role, String content) {
    }

    private TextEngine() {
    }

    /** The assistant's text for the conversation. */
    public static String answer(List<Message> messages) {
        String system = join(messages, "system");
        String user = lastOf(messages, "user");
        String all = system + "\n" + join(messages, "user");
        if (system.contains("Respond with OK") || "ping".equalsIgnoreCase(user.trim())) {
            return "OK";
        }
        String toolResult = toolResultAfterLastUser(messages);
        String returned = toolResult == null ? null : toolResult.replaceAll("\\s+", " ").trim();
        String found = returned == null ? null : "Here is what I found: " + abbreviate(returned, 600);
        String template = jsonTemplate(all);
        if (template != null) {
            // After a tool call the JSON is filled from what the tools returned.
            return MAPPER.valueToTree(fill(fromSchema(parseTemplate(template)), null, found == null ? user : found)).toString();
        }
        if (found != null) {
            // Quoted at more length, so that a later turn can name what the result listed ("show row 3").
            return "Here is what I found: " + abbreviate(returned, 4000);
        }
        List<String[]> sources = sources(all);
        if (!sources.isEmpty()) {
            return sourcedAnswer(user, sources);
        }
        return plainAnswer(user);
    }

    /** Rough token count of a text: words and punctuation runs. */
    public static int tokens(String text) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        return text.trim().split("[\\s]+").length;
    }

    /** Terms of a text without stop words, lower-cased, in order. */
    public static List<String> terms(String text) {
        List<String> terms = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 1 && !STOP_WORDS.contains(word)) {
                terms.add(word);
            }
        }
        return terms;
    }

    static String plainAnswer(String user) {
        String text = user == null ? "" : user.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        if (text.isEmpty()) {
            return "I need a question to answer.";
        }
        Set<String> keywords = new LinkedHashSet<>(terms(text));
        String topic = String.join(", ", keywords.stream().limit(5).toList());
        String first = firstSentence(text);
        return "Here is a response about " + (topic.isEmpty() ? "your request" : topic) + ". "
                + "You asked: \"" + abbreviate(first, 200) + "\". "
                + "The key points are " + (keywords.isEmpty() ? "not stated" : String.join(" and ", keywords.stream().limit(3).toList())) + ".";
    }

    private static String sourcedAnswer(String user, List<String[]> sources) {
        List<String> wanted = terms(user == null ? "" : user);
        String[] best = sources.get(0);
        long bestScore = -1;
        for (String[] source : sources) {
            List<String> have = terms(source[1]);
            long score = wanted.stream().filter(have::contains).count();
            if (score > bestScore) {
                best = source;
                bestScore = score;
            }
        }
        return "According to the sources, " + abbreviate(firstSentence(best[1].trim()), 300) + " §" + best[0] + "§";
    }

    private static List<String[]> sources(String text) {
        List<String[]> sources = new ArrayList<>();
        Matcher m = SOURCE.matcher(text);
        while (m.find()) {
            sources.add(new String[] {m.group(1), m.group(2).replaceAll("<[^>]+>", " ").trim()});
        }
        return sources;
    }

    /**
     * The JSON shape the prompt asks for: the first brace-balanced block after a phrase such as
     * "JSON object with this exact shape" or "Return ONLY a JSON".
     */
    static String jsonTemplate(String prompt) {
        Matcher ask = Pattern.compile("(?i)(json[^\\n]{0,80}(shape|schema|format|object)|return only (a |valid )?json|respond (only )?with json|(respond|reply) with a json( array)?)").matcher(prompt);
        if (!ask.find()) {
            return null;
        }
        int start = prompt.indexOf('{', ask.start());
        int arrayStart = prompt.indexOf('[', ask.start());
        boolean asksArray = ask.group().toLowerCase(Locale.ROOT).endsWith("array");
        if (arrayStart >= 0 && (start < 0 || arrayStart < start) && (asksArray || prompt.substring(ask.end(), arrayStart).isBlank())) {
            start = arrayStart;
        }
        if (start < 0) {
            return "{}";
        }
        char open = prompt.charAt(start);
        char close = open == '{' ? '}' : ']';
        int depth = 0;
        for (int i = start; i < prompt.length(); i++) {
            char c = prompt.charAt(i);
            if (c == open) {
                depth++;
            } else if (c == close && --depth == 0) {
                return prompt.substring(start, i + 1);
            }
        }
        return "{}";
    }

    // ---- a tolerant reader for the pseudo-JSON templates prompts contain ----

    sealed interface Shape permits Obj, Arr, Str, Placeholder, Literal {
    }

    record Obj(List<String> keys, List<Shape> values) implements Shape {
    }

    record Arr(List<Shape> items) implements Shape {
    }

    record Str(String text) implements Shape {
    }

    record Placeholder(String hint) implements Shape {
    }

    record Literal(String text) implements Shape {
    }

    static Shape parseTemplate(String template) {
        return new Reader(template).value();
    }

    private static final class Reader {
        private final String s;
        private int i;

        Reader(String s) {
            this.s = s;
        }

        Shape value() {
            skip();
            if (i >= s.length()) {
                return new Literal("null");
            }
            char c = s.charAt(i);
            if (c == '{') {
                return object();
            }
            if (c == '[') {
                return array();
            }
            if (c == '"') {
                String text = string();
                return text.startsWith("<") && text.endsWith(">") ? new Placeholder(text) : new Str(text);
            }
            if (c == '<') {
                int end = s.indexOf('>', i);
                String hint = s.substring(i, end < 0 ? s.length() : end + 1);
                i = end < 0 ? s.length() : end + 1;
                return new Placeholder(hint);
            }
            int start = i;
            while (i < s.length() && ",}]\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            return new Literal(s.substring(start, i).trim());
        }

        private Shape object() {
            i++;
            List<String> keys = new ArrayList<>();
            List<Shape> values = new ArrayList<>();
            while (true) {
                skip();
                if (i >= s.length() || s.charAt(i) == '}') {
                    i++;
                    return new Obj(keys, values);
                }
                if (s.charAt(i) == ',') {
                    i++;
                    continue;
                }
                if (s.charAt(i) != '"') {
                    // "{ ... }" and other free text inside an object.
                    int end = s.indexOf('}', i);
                    int quote = s.indexOf('"', i);
                    if (quote >= 0 && (end < 0 || quote < end)) {
                        i = quote;
                        continue;
                    }
                    i = end < 0 ? s.length() : end;
                    continue;
                }
                String key = string();
                skip();
                if (i < s.length() && s.charAt(i) == ':') {
                    i++;
                }
                keys.add(key);
                values.add(value());
            }
        }

        private Shape array() {
            i++;
            List<Shape> items = new ArrayList<>();
            while (true) {
                skip();
                if (i >= s.length() || s.charAt(i) == ']') {
                    i++;
                    return new Arr(items);
                }
                if (s.charAt(i) == ',') {
                    i++;
                    continue;
                }
                Shape item = value();
                if (!(item instanceof Str str && str.text().equals("..."))
                        && !(item instanceof Literal lit && (lit.text().isEmpty() || lit.text().equals("...")))) {
                    items.add(item);
                }
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            i++;
            while (i < s.length() && s.charAt(i) != '"') {
                if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                    i++;
                }
                out.append(s.charAt(i++));
            }
            i++;
            return out.toString();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }

    /** A JSON Schema (as structured-output requests carry it, with "$schema") read as the template of the value it describes. */
    static Shape fromSchema(Shape shape) {
        return shape instanceof Obj obj && obj.keys().contains("$schema") ? described(obj) : shape;
    }

    private static Shape described(Shape schema) {
        if (!(schema instanceof Obj obj) || !(member(obj, "type") instanceof Str type)) {
            return schema;
        }
        if (member(obj, "properties") instanceof Obj properties) {
            return new Obj(properties.keys(), properties.values().stream().map(TextEngine::described).toList());
        }
        return member(obj, "items") != null ? new Arr(List.of(described(member(obj, "items")))) : new Placeholder("<" + type.text() + ">");
    }

    private static Shape member(Obj obj, String key) {
        int at = obj.keys().indexOf(key);
        return at < 0 ? null : obj.values().get(at);
    }

    /** Fills a template shape with values derived from the user's message. */
    static JsonNode fill(Shape shape, String key, String user) {
        if (shape instanceof Obj obj && obj.keys().containsAll(List.of("nodes", "edges"))) {
            return diagram(obj, user);
        }
        if (shape instanceof Obj obj) {
            ObjectNode node = NODES.objectNode();
            if (obj.keys().size() == 1 && obj.keys().get(0).startsWith("<")) {
                // A map keyed by a placeholder name: one entry per numbered heading, with the lines under it.
                headings(user == null ? "" : user).forEach((heading, lines) -> node.put(heading, String.join("\n", lines)));
                return node;
            }
            for (int k = 0; k < obj.keys().size(); k++) {
                node.set(obj.keys().get(k), fill(obj.values().get(k), obj.keys().get(k), user));
            }
            return node;
        }
        if (shape instanceof Arr arr) {
            ArrayNode node = NODES.arrayNode();
            Map<String, List<String>> headings = headings(user == null ? "" : user);
            if (!arr.items().isEmpty() && !headings.isEmpty() && names(arr.items().get(0), key, "title", "name", "heading", "group")) {
                // Items that name things list the numbered headings of the message, one each.
                headings.forEach((heading, lines) -> node.add(entry(arr.items().get(0), key, heading, String.join(" ", lines), lines)));
            } else if (!arr.items().isEmpty() && !headings.isEmpty() && names(arr.items().get(0), null, "quote")) {
                // Items that quote the message list the lines under its headings, one each.
                headings.forEach((heading, lines) -> lines.forEach(line -> node.add(entry(arr.items().get(0), key, heading, line, List.of()))));
            } else if (!arr.items().isEmpty() && isNumber(arr.items().get(0)) && !figures(user).isEmpty()) {
                // Numbers are the figures the request gives, in its order.
                figures(user).forEach(figure -> node.add(number(figure.value())));
            } else if (!arr.items().isEmpty() && arr.items().get(0) instanceof Str item && item.text().equals("string")
                    && names(key, "categor", "label") && !figures(user).isEmpty()) {
                // Categories are what those figures are of.
                figures(user).forEach(figure -> node.add(figure.label()));
            } else if (!arr.items().isEmpty()) {
                node.add(fill(arr.items().get(0), key, user));
            }
            return node;
        }
        if (shape instanceof Str str && str.text().startsWith("optional ")) {
            // A value the shape calls optional is left out.
            return NODES.nullNode();
        }
        if (shape instanceof Str str && str.text().equals("string")) {
            // A type name stands for text of that key, written from the request.
            String request = section(user == null ? "" : user, "Request:");
            return NODES.textNode(textFor(key, "", request.isEmpty() ? user : request));
        }
        if (shape instanceof Str str) {
            return NODES.textNode(ENUM_CHOICE.matcher(str.text()).matches() ? choice(Arrays.asList(str.text().split("\\|")), user) : str.text());
        }
        if (shape instanceof Placeholder placeholder) {
            return placeholderValue(placeholder.hint(), key, user);
        }
        return literalValue(((Literal) shape).text(), key, user);
    }

    /**
     * A node-and-edge diagram of what the source lists: one node (of the template node's kind) per item, each
     * joined to the next, or in a hierarchy the first to every other; the template's other keys filled as usual.
     */
    private static JsonNode diagram(Obj template, String user) {
        ObjectNode diagram = NODES.objectNode();
        List<String> items = listed(user);
        for (int k = 0; k < template.keys().size(); k++) {
            String key = template.keys().get(k);
            if (key.equals("nodes") && template.values().get(k) instanceof Arr nodes && !nodes.items().isEmpty()) {
                String kind = fill(nodes.items().get(0), key, user).path("kind").asText();
                ArrayNode out = diagram.putArray(key);
                for (int n = 0; n < items.size(); n++) {
                    out.addObject().put("id", "n" + (n + 1)).put("label", items.get(n)).put("kind", kind);
                }
            } else if (key.equals("edges")) {
                boolean tree = diagram.path("family").asText().equals("HIERARCHY");
                ArrayNode out = diagram.putArray(key);
                for (int n = 1; n < items.size(); n++) {
                    out.addObject().put("from", "n" + (tree ? 1 : n)).put("to", "n" + (n + 1));
                }
            } else {
                diagram.set(key, key.equals("title") ? NODES.textNode(textFor(key, "", section(user, "Request:")))
                        : fill(template.values().get(k), key, user));
            }
        }
        return diagram;
    }

    /**
     * What a diagram's source lists, in order and Title Case: the lines, sentences and comma-separated parts of
     * the selected text, else of the request after its colon.
     */
    static List<String> listed(String user) {
        String selection = section(user, "Selected text:");
        String source = selection.isEmpty() || selection.equals("(none)") ? section(user, "Request:").replaceFirst("^[^:\\n]*:", "") : selection;
        return Arrays.stream(source.split("\n"))
                .map(line -> line.replaceFirst("^\\s*(\\d+[.)]|[-*\u2022])\\s+", ""))
                .flatMap(line -> Arrays.stream(line.split("[.;,!?](?=\\s|$)")))
                .map(part -> part.replaceFirst("^\\s*(and|then|or)\\s+", "").trim())
                .filter(part -> !part.isEmpty()).distinct().limit(40)
                .map(part -> abbreviate(titleCase(part), 80)).toList();
    }

    /** One figure a request gives: what it is of, and its value. */
    record Figure(String label, double value) {
    }

    /**
     * The figures of what the source lists (see listed), e.g. "Engineers 12, Analysts 7.5": each item's last
     * number (thousands separators dropped), named by the rest of the item; items without both are skipped.
     */
    static List<Figure> figures(String user) {
        List<Figure> figures = new ArrayList<>();
        for (String item : listed(user == null ? "" : user)) {
            Matcher m = FIGURE.matcher(item);
            int start = -1;
            int end = -1;
            while (m.find()) {
                start = m.start();
                end = m.end();
            }
            if (start < 0) {
                continue;
            }
            String label = (item.substring(0, start) + " " + item.substring(end)).replaceAll("\\s+", " ")
                    .replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N})]+$", "");
            if (!label.isEmpty()) {
                figures.add(new Figure(label, Double.parseDouble(item.substring(start, end).replace(",", ""))));
            }
        }
        return figures;
    }

    /** Whether a template item asks for a number ("number", "<number>"). */
    private static boolean isNumber(Shape item) {
        return item instanceof Literal literal && literal.text().trim().equals("number")
                || item instanceof Placeholder placeholder && placeholder.hint().toLowerCase(Locale.ROOT).contains("number");
    }

    /** A whole value as an integer node, any other as a decimal one. */
    private static JsonNode number(double value) {
        return value % 1 == 0 ? NODES.numberNode((long) value) : NODES.numberNode(value);
    }

    /** The text under a "Header:" line of a prompt, up to the next such header. */
    private static String section(String text, String header) {
        Matcher m = Pattern.compile("(?s)" + Pattern.quote(header) + "\\n(.*?)(?=\\n\\n[A-Z][\\w -]*:\\n|$)").matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }

    /** Numbered headings of a text, in order, each with the lines under its last occurrence. */
    static Map<String, List<String>> headings(String text) {
        Map<String, List<String>> headings = new LinkedHashMap<>();
        List<String> lines = null;
        for (String line : text.split("\n")) {
            Matcher m = HEADING.matcher(line.trim());
            if (m.matches()) {
                lines = new ArrayList<>();
                headings.put(m.group(1).trim(), lines);
            } else if (line.isBlank()) {
                lines = null;
            } else if (lines != null) {
                lines.add(line.trim());
            }
        }
        return headings;
    }

    /** Whether a template item (or the key holding it) names one of the words. */
    private static boolean names(Shape item, String key, String... words) {
        List<String> keys = item instanceof Obj obj ? obj.keys() : key == null ? List.of() : List.of(key);
        return keys.stream().anyMatch(k -> Arrays.stream(words).anyMatch(k.toLowerCase(Locale.ROOT)::contains));
    }

    private static boolean names(String key, String... words) {
        return names(null, key, words);
    }

    /**
     * One listed item about a heading (or a line under it): naming keys get the label, quoting
     * keys the text, lists of named things one item per line, other keys values from the text.
     */
    private static JsonNode entry(Shape item, String key, String label, String text, List<String> lines) {
        if (!(item instanceof Obj obj)) {
            return NODES.textNode(label);
        }
        ObjectNode node = NODES.objectNode();
        for (int k = 0; k < obj.keys().size(); k++) {
            String name = obj.keys().get(k);
            Shape value = obj.values().get(k);
            if (names(name, "title", "name", "heading", "origin", "source")) {
                node.put(name, label);
            } else if (names(name, "quote", "text")) {
                node.put(name, text);
            } else if (value instanceof Arr arr && !arr.items().isEmpty() && names(arr.items().get(0), name, "title")) {
                ArrayNode children = node.putArray(name);
                lines.forEach(line -> children.add(entry(arr.items().get(0), name, textFor("title", line, line), line, List.of())));
            } else {
                node.set(name, fill(value, name, text));
            }
        }
        return node;
    }

    /** Of a choice (codes such as "FLAT|PHOTO", or a hint's "such as" list), the option the user's words name, else the first. */
    private static String choice(List<String> options, String user) {
        List<String> words = terms(user == null ? "" : user);
        return options.stream().filter(option -> words.contains(option.toLowerCase(Locale.ROOT))).findFirst().orElse(options.get(0));
    }

    private static JsonNode placeholderValue(String hint, String key, String user) {
        String h = hint.toLowerCase(Locale.ROOT);
        if (h.contains("or null")) {
            return NODES.nullNode();
        }
        if (h.contains("true|false") || h.contains("true/false") || h.contains("bool")) {
            return NODES.booleanNode(defaultBoolean(key));
        }
        if (h.contains("int") || h.contains("number") || h.contains("count")) {
            return NODES.numberNode(1);
        }
        Matcher such = Pattern.compile("such as ([\\w ,]+?)>").matcher(h);
        if (such.find()) {
            // "a label such as x, y or z"
            return NODES.textNode(choice(Arrays.asList(such.group(1).split(",\\s*|\\s+or\\s+")), user));
        }
        if (h.contains("|")) {
            String options = h.substring(1, h.length() - 1);
            return NODES.textNode(options.split("\\|")[0].trim().toUpperCase(Locale.ROOT));
        }
        return NODES.textNode(textFor(key, hint, user));
    }

    private static JsonNode literalValue(String literal, String key, String user) {
        String text = literal.trim();
        if (text.equals("number")) {
            // A bare type name asks for a number: the request's first figure.
            return number(figures(user).stream().findFirst().map(Figure::value).orElse(1.0));
        }
        if (text.equals("true") || text.equals("false")) {
            return NODES.booleanNode(Boolean.parseBoolean(text));
        }
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return NODES.numberNode(Double.parseDouble(text) % 1 == 0 ? (long) Double.parseDouble(text) : Double.parseDouble(text));
        }
        if (text.equals("null")) {
            return NODES.nullNode();
        }
        if (text.contains("|")) {
            String first = Arrays.stream(text.split("\\|")).map(String::trim).filter(t -> !t.isEmpty()).findFirst().orElse("");
            return literalValue(first, key, user);
        }
        return NODES.textNode(textFor(key, text, user));
    }

    private static boolean defaultBoolean(String key) {
        if (key == null) {
            return false;
        }
        String k = key.toLowerCase(Locale.ROOT);
        // A stand-in that never asks back and always finds what it retrieved enough keeps flows moving.
        return k.contains("sufficient") || k.contains("valid") || k.contains("relevant") || k.contains("success");
    }

    private static String textFor(String key, String hint, String user) {
        String k = key == null ? "" : key.toLowerCase(Locale.ROOT);
        String request = user == null ? "" : latestRequest(user);
        if (k.contains("query") || k.contains("question") || k.contains("prompt")) {
            return request;
        }
        if (k.equals("term")) {
            return salientWord(user == null ? "" : user);
        }
        if (k.contains("reason") || k.contains("rationale")) {
            return "Derived from the request";
        }
        if (k.contains("title") || k.contains("name") || k.contains("heading") || k.contains("intent")) {
            return abbreviate(titleCase(String.join(" ", terms(request).stream().limit(6).toList())), 80);
        }
        if (k.contains("paragraph")) {
            return request;
        }
        if (k.contains("strategy") || k.contains("summary") || k.contains("description")) {
            return "Answer the request about " + String.join(", ", terms(request).stream().limit(4).toList()) + " directly.";
        }
        return abbreviate(request, 200);
    }

    /** The most frequent (then longest) word, as written, of the material after the request's last "LABEL:" line. */
    private static String salientWord(String user) {
        String material = user.substring(Math.max(0, user.lastIndexOf(":\n") + 1));
        List<String> words = Arrays.stream(material.split("[^\\p{L}\\p{N}-]+"))
                .filter(w -> w.length() > 1 && w.matches(".*\\p{L}.*") && !STOP_WORDS.contains(w.toLowerCase(Locale.ROOT))).toList();
        return words.stream().max(Comparator.<String>comparingLong(w -> words.stream().filter(w::equalsIgnoreCase).count())
                .thenComparingInt(String::length)).orElse(abbreviate(latestRequest(user), 100));
    }

    private static String latestRequest(String user) {
        int marker = user.lastIndexOf("Latest user message:");
        String text = marker >= 0 ? user.substring(marker + "Latest user message:".length()) : user;
        return text.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    }

    private static String titleCase(String text) {
        StringBuilder out = new StringBuilder();
        for (String word : text.split(" ")) {
            if (!word.isEmpty()) {
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
            }
        }
        return out.toString().trim();
    }

    private static String firstSentence(String text) {
        Matcher m = Pattern.compile("^(.+?[.!?])(\\s|$)", Pattern.DOTALL).matcher(text);
        return m.find() ? m.group(1) : text;
    }

    static String abbreviate(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max - 3) + "...";
    }

    private static String join(List<Message> messages, String role) {
        StringBuilder out = new StringBuilder();
        for (Message message : messages) {
            if (role.equals(message.role()) && message.content() != null) {
                out.append(message.content()).append('\n');
            }
        }
        return out.toString();
    }

    /** The tool results that came back since the user's last message, joined; null when none did. */
    private static String toolResultAfterLastUser(List<Message> messages) {
        StringBuilder results = new StringBuilder();
        for (int i = messages.size() - 1; i >= 0 && !"user".equals(messages.get(i).role()); i--) {
            if ("tool".equals(messages.get(i).role()) && messages.get(i).content() != null) {
                results.insert(0, messages.get(i).content() + " ");
            }
        }
        return results.length() == 0 ? null : results.toString();
    }

    /** The value the conversation last gave a field of this name ("name": value in an answer or tool result). */
    public static Optional<String> valueNamed(String name, List<Message> messages) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            List<String> values = valuesNamed(name, messages.get(i).content());
            if (!values.isEmpty()) {
                return Optional.of(values.get(0));
            }
        }
        return Optional.empty();
    }

    /**
     * The value of an argument that names one item (an id, a number, a position) for a request such as
     * "show row 3": the request's first word holding a digit names it. A plain number n picks the n-th value the
     * conversation listed for the field (from the latest message listing that many), else is the value itself;
     * a request naming none takes the value the conversation last gave the field.
     */
    public static Optional<String> identifierFor(String name, List<Message> messages, String request) {
        Matcher named = IDENTIFIER.matcher(request == null ? "" : request);
        if (!named.find()) {
            return valueNamed(name, messages);
        }
        String identifier = named.group();
        if (identifier.matches("\\d{1,6}")) {
            int n = Integer.parseInt(identifier);
            for (int i = messages.size() - 1; i >= 0 && n > 0; i--) {
                List<String> values = valuesNamed(name, messages.get(i).content());
                if (values.size() >= n) {
                    return Optional.of(values.get(n - 1));
                }
            }
        }
        return Optional.of(identifier);
    }

    /** The values a message gives a field of this name, in order. */
    private static List<String> valuesNamed(String name, String content) {
        Pattern field = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(?:\"([^\"]*)\"|([\\w.-]+))");
        Matcher m = field.matcher(Objects.toString(content, ""));
        List<String> values = new ArrayList<>();
        while (m.find()) {
            values.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return values;
    }

    private static String lastOf(List<Message> messages, String role) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (role.equals(messages.get(i).role()) && messages.get(i).content() != null) {
                return messages.get(i).content();
            }
        }
        return "";
    }
}
