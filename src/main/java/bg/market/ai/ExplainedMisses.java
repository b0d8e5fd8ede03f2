package bg.market.ai;

import java.util.List;

/** A reason for each forecast miss by its key, and the patterns that repeat. */
public record ExplainedMisses(List<Explained> lines, List<Pattern> patterns) {

    public record Explained(String key, String reason, String confidence) {}

    public record Pattern(String what, List<String> keys, List<String> dates, String scope) {}
}
