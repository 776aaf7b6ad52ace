// Stand-in for the Paper API: reads what BukkitObjectOutputStream wrote, rebuilding ItemStacks.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.inventory.ItemStack;

/**
 * Turns every serialized form back into an ItemStack, while Paper rebuilds any
 * ConfigurationSerializable type.
 */
public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object object) throws IOException {
        if (object instanceof BukkitObjectOutputStream.SerializedForm form) {
            return ItemStack.deserialize(form.map());
        }
        return super.resolveObject(object);
    }
}
