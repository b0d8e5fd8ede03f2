/*
 * Looks up product barcodes by sending one structured-output request to the Anthropic Messages API
 * with the server-side web search tool enabled. It then turns the reply, or any failure, into the
 * finder's Search result or an AiException. The constructor normalizes the key, model and timeout.
 * find checks its input, builds the request parameters with a cached system prompt, and sends them
 * through a shared client. It then checks the stop reason, takes the last text block as the result
 * and copies the token usage into Search. The client is built lazily on the first call using
 * double-checked locking, so constructing the finder does no network setup.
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
import com.anthropic.models.messages.StructuredContentBlock;
import com.anthropic.models.messages.StructuredMessage;
import com.anthropic.models.messages.StructuredMessageCreateParams;
import com.anthropic.models.messages.StructuredTextBlock;
import com.anthropic.models.messages.TextBlockParam;
import com.anthropic.models.messages.WebSearchTool20260209;

import java.time.Duration;
import java.util.List;

/**
 * Claude implementation of {@link BarcodeFinder}: searches the web with the
 * server-side web search tool and returns a structured FoundBarcodes object.
 */
public class AnthropicBarcodeFinder implements BarcodeFinder {

    /**
     * Used whenever the model argument is null or blank.
     */
    public static final String DEFAULT_MODEL = "claude-opus-5";

    /** Upper bound on web searches the model may run for one query. */
    static final long MAX_SEARCHES = 6L;

    private final String apiKey;
    private final String model;
    private final int timeoutSeconds;
    /**
     * Stays null until the first find call; it is volatile so the double-checked locking in
     * client() hands a fully built client to other threads.
     */
    private volatile AnthropicClient client;

    public AnthropicBarcodeFinder(String apiKey, String model, int timeoutSeconds) {
        // A null key becomes an empty string, so configured() reports false instead of failing
        // with a NullPointerException.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.model = (model == null || model.isBlank()) ? DEFAULT_MODEL : model.trim();
        // Zero or negative timeouts fall back to 120 seconds, so 0 becomes 120 while 30 stays 30.
        this.timeoutSeconds = timeoutSeconds <= 0 ? 120 : timeoutSeconds;
    }

    @Override
    public String provider() {
        return "ANTHROPIC";
    }

    @Override
    public boolean configured() {
        // True only for a key with some non-whitespace character, since the constructor already
        // trimmed it.
        return !apiKey.isBlank();
    }

    @Override
    public String model() {
        return model;
    }

