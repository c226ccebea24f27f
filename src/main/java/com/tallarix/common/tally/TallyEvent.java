/*
 * Base tally state for one ID on one screen. It holds the source service, screen, ID, text and
 * brightness, while subclasses supply the left, right and text lamp states that isRed, isGreen and
 * isAmber are built from. equals and hashCode cover only the fields held here, so each subclass
 * adds its own lamp fields.
 */
package com.tallarix.common.tally;

public abstract class TallyEvent {
	/** Screen ID that represents the set of tallys for all screens for this ID */
	public static final int ALL_SCREENS = -1;

	/**
	 * These values equal the raw 2-bit lamp codes that TallyProcessor decodes from TSL_5_0 control
	 * words (0 off, 1 red, 2 green, 3 amber).
	 */
	public static final int TALLY_STATE_OFF = 0;
	public static final int TALLY_STATE_RED = 1;
	public static final int TALLY_STATE_GREEN = 2;
	public static final int TALLY_STATE_AMBER = 3;

	
	/**
	 * Ordered so brightness can be compared numerically, which is how TallyStates keeps the
	 * largest; the values also equal the 2-bit brightness field that TallyProcessor decodes.
	 */
	public static final int BRIGHTNESS_OFF = 0;
	public static final int BRIGHTNESS_LOW = 1;
	public static final int BRIGHTNESS_MED = 2;
	public static final int BRIGHTNESS_HIGH = 3;
	

	private ITallyService src;
	private int screen;
	private int id;
	private String text;
	private int brightness;

	/**
	 * Blank state with no source, empty text and brightness off; the subclass decides the lamp
	 * states.
	 */
	public TallyEvent(int screen, int id) {
		this(null, screen, id, "", BRIGHTNESS_OFF);
	}

	public TallyEvent(ITallyService src, int screen, int id, String text, int brightness) {
		this.src = src;
		this.screen = screen;
		this.id = id;
		this.text = text;
		this.brightness = brightness;
	}
	
	public abstract TallyEvent copyWithID(int id);

	public ITallyService getSrc() {
		return src;
	}

	public int getScreen() {
		return screen;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	/**
	 * True when any of the three lamps is red; isGreen and isAmber follow the same pattern.
	 */
	public boolean isRed() {
		if (isRedLeft() || isRedRight() || isRedText())
			return true;
		return false;
	}

	public boolean isGreen() {
		if (isGreenLeft() || isGreenRight() || isGreenText())
			return true;
		return false;
	}
	
	public boolean isAmber() {
		if (isAmberLeft() || isAmberRight() || isAmberText())
			return true;
		return false;
	}	

	public abstract boolean isGreenLeft();

	public abstract boolean isGreenRight();

	public abstract boolean isGreenText();

	public abstract boolean isRedLeft();

	public abstract boolean isRedRight();

	public abstract boolean isRedText();
	
	public abstract boolean isAmberLeft();

	public abstract boolean isAmberRight();

	public abstract boolean isAmberText();	

	public abstract int getLeftTallyState();

	public abstract int getRightTallyState();

	public abstract int getTextTallyState();

	public int getBrightness() {
		return brightness;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + brightness;
		result = prime * result + id;
		result = prime * result + screen;
		result = prime * result + ((src == null) ? 0 : src.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because classes must match exactly, a TSL3 event and a TSL5 event with identical fields
		// are never equal.
		if (getClass() != obj.getClass())
			return false;
		TallyEvent other = (TallyEvent) obj;
		if (brightness != other.brightness)
			return false;
		if (id != other.id)
			return false;
		if (screen != other.screen)
			return false;
		if (src == null) {
			if (other.src != null)
				return false;
		} else if (!src.equals(other.src))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		return true;
	}

}
