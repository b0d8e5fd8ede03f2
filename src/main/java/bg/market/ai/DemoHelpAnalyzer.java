package bg.market.ai;

import java.util.List;

/** Demo stand-in: asks for the logs first, then returns only a sample proposal. */
public class DemoHelpAnalyzer implements HelpAnalyzer {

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
        return "демо (нищо не предлага)";
    }

    @Override
    public Analysis analyze(Context context) {
        // Without prior findings ask for the logs; otherwise return a sample probe proposal.
        boolean readLogs = context.priorFindings() == null || context.priorFindings().isEmpty();
        // Null and empty prior findings both count as the first round, which asks only for "logs".
        // Any later round proposes just one sample probe on COM1 at 9600.
        HelpAiAnswer answer = readLogs
                ? new HelpAiAnswer(
                        List.of("ДЕМО режим: AI не е настроен - искам първо логовете."),
                        List.of("logs"), List.of())
                : new HelpAiAnswer(
                        List.of("ДЕМО режим: AI не е настроен - нищо истинско не е разпознато."),
                        List.of(), List.of(new HelpAiAnswer.Proposal("probe", "COM1", 9600, null,
                                "ДЕМО предложение само за проба на пясъчника.", false)));
        // Zero usage, because no model was called.
        return new Analysis(answer, model(), 0, 0);
    }
}
