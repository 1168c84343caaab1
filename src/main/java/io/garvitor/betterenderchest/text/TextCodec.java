/*
 * Turns display text written with section codes, ampersand codes, MiniMessage tags or no markup
 * into Adventure components, then serializes those components to section-coded legacy strings for
 * item names, lore and inventory titles. Every public method funnels through the single-argument
 * parse, which picks exactly one syntax per string. The placeholder overload substitutes values
 * before that choice is made, so the final syntax is judged on the substituted text.
 */
package io.garvitor.betterenderchest.text;

import io.garvitor.betterenderchest.libs.kyori.adventure.text.Component;
import io.garvitor.betterenderchest.libs.kyori.adventure.text.format.TextDecoration;
import io.garvitor.betterenderchest.libs.kyori.adventure.text.minimessage.MiniMessage;
import io.garvitor.betterenderchest.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Converts the project's display-text syntaxes into Adventure components and
 * then into legacy strings for Bukkit inventory display.
 */
public final class TextCodec {

    /**
     * Matches an ampersand followed by a legacy color digit, a hex letter a-f, a format letter
     * k-o, or r, in either case; for example "&aHi" matches but "AT&T" does not.
     */
    private static final Pattern AMP_CODE = Pattern.compile("&[0-9a-fk-orA-FK-OR]");

    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final LegacyComponentSerializer amp = LegacyComponentSerializer.legacyAmpersand();
    private final LegacyComponentSerializer section = LegacyComponentSerializer.legacySection();
    private final LegacyComponentSerializer display = LegacyComponentSerializer.legacySection();

    /** Parses user display text into a component. */
    public Component parse(String source) {
        if (source == null || source.isEmpty()) {
            return Component.empty();
        }
        // Syntax is chosen in a fixed order: any section sign wins, then any ampersand code, then
        // tag-like text, else plain text, so "&aHi <b>x</b>" is read as ampersand text and its
        // tags stay literal.
        if (source.indexOf('\u00A7') >= 0) {
            return section.deserialize(source);
        }
        if (AMP_CODE.matcher(source).find()) {
            return amp.deserialize(source);
        }
        if (looksLikeMiniMessage(source)) {
            try {
                return miniMessage.deserialize(source);
            } catch (Exception ignored) {
                return Component.text(source);
            }
        }
        return Component.text(source);
    }

    /** Substitutes placeholders, escaping inserted values, and then parses. */
    public Component parse(String source, Map<String, String> placeholders) {
        if (placeholders == null || placeholders.isEmpty()) {
            return parse(source);
        }
        // A null source only reaches this check when placeholders are present; with no
        // placeholders the delegated parse handles null itself.
        if (source == null) {
            return Component.empty();
        }
        // Two substituted copies are built: one with values escaped for MiniMessage, so a value
        // such as "<red>" prints literally instead of styling the rest, and one with the raw
        // values.
        String resolved = source;
        String unescaped = source;
        // Entries are applied in map iteration order, so a value that itself contains another
        // "{key}" can be replaced by a later entry.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // A null value is substituted as an empty string rather than the text "null".
            String value = entry.getValue() == null ? "" : entry.getValue();
            resolved = resolved.replace("{" + entry.getKey() + "}", miniMessage.escapeTags(value));
            unescaped = unescaped.replace("{" + entry.getKey() + "}", value);
        }
        // Only MiniMessage reads the escapes; text taking another syntax gets the values as given.
        boolean miniMessagePath = resolved.indexOf('\u00A7') < 0 && !AMP_CODE.matcher(resolved).find()
                && looksLikeMiniMessage(resolved);
        // Because the choice is made on the substituted text, an inserted value containing a
        // section sign or ampersand code moves the whole string off the MiniMessage path.
        return parse(miniMessagePath ? resolved : unescaped);
    }

    /** Converts display text to a legacy section-coded string. */
    public String toLegacy(String source) {
        return toLegacy(parse(source));
    }

    public String toLegacy(String source, Map<String, String> placeholders) {
        return toLegacy(parse(source, placeholders));
    }

    public String toLegacy(Component component) {
        if (component == null) {
            return "";
        }
        return display.serialize(component);
    }

    /** Parses item display text and returns a legacy item-name string. */
    public String itemName(String source, Map<String, String> placeholders) {
        // A null map parses directly; an empty map also ends up in the single-argument parse,
        // through the placeholder overload.
        Component parsed = placeholders == null ? parse(source) : parse(source, placeholders);
        return display.serialize(parsed);
    }

    /** Parses item lore and removes Minecraft's implicit per-line italic. */
    public List<String> itemLore(List<String> lines, Map<String, String> placeholders) {
        if (lines == null) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            Component parsed = placeholders == null ? parse(line) : parse(line, placeholders);
            // Setting italic explicitly to false, rather than leaving it unset, keeps the client
            // from drawing lore in its default italic style.
            Component noItalic = parsed.decoration(TextDecoration.ITALIC, TextDecoration.State.FALSE);
            out.add(display.serialize(noItalic));
        }
        return out;
    }

    /**
     * Formats an inventory window title. Templates without {@code {page}} or
     * {@code {pages}} get a {@code (Page x/y)} footer appended after conversion.
     */
    public String inventoryTitle(String template, int page, int pages) {
        // Page numbers are clamped to at least 1, so page 0 of 3 pages becomes "(Page 1/3)" and a
        // negative page count becomes 1.
        int safePage = Math.max(1, page);
        int safePages = Math.max(1, pages);
        if (template == null || template.isEmpty()) {
            return " (Page " + safePage + "/" + safePages + ")";
        }
        if (template.contains("{page}") || template.contains("{pages}")) {
            Map<String, String> map = new HashMap<>();
            map.put("page", String.valueOf(safePage));
            map.put("pages", String.valueOf(safePages));
            return toLegacy(parse(template, map));
        }
        // The footer is appended after conversion, so it is never parsed as markup.
        return toLegacy(template) + " (Page " + safePage + "/" + safePages + ")";
    }

    /**
     * Requires a '<' followed later by a '>' with at least one character between them, so "<red>"
     * qualifies while "<>" or "a > b" do not.
     */
    private static boolean looksLikeMiniMessage(String source) {
        int open = source.indexOf('<');
        int close = source.indexOf('>', open + 1);
        return open >= 0 && close > open + 1;
    }
}
