/*
 * Holds the latest tally event for one ID on each screen and merges them into a single view.
 * applyTally replaces a screen's entry and reports whether it changed, and getTallyState returns
 * either the lone entry or a TSL5 event that combines all screens. The public methods that touch
 * the map are synchronized on the instance.
 */
package com.tallarix.common.tally;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Container for ID with states on screens */
public class TallyStates {

	private int tallyID;
	private ITallyService src;
	private Map<Integer, TallyEvent> tallyStates = new LinkedHashMap<Integer, TallyEvent>();
	private String mostRecentMessage = null;

	public TallyStates(ITallyService src, int tallyID) {
		this.src = src;
		this.tallyID = tallyID;
	}

	public int getTallyID() {
		return tallyID;
	}

	/**
	 * Ranks RED over GREEN over AMBER over OFF, so amber loses to green despite its larger code.
	 */
	protected int getHighestState(int state1, int state2) {
		if (state1 == TallyEvent.TALLY_STATE_RED || state2 == TallyEvent.TALLY_STATE_RED)
			return TallyEvent.TALLY_STATE_RED;
		else if (state1 == TallyEvent.TALLY_STATE_GREEN || state2 == TallyEvent.TALLY_STATE_GREEN)
			return TallyEvent.TALLY_STATE_GREEN;
		else if (state1 == TallyEvent.TALLY_STATE_AMBER || state2 == TallyEvent.TALLY_STATE_AMBER)
			return TallyEvent.TALLY_STATE_AMBER;		
		else 
			return TallyEvent.TALLY_STATE_OFF;
	}

	protected TallyEvent combineTallyEvent(Collection<TallyEvent> allEvents) {
		// The text comes from the most recently applied event, not from the strongest one.
		String text = mostRecentMessage;
		int tallyStateLeft = TallyEvent.TALLY_STATE_OFF;
		int tallyStateRight = TallyEvent.TALLY_STATE_OFF;
		int tallyStateText = TallyEvent.TALLY_STATE_OFF;
		int brightness = TallyEvent.BRIGHTNESS_OFF;

		for (TallyEvent event : allEvents) {
			tallyStateLeft = getHighestState(tallyStateLeft, event.getLeftTallyState());
			tallyStateRight = getHighestState(tallyStateRight, event.getRightTallyState());
			tallyStateText = getHighestState(tallyStateText, event.getTextTallyState());
			// Brightness is the maximum across screens; for example, LOW and HIGH give HIGH.
			if (event.getBrightness() > brightness)
				brightness = event.getBrightness();
		}

		return new TallyEventTSL5(src, TallyEvent.ALL_SCREENS, getTallyID(), text, tallyStateLeft, tallyStateRight,
				tallyStateText, brightness);
	}

	public synchronized TallyEvent getTallyState() {
		// A single entry is returned as stored, keeping its subclass and screen; with no entries,
		// the result is an all-off event.
		if (tallyStates.size() == 1) {
			return tallyStates.values().iterator().next();
		}
		return combineTallyEvent(tallyStates.values());
	}

	public synchronized TallyEvent getTallyState(int screenID) {
		return tallyStates.get(screenID);
	}

	public synchronized void setTally(TallyEvent tallyState) {
		clearStates();
		applyTally(tallyState);
	}

	/**
	 * Applies the tally state to the current state
	 * 
	 * @return Returns true if the state caused a change, false otherwise
	 */
	public synchronized boolean applyTally(TallyEvent tallyState) {
		// The text is recorded even when the event turns out to be unchanged.
		mostRecentMessage = tallyState.getText();
		TallyEvent existing = tallyStates.put(tallyState.getScreen(), tallyState);

		// Only an equal event for the same screen counts as no change; the new event is stored
		// either way.
		if (existing != null && existing.equals(tallyState)) {
			return false;
		} else {
			return true;
		}

	}

	public synchronized void clearStates() {
		mostRecentMessage = null;
		tallyStates.clear();
	}
}
