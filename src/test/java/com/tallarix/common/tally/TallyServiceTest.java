/*
 * Tests TallyService without sockets: state kept per screen and merged across screens, listeners
 * told only of changes, listeners scoped to all IDs or one, broadcast fan-out, the shared global
 * instance, and how TallyProcessor meets end of stream.
 */
package com.tallarix.common.tally;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TallyServiceTest {

	private TallyService service = new TallyService();
	private List<TallyEvent> all = new ArrayList<TallyEvent>();

	private TallyEvent tsl5(int screen, int id, String text, int left, int right, int brightness) {
		return new TallyEventTSL5(service, screen, id, text, left, right, brightness);
	}

	@Test
	void stateIsKeptPerScreenMergedAndClearedAndListenersHearOnlyChanges() {
		service.addTallyListener(all::add);
		TallyEvent screen1 = tsl5(1, 20, "A", TallyEvent.TALLY_STATE_RED, TallyEvent.TALLY_STATE_AMBER, 1);
		service.notifyTally(screen1);
		// Same values again, so this second notify must not reach listeners and only screen1 is
		// recorded.
		service.notifyTally(tsl5(1, 20, "A", TallyEvent.TALLY_STATE_RED, TallyEvent.TALLY_STATE_AMBER, 1));
		assertEquals(List.of(screen1), all);

		service.notifyTally(tsl5(2, 20, "B", TallyEvent.TALLY_STATE_AMBER, TallyEvent.TALLY_STATE_GREEN, 3));
		service.notifyTally(tsl5(1, 5, "C", TallyEvent.TALLY_STATE_OFF, TallyEvent.TALLY_STATE_OFF, 0));
		assertEquals(3, all.size());
		// ID 20 now has state on screens 1 and 2. The event listeners got for the screen 2 update
		// equals this merged state, with red left from screen 1 and green right, brightness 3 and
		// text B from screen 2.
		TallyEvent merged = service.getTallyState(20);
		assertEquals(merged, all.get(1));
		assertEquals(TallyEvent.ALL_SCREENS, merged.getScreen());
		assertEquals(TallyEvent.TALLY_STATE_RED, merged.getLeftTallyState());
		assertEquals(TallyEvent.TALLY_STATE_GREEN, merged.getRightTallyState());
		assertEquals(3, merged.getBrightness());
		assertEquals("B", merged.getText());
		assertEquals(screen1, service.getTallyState(1, 20));
		assertNull(service.getTallyState(3, 20));
		// IDs come back in ascending order, although 20 was seen before 5.
		assertArrayEquals(new Integer[] { 5, 20 }, service.getAllTallyIDs());

		service.clearAll();
		assertEquals(0, service.getAllTallyIDs().length);
		assertNull(service.getTallyState(20));
	}

	@Test
	void listenersForAllAndForOneIdAreToldUntilRemoved() {
		List<TallyEvent> one = new ArrayList<TallyEvent>();
		// Registered first, so the test also shows its exception does not stop the listeners after
		// it.
		ITallyListener failing = evt -> {
			throw new IllegalStateException("listener fault");
		};
		ITallyListener forAll = all::add;
		ITallyListener forSeven = one::add;
		service.addTallyListener(failing);
		service.addTallyListener(forAll);
		TallyEvent first = tsl5(1, 7, "X", TallyEvent.TALLY_STATE_RED, TallyEvent.TALLY_STATE_OFF, 3);
		service.notifyTally(first);

		// Adding a listener for one ID at once replays that ID's current state, which is why first
		// is already recorded.
		service.addTallyListener(7, forSeven);
		assertEquals(List.of(first), one);
		service.notifyTally(tsl5(1, 8, "Y", TallyEvent.TALLY_STATE_GREEN, TallyEvent.TALLY_STATE_OFF, 3));
		TallyEvent second = tsl5(1, 7, "X", TallyEvent.TALLY_STATE_OFF, TallyEvent.TALLY_STATE_OFF, 3);
		service.notifyTally(second);
		assertEquals(List.of(first, second), one);
		// The ID 8 update reaches only the all-IDs listener: three events there, two for ID 7.
		assertEquals(3, all.size());

		service.removeTallyListener(7, forSeven);
		service.removeTallyListener(forAll);
		// Sending first again is a change back from second, yet neither removed listener hears it.
		service.notifyTally(first);
		assertEquals(2, one.size());
		assertEquals(3, all.size());
	}

	@Test
	void broadcastIdReachesEveryKnownId() {
		service.notifyTally(new TallyEventTSL3(service, 1, "ONE", false, true, false, false, 0));
		service.notifyTally(new TallyEventTSL3(service, 2, "TWO", false, false, false, false, 0));
		// The broadcast ID is not kept as an ID of its own; its values replace the state of IDs 1
		// and 2, which are already known.
		service.notifyTally(new TallyEventTSL3(service, TallyService.BROADCAST_ID, "ALL", true, false, true, false, 3));
		assertArrayEquals(new Integer[] { 1, 2 }, service.getAllTallyIDs());
		for (int id = 1; id <= 2; id++) {
			TallyEvent evt = service.getTallyState(id);
			assertTrue(evt.isRedLeft() && evt.isRedRight() && !evt.isGreen());
			assertEquals("ALL", evt.getText());
		}
	}

	@Test
	void globalServiceIsShared() {
		assertSame(TallyService.getGlobalService(), TallyService.getGlobalService());
	}

	@Test
	void endOfStreamEndsTcpReading() throws Exception {
		DataInputStream empty = new DataInputStream(new ByteArrayInputStream(new byte[0]));
		// On an empty stream the 5.0 processor returns false, while the 3.1 processor lets the
		// EOFException through, which GenericConnection catches.
		assertFalse(new TallyProcessor(TallyProcessor.TallyProtocol.TSL_5_0, service).readAndProcessCommand(null,
				empty, null));
		assertThrows(EOFException.class, () -> new TallyProcessor(TallyProcessor.TallyProtocol.TSL_3_1, service)
				.readAndProcessCommand(null, empty, null));
	}

}
