/*
 * Tally state decoded from the TSL_3_1 format, which carries only red and green flags for a left
 * and a right lamp. Text lamp and amber queries always report false or off. Events built by the
 * full constructor always use ALL_SCREENS, so all of them for one ID share the same screen slot in
 * TallyStates.
 */
package com.tallarix.common.tally;

public class TallyEventTSL3 extends TallyEvent {

	private boolean redLeft;
	private boolean greenLeft;
	private boolean redRight;
	private boolean greenRight;
	
	public TallyEventTSL3(int screen, int id) {
		super(screen, id);
	}

	public TallyEventTSL3(ITallyService src, int id, String text, boolean redLeft, boolean greenLeft,
			boolean redRight, boolean greenRight, int brightness) {
		super(src, ALL_SCREENS, id, text, brightness);
		this.redLeft = redLeft;
		this.greenLeft = greenLeft;
		this.redRight = redRight;
		this.greenRight = greenRight;
	}

	/**
	 * Hashes only the four lamp flags; events that differ just in text or brightness share a hash
	 * but are still told apart by equals, which also compares the base fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (greenLeft ? 1231 : 1237);
		result = prime * result + (greenRight ? 1231 : 1237);
		result = prime * result + (redLeft ? 1231 : 1237);
		result = prime * result + (redRight ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TallyEventTSL3 other = (TallyEventTSL3) obj;
		if (greenLeft != other.greenLeft)
			return false;
		if (greenRight != other.greenRight)
			return false;
		if (redLeft != other.redLeft)
			return false;
		if (redRight != other.redRight)
			return false;
		return super.equals(obj);
	}

	/**
	 * The copy is always on ALL_SCREENS, even if this event was built with another screen through
	 * the two-argument constructor.
	 */
	public TallyEvent copyWithID(int id) {
		return new TallyEventTSL3(getSrc(), id, getText(), redLeft, greenLeft, redRight, greenRight, getBrightness());
	}
	
	public boolean isGreenLeft() {
		return greenLeft;
	}

	public boolean isGreenRight() {
		return greenRight;
	}

	public boolean isGreenText() {
		return false;
	}

	public boolean isRedLeft() {
		return redLeft;
	}

	public boolean isRedRight() {
		return redRight;
	}

	public boolean isRedText() {
		return false;
	}
	
	public boolean isAmberLeft() {
		return false;
	}

	public boolean isAmberRight() {
		return false;
	}

	public boolean isAmberText() {
		return false;
	}

	@Override
	public int getLeftTallyState() {
		if (isRedLeft())
			return TallyEvent.TALLY_STATE_RED;
		if (isGreenLeft())
			return TallyEvent.TALLY_STATE_GREEN;
		return TallyEvent.TALLY_STATE_OFF;
	}

	@Override
	public int getRightTallyState() {
		if (isRedRight())
			return TallyEvent.TALLY_STATE_RED;
		if (isGreenRight())
			return TallyEvent.TALLY_STATE_GREEN;
		return TallyEvent.TALLY_STATE_OFF;
	}

	@Override
	public int getTextTallyState() {
		return TallyEvent.TALLY_STATE_OFF;
	}

}
