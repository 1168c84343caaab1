/*
 * Checks TextCodec's conversion to section-sign legacy text. One markup syntax is chosen per
 * string, and placeholder values go in as literal text. Inventory titles gain a page footer unless
 * they use the page placeholders.
 */
package io.garvitor.betterenderchest.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TextCodecTest {

    private final TextCodec codec = new TextCodec();

    @Test
    void choosesOneSyntaxBySectionThenAmpersandThenMiniMessage() {
        assertEquals("\u00A7cHi", codec.toLegacy("<red>Hi</red>"));
        // Ampersand codes win over tags, which then stay literal text.
        assertEquals("\u00A7aHi <red>x</red>", codec.toLegacy("&aHi <red>x</red>"));
        // Section codes win over ampersand codes.
        assertEquals("\u00A7bHi &cX", codec.toLegacy("\u00A7bHi &cX"));
        // With none of the three syntaxes present, the text is returned unchanged, even a bare <>.
        assertEquals("plain <> text", codec.toLegacy("plain <> text"));
    }

    @Test
    void escapesPlaceholderValuesSoTheyCannotAddFormatting() {
        // The value's <red> stays as literal text, so only the template's green tag takes effect.
        assertEquals("\u00A7aHello <red>Bob",
                codec.toLegacy("<green>Hello {player}</green>", Map.of("player", "<red>Bob")));
    }

    @Test
    void titlesWithoutPlaceholdersGetAPageFooter() {
        assertEquals("Vault (Page 2/3)", codec.inventoryTitle("Vault", 2, 3));
        // The {page} and {pages} placeholders suppress the footer, and a page of 0 of 0 still
        // shows as 1 of 1.
        assertEquals("Vault 1 of 1", codec.inventoryTitle("Vault {page} of {pages}", 0, 0));
    }
}
