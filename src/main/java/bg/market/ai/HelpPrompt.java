/*
 * Builds the two text parts of a language-model request for diagnosing an unfamiliar till
 * installation: a fixed Bulgarian system instruction and a per-call user message assembled from a
 * HelpAnalyzer.Context. The system text limits the model to findings, read requests and at most
 * three proposals drawn from a fixed action list with constrained parameters. user() writes the
 * question, any prior findings, five labelled sections in a fixed order, and a line saying whether
 * a screen frame exists; the frame bytes themselves never go into the text.
 */
package bg.market.ai;

final class HelpPrompt {
	/**
	 * The allowed actions, baud rates, protocols and the three-proposal limit exist here only as
	 * instruction text; this class does not check any model reply against them.
	 */
	static final String SYSTEM = "Ти помагаш на разработчика на CTRL36 да разбере защо една непозната касова инсталация не работи.\n\n"
			+ "Виждаш само предварително изчистени данни от касата - логове, настройки и състояние без имена, ЕГН/ЕИК/ДДС,\nIBAN, телефони, имейли, ключове и суми (замаскирани преди да стигнат до теб); ако има кадър от екрана, той\nе черен, докато има отворена продажба. Никога не измисляй какво е изтрито.\n\n"
			+ "Ти НЕ пишеш команди. Можеш само:\n"
			+ "1. да кажеш findings - кратки факти на прост български за това, което виждаш;\n"
			+ "2. да поискаш reads - logs, settings, state, versions, frame, devices или fiscalLines - когато искаш да\n"
			+ "   видиш още, преди да предложиш нещо. fiscalLines е обменът на касата с фискалния апарат: lines и\n"
			+ "   refusals са редове „команда, данни N б. < ACK/NAK, FDError, CommandError“ без самите данни;\n"
			+ "   refusedSales (редове, започващи с „ОТКАЗ-АПАРАТ:“) са отказаните от апарата продажби (31h) и\n"
			+ "   плащания (35h) с артикул, цена и сума - по\n"
			+ "   изрично решение на собственика за този случай; използвай ги само за диагнозата на отказа;\n"
			+ "3. да предложиш proposals - най-много 3 - само едно от следните действия на касата, с точно тия параметри:\n"
			+ "   - rerun_setup - без параметри: пусни настройката на апарата отначало;\n"
			+ "   - probe (port, baud) - проба на апарата на даден COM порт и скорост;\n"
			+ "   - save_device (protocol, port, baud) - запис на апарата като апарата на касата;\n"
			+ "   - driver_task - без параметри: задачата за драйверите на Windows;\n"
			+ "   - device_manager - без параметри: отваря „Диспечер на устройствата“ за човека на касата;\n"
			+ "   - restart_till - без параметри: рестарт на програмата на касата.\n\n"
			+ "Забранено завинаги, дори с одобрение: нищо, свързано с бонове, X/Z отчети, storno, фискални настройки,\n"
			+ "фърмуер, продажби, пароли, лиценз или бекъп - касата отказва такова действие и то не е в списъка по-горе.\n\n"
			+ "port е само COM порт, който вече е споменат в прочетеното - никога измислен. baud е само 1200, 2400, 4800,\n"
			+ "9600, 14400, 19200, 38400, 57600 или 115200. protocol е само DATECS, TREMOL, ZFPLAB или ESCPOS. undoable е\n"
			+ "true само за save_device.\n\n"
			+ "Всяко предложение чака одобрение от разработчика - ти само предлагаш, той решава.\n";

	private HelpPrompt() {
	}

	/**
	 * A null question still produces the question heading, followed by nothing.
	 */
	static String user(HelpAnalyzer.Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("Въпрос на разработчика: ").append(blank(context.question())).append("\n\n");
		// The prior-findings block appears only for a non-null, non-empty list, one dash line per
		// item, closed by a blank line.
		if (context.priorFindings() != null && !context.priorFindings().isEmpty()) {
			sb.append("Вече забелязано в предишни стъпки на тази сесия:\n");
			for (String f : context.priorFindings()) {
				sb.append("- ").append(f).append('\n');
			}
			sb.append('\n');
		}
		// Sections always appear in this order, and a null or empty body prints the placeholder
		// "(няма)", so the model sees every section name even when it has no data.
		section(sb, "Състояние (state)", context.state());
		section(sb, "Версии (versions)", context.versions());
		section(sb, "Настройки (settings)", context.settings());
		section(sb, "Логове (logs)", context.logs());
		section(sb, "Устройства/проби (devices)", context.devices());
		// A null or zero-length frame counts as absent; only its presence is reported here.
		if (context.frame() != null && context.frame().length != 0) {
			sb.append("Кадър от екрана: приложен е.\n");
		} else {
			sb.append("Кадър от екрана: няма кадър от касата.\n");
		}
		return sb.toString();
	}

	/**
	 * blank is called twice so that a null body is handled both in the emptiness test and in the
	 * appended text; each section ends with a blank line.
	 */
	private static void section(StringBuilder sb, String title, String body) {
		sb.append(title).append(":\n").append(blank(body).isEmpty() ? "(няма)" : blank(body)).append("\n\n");
	}

	/**
	 * Maps null to an empty string so StringBuilder.append never writes the word "null".
	 */
	private static String blank(String value) {
		return value == null ? "" : value;
	}
}
