/*
 * Checks Places, which reads four percentages split by commas, semicolons or spaces into fractions
 * and refuses bad input with null. It also rounds fractions back to whole percents and moves a
 * place through a clockwise turn.
 */
package bg.market.ai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PlacesTest {

    @Test
    void parseReadsFourPercentages() {
        assertArrayEquals(new double[] {0.1, 0.2, 0.3, 0.4}, Places.parse("10, 20;30 40"), 1e-9);
    }

    @Test
    void parseRefusesWrongCountRangeAndSize() {
        assertNull(Places.parse("10,20,30"));
        assertNull(Places.parse("10,20,101,40"));
        assertNull(Places.parse("10,20,10.4,40"));
        assertNull(Places.parse("30,20,10,40"));
        assertNull(Places.parse("10,x,30,40"));
    }

    @Test
    void formatRoundsToWholePercent() {
        assertEquals("10,20,31,40", Places.format(new double[] {0.101, 0.2, 0.306, 0.4}));
    }

    @Test
    void turnedFollowsTheClockwiseTurn() {
        // A 90-degree turn maps 10,20,30,40 to 100-40, 10, 100-20, 30, which is 60,10,80,30. A
        // turn of -90 gives the same result as 270.
        assertEquals("60,10,80,30", Places.turned("10,20,30,40", 90));
        assertEquals("70,60,90,80", Places.turned("10,20,30,40", 180));
        assertEquals("20,70,40,90", Places.turned("10,20,30,40", 270));
        assertEquals("20,70,40,90", Places.turned("10,20,30,40", -90));
    }
}
