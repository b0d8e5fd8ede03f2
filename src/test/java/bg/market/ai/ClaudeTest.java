/*
 * Runs each Claude-backed job against MessagesApiStub, which is started once for the class and
 * reached through anthropic.baseUrl. The stub fills every string field with the last user text,
 * with line breaks turned to spaces and cut to 80 characters, and every integer field with the
 * first run of digits in that text. The expected values therefore come from the prompts the jobs
 * write. Calling one object twice checks that cached system text comes back as cache reads.
 */
package bg.market.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anthropic.stub.MessagesApiStub;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each Claude job through the Messages API stand-in, which fills the reply from the user's text. */
class ClaudeTest {

    static final String KEY = "test-key";
    private static MessagesApiStub stub;

    @BeforeAll
    static void start() throws Exception {
        stub = new MessagesApiStub("127.0.0.1", 0, KEY);
        System.setProperty("anthropic.baseUrl", stub.baseUrl());
    }

    @AfterAll
    static void stop() {
        System.clearProperty("anthropic.baseUrl");
        stub.close();
    }

    @Test
    void barcodeFinderReadsTheLastTextAfterTheSearchAndReportsCacheReads() {
        AnthropicBarcodeFinder finder = new AnthropicBarcodeFinder(KEY, "claude-test", 30);
        BarcodeFinder.Search first = finder.find("Сирене", "Верея");
        FoundBarcodes.FoundBarcode candidate = first.found().candidates().get(0);
        // The barcode prompt's three lines, joined by spaces, are short enough to come back whole.
        assertEquals("Намери баркода на този продукт: Наименование: Сирене Марка: Верея", candidate.barcode());
        assertEquals("claude-test", first.model());
        assertTrue(first.inputTokens() > 0 && first.outputTokens() > 0);
        assertEquals(0, first.cacheReadTokens());
        // The first call creates the cache, so it has no reads. The second call, even for another
        // product, sends the same marked system text and reads it.
        assertTrue(finder.find("Кашкавал", null).cacheReadTokens() > 0);
    }

    @Test
    void deviceIdentifierReturnsTheHint() {
        DeviceIdentifier.Identification found = new AnthropicDeviceIdentifier(KEY, null, 30)
                .identify("COM3 отговаря на 9600\nVID_0403");
        assertEquals("COM3 отговаря на 9600 VID_0403", found.hint().port());
        // The first digits in the text belong to COM3, not 9600, so the list holds the single item
        // 3.
        assertEquals(List.of(3), found.hint().baudRates());
        // With a null model the reply echoes claude-opus-5, so that is the model the class sends
        // by default.
        assertEquals("claude-opus-5", found.model());
        assertTrue(found.inputTokens() > 0 && found.outputTokens() > 0);
    }

    @Test
    void helpAnalyzerSendsTheFrameAndReturnsProposals() {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        HelpAnalyzer.Analysis analysis = new AnthropicHelpAnalyzer(KEY, null, 30).analyze(new HelpAnalyzer.Context(
                "Апаратът на COM4 мълчи", List.of(), null, null, null, null, null, jpeg));
        HelpAiAnswer answer = analysis.answer();
        assertTrue(answer.findings().get(0).startsWith("Въпрос на разработчика: Апаратът на COM4 мълчи"));
        // 4 is the first run of digits, taken from COM4 in the question.
        assertEquals(4, answer.proposals().get(0).baud());
        // The stub answers every boolean with false.
        assertFalse(answer.proposals().get(0).undoable());
        assertTrue(analysis.inputTokens() > 0 && analysis.outputTokens() > 0);
    }

    @Test
    void issueAnalyzerReturnsTheDiagnosisAndReportsCacheReads() {
        AnthropicIssueAnalyzer analyzer = new AnthropicIssueAnalyzer(KEY, null, 30);
        IssueAnalyzer.IssueContext context = new IssueAnalyzer.IssueContext("ERROR", "Connection refused", null, null);
        IssueAnalyzer.Analysis first = analyzer.analyze(context);
        assertEquals("Вид: ERROR  Съобщение: Connection refused", first.diagnosis().summary());
        assertEquals("claude-opus-5", first.model());
        assertTrue(first.inputTokens() > 0 && first.outputTokens() > 0);
        assertTrue(analyzer.analyze(context).cacheReadTokens() > 0);
    }

    @Test
    void missExplainerReturnsLinesAndPatternsAndReportsCacheReads() {
        MissExplainer.MissLine line = new MissExplainer.MissLine("k1", "2026-05-01", "Хляб", null, null,
                10, 4, null, null);
        AnthropicMissExplainer explainer = new AnthropicMissExplainer(KEY, null, 30);
        MissExplainer.MissContext context = new MissExplainer.MissContext(null, List.of(line), List.of(), List.of());
        MissExplainer.Explanation explanation = explainer.explain(context);
        // The line prompt starts with a heading, so the key field echoes the heading and the line
        // together.
        assertTrue(explanation.explained().lines().get(0).key().startsWith("Редове: - key=k1 | 2026-05-01 | Хляб"));
        // The stub gives each array one item, so there is one date.
        assertEquals(1, explanation.explained().patterns().get(0).dates().size());
        assertTrue(explanation.inputTokens() > 0 && explanation.outputTokens() > 0);
        assertTrue(explainer.explain(context).cacheReadTokens() > 0);
    }
}
