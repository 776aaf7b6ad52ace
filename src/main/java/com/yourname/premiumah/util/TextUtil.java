/*
 * Converts MiniMessage markup into Adventure components and flattens components back into plain
 * text.
 */
package com.yourname.premiumah.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * MiniMessage text to components, and components back to plain text.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static Component component(String text) {
        return MiniMessage.miniMessage().deserialize(text);
    }

    public static String plain(Component component) {
        // Colours and decorations are dropped, so a button named with tags reads back as its bare
        // text, for example "Sort: Newest".
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
