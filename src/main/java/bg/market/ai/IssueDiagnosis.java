package bg.market.ai;

/** What went wrong at a client, what to do about it, and how much it hurts sales. */
public record IssueDiagnosis(String summary, String suggestedFix, String severity) {}
