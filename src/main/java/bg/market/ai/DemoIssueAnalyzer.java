/*
 * Answers every issue report with one fixed diagnosis, ignoring the context. Its texts say it is
 * only a sample and that setting ANTHROPIC_API_KEY gives real analysis.
 */
package bg.market.ai;

/** Demo stand-in: returns a sample diagnosis that says it is not a real analysis. */
public class DemoIssueAnalyzer implements IssueAnalyzer {

    @Override
    public String provider() {
        return "DEMO";
    }

    @Override
    public boolean configured() {
        return true;
    }

    @Override
    public String model() {
        return "демо (нищо не се анализира)";
    }

    @Override
    public Analysis analyze(IssueContext context) {
        IssueDiagnosis sample = new IssueDiagnosis(
                "ДЕМО режим: това не е истински анализ на подадения сигнал, а примерен отговор, за да се изпробва екранът.",
                "Включи ключ за Claude (ANTHROPIC_API_KEY), за да получаваш истински анализ и предложение за решение.",
                "средна");
        // The three numeric arguments are zero because no request is made.
        return new Analysis(sample, model(), 0, 0, 0);
    }
}
