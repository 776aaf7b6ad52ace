// Stand-in for the Paper API: registries looked up by key. This server plays no audio, so the
// sound registry gives a Sound for any valid key.
package org.bukkit;

public interface Registry<T> {

    Registry<Sound> SOUNDS = Sound::new;

    T get(NamespacedKey key);
}
