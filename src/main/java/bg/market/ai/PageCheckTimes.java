package bg.market.ai;

/**
 * Колко секунди да се чака проверката на страници — от модела и през посредника.
 */
public final class PageCheckTimes {

    /** Най-дългото чакане за едно четене. */
    public static final int SINGLE_READING_SECONDS = 120;

    /** Основно време за модела, преди да се добавят страниците. */
    public static final int BASE_SECONDS = 60;

    public static final int PER_PAGE_SECONDS = 45;

    /** Най-много страници, които се броят във времето. */
    public static final int MOST_PAGES = 10;

    /** Добавка за посредника над времето на модела. */
    public static final int RELAY_MARGIN_SECONDS = 30;

    private PageCheckTimes() {}

    /** Настроеното време за четене, не повече от {@code SINGLE_READING_SECONDS}; нула или по-малко дава него. */
    public static int readingSeconds(int configuredSeconds) {
        // Zero or below uses the maximum. Larger values are capped: 0 gives 120, 200 gives 120, 90
        // stays 90.
        return configuredSeconds <= 0 ? SINGLE_READING_SECONDS : Math.min(configuredSeconds, SINGLE_READING_SECONDS);
    }

    /** Времето за четене през посредника. */
    public static int relayReadingSeconds() {
        return 150;
    }

    /** @return колко време чакаме отговор от модела при {@code pages} страници */
    public static int modelSeconds(int pages) {
        int counted = Math.min(Math.max(1, pages), MOST_PAGES);
        // Page count is clamped to 1..10. One page gives 60+45=105, raised to 120. Ten or more
        // pages give 60+450=510.
        return Math.max(SINGLE_READING_SECONDS, BASE_SECONDS + PER_PAGE_SECONDS * counted);
    }

    /** Времето на модела плюс добавката за посредника. */
    public static int relaySeconds(int pages) {
        // With the margin this ranges from 150 to 540 seconds.
        return modelSeconds(pages) + RELAY_MARGIN_SECONDS;
    }
}
