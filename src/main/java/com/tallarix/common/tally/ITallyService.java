package com.tallarix.common.tally;

public interface ITallyService {

	public abstract Integer[] getAllTallyIDs();

	public abstract void clearAll();

	/**
	 * State last received for one screen of the id, or null if none.
	 */
	public abstract TallyEvent getTallyState(int screenID, int id);

	/**
	 * State of the id merged across all its screens, or null if nothing was received.
	 */
	public abstract TallyEvent getTallyState(int id);

	public abstract void addTallyListener(ITallyListener l);

	/**
	 * This listener is only notified of tally events for brandyLD's with ID 'id'
	 * 
	 * @param id
	 * @param l
	 */
	public abstract void addTallyListener(int id, ITallyListener l);

	public abstract void removeTallyListener(ITallyListener l);

	public abstract void removeTallyListener(int id, ITallyListener l);

	/**
	 * Entry point for incoming events; the ID 65535 in TallyService fans out to every known ID.
	 */
	public abstract void notifyTally(TallyEvent evt);

}
