/*
 * Sends one reported issue to the Claude Messages API and turns the typed reply into an Analysis
 * that also carries token usage. analyze first checks that a key is present, then builds a request
 * from three parts: a fixed system prompt marked cacheable, a user message built by IssuePrompt,
 * and a response shape bound to IssueDiagnosis. It sends the request through a shared client and
 * maps each SDK failure to an AiException. The client is created once, on first use, through
 * double-checked locking on a volatile field, and all other settings are fixed at construction.
 */
package bg.market.ai;

import com.anthropic.client.AnthropicClient;
import com.anthropic.client.okhttp.AnthropicOkHttpClient;
import com.anthropic.errors.AnthropicIoException;
import com.anthropic.errors.AnthropicServiceException;
import com.anthropic.errors.PermissionDeniedException;
import com.anthropic.errors.RateLimitException;
import com.anthropic.errors.UnauthorizedException;
import com.anthropic.models.messages.CacheControlEphemeral;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.StopReason;
import com.anthropic.models.messages.StructuredMessage;
import com.anthropic.models.messages.StructuredMessageCreateParams;
import com.anthropic.models.messages.TextBlockParam;

import java.time.Duration;
import java.util.List;

/**
 * {@link IssueAnalyzer} over the Anthropic SDK: {@code claude-opus-5} by default (a different model
 * can be passed in) with typed structured output ({@link IssueDiagnosis}).
 */
public class AnthropicIssueAnalyzer implements IssueAnalyzer {

    /**
     * Used whenever the constructor receives a null or blank model name.
     */
    public static final String DEFAULT_MODEL = "claude-opus-5";
    /**
     * Bulgarian instructions cover several things: the shop software's parts, a plain-language
     * audience, and using only the given message and trace. They also ask for concrete steps in
     * suggestedFix, severity judged by effect on till sales, and finding the root cause in
     * multi-log extracts. A list of known failures, with their ports, follows. Any edit changes
     * the cached prefix, so the next call after an edit cannot reuse an earlier cache entry.
     */
    private static final String SYSTEM_PROMPT = "Ти помагаш на доставчик на софтуер за магазини "
            + "(каса, склад, доставки, справки - Java/JavaFX програма на касата, локален \"лаунчер "
            + "агент\" на компютъра, и сървър на доставчика за лицензи, архиви, обновления и "
            + "отдалечен достъп) да разбере какво се е объркало при клиент, само по съобщението и "
            + "трасето на грешката (stack trace), без да вижда данните на магазина.\n"
            + "\n"
            + "Правила:\n"
            + "- Пиши на разбираем български, за човек, който ще звънне обратно на магазина - не за програмист.\n"
            + "- Основавай се само на подаденото съобщение и трасе. Не измисляй причина, която не "
            + "личи от тях; ако не е ясно, кажи го честно и предложи какво допълнително да се провери или поиска от магазина.\n"
            + "- suggestedFix е поредица от конкретни, изпълними стъпки - какво да провери доставчикът първо "
            + "(логове, версия, връзка, диск, база данни), какво да каже на магазина да пробва междувременно.\n"
            + "- Тежестта (severity) отразява ефекта върху продажбите на касата, не колко страшно изглежда трасето.\n"
            + "- Понякога вместо една грешка получаваш извадка от последните предупреждения и грешки в дневниците"
            + "             на цялата каса и обобщение на състоянието ѝ (паднали услуги, конфликти при синхронизация, диск, памет)."
            + "             Търси връзка между тях: една паднала услуга води до грешки във всички, които я викат; кажи коя е"
            + "             първопричината, не всички следствия.\n"
            + "\n"
            + "Познати причини в тази система:\n"
            + "- \"Connection refused\" към discovery-server (8761), config-server (8888) или api-gateway (8080):"
            + "             услугата още не е стартирала, паднала е, или порт е зает от друг процес - най-често стара инсталирана"
            + "             версия, която работи като Windows услуга и заема портовете (5433, 8080, 8888) с празна база.\n"
            + "- \"Replication cycle skipped - database unavailable\" / липсваща връзка към PostgreSQL (порт 5433):"
            + "             базата не работи или на машината не стига паметта (услугите и базата се стартират наведнъж).\n"
            + "- Конфликт \"друг запис вече използва същата уникална стойност\": две каси са създали офлайн различни"
            + "             записи с еднакъв баркод, код или име; трябва човек да реши кой запис остава и да поправи другия.\n"
            + "- \"Change ... could not be applied\": промяна от друга каса не може да се приложи (липсва свързан"
            + "             запис, различна версия на програмата); проверете дали касите са на една и съща версия.\n"
            + "- Пиърът има много последователни неуспехи (consecutiveFailures): другата каса е изключена или няма"
            + "             връзка/релето не я вижда; голям clockSkew означава грешен часовник на касата.\n"
            + "- Малко свободна памет (под ~500 MB) или пълен диск: услугите се рестартират, бавят се или падат.\n";

