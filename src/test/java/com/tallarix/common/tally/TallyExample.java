/*
 * Connects the shared tally service to three inputs, two over UDP and one over TCP, each with its
 * own processor for its protocol. Every update the service reports to its listener is then
 * printed.
 */
package com.tallarix.common.tally;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.GenericUDPInput;

/**
 * Example: prints every tally update received on UDP 5001 (TSL 3.1), UDP 5002 (TSL 5.0) and TCP
 * 5727 (TSL 3.1) until stopped. Not part of the library's jar.
 */
public class TallyExample {

	public static void main(String[] args) throws Exception {
		ITallyService service = TallyService.getGlobalService();
		// Registered before any input starts, so updates are printed from the first packet on.
		service.addTallyListener(new ITallyListener() {
			public void tallyUpdate(TallyEvent evt) {
				System.out.println("ID " + evt.getId() + " screen " + evt.getScreen() + " left "
						+ evt.getLeftTallyState() + " right " + evt.getRightTallyState() + " text "
						+ evt.getTextTallyState() + " brightness " + evt.getBrightness() + " \"" + evt.getText()
						+ "\"");
			}
		});
		// The input threads are non-daemon threads like main, so the program keeps running after
		// main returns.
		new GenericUDPInput(TallyProcessor.UDP_PORT_31, TallyProcessor.UDP_PACKET_SIZE_31,
				new TallyProcessor(TallyProcessor.TallyProtocol.TSL_3_1, service)).start();
		new GenericUDPInput(TallyProcessor.UDP_PORT_50, TallyProcessor.UDP_PACKET_SIZE_50,
				new TallyProcessor(TallyProcessor.TallyProtocol.TSL_5_0, service)).start();
		// Binds the TCP port at once; if the port is taken, main throws after both UDP inputs are
		// already running.
		new GenericConnection(TallyProcessor.TCP_PORT_31,
				new TallyProcessor(TallyProcessor.TallyProtocol.TSL_3_1, service)).start();
		System.out.println("Listening: TSL 3.1 on UDP " + TallyProcessor.UDP_PORT_31 + " and TCP "
				+ TallyProcessor.TCP_PORT_31 + ", TSL 5.0 on UDP " + TallyProcessor.UDP_PORT_50);
	}

}
