package bg.market.ai;

import java.util.List;

/** An invoice read from a picture; amounts stay as printed, as text. */
public record RecognizedInvoice(String supplier, String eik, String vatNumber, String number, String date,
                                String dueDate, String currency, List<RecognizedLine> lines, String net, String vat,
                                String total, String note, String confidence) {

    public record RecognizedLine(String name, String code, String quantity, String unit, String price,
                                 String vatPercent, String total) {}
}
