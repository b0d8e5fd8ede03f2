/*
 * Sends forecast-versus-sales rows that the program could not explain to the Claude Messages API
 * and returns a typed explanation together with token counts. The constructor normalises the key,
 * model and timeout. explain builds a request with a cached system prompt, structured output typed
 * as ExplainedMisses, and a user message from MissPrompt.user(context). It then turns refusals,
 * empty replies and SDK exceptions into AiException, whose second argument is true for rate
 * limits, connection failures and 5xx errors and false otherwise. The HTTP client is built lazily
 * on the first request and then reused.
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
import com.anthropic.models.messages.StructuredTextBlock;
import com.anthropic.models.messages.TextBlockParam;

import java.time.Duration;
import java.util.List;

/**
 * Обяснява спорните редове с Claude.
 */
public class AnthropicMissExplainer implements MissExplainer {

  /** Моделът по подразбиране. */
  public static final String DEFAULT_MODEL = "claude-opus-5";

  private final String apiKey;
  private final String model;
  private final int timeoutSeconds;
  /**
   * Volatile so that a thread skipping the lock in client() sees a fully built instance.
   */
  private volatile AnthropicClient client;

  public AnthropicMissExplainer(String apiKey, String model, int timeoutSeconds) {
    // A null key becomes an empty string, so configured() returns false instead of throwing.
    this.apiKey = apiKey == null ? "" : apiKey.trim();
    // A null or blank model falls back to DEFAULT_MODEL; any other value is used trimmed.
    this.model = model == null || model.isBlank() ? DEFAULT_MODEL : model.trim();
    // Zero or a negative value becomes 120 seconds, so passing 0 gives a 120-second timeout.
    this.timeoutSeconds = timeoutSeconds <= 0 ? 120 : timeoutSeconds;
  }

  @Override
  public String provider() { return "ANTHROPIC"; }

  @Override
  public boolean configured() { return !apiKey.isBlank(); }

  @Override
  public String model() { return model; }

  @Override
  public Explanation explain(MissContext context) {
    // Checked before any client exists, so a missing key fails without a network call and with the
    // flag false.
    if (!configured()) {
      throw new AiException("AI не е настроен: липсва ключ за Claude (ANTHROPIC_API_KEY).", false);
    }

    // Only the user message changes between calls, so the fixed system block carries ephemeral
    // cache control and can be read from the cache on later calls.
    StructuredMessageCreateParams<ExplainedMisses> params = MessageCreateParams.builder()
        .model(model)
        .maxTokens(3000L)
        // Системата се кешира с ephemeral cache.
        .systemOfTextBlockParams(List.of(TextBlockParam.builder()
            .text("""
                Помагаш на собственик на малък магазин за храни в България. Всяка нощ програмата \
                сравнява прогнозата за продажбите с това, което се е продало. Повечето разлики тя обяснява \
                сама: време, празник, правило в Календар, липса на стока, цена. Подадените ти редове са тези, \
                които статистиката НЕ може да обясни („причина неясна“), или такива, които иска човек да \
                погледне („за преглед“).

                За всеки ред предложи най-вероятната причина на разбираем български, 1-2 изречения. Търси я в:
                - бележката на собственика за деня (най-важното - той пише какво се е случило: панаир, мач, \
                ремонт, затворен съсед, сватба, болен служител);
                - календара около деня (официален или местен празник, ваканция, заплати, пенсии);
                - другите артикули от същата група същия ден (ако всички са продали повече - събитие; \
                ако един е продал повече, а подобен по-малко - заместване или изложба);
                - изречението на програмата за деня (времето, наличността, очакваното).

                Правила:
                - Не измисляй факти. Ако от подаденото нищо не личи, кажи го \
                („Не личи от данните; ако е имало събитие, запиши го в бележката за деня“). \
                Увереността е 'ниска', когато предполагаш, 'висока' само когато бележката или календарът го \
                казват ясно.
                - Числата не ги поправяш ти - програмата ги смята. Не казвай колко да се поръча.
                - Повтарящ се модел (patterns) предлагай само когато обяснява повече от един ред или бележката казва, \
                че събитието ще се повтори (всяка година, всяка събота на месеца). Дай дати, а не множител - \
                множителя го мери програмата по продажбите на магазина. За събитие в града обхватът обикновено е \
                'група', не 'артикул'.
                - Отговаряй само с подадените ключове.
                """)
            .cacheControl(CacheControlEphemeral.builder().build())
            .build()))
        .outputConfig(ExplainedMisses.class)   // structured output - вземаш TYPED обекти
        .addUserMessage(MissPrompt.user(context))
        .build();

    try {
      // The first call here builds the shared client through client().
      StructuredMessage<ExplainedMisses> response = client().messages().create(params);

      // Моделът може да откаже да отговори.
      if (response.stopReason().map(r -> r.equals(StopReason.REFUSAL)).orElse(false)) {
        // Checked before the content is read, so a refusal is reported as its own error with the
        // flag false.
        throw new AiException("Моделът отказа да разгледа тези редове.", false);
      }

      // Blocks that are not text give empty Optionals and are skipped. The first text block,
      // parsed into ExplainedMisses, is returned, and a reply with none raises an error with the
      // flag true.
      ExplainedMisses explained = response.content().stream()
          .flatMap(block -> block.text().stream())
          .map(StructuredTextBlock::text)
          .findFirst()
          .orElseThrow(() -> new AiException("Моделът не върна обяснение - опитай отново.", true));

      // Token counts arrive as long and are narrowed to int. The cache-read count is null when the
      // response has none, not 0.
      return new Explanation(explained, model,
          (int) response.usage().inputTokens(),
          (int) response.usage().outputTokens(),
          // прочетени от кеша токени, ако има
          response.usage().cacheReadInputTokens().map(Long::intValue).orElse(null));

    } catch (UnauthorizedException | PermissionDeniedException e) {
      // Rejected and forbidden keys are both reported with the status code and the flag false.
      throw new AiException("Ключът за Claude не е приет ("
          + e.statusCode() + ") - провери ANTHROPIC_API_KEY.", false, e);
    } catch (RateLimitException e) {
      throw new AiException("Твърде много заявки към AI в момента - изчакай минута и опитай пак.",
          true, e);
    } catch (AnthropicServiceException e) {
      // These SDK classes are subclasses of AnthropicServiceException, so their catches must come
      // first. Here the flag is true only for status 500 and above, so 503 gives true and 400
      // gives false.
      throw new AiException("AI услугата отговори с грешка " + e.statusCode() + ": "
          + e.getMessage(), e.statusCode() >= 500, e);
    } catch (AnthropicIoException e) {
      // Network and timeout failures are reported with the flag true.
      throw new AiException("Няма връзка с AI услугата (интернет?): " + e.getMessage(), true, e);
    }
  }

  /**
   * Double-checked locking: the local copy avoids a second volatile read on the fast path. apiKey
   * is set after fromEnv, so the constructor's key replaces any key from the environment.
   */
  private AnthropicClient client() {
    AnthropicClient c = client;
    if (c == null) {
      synchronized (this) {
        if (client == null) {
          client = AnthropicOkHttpClient.builder()
              .fromEnv()
              .apiKey(apiKey)
              .timeout(Duration.ofSeconds(timeoutSeconds))
              .build();
        }
        // Re-read under the lock so that every thread returns the instance built by whichever
        // thread got there first.
        c = client;
      }
    }
    return c;
  }
}
