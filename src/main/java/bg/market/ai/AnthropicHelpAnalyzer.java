/*
 * Sends a help context (a prompt text plus an optional screen frame) to the Anthropic Messages API
 * and returns the model's structured HelpAiAnswer together with token usage. The constructor
 * normalises the key, model and timeout, so later code never sees a null key, a blank model or a
 * timeout outside 1 to 60 seconds. analyze builds the request from the context and a fixed system
 * prompt, then sends it through one lazily built client that is shared by all calls. Refusals,
 * empty answers and SDK failures all surface as AiException, with a boolean that is true where the
 * message invites trying again.
 */
package bg.market.ai;

import com.anthropic.client.AnthropicClient;
import com.anthropic.client.okhttp.AnthropicOkHttpClient;
import com.anthropic.errors.AnthropicIoException;
import com.anthropic.errors.AnthropicServiceException;
import com.anthropic.errors.PermissionDeniedException;
import com.anthropic.errors.RateLimitException;
import com.anthropic.errors.UnauthorizedException;
import com.anthropic.models.messages.Base64ImageSource;
import com.anthropic.models.messages.CacheControlEphemeral;
import com.anthropic.models.messages.ContentBlockParam;
import com.anthropic.models.messages.ImageBlockParam;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.StopReason;
import com.anthropic.models.messages.StructuredMessage;
import com.anthropic.models.messages.StructuredMessageCreateParams;
import com.anthropic.models.messages.TextBlockParam;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

/**
 * {@link HelpAnalyzer} backed by Anthropic's Messages API and structured output.
 *
 * The model must return the {@link HelpAiAnswer} JSON schema; its proposals are only suggestions
 * that wait for the developer's approval.
 */
public class AnthropicHelpAnalyzer implements HelpAnalyzer {

    private final String apiKey;
    private final String model;
    private final int timeoutSeconds;
    /**
     * Stays null until the first request; volatile so the double-checked build in client()
     * publishes a fully built client to other threads.
     */
    private volatile AnthropicClient client;

    public AnthropicHelpAnalyzer(String apiKey, String model, int timeoutSeconds) {
        // A null key becomes empty, and configured() then reports false instead of failing later.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.model = model == null || model.isBlank() ? "claude-opus-5" : model.trim();
        // The timeout is clamped to 1..60 seconds: 0 or -5 gives 60, 30 stays 30, and 90 is capped
        // to 60.
        this.timeoutSeconds = timeoutSeconds <= 0 ? 60 : Math.min(timeoutSeconds, 60);
    }

    @Override
    public String provider() {
        return "ANTHROPIC";
    }

    @Override
    public boolean configured() {
        // A key made only of whitespace was trimmed to empty in the constructor, so it counts as
        // missing.
        return !apiKey.isBlank();
    }

    @Override
    public String model() {
        return model;
    }

