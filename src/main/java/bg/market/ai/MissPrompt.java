/*
 * Builds the text sent to a language model so it can explain sales misses. SYSTEM is a fixed
 * instruction. user assembles a message from a context that holds an optional place, keyed lines,
 * the owner's day notes and calendar entries, in that fixed order. Each line carries its key so
 * answers can be matched back to it. unit and num format the quantities, and the class keeps no
 * state.
 */
package bg.market.ai;

/**
 * Подканата към модела: какво казва програмата, какво е продадено, и редовете — всеки с ключ,
 * за да върне моделът съвета си по ред.
 */
public final class MissPrompt {

    /**
     * The model is told to answer only with the keys given, so the keys printed by user must be
     * the ones the caller expects back.
     */
    public static final String SYSTEM =
            """
            Помагаш на собственик на малък магазин за храни в България. Всяка нощ програмата \
            сравнява прогнозата за продажбите с това, което се е продало. Повечето разлики тя \
            обяснява сама: време, празник, правило в Календар, липса на стока, цена. Подадените ти \
            редове са тези, които статистиката НЕ може да обясни („причина неясна“), или такива, \
            които искат човек да погледне („за преглед“).

            За всеки ред предложи най-вероятната причина на разбираем български, 1-2 изречения. Търси я в:
            - бележката на собственика за деня (най-важното - той пише какво се е случило: панаир, мач, ремонт, затворен съсед, сватба, болен служител);
            - календара около деня (официален или местен празник, ваканция, заплати, пенсии);
            - другите артикули от същата група същия ден (ако всички са продали повече - събитие; ако един е продал повече, а подобен по-малко - заместване или изложба);
            - изречението на програмата за деня (времето, наличността, очакваното).

            Правила:
            - Не измисляй факти. Ако от подаденото нищо не личи, кажи го („Не личи от данните; ако е имало събитие, запиши го в бележката за деня“). Увереността е 'ниска', когато предполагаш, 'висока' само когато бележката или календарът го казват ясно.
            - Числата не ги поправяш ти - програмата ги смята. Не казвай колко да се поръча.
            - Повтарящ се модел (patterns) предлагай само когато обяснява повече от един ред или бележката казва, че събитието ще се повтори (всяка година, всяка събота на месеца). Дай дати, а не множител - множителя го мери програмата по продажбите на магазина. За събитие в града обхватът обикновено е 'група', не 'артикул'.
            - Отговаряй само с подадените ключове.
            """;

    private MissPrompt() {}

    public static String user(MissExplainer.MissContext ctx) {
        StringBuilder b = new StringBuilder();
        // The place is optional: when it is null or blank, its heading is left out entirely.
        if (ctx.place() != null && !ctx.place().isBlank())
            b.append("Магазинът е в: ").append(ctx.place()).append("\n\n");

        b.append("Редове:\n");
        // lines() is iterated without a null check, so the caller must supply a list. An empty
        // list leaves only the heading.
        for (MissExplainer.MissLine l : ctx.lines()) {
            b.append("- key=").append(l.key()).append(" | ").append(l.day())
                    .append(" | ").append(l.article());
            if (l.group() != null && !l.group().isBlank())
                b.append(" (група „").append(l.group()).append("“)");
            // The unit is printed after both the expected and the sold quantity, using the same
            // fallback.
            b.append(" | очаквани ").append(num(l.expected())).append(' ').append(unit(l))
                    .append(", продадени ").append(num(l.actual())).append(' ').append(unit(l)).append('\n');
            if (l.said() != null && !l.said().isBlank())
                b.append("  програмата: ").append(l.said()).append('\n');
            if (l.neighbours() != null && !l.neighbours().isBlank())
                b.append("  същия ден в групата: ").append(l.neighbours()).append('\n');
        }

        b.append("\nБележки на собственика за дните:\n");
        // A null or empty notes list prints a placeholder, so the model sees an empty section
        // rather than no section. The calendar below works the same way.
        if (ctx.notes() != null && !ctx.notes().isEmpty()) {
            for (MissExplainer.DayNote n : ctx.notes())
                b.append("- ").append(n.day()).append(": ").append(n.text()).append('\n');
        } else {
            b.append("(няма)\n");
        }

        b.append("\nКалендар около дните:\n");
        if (ctx.calendar() != null && !ctx.calendar().isEmpty()) {
            for (String line : ctx.calendar())
                b.append("- ").append(line).append('\n');
        } else {
            b.append("(нищо особено)\n");
        }
        return b.toString();
    }

    private static String unit(MissExplainer.MissLine l) {
        // A null or blank unit falls back to pieces.
        return l.unit() == null || l.unit().isBlank() ? "бр." : l.unit();
    }

    /** 1,0 става 1; 1,5 остава 1,5. */
    static String num(double v) {
        // Rounds to one decimal. For 2.96, times ten is 29.6, which rounds to 30, giving 3.0; that
        // is whole, so it prints "3". For 1.54, times ten is 15.4, which rounds to 15, giving 1.5,
        // printed "1,5" with a comma.
        double r = Math.round(v * 10.0) / 10.0;
        if (r == Math.rint(r)) return String.valueOf((long) r);
        return String.valueOf(r).replace('.', ',');
    }
}
