/*
 * Sends a textual report about a fiscal device to the Anthropic Messages API and turns the model's
 * structured reply into an Identification. The constructor normalizes the key, model and timeout.
 * identify first checks that a key is set, then builds one request: the fixed Bulgarian system
 * prompt (marked for caching), the report as the only user message, and DeviceHint as the output
 * schema. It sends the request through a client created on first use and shared by later calls.
 * SDK errors are rethrown as AiException with a Bulgarian message and a boolean flag that is true
 * for cases worth retrying.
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
 * Each instance keeps one lazily built client, so reuse the instance across calls to avoid
 * building a new client each time.
 */
public class AnthropicDeviceIdentifier implements DeviceIdentifier {

    private final String apiKey;
    private final String model;
    private final int timeoutSeconds;
    /**
     * Volatile so that a client published by one thread inside the synchronized block is seen
     * fully built by threads reading it without the lock.
     */
    private volatile AnthropicClient client;

    public AnthropicDeviceIdentifier(String apiKey, String model, int timeoutSeconds) {
        // A null key becomes an empty string, so configured() and the builder never see null;
        // surrounding whitespace is trimmed off.
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        // A null or blank model falls back to the built-in default name; otherwise the trimmed
        // value is used.
        this.model = (model == null || model.isBlank()) ? "claude-opus-5" : model.trim();
        // Clamps the timeout into 1..60 seconds. For example, 0 or -5 becomes 60, 30 stays 30, and
        // 90 is cut to 60.
        this.timeoutSeconds = timeoutSeconds <= 0 ? 60 : Math.min(timeoutSeconds, 60);
    }

    @Override public String provider() { return "ANTHROPIC"; }

    /**
     * True only when the trimmed key has at least one non-whitespace character.
     */
    @Override public boolean configured() { return !apiKey.isBlank(); }

    @Override public String model() { return model; }

    @Override
    public Identification identify(String report) {
        // Fails before any request is built or sent; the flag is false because retrying without a
        // key cannot succeed.
        if (!configured()) {
            throw new AiException("AI не е настроен: липсва ключ за Claude (ANTHROPIC_API_KEY).", false);
        }
        // The ephemeral cache control on the system block lets the long, unchanging prompt be
        // cached between calls. outputConfig(DeviceHint.class) asks for a reply matching
        // DeviceHint's schema and has the SDK parse it back into that type.
        StructuredMessageCreateParams<DeviceHint> params = MessageCreateParams.builder()
                .model(model)
                .maxTokens(1500L)
                .systemOfTextBlockParams(List.of(
                        TextBlockParam.builder()
                                .text(SYSTEM_PROMPT)
                                .cacheControl(CacheControlEphemeral.builder().build())
                                .build()))
                .outputConfig(DeviceHint.class)
                .addUserMessage(report)
                .build();
        try {
            // The first call here creates the client; the create call blocks until a reply or the
            // configured timeout.
            StructuredMessage<DeviceHint> response = client().messages().create(params);
            // stopReason is optional; when it is absent, the map yields nothing and orElse(false)
            // treats the reply as not refused.
            if (response.stopReason().map(r -> r.equals(StopReason.REFUSAL)).orElse(false)) {
                throw new AiException("Моделът отказа да разпознае устройството.", false);
            }
            // Only the first text block is parsed into a DeviceHint; any later blocks are ignored.
            // No text block at all is treated as transient, and the message asks the user to try
            // again.
            DeviceHint hint = response.content().stream()
                    .flatMap(block -> block.text().stream())
                    .map(StructuredTextBlock::text)
                    .findFirst()
                    .orElseThrow(() -> new AiException("Моделът не върна отговор - опитай отново.", true));
            // Token counts come back as long and are narrowed to int for Identification.
            return new Identification(hint, model,
                    (int) response.usage().inputTokens(),
                    (int) response.usage().outputTokens());
        } catch (UnauthorizedException | PermissionDeniedException e) {
            // These two catches must come before AnthropicServiceException, their supertype;
            // otherwise Java rejects them as unreachable. A rejected key is flagged false, since
            // only changing the key helps.
            throw new AiException("Ключът за Claude не е приет ("
                    + e.statusCode() + ") - провери ANTHROPIC_API_KEY.", false, e);
        } catch (RateLimitException e) {
            // Rate limiting passes true because the same request can succeed after waiting.
            throw new AiException("Твърде много заявки към AI в момента - изчакай минута и опитай пак.", true, e);
        } catch (AnthropicServiceException e) {
            // The flag comes from the status code. A 503 gives true (server-side, may pass on
            // retry); a 400 gives false.
            throw new AiException("AI услугата отговори с грешка " + e.statusCode()
                    + ": " + e.getMessage(), e.statusCode() >= 500, e);
        } catch (AnthropicIoException e) {
            // Network and I/O failures, including timeouts, are flagged true since connectivity
            // may return.
            throw new AiException("Няма връзка с AI услугата (интернет?): " + e.getMessage(), true, e);
        }
    }