    @Override
    public Analysis analyze(Context context) {
        // Fails before any network call, with the flag false, since retrying cannot help without a
        // key.
        if (!configured()) {
            throw new AiException("AI не е настроен: липсва ключ за Claude (ANTHROPIC_API_KEY).", false);
        }

        List<ContentBlockParam> blocks = new ArrayList<>();
        // The prompt text always comes first, and the image block, when present, follows it in the
        // same user message.
        blocks.add(ContentBlockParam.ofText(TextBlockParam.builder()
                .text(HelpPrompt.user(context)).build()));
        // A null or zero-length frame is skipped, so the request is text only; the bytes are
        // labelled JPEG, so the caller must supply JPEG data.
        if (context.frame() != null && context.frame().length > 0) {
            blocks.add(ContentBlockParam.ofImage(ImageBlockParam.builder()
                    .source(Base64ImageSource.builder()
                            .mediaType(Base64ImageSource.MediaType.IMAGE_JPEG)
                            .data(Base64.getEncoder().encodeToString(context.frame()))
                            .build())
                    .build()));
        }

        // outputConfig binds the reply to the HelpAiAnswer schema, and maxTokens caps the answer
        // at 1500 tokens.
        StructuredMessageCreateParams<HelpAiAnswer> params = MessageCreateParams.builder()
                .model(model)
                .maxTokens(1500L)
                .systemOfTextBlockParams(List.of(TextBlockParam.builder()
                        // Cache the stable system prompt across requests.
                        .text("""
                                Ти помагаш на разработчика на CTRL36 да разбере защо една непозната касова инсталация не работи.

                                Виждаш само предварително изчистени данни от касата - логове, настройки и състояние без имена, ЕГН/ЕИК/ДДС,
                                IBAN, телефони, имейли, ключове и суми (замаскирани преди да стигнат до теб); ако има кадър от екрана, той
                                е черен, докато има отворена продажба. Никога не измисляй какво е изтрито.

                                Ти НЕ пишеш команди. Можеш само:
                                1. да кажеш findings - кратки факти на прост български за това, което виждаш;
                                2. да поискаш reads - logs, settings, state, versions, frame, devices или fiscalLines - когато искаш да
                                   видиш още, преди да предложиш нещо. fiscalLines е обменът на касата с фискалния апарат: lines и
                                   refusals са редове „команда, данни N б. < ACK/NAK, FDError, CommandError“ без самите данни;
                                   refusedSales (редове, започващи с „ОТКАЗ-АПАРАТ:“) са отказаните от апарата продажби (31h) и
                                   плащания (35h) с артикул, цена и сума - по
                                   изрично решение на собственика за този случай; използвай ги само за диагнозата на отказа;
                                3. да предложиш proposals - най-много 3 - само едно от следните действия на касата, с точно тия параметри:
                                   - rerun_setup - без параметри: пусни настройката на апарата отначало;
                                   - probe (port, baud) - проба на апарата на даден COM порт и скорост;
                                   - save_device (protocol, port, baud) - запис на апарата като апарата на касата;
                                   - driver_task - без параметри: задачата за драйверите на Windows;
                                   - device_manager - без параметри: отваря „Диспечер на устройствата“ за човека на касата;
                                   - restart_till - без параметри: рестарт на програмата на касата.

                                Забранено завинаги, дори с одобрение: нищо, свързано с бонове, X/Z отчети, storno, фискални настройки,
                                фърмуер, продажби, пароли, лиценз или бекъп - касата отказва такова действие и то не е в списъка по-горе.

                                port е само COM порт, който вече е споменат в прочетеното - никога измислен. baud е само 1200, 2400, 4800,
                                9600, 14400, 19200, 38400, 57600 или 115200. protocol е само DATECS, TREMOL, ZFPLAB или ESCPOS. undoable е
                                true само за save_device.

                                Всяко предложение чака одобрение от разработчика - ти само предлагаш, той решава.
                                """)
                        .cacheControl(CacheControlEphemeral.builder().build())
                        .build()))
                .outputConfig(HelpAiAnswer.class)
                .addUserMessageOfBlockParams(blocks)
                .build();

        try {
            StructuredMessage<HelpAiAnswer> response = client().messages().create(params);
            // stopReason is optional, and a missing value counts as no refusal; a refusal is
            // reported with the flag false.
            if (response.stopReason().map(r -> r.equals(StopReason.REFUSAL)).orElse(false)) {
                throw new AiException("Моделът отказа да анализира тази каса.", false);
            }
            // Takes the typed value of the first text block and ignores any later blocks; no text
            // block leads to an AiException with the flag true.
            Optional<HelpAiAnswer> answer = response.content().stream()
                    .flatMap(block -> block.text().stream())
                    .map(typed -> typed.text())
                    .findFirst();
            // Usage counts arrive as long and are narrowed to int for Analysis.
            return new Analysis(answer.orElseThrow(() -> new AiException(
                    "Моделът не върна отговор - опитай отново.", true)), model,
                    (int) response.usage().inputTokens(), (int) response.usage().outputTokens());
        } catch (UnauthorizedException | PermissionDeniedException e) {
            // These two subclasses of AnthropicServiceException are caught first, so a rejected
            // key gets its own message instead of the generic one below.
            throw new AiException("Ключът за Claude не е приет ("
                    + e.statusCode() + ") - провери ANTHROPIC_API_KEY.", false, e);
        } catch (RateLimitException e) {
            // Also a service exception subclass, so it must stay above the generic catch to keep
            // its message and its true flag.
            throw new AiException("Твърде много заявки към AI в момента - изчакай минута и опитай пак.", true, e);
        } catch (AnthropicServiceException e) {
            // Only server errors set the flag: a status of 503 gives true, while 400 or 404 gives
            // false.
            throw new AiException("AI услугата отговори с грешка " + e.statusCode() + ": " + e.getMessage(),
                    e.statusCode() >= 500, e);
        } catch (AnthropicIoException e) {
            // Transport failures such as no connection or a timeout carry the flag true.
            throw new AiException("Няма връзка с AI услугата (интернет?): " + e.getMessage(), true, e);
        }
    }

    /**
     * Double-checked lazy initialisation: the local copy means the volatile field is read once on
     * the fast path, and the second null check under the lock stops two threads from building two
     * clients.
     */
    private AnthropicClient client() {
        AnthropicClient c = client;
        if (c == null) {
            synchronized (this) {
                if (client == null) {
                    // fromEnv loads defaults from the environment first, then the explicit key and
                    // the clamped timeout are applied on top of them.
                    client = AnthropicOkHttpClient.builder()
                            .fromEnv()
                            .apiKey(apiKey)
                            .timeout(Duration.ofSeconds(timeoutSeconds))
                            .build();
                }
                // Re-read inside the lock, so a thread that lost the race returns the client that
                // the other thread built.
                c = client;
            }
        }
        return c;
    }
}
