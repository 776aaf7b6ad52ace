// Stand-in for the Paper API: an object that turns itself into a map of plain values.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}
