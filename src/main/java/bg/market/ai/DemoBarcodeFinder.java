/*
 * Answers every lookup with the same single candidate and an explanatory note, ignoring query and
 * brand, so the search screen can be exercised without any search taking place.
 */
package bg.market.ai;

import java.util.List;

/**
 * Demo stand-in for {@link BarcodeFinder}. It returns one clearly marked EXAMPLE candidate and a
 * note - it never searches the internet.
 */
public class DemoBarcodeFinder implements BarcodeFinder {

    @Override
    public String provider() {
        return "DEMO";
    }

    @Override
    public boolean configured() {
        // Reports itself ready unconditionally, so it works with no setup.
        return true;
    }

    @Override
    public String model() {
        return "демо (нищо не се търси)";
    }

    @Override
    public Search find(String query, String brand) {
        // The candidate is marked 'doubtful' with source 'демо' so a reviewer can tell it from a
        // real find.
        FoundBarcodes sample = new FoundBarcodes(
                List.of(new FoundBarcodes.FoundBarcode(
                        "3800748060642",
                        "Кисело мляко Верея 2% 400 г",
                        "Верея",
                        "400 г",
                        "демо",
                        "https://example.invalid/demo",
                        "doubtful")),
                "ДЕМО режим: нищо не е търсено в интернет - това е примерен отговор. "
                        + "Включи ключ или лиценз за истинско търсене.");
        // The three numeric arguments are zero because no request is made.
        return new Search(sample, model(), 0, 0, 0);
    }
}
