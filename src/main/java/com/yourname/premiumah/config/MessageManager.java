/*
 * Turns message keys into prefixed MiniMessage chat lines, and turns GUI lore keys into
 * components, with {name} placeholders filled in on the way. Keys are read into a map only by
 * reload(), which swaps in a whole new map. So reload() must run once before configured texts
 * appear, and it must run again after ConfigManager has reread the file.
 */
package com.yourname.premiumah.config;

import com.yourname.premiumah.util.TextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chat messages from the messages section of config.yml, sent behind the prefix as MiniMessage.
 * Placeholders are written {name}. A key with no message is sent as the key itself.
 */
public final class MessageManager {

    private final ConfigManager configManager;
    /**
     * Empty until the first reload(). Until then every send shows the bare key.
     */
    private Map<String, String> messages = Map.of();

    public MessageManager(JavaPlugin plugin, ConfigManager configManager) {
        this.configManager = configManager;
    }

    public void reload() {
        Map<String, String> loaded = new HashMap<>();
        ConfigurationSection section = configManager.section("messages");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // The key is the default, so a non-string entry reads back as its own key.
                loaded.put(key, section.getString(key, key));
            }
        }
        // The map is replaced as a whole rather than filled in place, so a lookup never sees a
        // half-loaded map.
        messages = loaded;
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // The lookup happens first and placeholders are applied after. For example, "{price}" with
        // {price=10.00} becomes "10.00".
        String message = apply(messages.getOrDefault(key, key), placeholders);
        // The prefix and the message are joined with one space and parsed together, so MiniMessage
        // tags in the prefix apply as parsed.
        sender.sendMessage(component(configManager.prefix() + " " + message));
    }

    public String apply(String text, Map<String, String> placeholders) {
        String result = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Each placeholder replaces every occurrence of its {key}. Names that never occur
            // leave the text unchanged.
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    public Component component(String text) {
        return TextUtil.component(text);
    }

    public List<String> rawGuiLore(String key) {
        return configManager.guiLore(key);
    }

    public List<Component> guiLore(String key, Map<String, String> placeholders) {
        // Each lore line is filled in and parsed on its own, so a tag left open does not carry
        // into the next line.
        return rawGuiLore(key).stream().map(line -> component(apply(line, placeholders))).toList();
    }
}
