package bg.market.ai;

import java.util.List;

/** Analyses a till for remote help: findings, further reads and proposals awaiting approval. */
public interface HelpAnalyzer {

    String provider();

    boolean configured();

    String model();

    Analysis analyze(Context context);

    record Context(String question, List<String> priorFindings, String state, String versions, String settings,
                   String logs, String devices, byte[] frame) {}

    record Analysis(HelpAiAnswer answer, String model, Integer inputTokens, Integer outputTokens) {}
}
