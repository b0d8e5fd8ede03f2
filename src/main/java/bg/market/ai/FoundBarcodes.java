package bg.market.ai;

import java.util.List;

/** The barcodes found for one product, most likely first, with a note on what was found. */
public record FoundBarcodes(List<FoundBarcode> candidates, String note) {

    public record FoundBarcode(String barcode, String name, String brand, String quantity, String source,
                               String url, String certainty) {}
}
