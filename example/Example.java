/*
 * Picks Claude-backed barcode and issue services when an API key is set, and the demo ones
 * otherwise. It then runs one barcode search and one issue diagnosis and prints each provider,
 * model and result.
 */
import bg.market.ai.AnthropicBarcodeFinder;
import bg.market.ai.AnthropicIssueAnalyzer;
import bg.market.ai.BarcodeFinder;
import bg.market.ai.DemoBarcodeFinder;
import bg.market.ai.DemoIssueAnalyzer;
import bg.market.ai.IssueAnalyzer;

/** The library as its callers use it: Claude when ANTHROPIC_API_KEY is set, the Demo classes otherwise. */
public class Example {

    public static void main(String[] args) {
        String key = System.getenv("ANTHROPIC_API_KEY");
        // A key made only of whitespace counts as missing, so the demo classes run.
        boolean claude = key != null && !key.isBlank();
        BarcodeFinder finder = claude ? new AnthropicBarcodeFinder(key, null, 60) : new DemoBarcodeFinder();
        IssueAnalyzer issues = claude ? new AnthropicIssueAnalyzer(key, null, 60) : new DemoIssueAnalyzer();

        BarcodeFinder.Search search = finder.find("Кисело мляко 2% 400 г", "Верея");
        System.out.println(finder.provider() + " " + search.model() + ": " + search.found());

        IssueAnalyzer.Analysis analysis = issues.analyze(new IssueAnalyzer.IssueContext(
                "ERROR", "Connection refused: localhost:5433", null, "1.0"));
        System.out.println(issues.provider() + " " + analysis.model() + ": " + analysis.diagnosis());
    }
}
