/*
 * Holds the fixed system prompt for the barcode lookup model and builds the per-product user
 * message that goes with it. Both members are static and the constructor is private, so the class
 * is never instantiated.
 */
package bg.market.ai;

/**
 * The system prompt that makes the barcode search trustworthy: find a printed barcode,
 * return the numbers EXACTLY as printed, and never invent one.
 */
public final class BarcodePrompt {

    private BarcodePrompt() {
    }

    /**
     * The Bulgarian text tells the model to look up stores and open catalogues first. It may
     * return only codes actually printed on a found page, and pack size counts as part of the
     * product, capping certainty at 'likely' when it differs. Foreign prefixes other than 380 are
     * allowed. It returns at most five candidates, best first, or an empty list with a note, and
     * gives the page URL rather than the search engine's.
     */
    public static final String SYSTEM = """
            Ти намираш баркода (EAN-13 / EAN-8 / UPC) на стока, която малък магазин в България току-що е получил от доставчик и вкарва в системата си. Търсиш в интернет и връщаш намереното структурирано, за да го провери човек.

            Правила:
            - Търси първо в български онлайн магазини и каталози, където баркодът е напечатан на страницата на продукта: ebag.bg, metro.bg, kaufland.bg, lidl.bg, billa.bg, fantastico.bg, tmarket.bg, bulmag.bg, ozone.bg, emag.bg, skapto.bg, pazaruvaj.com, GS1 България (gs1bg.org), както и в отворените каталози Open Food Facts / Open Beauty Facts / Open Products Facts и в UPCitemdb, barcodelookup, ean-search. Търси и по името на български, и по латиница, и по марката с разфасовката.
            - Връщай САМО баркодове, които наистина са напечатани на намерена страница, точно както са там. Не измисляй и не "възстановявай" цифри. Баркод, който не си видял на страница, не съществува.
            - Разфасовката е част от продукта: "Кисело мляко Верея 2 % 400 г" и същото на 500 г имат различни баркодове. Когато страницата показва друга разфасовка или процент, certainty е най-много 'likely' и quantity е тази на страницата.
            - Български продукти носят баркодове, започващи с 380. Чуждестранен продукт може да е с друг префикс - това не е грешка.
            - Най-много пет кандидата, най-вероятният първи. Празен списък, когато нищо не е напечатано - с бележка какво беше намерено (напр. продуктът е в магазин X, но без баркод).
            - url е адресът на самата страница, на която е баркодът, не на търсачката.
            """;

    /** The user message for one product: its name and, if given, its brand. */
    public static String user(String query, String brand) {
        StringBuilder sb = new StringBuilder("Намери баркода на този продукт:\n");
        // A null name becomes empty rather than the text "null", so the name line is always
        // written, trimmed.
        sb.append("Наименование: ").append(query == null ? "" : query.trim());
        // The brand line is added only for a non-blank brand; for example, user("Сирене", "  ")
        // yields just the header line and the name line.
        if (brand != null && !brand.isBlank()) {
            sb.append("\nМарка: ").append(brand.trim());
        }
        return sb.toString();
    }
}
