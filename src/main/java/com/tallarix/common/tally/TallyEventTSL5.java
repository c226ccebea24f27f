/*
 * Tally state decoded from the TSL_5_0 format, holding left, right and text lamp states as
 * TALLY_STATE codes, so amber is possible here. The is* queries compare those codes and the
 * getters return them unchanged, which is what TallyStates reads when it merges screens and builds
 * its combined events.
 */
package com.tallarix.common.tally;

public class TallyEventTSL5 extends TallyEvent {

	private int left;
	private int right;
	private int textState;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + left;
		result = prime * result + right;
		result = prime * result + textState;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The base equals already rejects null and a different class, so the cast below cannot
		// fail.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		TallyEventTSL5 other = (TallyEventTSL5) obj;
		if (left != other.left)
			return false;
		if (right != other.right)
			return false;
		if (textState != other.textState)
			return false;
		return super.equals(obj);
	}

	/**
	 * All lamps off, no source, empty text.
	 */
	public TallyEventTSL5(int screen, int id) {
		this(null, screen, id, "", TALLY_STATE_OFF, TALLY_STATE_OFF, TALLY_STATE_OFF, BRIGHTNESS_OFF);
	}

	/**
	 * Used where no text lamp state is given; the text lamp defaults to off.
	 */
	public TallyEventTSL5(ITallyService src, int screen, int id, String text, 
			int left, int right, int brightness) {
		this(src, screen, id, text, left, right, TALLY_STATE_OFF, brightness);
	}
	
	public TallyEventTSL5(ITallyService src, int screen, int id, String text, int left, int right, int textState,
			int brightness) {
		super(src, screen, id, text, brightness);
		this.left = left;
		this.right = right;
		this.textState = textState;

	}

	/**
	 * Keeps the screen and every lamp code; TallyService uses this to fan a broadcast event out to
	 * each known ID.
	 */
	public TallyEventTSL5 copyWithID(int id) {
		return new TallyEventTSL5(getSrc(), getScreen(), id, getText(), getLeftTallyState(), getRightTallyState(),
				getTextTallyState(), getBrightness());
	}

	public boolean isGreenLeft() {
		if (left == TallyEvent.TALLY_STATE_GREEN)
			return true;
		return false;
	}

	public boolean isGreenRight() {
		if (right == TallyEvent.TALLY_STATE_GREEN)
			return true;
		return false;
	}

	public boolean isGreenText() {
		if (textState == TallyEvent.TALLY_STATE_GREEN)
			return true;
		return false;
	}

	public boolean isRedLeft() {
		if (left == TallyEvent.TALLY_STATE_RED)
			return true;
		return false;
	}

	public boolean isRedRight() {
		if (right == TallyEvent.TALLY_STATE_RED)
			return true;
		return false;
	}

	public boolean isRedText() {
		if (textState == TallyEvent.TALLY_STATE_RED)
			return true;
		return false;
	}
	
	public boolean isAmberLeft() {
		if (left == TallyEvent.TALLY_STATE_AMBER)
			return true;
		return false;
	}

	public boolean isAmberRight() {
		if (right == TallyEvent.TALLY_STATE_AMBER)
			return true;
		return false;
	}

	public boolean isAmberText() {
		if (textState == TallyEvent.TALLY_STATE_AMBER)
			return true;
		return false;
	}	

	@Override
	public int getLeftTallyState() {
		return left;
	}

	@Override
	public int getRightTallyState() {
		return right;
	}

	@Override
	public int getTextTallyState() {
		return textState;
	}

}
