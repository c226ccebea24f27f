/*
 * Callback invoked with a TallyEvent each time a subscribed tally state changes.
 */
package com.tallarix.common.tally;

public interface ITallyListener {
	
	public abstract void tallyUpdate(TallyEvent evt);
	
}
