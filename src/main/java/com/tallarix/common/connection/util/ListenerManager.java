package com.tallarix.common.connection.util;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener list that can be iterated while other threads add or remove listeners.
 */
public class ListenerManager<T> implements Iterable<T> {

	private List<T> listeners = new CopyOnWriteArrayList<T>();

	public void addListener(T l) {
		listeners.add(l);
	}

	public void removeListener(T l) {
		listeners.remove(l);
	}

	public int getListenerCount() {
		return listeners.size();
	}

	@Override
	public Iterator<T> iterator() {
		return listeners.iterator();
	}

}