    /**
     * Double-checked locking: the common path reads the volatile field once without locking; only
     * the first callers synchronize to build it.
     */
    private AnthropicClient client() {
        // Copies the field into a local so the null check and the return use the same reference.
        AnthropicClient c = client;
        if (c == null) {
            synchronized (this) {
                // Re-checked under the lock because another thread may have built the client
                // between the first check and acquiring the monitor.
                if (client == null) {
                    // fromEnv loads settings from the environment first; the explicit apiKey and
                    // timeout set afterwards take precedence over those values.
                    client = AnthropicOkHttpClient.builder()
                            .fromEnv()
                            .apiKey(apiKey)
                            .timeout(Duration.ofSeconds(timeoutSeconds))
                            .build();
                }
                // Reads the field back under the lock so that a thread losing the race returns the
                // client the winner built.
                c = client;
            }
        }
        return c;
    }

    // Системните указания към модела за разпознаване на фискално устройство.
    private static final String SYSTEM_PROMPT = """
            Помагаш на програма за каси в български магазини да разпознае фискално устройство \
            (фискален принтер или касов апарат), с което касата не е успяла да се свърже сама. \
            Получаваш само техническо описание: какво устройство вижда Windows (идентификатори \
            VID/PID, клас, име, драйвер, код на проблем, COM порт) и какво е отговорило устройството на \
            пробите на касата (изпратени и получени байтове в шестнадесетичен вид). Нямаш достъп до данни на магазина.

            Твоят отговор е само подсказка: касата я използва, като опита отново със СВОИ, проверени \
            драйвери и се свърже само ако устройството отговори правилно. Затова:
            - Избирай само от позволените стойности на всяко поле. Не измисляй команди, байтове, модели, адреси.
            - Ако не личи ясно, кажи UNKNOWN / NONE / 'ниска' - грешна увереност струва повече от честно "не знам".
            - Никога не давай интернет адреси и линкове за изтегляне.

            Протоколите, които касата говори:
            - DATECS (Datecs и устройствата на същия команден набор: Daisy, Eltrade, Incotex). Две рамки, касата пробва и двете, първо CLASSIC, после X:
              рамка CLASSIC - заявка 01 LEN SEQ CMD DATA 05 BCC 03, отговор 01 LEN SEQ CMD DATA 04 STATUS 05 BCC 03; LEN и CMD по 1 байт, STATUS 6 байта; класическите Datecs (FP-..., касовите апарати DP-05/25/35/150, WP-50/500), Daisy, Eltrade и Incotex.
              рамка X - "protocol v.2" на Datecs (FP-700X/XE/MX/XR, FMP-350X, FMP-55X, DP-25X, DP-150X, WP-500X, WP-50X, WP-25X, DP-05C, FP-50X, BC-50): LEN и CMD по 4 байта, всяка шестнадесетична цифра + 30h; STATUS 8 байта; полетата на отговора се делят с TAB и първото е ErrorCode (0 = успех).
              И в двете: LEN брои байтовете след 01 до 05 включително, + 20h; SEQ започва от 20h; BCC е 16-битовата сума на всичко след 01 до 05 включително, като 4 цифри + 30h; текстът е в CP1251. Заето устройство праща 16h (SYN), грешна рамка - 15h (NAK). Пробата на касата е команда 5Ah (90, диагностична информация) с данни "1" (в рамка X - "1" и TAB).
              Диалекти (подтипове) на DATECS - касата ги различава по отговора на 5Ah, по префикса на серийния номер (две букви и шест цифри): DT - Datecs, DY - Daisy, ED - Eltrade, IN - Incotex; непознат префикс се води като класически Datecs. Диалектите в касата: X, CLASSIC (принтерите FP), ECR (касовите апарати DP и WP), DAISY, ELTRADE, INCOTEX. Ако отговорът е правилна рамка на семейството, но диалектът не личи, кажи какво видя във vendorNote.
            - TREMOL (сериен/TCP протокол на Tremol). Рамка: 02 LEN NBL CMD DATA CS CS 0A; LEN = 20h+3+дължината на данните, NBL от 20h до 9Fh; CS е XOR на байтовете след 02, като 2 цифри + 30h. Кратко потвърждение 06h, отказ 15h; полетата се делят с ';'. Пробата на касата е команда 21h (версия): DeviceType;CertificateNum;CertificateDateTime;Model;Version.
            - ZFPLAB - по-новите Tremol устройства, които не се управляват директно, а през сървъра ZFPLab на Tremol (локален HTTP на 127.0.0.1:4444), който трябва да е инсталиран и пуснат на компютъра.
            - ESCPOS - нефискален принтер за бележки (Epson и съвместими). Пробата е 10 04 01 (DLE EOT 1); истинският отговор е един байт, в който битове 0 и 7 са 0, а битове 1 и 4 са 1 (байт & 93h = 12h).
            Ако устройството е отговорило с нещо, но на грешна скорост, байтовете често са "боклук" (много 00, FF, F8, 80 или случайни) - тогава посочи друга скорост. Ако отговаря правилно оформени рамки на едно семейство, но с грешка или непознат вариант, кажи кое семейство и какво липсва във vendorNote.

            USB чипове и драйверите им в Windows (по VID):
            - 0403 - FTDI (FT232R, FT230X и др.), драйвер FTDI VCP; FTDIBUS / FTSER2K.
            - 067B - Prolific PL2303, драйвер Prolific; на фалшиви чипове новият драйвер дава код 10.
            - 10C4 - Silicon Labs CP210x, драйвер silabser.
            - 1A86 - WCH CH340/CH341/CH9102, драйвер CH341SER / wch.
            - 04D8 - Microchip (напр. MCP2200, PID 00DF), CDC.
            - Клас 02 (USB\\Class_02&SubClass_02) - USB CDC ACM: вграденият в Windows 10/11 usbser, не трябва драйвер.
            - Друг VID при фискално устройство - най-често собствен драйвер на производителя (MANUFACTURER).
            Кодове на проблем от Windows: 28 - няма инсталиран драйвер; 1 и 18 - драйверът трябва да се инсталира наново; 10 - драйверът не може да стартира устройството (често фалшив Prolific или грешен драйвер); 0 - работи.

            Ако устройството изобщо няма COM порт, а има код 28, най-важното е driver. Ако има COM порт и е отговорило на нещо, най-важни са protocol и baudRates. Ако в отчета има няколко COM порта и личи на кой е фискалното устройство, кажи го в port - касата ще опита първо него. При DATECS кажи варианта в dialect, ако личи от отговора или от серийния номер; касата пак го разпознава сама от отговора на устройството.
            """;
}
