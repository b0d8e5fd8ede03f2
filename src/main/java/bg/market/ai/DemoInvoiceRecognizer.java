/*
 * Returns a fixed example invoice for any image and media type. For multi-page input it keeps
 * every page in its given order without inspecting it. Both answers carry a note saying nothing
 * was read, and both report the demo model name with zero numeric values. The invoice date is
 * taken from today on each call, so the sample always looks current.
 */
package bg.market.ai;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Demo stand-in for {@link InvoiceRecognizer}. It NEVER reads amounts from the image - it returns
 * one clearly-marked example invoice and a note.
 */
public class DemoInvoiceRecognizer implements InvoiceRecognizer {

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
        return "демо (нищо не се чете)";
    }

    @Override
    public Recognition recognize(byte[] image, String mediaType) {
        // The sample adds up at 20%: 10×2.50=25.00 gives 30.00, 3×8.20=24.60 gives 29.52, and
        // 24×0.55=13.20 gives 15.84. The totals 62.80, 12.56 and 75.36 are their sum, 20% of it
        // and the two together.
        RecognizedInvoice sample = new RecognizedInvoice(
                "Верея АД", "123456789", "BG123456789", "0000012345",
                LocalDate.now().toString(), "", "EUR",
                List.of(
                        new RecognizedInvoice.RecognizedLine("Сирене Балкан 400 г", "", "10", "бр", "2.50", "20", "30.00"),
                        new RecognizedInvoice.RecognizedLine("Кашкавал Витоша 1 кг", "", "3", "бр", "8.20", "20", "29.52"),
                        new RecognizedInvoice.RecognizedLine("Кисело мляко 3.6% 400 г", "", "24", "бр", "0.55", "20", "15.84")),
                "62.80", "12.56", "75.36",
                "ДЕМО режим: това не е прочетено от снимката, а е примерна фактура, за да се изпробва екранът. "
                        + "Включи ключ за Claude или лиценз за AI релето за истинско разпознаване.",
                "low");
        return new Recognition(sample, model(), 0, 0, 0);
    }

    @Override
    public PagesRecognition recognizePages(List<PageImage> pages) {
        // No model looked at these pages; every page is kept in its given order.
        List<Integer> order = new ArrayList<>();
        // A null page list counts as empty and gives an empty order; three pages give the
        // one-based order [1, 2, 3].
        for (int i = 1; i <= (pages == null ? 0 : pages.size()); i++) {
            order.add(i);
        }
        // Only the order and the note are filled in; the two leading values are null.
        return new PagesRecognition(new RecognizedPages(null, null, order,
                "ДЕМО режим: страниците не са гледани от модел - това не е проверка."),
                model(), 0, 0, 0);
    }
}
