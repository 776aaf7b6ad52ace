// Stand-in for the Paper API: an object stream that writes an ItemStack as its serialized map.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object object) throws IOException {
        if (object instanceof ConfigurationSerializable serializable) {
            return new SerializedForm(new HashMap<>(serializable.serialize()));
        }
        return super.replaceObject(object);
    }

    /** The map that stands for a ConfigurationSerializable in the stream. */
    record SerializedForm(Map<String, Object> map) implements Serializable {
    }
}