    /**
     * Null becomes empty and any other value is trimmed, so a whitespace-only key counts as not
     * configured.
     */
    private final String apiKey;
    private final String model;
    private final int timeoutSeconds;

    /**
     * Volatile so that a thread which sees a non-null reference on the unlocked fast path also
     * sees a fully built client.
     */
    private volatile AnthropicClient client;

    /**
     * Example: (null, " ", 0) gives an empty key, the default model and a 120-second timeout; a
     * negative timeout also becomes 120.
     */
    public AnthropicIssueAnalyzer(String apiKey, String model, int timeoutSeconds) {
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.model = (model == null || model.isBlank()) ? DEFAULT_MODEL : model.trim();
        this.timeoutSeconds = timeoutSeconds <= 0 ? 120 : timeoutSeconds;
    }

    @Override public String provider() { return "ANTHROPIC"; }

    @Override public boolean configured() { return !apiKey.isBlank(); }

    @Override public String model() { return model; }

    @Override
    public Analysis analyze(IssueContext context) {
        // Fails before any network work. Across this method the boolean passed to AiException is
        // true for rate limits, connection failures, 5xx statuses and an empty reply, and false
        // for a missing or rejected key, a refusal and other statuses.
        if (!configured()) {
            throw new AiException(
                    "AI не е настроен: липсва ключ за Claude (ANTHROPIC_API_KEY).", false);
        }

        // The system prompt is the same for every issue, so it is marked as cacheable.
        StructuredMessageCreateParams<IssueDiagnosis> params = MessageCreateParams.builder()
                .model(model)
                .maxTokens(2000)
                .systemOfTextBlockParams(List.of(TextBlockParam.builder()
                        .text(SYSTEM_PROMPT)
                        .cacheControl(CacheControlEphemeral.builder().build())
                        .build()))
                .outputConfig(IssueDiagnosis.class)
                .addUserMessage(IssuePrompt.user(
                        context.type(), context.message(), context.stackTrace(), context.appVersion()))
                .build();

        try {
            // The first call here also constructs the client.
            StructuredMessage<IssueDiagnosis> response = client().messages().create(params);

            // stopReason is optional, and a missing value is treated as not a refusal.
            if (response.stopReason().map(r -> r.equals(StopReason.REFUSAL)).orElse(false)) {
                throw new AiException("Моделът отказа да анализира този сигнал.", false);
            }

            // Keeps the parsed IssueDiagnosis from the first text block; blocks of any other kind
            // yield an empty Optional and are skipped.
            IssueDiagnosis diagnosis = response.content().stream()
                    .flatMap(block -> block.text().stream())
                    .map(typed -> typed.text())
                    .findFirst()
                    .orElseThrow(() -> new AiException(
                            "Моделът не върна анализ - опитай отново.", true));

            // Token counts are narrowed to int. The cache-read count is passed as null when
            // absent, and is non-null when a repeat call reused the cached system prompt.
            return new Analysis(diagnosis, model,
                    (int) response.usage().inputTokens(),
                    (int) response.usage().outputTokens(),
                    response.usage().cacheReadInputTokens().map(Long::intValue).orElse(null));
        } catch (UnauthorizedException | PermissionDeniedException e) {
            // Covers both 401 and 403, and the status code is put into the message.
            throw new AiException("Ключът за Claude не е приет ("
                    + e.statusCode()
                    + ") - провери ANTHROPIC_API_KEY.", false, e);
        } catch (RateLimitException e) {
            // Must stay above the general AnthropicServiceException clause, since Java rejects a
            // subtype catch that is placed after its supertype.
            throw new AiException(
                    "Твърде много заявки към AI в момента - изчакай минута и опитай пак.", true, e);
        } catch (AnthropicServiceException e) {
            // Handles any remaining HTTP error: for example, 529 gives true because it is at least
            // 500, while 400 gives false.
            throw new AiException("AI услугата отговори с грешка " + e.statusCode()
                    + ": " + e.getMessage(), e.statusCode() >= 500, e);
        } catch (AnthropicIoException e) {
            // Handles transport failures such as a lost connection or timeout, which carry no HTTP
            // status.
            throw new AiException(
                    "Няма връзка с AI услугата (интернет?): " + e.getMessage(), true, e);
        }
    }

    /** Built lazily on first use. */
    private AnthropicClient client() {
        // Reads the volatile field once, so the common path after initialization takes no lock.
        AnthropicClient c = client;
        if (c == null) {
            synchronized (this) {
                // Rechecked under the lock so that two threads racing on the first call build only
                // one client.
                if (client == null) {
                    // fromEnv supplies the environment defaults first, and the apiKey and timeout
                    // set afterwards replace them, so the constructor's values are the ones used.
                    client = AnthropicOkHttpClient.builder()
                            .fromEnv()
                            .apiKey(apiKey)
                            .timeout(Duration.ofSeconds(timeoutSeconds))
                            .build();
                }
                c = client;
            }
        }
        return c;
    }
}
