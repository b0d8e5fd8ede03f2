package bg.market.ai;

import java.util.Locale;

/** Място на снимка: четири числа в проценти — ляво, горе, дясно, долу. */
public final class Places {

    private Places() {}

    /**
     * Прочита {@code left,top,right,bottom} в проценти и връща части от едно;
     * null при грешен запис или твърде малко място.
     */
    public static double[] parse(String place) {
        if (place == null || place.isBlank()) return null;
        // Comma, semicolon and whitespace all separate values, so exactly four numbers must
        // remain.
        String[] all = place.trim().split("[,;\\s]+");
        if (all.length != 4) return null;
        double[] box = new double[4];
        for (int i = 0; i < 4; i++) {
            try {
                box[i] = Double.parseDouble(all[i].replace(',', '.')) / 100.0;
            } catch (NumberFormatException e) {
                return null;
            }
            // NaN fails every comparison, so it needs its own check. Each value must lie between 0
            // and 100 percent.
            if (box[i] < 0 || box[i] > 1 || Double.isNaN(box[i])) return null;
        }
        // Requires a width of at least 0.5% and a height of at least 0.2%. This also rejects right
        // before left or bottom above top.
        if (box[2] - box[0] < 0.005 || box[3] - box[1] < 0.002) return null;
        return box;
    }

    /** Обратно в проценти, закръглени до цяло. */
    public static String format(double[] box) {
        if (box == null) return null;
        return String.format(Locale.ROOT, "%d,%d,%d,%d",
                Math.round(box[0] * 100), Math.round(box[1] * 100),
                Math.round(box[2] * 100), Math.round(box[3] * 100));
    }

    /** Същото място след завъртане на снимката по часовниковата стрелка. */
    public static String turned(String place, int degreesClockwise) {
        double[] box = parse(place);
        // Negative or large angles wrap, so -90 becomes 270. Other angles return the box unchanged
        // apart from rounding.
        int turn = ((degreesClockwise % 360) + 360) % 360;
        if (box == null || turn == 0) return place;
        double left = box[0];
        double top = box[1];
        double right = box[2];
        double bottom = box[3];
        box = switch (turn) {
            // The box 10,20,30,40 becomes 60,10,80,30.
            case 90 -> new double[]{1 - bottom, left, 1 - top, right};
            case 180 -> new double[]{1 - right, 1 - bottom, 1 - left, 1 - top};
            case 270 -> new double[]{top, 1 - right, bottom, 1 - left};
            default -> box;
        };
        return format(box);
    }
}
