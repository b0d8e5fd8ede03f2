/*
 * Pins down the fixed answers of the demo classes, which run without a key. The barcode finder
 * gives one doubtful barcode with zero tokens, and the device hint names no protocol, driver or
 * speed. The diagnosis is marked as a demo, and the help analyzer asks for logs until earlier
 * findings exist, then proposes a probe. The invoice recognizer returns a sample invoice whose
 * pages keep their given order, and InvoiceRecognizer's default recognizePages is checked to fail
 * as final.
 */
package bg.market.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DemoTest {

    @Test
    void barcodeFinderGivesOneDoubtfulExample() {
        BarcodeFinder.Search search = new DemoBarcodeFinder().find("Кисело мляко", "Верея");
        FoundBarcodes.FoundBarcode only = search.found().candidates().get(0);
        assertEquals(1, search.found().candidates().size());
        assertEquals("doubtful", only.certainty());
        // The .invalid domain is reserved and never resolves, so the sample link can't lead to a
        // real page.
        assertTrue(only.url().contains(".invalid"));
        assertEquals(0, search.inputTokens());
    }

    @Test
    void deviceIdentifierNeverNamesADevice() {
        DeviceHint hint = new DemoDeviceIdentifier().identify("VID_0403").hint();
        assertEquals("UNKNOWN", hint.protocol());
        assertEquals("NONE", hint.driver());
        assertTrue(hint.baudRates().isEmpty());
    }

    @Test
    void issueAnalyzerSaysItIsADemo() {
        IssueAnalyzer.Analysis analysis = new DemoIssueAnalyzer()
                .analyze(new IssueAnalyzer.IssueContext("ERROR", "Connection refused", null, "1.0"));
        assertTrue(analysis.diagnosis().summary().startsWith("ДЕМО"));
        assertEquals("средна", analysis.diagnosis().severity());
    }

    @Test
    void helpAnalyzerAsksForLogsFirstThenProposesTheProbe() {
        DemoHelpAnalyzer demo = new DemoHelpAnalyzer();
        // With no earlier findings the only request is to read the logs, and nothing is proposed
        // yet.
        HelpAiAnswer first = demo.analyze(context(null)).answer();
        assertEquals(List.of("logs"), first.reads());
        assertTrue(first.proposals().isEmpty());

        // Once findings exist it asks for no more reads and proposes a probe on COM1 at 9600 that
        // can't be undone.
        HelpAiAnswer later = demo.analyze(context(List.of("няма апарат"))).answer();
        assertTrue(later.reads().isEmpty());
        HelpAiAnswer.Proposal probe = later.proposals().get(0);
        assertEquals("probe", probe.action());
        assertEquals("COM1", probe.port());
        assertEquals(9600, probe.baud());
        assertFalse(probe.undoable());
    }

    private static HelpAnalyzer.Context context(List<String> prior) {
        return new HelpAnalyzer.Context("Защо?", prior, null, null, null, null, null, null);
    }

    @Test
    void invoiceRecognizerGivesTheSampleAndKeepsPagesInOrder() {
        DemoInvoiceRecognizer demo = new DemoInvoiceRecognizer();
        RecognizedInvoice invoice = demo.recognize(new byte[] {1}, "image/jpeg").invoice();
        assertEquals(3, invoice.lines().size());
        assertEquals("75.36", invoice.total());

        InvoiceRecognizer.PageImage page = new InvoiceRecognizer.PageImage(new byte[] {1}, "image/jpeg");
        RecognizedPages pages = demo.recognizePages(List.of(page, page, page)).pages();
        assertEquals(List.of(1, 2, 3), pages.order());
        // The demo leaves sameInvoice null instead of judging whether the pages belong together.
        assertEquals(null, pages.sameInvoice());
        // A null page list gives an empty order, not an exception.
        assertEquals(List.of(), demo.recognizePages(null).pages().order());
    }

    @Test
    void recognizePagesRefusesWhereNotOverridden() {
        // Only these four methods are overridden, so recognizePages runs the interface's default.
        InvoiceRecognizer single = new InvoiceRecognizer() {
            @Override public String provider() { return "ONE"; }
            @Override public boolean configured() { return true; }
            @Override public String model() { return "one"; }
            @Override public Recognition recognize(byte[] imageBytes, String mediaType) { return null; }
        };
        AiException e = assertThrows(AiException.class, () -> single.recognizePages(List.of()));
        assertFalse(e.retryable());
    }
}
