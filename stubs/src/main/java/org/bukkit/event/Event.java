// Stand-in for the Paper API: the base of all events.
package org.bukkit.event;

public abstract class Event {
}
