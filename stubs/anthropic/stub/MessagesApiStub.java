/*
 * A STAND-IN for the Anthropic Messages API (POST /v1/messages), not the real service: the real one
 * can't be reached from these machines, so this lets the library's Claude classes run here. No model
 * runs: the reply is JSON that fits the request's output schema, filled from the user's text.
 */
package anthropic.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves POST /v1/messages on one address, for the one API key it was started with. */
public final class MessagesApiStub implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();
    /** At most nine digits, so the number fits an int field. */
    private static final Pattern NUMBER = Pattern.compile("\\d{1,9}");

    private final HttpServer server;
    private final String apiKey;
    /** System texts marked for caching that have come before. */
    private final Set<String> cached = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();

    public MessagesApiStub(String host, int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/v1/messages", this::handle);
        server.start();
    }

    /** Usage: MessagesApiStub PORT API_KEY - serves on 127.0.0.1 until stopped. */
    public static void main(String[] args) throws Exception {
        MessagesApiStub stub = new MessagesApiStub("127.0.0.1", Integer.parseInt(args[0]), args[1]);
        System.out.println("Messages API stand-in on " + stub.baseUrl());
        Thread.currentThread().join();
    }

    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only x-api-key is checked. The anthropic-version header, which the real API
            // requires, and the request method are not.
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                ObjectNode error = JSON.createObjectNode().put("type", "error");
                error.putObject("error").put("type", "authentication_error").put("message", "invalid x-api-key");
                send(exchange, 401, error);
                return;
            }
            // Every request with the right key gets 200. The stub never sends the rate-limit,
            // overload or server errors the real service can.
            send(exchange, 200, reply(JSON.readTree(body), body.length()));
        }
    }

    private static void send(HttpExchange exchange, int status, JsonNode json) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private ObjectNode reply(JsonNode request, int requestChars) throws IOException {
        String text = userText(request);
        JsonNode schema = request.path("output_config").path("format").path("schema");
        ObjectNode message = JSON.createObjectNode()
                .put("id", "msg_stub_" + ids.incrementAndGet())
                .put("type", "message")
                .put("role", "assistant")
                .put("model", request.path("model").asText());
        ArrayNode content = message.putArray("content");
        for (JsonNode tool : request.path("tools")) {
            if ("web_search".equals(tool.path("name").asText())) {
                // No internet here, so the search finds nothing.
                ObjectNode use = content.addObject().put("type", "server_tool_use").put("id", "srvtoolu_1")
                        .put("name", "web_search");
                // The query is the cut user text, whereas the real service lets the model write
                // its own.
                use.putObject("input").put("query", text);
                content.addObject().put("type", "web_search_tool_result").put("tool_use_id", "srvtoolu_1")
                        .putArray("content");
            }
        }
        content.addObject().put("type", "text")
                .put("text", JSON.writeValueAsString(value(schema, schema, text)));
        // Always end_turn, while the real service can also stop for max_tokens, refusal and other
        // reasons.
        message.put("stop_reason", "end_turn").putNull("stop_sequence");

        // About four characters a token; a cached system block counts apart from the input.
        int created = 0;
        int read = 0;
        int cachedChars = 0;
        for (JsonNode block : request.path("system")) {
            if (block.has("cache_control")) {
                String system = block.path("text").asText();
                cachedChars += system.length();
                // Any marked text is cached the first time it is seen and read back on every later
                // request. There is none of the real cache's minimum length or expiry.
                if (cached.add(system)) {
                    created += system.length() / 4;
                } else {
                    read += system.length() / 4;
                }
            }
        }
        message.putObject("usage")
                .put("input_tokens", Math.max(1, (requestChars - cachedChars) / 4))
                .put("output_tokens", Math.max(1, JSON.writeValueAsString(content).length() / 4))
                .put("cache_creation_input_tokens", created)
                .put("cache_read_input_tokens", read);
        return message;
    }

    /** The last user message's text, line breaks to spaces, cut to 80 characters. */
    private static String userText(JsonNode request) {
        StringBuilder text = new StringBuilder();
        for (JsonNode message : request.path("messages")) {
            if ("user".equals(message.path("role").asText())) {
                text.setLength(0);
                JsonNode content = message.path("content");
                if (content.isTextual()) {
                    text.append(content.asText());
                }
                for (JsonNode block : content) {
                    if ("text".equals(block.path("type").asText())) {
                        text.append(block.path("text").asText());
                    }
                }
            }
        }
        String flat = text.toString().replaceAll("\\R", " ");
        return flat.length() > 80 ? flat.substring(0, 80) : flat;
    }

    /** A value that fits {@code schema}: references and anyOf followed, every property, one item. */
    private static JsonNode value(JsonNode root, JsonNode schema, String text) {
        if (schema.has("$ref")) {
            return value(root, root.at(schema.get("$ref").asText().substring(1)), text);
        }
        if (schema.has("anyOf")) {
            for (JsonNode option : schema.get("anyOf")) {
                if (!"null".equals(option.path("type").asText())) {
                    return value(root, option, text);
                }
            }
            return NullNode.getInstance();
        }
        if (schema.has("enum")) {
            return schema.get("enum").get(0);
        }
        switch (schema.path("type").asText()) {
            case "object":
                ObjectNode object = JSON.createObjectNode();
                for (Iterator<Map.Entry<String, JsonNode>> it = schema.path("properties").fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> property = it.next();
                    object.set(property.getKey(), value(root, property.getValue(), text));
                }
                return object;
            case "array":
                return JSON.createArrayNode().add(value(root, schema.path("items"), text));
            case "string":
                return TextNode.valueOf(text);
            case "integer":
                Matcher number = NUMBER.matcher(text);
                return IntNode.valueOf(number.find() ? Integer.parseInt(number.group()) : 0);
            case "boolean":
                return BooleanNode.FALSE;
            default:
                return NullNode.getInstance();
        }
    }
}
