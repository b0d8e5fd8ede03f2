/*
 * Fixes the exact text the prompt builders write, so any change in wording, order, placeholders or
 * line breaks shows up here.
 */
package bg.market.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PromptTest {

    @Test
    void barcodePromptDropsABlankBrand() {
        assertEquals("Намери баркода на този продукт:\nНаименование: Сирене\nМарка: Верея",
                BarcodePrompt.user(" Сирене ", "Верея"));
        // A blank brand drops the whole brand line, and the name is trimmed.
        assertEquals("Намери баркода на този продукт:\nНаименование: Сирене", BarcodePrompt.user("Сирене", " "));
    }

    @Test
    void issuePromptFollowsItsDocExample() {
        // A null message becomes the placeholder and an empty version drops the version line. A
        // null kind becomes a question mark.
        assertEquals("Вид: X\n\nСъобщение:\n(няма)", IssuePrompt.user("X", null, null, ""));
        assertEquals("Вид: ?\nВерсия на касата: 2.1\n\nСъобщение:\nгрешка\n\nТрасе на грешката:\nat A",
                IssuePrompt.user(null, "грешка", "at A", "2.1"));
    }

    @Test
    void helpPromptListsPriorFindingsEmptySectionsAndTheFrame() {
        String text = HelpPrompt.user(new HelpAnalyzer.Context("Защо не печата?", List.of("COM3 мълчи"),
                "работи", null, "", "грешка 10", null, new byte[] {1}));
        assertTrue(text.startsWith("Въпрос на разработчика: Защо не печата?\n\n"
                + "Вече забелязано в предишни стъпки на тази сесия:\n- COM3 мълчи\n\n"));
        assertTrue(text.contains("Версии (versions):\n(няма)\n\n"));
        assertTrue(text.contains("Настройки (settings):\n(няма)\n\n"));
        assertTrue(text.contains("Логове (logs):\nгрешка 10\n\n"));
        assertTrue(text.endsWith("Кадър от екрана: приложен е.\n"));

        // An empty findings list drops its heading, and an empty frame counts as no frame.
        String bare = HelpPrompt.user(new HelpAnalyzer.Context(null, List.of(), null, null, null, null, null,
                new byte[0]));
        assertFalse(bare.contains("Вече забелязано"));
        assertTrue(bare.endsWith("Кадър от екрана: няма кадър от касата.\n"));
    }

    @Test
    void missPromptWritesLinesNotesAndCalendar() {
        // 2.04 and 1.46 print as 2 and 1,5, and each of the two notes gets its own indented line.
        MissExplainer.MissLine line = new MissExplainer.MissLine("k1", "2026-05-01", "Хляб", "Хлебни", null,
                2.04, 1.46, "дъжд", "Питка +3");
        // A blank place drops the store line, and a null calendar prints its own placeholder.
        String text = MissPrompt.user(new MissExplainer.MissContext(" ", List.of(line),
                List.of(new MissExplainer.DayNote("2026-05-01", "панаир")), null));
        assertEquals("Редове:\n"
                + "- key=k1 | 2026-05-01 | Хляб (група „Хлебни“) | очаквани 2 бр., продадени 1,5 бр.\n"
                + "  програмата: дъжд\n"
                + "  същия ден в групата: Питка +3\n"
                + "\nБележки на собственика за дните:\n- 2026-05-01: панаир\n"
                + "\nКалендар около дните:\n(нищо особено)\n", text);

        String placed = MissPrompt.user(new MissExplainer.MissContext("Пловдив", List.of(),
                null, List.of("1 май - празник")));
        assertTrue(placed.startsWith("Магазинът е в: Пловдив\n\n"));
        // An empty line list prints the placeholder under its heading.
        assertTrue(placed.contains("(няма)\n"));
        assertTrue(placed.endsWith("- 1 май - празник\n"));
    }

    @Test
    void missNumberRoundsToOneDecimalWithAComma() {
        // Numbers get one decimal with a comma, so 2.04 rounds to 2.0 and loses its zero.
        assertEquals("2", MissPrompt.num(2.04));
        assertEquals("1,5", MissPrompt.num(1.46));
    }
}
