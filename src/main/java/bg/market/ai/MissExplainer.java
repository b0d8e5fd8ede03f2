package bg.market.ai;

import java.util.List;

/** Explains mismatches between expected and actual values. */
public interface MissExplainer {

    record MissLine(String key, String day, String article, String group, String unit,
                    double expected, double actual, String said, String neighbours) {}

    record DayNote(String day, String text) {}

    record MissContext(String place, List<MissLine> lines, List<DayNote> notes, List<String> calendar) {}

    /** The explained misses together with the model name and token usage. */
    record Explanation(ExplainedMisses explained, String model,
                       Integer inputTokens, Integer outputTokens, Integer cacheReadTokens) {}

    String provider();

    boolean configured();

    String model();

    /**
     * Token counts are boxed Integers, so an explanation may carry null where the provider
     * reported no usage.
     */
    Explanation explain(MissContext context);
}
