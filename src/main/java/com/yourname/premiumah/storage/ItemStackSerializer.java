/*
 * Turns an ItemStack into Base64 text through Bukkit's object streams and back, giving
 * StorageManager a string it can keep in SQLite text columns.
 */
package com.yourname.premiumah.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

final class ItemStackSerializer {

    private ItemStackSerializer() {
    }

    static String toBase64(ItemStack item) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream data = new BukkitObjectOutputStream(output)) {
            data.writeObject(item);
        }
        // The buffer is read only after try-with-resources closes the stream, so everything
        // written has been flushed into it.
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    static ItemStack fromBase64(String encoded) throws IOException, ClassNotFoundException {
        // Invalid Base64 throws IllegalArgumentException, which StorageManager's row loaders catch
        // as a RuntimeException.
        byte[] bytes = Base64.getDecoder().decode(encoded);
        try (BukkitObjectInputStream data = new BukkitObjectInputStream(new ByteArrayInputStream(bytes))) {
            Object object = data.readObject();
            // Any other deserialized type is reported as an IOException instead of being cast.
            if (!(object instanceof ItemStack item)) {
                throw new IOException("Serialized object was not an ItemStack.");
            }
            return item;
        }
    }
}
