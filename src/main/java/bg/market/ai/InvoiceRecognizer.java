/*
 * Contract for a provider that extracts invoice data from an image and reports which model was
 * used and the token counts. recognizePages throws AiException by default, so only implementations
 * that override it accept several pages at once.
 */
package bg.market.ai;

import java.util.List;

public interface InvoiceRecognizer {
	String provider();

	boolean configured();

	String model();

	Recognition recognize(byte[] imageBytes, String mediaType);

	default PagesRecognition recognizePages(List<PageImage> pages) {
		throw new AiException("Този начин на четене не може да покаже няколко страници на модела наведнъж.", false);
	}

	record Recognition(RecognizedInvoice invoice, String model, Integer inputTokens, Integer outputTokens,
			Integer cacheReadTokens) {
	}

	record PageImage(byte[] image, String mediaType) {
	}

	record PagesRecognition(RecognizedPages pages, String model, Integer inputTokens, Integer outputTokens,
			Integer cacheReadTokens) {
	}
}
