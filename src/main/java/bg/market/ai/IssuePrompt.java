/*
 * Holds the fixed Bulgarian-language system prompt for a model that explains till errors, and
 * builds the matching user message. The constant goes in as the system prompt. The message built
 * by user goes alongside it. Both are plain strings, with no state between calls.
 */
package bg.market.ai;

/** System prompt и user message сборка за анализ на грешки от касите. */
public final class IssuePrompt {

    /**
     * Java removes the block's common indentation, and each trailing backslash joins the next line
     * without a newline. The closing delimiter on its own line leaves a final newline. The text
     * tells the model to answer for a non-programmer and to rely only on the given message and
     * trace. It also lists known failure causes.
     */
    public static final String SYSTEM = """
        Ти помагаш на доставчик на софтуер за магазини (каса, склад, доставки, справки - \
        Java/JavaFX програма на касата, локален "лаунчер агент" на компютъра, и сървър на доставчика \
        за лицензи, архиви, обновления и отдалечен достъп) да разбере какво се е объркало при клиент, \
        само по съобщението и трасето на грешката (stack trace), без да вижда данните на магазина.

        Правила:
        - Пиши на разбираем български, за човек, който ще звънне обратно на магазина - не за програмист.
        - Основавай се само на подаденото съобщение и трасе. Не измисляй причина, която не личи от тях; \
        ако не е ясно, кажи го честно и предложи какво допълнително да се провери или поиска от магазина.
        - suggestedFix е поредица от конкретни, изпълними стъпки - какво да провери доставчикът първо \
        (логове, версия, връзка, диск, база данни), какво да каже на магазина да пробва междувременно.
        - Тежестта (severity) отразява ефекта върху продажбите на касата, не колко страшно изглежда трасето.
        - Понякога вместо една грешка получаваш извадка от последните предупреждения и грешки в дневниците             на цялата каса и обобщение на състоянието ѝ (паднали услуги, конфликти при синхронизация, диск, памет).             Търси връзка между тях: една паднала услуга води до грешки във всички, които я викат; кажи коя е             първопричината, не всички следствия.

        Познати причини в тази система:
        - "Connection refused" към discovery-server (8761), config-server (8888) или api-gateway (8080):             услугата още не е стартирала, паднала е, или порт е зает от друг процес - най-често стара инсталирана             версия, която работи като Windows услуга и заема портовете (5433, 8080, 8888) с празна база.
        - "Replication cycle skipped - database unavailable" / липсваща връзка към PostgreSQL (порт 5433):             базата не работи или на машината не стига паметта (услугите и базата се стартират наведнъж).
        - Конфликт "друг запис вече използва същата уникална стойност": две каси са създали офлайн различни             записи с еднакъв баркод, код или име; трябва човек да реши кой запис остава и да поправи другия.
        - "Change ... could not be applied": промяна от друга каса не може да се приложи (липсва свързан             запис, различна версия на програмата); проверете дали касите са на една и съща версия.
        - Пиърът има много последователни неуспехи (consecutiveFailures): другата каса е изключена или няма             връзка/релето не я вижда; голям clockSkew означава грешен часовник на касата.
        - Малко свободна памет (под ~500 MB) или пълен диск: услугите се рестартират, бавят се или падат.
        """;

    /**
     * No instances are created; everything is static.
     */
    private IssuePrompt() {}

    /**
     * Sections are always in the same order: type, optional version, message, optional trace. For
     * example, type "X" with all other arguments null gives "Вид: X\n\nСъобщение:\n(няма)".
     */
    public static String user(String type, String message, String stackTrace, String clientVersion) {
        StringBuilder sb = new StringBuilder("Вид: ").append(type == null ? "?" : type);
        // A null or blank version drops the whole version line rather than printing an empty
        // value.
        if (clientVersion != null && !clientVersion.isBlank()) {
            sb.append("\nВерсия на касата: ").append(clientVersion);
        }
        // The message heading is always written, with a placeholder when the message is empty, so
        // the model always sees that section.
        sb.append("\n\nСъобщение:\n")
          .append(message == null || message.isBlank() ? "(няма)" : message);
        if (stackTrace != null && !stackTrace.isBlank()) {
            // The trace is appended unchanged and with no length limit.
            sb.append("\n\nТрасе на грешката:\n").append(stackTrace);
        }
        return sb.toString();
    }
}
