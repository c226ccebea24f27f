/*
 * Process-wide tally store and dispatcher. notifyTally records each event in a per-ID TallyStates
 * keyed by screen, and only when that changes the stored state does it publish the ID's combined
 * state, first to the listeners for all IDs and then to the listeners for that ID. Events for
 * BROADCAST_ID are copied to every ID seen so far instead of being stored. State access locks this
 * object, the per-ID listener map locks itself, and listener callbacks run outside both locks.
 */
package com.tallarix.common.tally;

import com.tallarix.common.connection.util.ListenerManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TallyService implements ITallyService {

	private static Logger cat = LoggerFactory.getLogger(TallyService.class);

	/** Brandy ID is reserved for broadcasting to all devices */
	public static final int BROADCAST_ID = 65535;

	private static Object mutex = new Object();
	private static volatile ITallyService single = null;

	/**
	 * Creates the service lazily with a double check; because single is volatile, a thread that
	 * reads it as non-null also sees the fully constructed service.
	 */
	public static ITallyService getGlobalService() {
		if (single == null) {
			synchronized (mutex) {
				if (single == null) {
					single = new TallyService();
				}
			}
		}
		return single;
	}

	private ListenerManager<ITallyListener> allTallyListeners = new ListenerManager<ITallyListener>();
	/** ID, listeners */
	private Map<Integer, ListenerManager<ITallyListener>> tallyListeners = new HashMap<Integer, ListenerManager<ITallyListener>>();
	/** ID, states per screen */
	private Map<Integer, TallyStates> tallyStates = new HashMap<Integer, TallyStates>();

	@Override
	public synchronized void clearAll() {
		tallyStates.clear();
	}

	@Override
	public synchronized Integer[] getAllTallyIDs() {
		// IDs come back in ascending order, and only IDs that have received at least one event
		// appear.
		Integer[] tallyIDs = tallyStates.keySet().toArray(new Integer[tallyStates.size()]);
		Arrays.sort(tallyIDs);
		return tallyIDs;
	}

	@Override
	public void addTallyListener(ITallyListener l) {
		allTallyListeners.addListener(l);
	}

	@Override
	public void addTallyListener(int id, ITallyListener l) {
		synchronized (tallyListeners) {
			ListenerManager<ITallyListener> lm = tallyListeners.get(id);
			if (lm == null) {
				lm = new ListenerManager<ITallyListener>();
				tallyListeners.put(id, lm);
			}
			lm.addListener(l);
		}

		// Notify as required
		TallyEvent evt = getTallyState(id);
		if (evt != null)
			l.tallyUpdate(evt);
	}

	@Override
	public TallyEvent getTallyState(int screenID, int id) {
		TallyStates states = getTallyStates(id, false);
		if (states != null)
			return states.getTallyState(screenID);
		return null;
	}

	@Override
	public TallyEvent getTallyState(int id) {
		TallyStates states = getTallyStates(id, false);
		if (states != null)
			return states.getTallyState();
		return null;
	}

	@Override
	public void removeTallyListener(ITallyListener l) {
		allTallyListeners.removeListener(l);
	}

	@Override
	public void removeTallyListener(int id, ITallyListener l) {
		synchronized (tallyListeners) {
			ListenerManager<ITallyListener> lm = tallyListeners.get(id);
			if (lm == null)
				return;
			lm.removeListener(l);
			// Drops the empty manager so the map holds only IDs that still have listeners.
			if (lm.getListenerCount() == 0)
				tallyListeners.remove(id);
		}
	}

	public void notifyAllTally(TallyEvent evt) {
		// Only IDs already stored receive the broadcast, so with no prior events it reaches
		// nobody; each copy goes through notifyTally, where it is stored and published for its ID.
		for (Integer i : getAllTallyIDs()) {
			// Never send for broadcasted, otherwise we have infinite loop
			if (i != BROADCAST_ID)
				notifyTally(evt.copyWithID(i));
		}
	}

	/**
	 * With create false this is only a lookup and can return null.
	 */
	private synchronized TallyStates getTallyStates(int tallyID, boolean create) {
		TallyStates existing = tallyStates.get(tallyID);
		if (existing == null && create) {
			existing = new TallyStates(this, tallyID);
			tallyStates.put(tallyID, existing);
		}
		return existing;
	}

	/**
	 * Note TSL can have a brandy ID of 65535. If used, the tally event will be
	 * broadcasted to all ID's.
	 */
	@Override
	public void notifyTally(TallyEvent evt) {

		// Special ALL ID
		if (evt != null && evt.getId() == BROADCAST_ID) {
			notifyAllTally(evt);
			return;
		}

		if (evt != null) {
			TallyStates existing = getTallyStates(evt.getId(), true);
			// applyTally stores the event under its screen; if it matches what was stored, no
			// listener is called. Otherwise listeners receive the state merged across screens, not
			// the raw event.
			if (existing.applyTally(evt)) {
				// Grab the tally event
				evt = existing.getTallyState();
			} else {
				// Nothing changed
				return;
			}
		} else {
			return;
		}

		// Listeners that care about everything
		for (ITallyListener l : allTallyListeners) {
			// Each callback is isolated so that one failing listener doesn't stop the rest.
			try {
				l.tallyUpdate(evt);
			} catch (Exception e) {
				cat.error("Exception during TallyEvent notification", e);
			}
		}

		// Listeners that just care about this brandy id
		ListenerManager<ITallyListener> lm = null;
		synchronized (tallyListeners) {
			lm = tallyListeners.get(evt.getId());
		}

		if (lm != null) {
			for (ITallyListener l : lm) {
				try {
					l.tallyUpdate(evt);
				} catch (Exception e) {
					cat.error("Exception during TallyEvent notification", e);
				}
			}
		}
	}
}
