package bg.market.ai;

import java.util.List;

/** Whether the pages make one whole invoice, and their order (1-based). */
public record RecognizedPages(Boolean sameInvoice, Boolean complete, List<Integer> order, String note) {}
