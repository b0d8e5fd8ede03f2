/*
 * Checks how each of the five Claude-backed jobs turns a failure into an AiException and sets its
 * retryable flag. A blank key or product name is final, and a 401 or 403 is final and names the
 * status. 429 and 5xx are retryable while 400 is not, a refusal stop is final, a max_tokens stop
 * is retryable for the barcode job, and an unreachable server is retryable. The clients are aimed
 * through the anthropic.baseUrl system property, either at MessagesApiStub or at a local server
 * that replays one fixed status and body.
 */
package bg.market.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anthropic.stub.MessagesApiStub;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules the Claude jobs rest on: what is refused, and which failures are worth a retry. */
class ClaudeRulesTest {

    /** Each Claude class, built with the given key, making its one call. */
    private static final Map<String, Function<String, Runnable>> JOBS = Map.of(
            "barcode", key -> () -> new AnthropicBarcodeFinder(key, null, 30).find("Сирене", null),
            "device", key -> () -> new AnthropicDeviceIdentifier(key, null, 30).identify("COM3"),
            "help", key -> () -> new AnthropicHelpAnalyzer(key, null, 30).analyze(new HelpAnalyzer.Context(
                    "?", null, null, null, null, null, null, null)),
            "issue", key -> () -> new AnthropicIssueAnalyzer(key, null, 30).analyze(
                    new IssueAnalyzer.IssueContext("ERROR", "x", null, null)),
            "miss", key -> () -> new AnthropicMissExplainer(key, null, 30).explain(
                    new MissExplainer.MissContext(null, List.of(), null, null)));

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these while the test thread sets them
     * between requests.
     */
    private volatile int status;
    private volatile String body;

    @AfterEach
    void stop() {
        // Cleared after every test so the next test does not aim at a port whose server is stopped
        // here.
        System.clearProperty("anthropic.baseUrl");
        if (server != null) {
            server.stop(0);
        }
    }

    private static AiException failure(Runnable job) {
        return assertThrows(AiException.class, job::run);
    }

    /** A server that answers every request with {@link #status} and {@link #body}, and asks for no retry. */
    private void answer(int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        // JUnit makes a fresh instance for each test, so the server starts at most once per test.
        // Later calls only swap status and body, which the handler rereads on each request.
        if (server == null) {
            // Port 0 lets the system choose a free port, which is read back below for the base
            // URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] bytes = this.body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.getResponseHeaders().set("x-should-retry", "false");
                exchange.sendResponseHeaders(this.status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            System.setProperty("anthropic.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
        }
    }

    /**
     * A minimal successful reply with empty content, so only the stop reason is left for the job
     * to judge.
     */
    private static String message(String stopReason) {
        return "{\"id\":\"msg_1\",\"type\":\"message\",\"role\":\"assistant\",\"model\":\"m\",\"content\":[],"
                + "\"stop_reason\":\"" + stopReason + "\",\"stop_sequence\":null,"
                + "\"usage\":{\"input_tokens\":1,\"output_tokens\":1}}";
    }

    @Test
    void noKeyRefusesBeforeAnyRequest() throws Exception {
        // Nothing listens on this port, so any request would fail as retryable. A final error
        // naming ANTHROPIC_API_KEY shows that the blank key stopped the job first.
        System.setProperty("anthropic.baseUrl", "http://127.0.0.1:" + freePort());
        JOBS.forEach((name, job) -> {
            AiException e = failure(job.apply(" "));
            assertFalse(e.retryable(), name);
            assertTrue(e.getMessage().contains("ANTHROPIC_API_KEY"), name);
        });
    }

    @Test
    void barcodeFinderRefusesABlankName() {
        AiException e = failure(() -> new AnthropicBarcodeFinder("k", null, 30).find(" ", "Верея"));
        assertFalse(e.retryable());
    }

    @Test
    void aRefusedKeyIsFinalAndNamesTheStatus() throws Exception {
        // The stub answers 401 with an authentication error to any key other than right-key.
        try (MessagesApiStub stub = new MessagesApiStub("127.0.0.1", 0, "right-key")) {
            System.setProperty("anthropic.baseUrl", stub.baseUrl());
            JOBS.forEach((name, job) -> {
                AiException e = failure(job.apply("wrong-key"));
                assertFalse(e.retryable(), name);
                assertTrue(e.getMessage().contains("(401)"), name);
            });
        }
        // The stub has no 403 path, so the local server replays one.
        answer(403, "{\"type\":\"error\",\"error\":{\"type\":\"permission_error\",\"message\":\"no\"}}");
        JOBS.forEach((name, job) -> {
            AiException e = failure(job.apply("k"));
            assertFalse(e.retryable(), name);
            assertTrue(e.getMessage().contains("(403)"), name);
        });
    }

    @Test
    void rateLimitsAndServerErrorsAreRetryableOtherClientErrorsNot() throws Exception {
        for (int code : new int[] {429, 500, 400}) {
            answer(code, "{\"type\":\"error\",\"error\":{\"type\":\"error\",\"message\":\"status " + code + "\"}}");
            // The expected value is true for 429 and 500, and false for 400.
            JOBS.forEach((name, job) -> assertEquals(code == 429 || code >= 500,
                    failure(job.apply("k")).retryable(), name + " " + code));
        }
    }

    @Test
    void aRefusalIsFinalAndACutAnswerRetryable() throws Exception {
        answer(200, message("refusal"));
        JOBS.forEach((name, job) -> assertFalse(failure(job.apply("k")).retryable(), name));
        answer(200, message("max_tokens"));
        // The max_tokens case is checked for the barcode job only.
        assertTrue(failure(JOBS.get("barcode").apply("k")).retryable());
    }

    @Test
    void noServerListeningIsRetryable() throws Exception {
        System.setProperty("anthropic.baseUrl", "http://127.0.0.1:" + freePort());
        JOBS.forEach((name, job) -> {
            AiException e = failure(job.apply("k"));
            assertTrue(e.retryable(), name);
            assertTrue(e.getMessage().startsWith("Няма връзка с AI услугата"), name);
        });
    }

    /**
     * The socket is closed on return, so nothing listens on the port and connections to it are
     * refused, unless another process takes the port in the meantime.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