    @Override
    public Search find(String query, String brand) {
        // Checked before any request is built, so a missing key fails without touching the
        // network; the flag passed is false, as for a blank query.
        if (!configured()) {
            throw new AiException(
                    "AI не е настроен: липсва ключ за Claude (ANTHROPIC_API_KEY).", false);
        }
        if (query == null || query.isBlank()) {
            throw new AiException("Няма какво да се търси - напиши името на продукта.", false);
        }
        // The system block carries ephemeral cache control so repeated lookups can reuse the
        // cached prompt, which is what the cache-read count in Search reports; outputConfig binds
        // the answer to FoundBarcodes, and the tool limits searches to MAX_SEARCHES.
        StructuredMessageCreateParams<FoundBarcodes> params = MessageCreateParams.builder()
                .model(model)
                .maxTokens(4000L)
                .systemOfTextBlockParams(List.of(TextBlockParam.builder()
                        .text("""
                            Ти намираш баркода (EAN-13 / EAN-8 / UPC) на стока, която малък магазин в България току-що е получил от доставчик и вкарва в системата си. Търсиш в интернет и връщаш намереното структурирано, за да го провери човек.

                            Правила:
                            - Търси първо в български онлайн магазини и каталози, където баркодът е напечатан на страницата на продукта: ebag.bg, metro.bg, kaufland.bg, lidl.bg, billa.bg, fantastico.bg, tmarket.bg, bulmag.bg, ozone.bg, emag.bg, skapto.bg, pazaruvaj.com, GS1 България (gs1bg.org), както и в отворените каталози Open Food Facts / Open Beauty Facts / Open Products Facts и в UPCitemdb, barcodelookup, ean-search. Търси и по името на български, и по латиница, и по марката с разфасовката.
                            - Връщай САМО баркодове, които наистина са напечатани на намерена страница, точно както са там. Не измисляй и не "възстановявай" цифри. Баркод, който не си видял на страница, не съществува.
                            - Разфасовката е част от продукта: "Кисело мляко Верея 2 % 400 г" и същото на 500 г имат различни баркодове. Когато страницата показва друга разфасовка или процент, certainty е най-много 'likely' и quantity е тази на страницата.
                            - Български продукти носят баркодове, започващи с 380. Чуждестранен продукт може да е с друг префикс - това не е грешка.
                            - Най-много пет кандидата, най-вероятният пръв. Празен списък, когато нищо не е напечатано - с бележка какво беше намерено (напр. продуктът е в магазин X, но без баркод).
                            - url е адресът на самата страница, на която е баркодът, не на търсачката.
                            """)
                        .cacheControl(CacheControlEphemeral.builder().build())
                        .build()))
                .outputConfig(FoundBarcodes.class)
                .addTool(WebSearchTool20260209.builder().maxUses(MAX_SEARCHES).build())
                .addUserMessage(BarcodePrompt.user(query, brand))
                .build();
        try {
            StructuredMessage<FoundBarcodes> response = client().messages().create(params);
            // stopReason is optional, and an absent value counts as neither a refusal nor a
            // truncation.
            if (response.stopReason().map(r -> r.equals(StopReason.REFUSAL)).orElse(false)) {
                throw new AiException("Моделът отказа да търси този продукт.", false);
            }
            // Truncation is flagged true, while a refusal above is flagged false.
            if (response.stopReason().map(r -> r.equals(StopReason.MAX_TOKENS)).orElse(false)) {
                throw new AiException("Отговорът на модела беше отрязан - опитай отново.", true);
            }
            // With web search the content list interleaves search blocks with
            // text blocks; the last text block carries the structured result.
            FoundBarcodes found = response.content().stream()
                    .filter(StructuredContentBlock::isText)
                    .reduce((first, second) -> second)
                    .flatMap(StructuredContentBlock::text)
                    .map(StructuredTextBlock::text)
                    .orElseThrow(() -> new AiException("Моделът не върна отговор - опитай отново.", true));
            // Token counts are narrowed to int, and the cache-read count is null when the response
            // omits it.
            return new Search(
                    found,
                    model,
                    (int) response.usage().inputTokens(),
                    (int) response.usage().outputTokens(),
                    response.usage().cacheReadInputTokens().map(Long::intValue).orElse(null));
        } catch (UnauthorizedException | PermissionDeniedException e) {
            throw new AiException("Ключът за Claude не е приет ("
                    + e.statusCode() + ") - провери ANTHROPIC_API_KEY.",
                    false, e);
        } catch (RateLimitException e) {
            throw new AiException("Твърде много заявки към AI в момента - изчакай минута и опитай пак.",
                    true, e);
        } catch (AnthropicServiceException e) {
            // Only service errors not matched by the clauses above reach here; status 500 and
            // above gives true, so 503 yields true and 400 yields false.
            throw new AiException("AI услугата отговори с грешка " + e.statusCode()
                    + ": " + e.getMessage(), e.statusCode() >= 500, e);
        } catch (AnthropicIoException e) {
            throw new AiException("Няма връзка с AI услугата (интернет?): " + e.getMessage(), true, e);
        } catch (AiException e) {
            // AiExceptions thrown inside the try, such as refusal, truncation or a missing text
            // block, are rethrown unchanged so the RuntimeException clause below does not wrap
            // them a second time.
            throw e;
        } catch (RuntimeException e) {
            // Catches any other runtime failure from the call or from reading the structured text,
            // and flags it true.
            throw new AiException("Отговорът на модела не можа да се прочете: " + e.getMessage(), true, e);
        }
    }

    // ---- client ----------------------------------------------------------

    private AnthropicClient client() {
        // The volatile field is read once into a local, so the fast path after setup costs a
        // single volatile read.
        AnthropicClient c = client;
        if (c == null) {
            synchronized (this) {
                if (client == null) {
                    // fromEnv loads settings from the environment first, and the explicit key and
                    // timeout set after it take precedence.
                    client = AnthropicOkHttpClient.builder()
                            .fromEnv()
                            .apiKey(apiKey)
                            .timeout(Duration.ofSeconds(timeoutSeconds))
                            .build();
                }
                // Read again inside the lock so that threads which lost the race return the client
                // built by the winner.
                c = client;
            }
        }
        return c;
    }
}
