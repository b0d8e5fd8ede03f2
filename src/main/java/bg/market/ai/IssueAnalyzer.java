/*
 * Contract for a provider that diagnoses a reported application error from its type, message,
 * stack trace and version, returning the diagnosis with the model and token counts.
 */
package bg.market.ai;

public interface IssueAnalyzer {
	String provider();

	boolean configured();

	String model();

	Analysis analyze(IssueContext context);

	record IssueContext(String type, String message, String stackTrace, String appVersion) {
	}

	record Analysis(IssueDiagnosis diagnosis, String model, Integer inputTokens, Integer outputTokens,
			Integer cacheReadTokens) {
	}
}
