/*
 * Checks the page-check time limits. Reading time defaults to 120 for 0 and is capped at 120,
 * model time grows with the page count, and relay time adds a margin.
 */
package bg.market.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PageCheckTimesTest {

    @Test
    void readingSecondsIsCappedAndDefaulted() {
        assertEquals(120, PageCheckTimes.readingSeconds(0));
        assertEquals(120, PageCheckTimes.readingSeconds(200));
        assertEquals(90, PageCheckTimes.readingSeconds(90));
    }

    @Test
    void modelSecondsGrowWithPagesUpToTen() {
        assertEquals(120, PageCheckTimes.modelSeconds(1));
        assertEquals(510, PageCheckTimes.modelSeconds(25));
    }

    @Test
    void relaySecondsAddTheMargin() {
        assertEquals(225, PageCheckTimes.relaySeconds(3));
    }
}
