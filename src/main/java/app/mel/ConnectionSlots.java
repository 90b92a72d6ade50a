/*
 * Maps short connection slot numbers to ProtocolSetting values in a Hashtable keyed by the boxed
 * slot. allocate only proposes the lowest free slot below capacity and does not take it, so
 * callers register it next. register rejects a slot that is already taken.
 */
package app.mel;

import app.transport.ProtocolSetting;

import java.util.Hashtable;

public class ConnectionSlots {
	private final Hashtable slots = new Hashtable();
	private final int capacity;

	public ConnectionSlots(int aSize) {
		capacity = aSize;
	}

	public void register(short aSlot, ProtocolSetting aSetting) {
		Short lKey = new Short(aSlot);
		if (slots.containsKey(lKey)) {
			throw new RuntimeException("This connection key has already been set!");
		}
		slots.put(lKey, aSetting);
	}

	public ProtocolSetting find(short aSlot) {
		Short lKey = new Short(aSlot);
		if (slots.containsKey(lKey))
			return (ProtocolSetting) slots.get(lKey);
		return null;
	}

	public short allocate() {
		for (short i = 0; i < capacity; i++)
			if (!isInUse(i))
				return i;
		// Returned when every slot from 0 to capacity-1 is registered, or when capacity is zero or
		// negative.
		return -1;
	}

	public boolean isInUse(short aSlot) {
		return slots.containsKey(new Short(aSlot));
	}

	public void release(short aSlot) {
		Short lKey = new Short(aSlot);
		slots.remove(lKey);
	}
}
