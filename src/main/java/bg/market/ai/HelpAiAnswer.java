package bg.market.ai;

import java.util.List;

/** The model's answer for remote help: findings, further reads and at most three proposals. */
public record HelpAiAnswer(List<String> findings, List<String> reads, List<Proposal> proposals) {

    public record Proposal(String action, String port, Integer baud, String protocol, String reason,
                           boolean undoable) {}
}
