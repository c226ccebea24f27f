/*
 * Drives TallyProcessor through GenericUDPInput and GenericConnection on loopback sockets, with a
 * fresh TallyService for each test whose listener pushes events into a queue. Each test builds TSL
 * 3.1 or 5.0 bytes by hand, sends them, and checks the events taken from the queue in arrival
 * order. The inputs a test started are closed after it.
 */
package com.tallarix.common.tally;

import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.GenericUDPInput;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * TSL 3.1 and 5.0 input through real sockets on 127.0.0.1, joined as TallyExample joins them.
 */
class TallyInputTest {

	private TallyService service = new TallyService();
	private BlockingQueue<TallyEvent> events = new LinkedBlockingQueue<TallyEvent>();
	private GenericUDPInput udp;
	private GenericConnection tcp;

	TallyInputTest() {
		// Runs on the input threads, so events reach the test thread through the blocking queue.
		service.addTallyListener(events::add);
	}

	private TallyEvent next() throws InterruptedException {
		// Waits up to five seconds; a null then fails the test instead of hanging it.
		TallyEvent evt = events.poll(5, TimeUnit.SECONDS);
		assertNotNull(evt, "no tally arrived");
		return evt;
	}

	private static byte[] tsl31(int address, int control, String text) {
		// Builds 18 bytes, two placeholders and then the text left-justified and space-padded to
		// 16; longer text is not cut, so the message grows.
		byte[] msg = String.format("  %-16s", text).getBytes(StandardCharsets.US_ASCII);
		msg[0] = (byte) address;
		msg[1] = (byte) control;
		return msg;
	}

	/**
	 * Low byte first, then value >> 8 unmasked, since ByteArrayOutputStream.write keeps only the
	 * low 8 bits: 0x1234 gives 0x34, 0x12.
	 */
	private static void putShort(ByteArrayOutputStream out, int value) {
		out.write(value & 0xff);
		out.write(value >> 8);
	}

	/** One TSL 5.0 packet with its byte count; messages are ID, control, text as bytes. */
	private static byte[] tsl50(int flags, int screen, Object... messages) {
		// The body holds a zero byte, the flags byte and the little-endian screen, then ID,
		// control and text length as shorts for each message, followed by that message's text.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(0);
		body.write(flags);
		putShort(body, screen);
		for (int i = 0; i < messages.length; i += 3) {
			putShort(body, (Integer) messages[i]);
			putShort(body, (Integer) messages[i + 1]);
			byte[] text = (byte[]) messages[i + 2];
			putShort(body, text.length);
			body.writeBytes(text);
		}
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		// The count covers only the body, not its own two bytes: a packet with no messages has a
		// 4-byte body and starts 04 00.
		putShort(packet, body.size());
		packet.writeBytes(body.toByteArray());
		return packet.toByteArray();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free TCP port, and binding UDP to the same number checks
		// it is free for both; both sockets close before the number is returned.
		try (ServerSocket server = new ServerSocket(0);
				DatagramSocket datagram = new DatagramSocket(server.getLocalPort())) {
			return server.getLocalPort();
		}
	}

	private int startUdp(TallyProcessor.TallyProtocol protocol, int packetSize) throws Exception {
		int port = freePort();
		udp = new GenericUDPInput(port, packetSize, new TallyProcessor(protocol, service));
		udp.start();
		return port;
	}

	private int startTcp(TallyProcessor.TallyProtocol protocol) throws Exception {
		int port = freePort();
		tcp = new GenericConnection(port, new TallyProcessor(protocol, service));
		tcp.start();
		return port;
	}

	@AfterEach
	void close() throws Exception {
		if (udp != null)
			udp.close();
		if (tcp != null)
			tcp.close();
	}

	private static void sendUdp(int port, byte[] data) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
		}
	}

	private static void sendTcp(int port, byte[]... chunks) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			OutputStream out = socket.getOutputStream();
			// All chunks share one connection, so the receiver sees a single stream with no
			// boundary between chunks.
			for (byte[] chunk : chunks)
				out.write(chunk);
		}
	}

	@Test
	void tsl31OverUdp() throws Exception {
		int port = startUdp(TallyProcessor.TallyProtocol.TSL_3_1, TallyProcessor.UDP_PACKET_SIZE_31);
		// The test expects address 0x85 and control 0x3A to yield ID 5, red on both sides, no
		// green and brightness 3.
		sendUdp(port, tsl31(0x85, 0x3A, "CAM5"));
		TallyEvent evt = next();
		assertEquals(5, evt.getId());
		assertTrue(evt.isRedLeft() && evt.isRedRight() && !evt.isGreen());
		assertEquals(3, evt.getBrightness());
		assertEquals("CAM5", evt.getText());
	}

	@Test
	void tsl31OverTcpSkipsBytesBeforeTheAddress() throws Exception {
		int port = startTcp(TallyProcessor.TallyProtocol.TSL_3_1);
		// The lone 0x12 must be skipped for the address byte 0x87 to be found and ID 7 read.
		sendTcp(port, new byte[] { 0x12 }, tsl31(0x87, 0x05, "CAM7"));
		TallyEvent evt = next();
		assertEquals(7, evt.getId());
		assertTrue(evt.isGreenLeft() && evt.isGreenRight() && !evt.isRed());
		assertEquals("CAM7", evt.getText());
	}

	@Test
	void tsl50OverUdp() throws Exception {
		int port = startUdp(TallyProcessor.TallyProtocol.TSL_5_0, TallyProcessor.UDP_PACKET_SIZE_50);
		// A short screen-control packet first: it gives no tally, nor shrinks the next datagram.
		sendUdp(port, tsl50(0x02, 1));
		// Two messages in one packet; the second has empty text and must still give an event, with
		// an empty string.
		sendUdp(port, tsl50(0x00, 1, 3, 0xC6, "CAM3".getBytes(StandardCharsets.US_ASCII), 4, 0x31, new byte[0]));
		// Text sent as UTF-16LE with flags 0x01 must come back as the same string, including its
		// non-ASCII letter.
		sendUdp(port, tsl50(0x01, 2, 6, 0x0C, "Bühne".getBytes(StandardCharsets.UTF_16LE)));

		TallyEvent cam3 = next();
		assertEquals(3, cam3.getId());
		assertEquals(1, cam3.getScreen());
		assertEquals(TallyEvent.TALLY_STATE_OFF, cam3.getLeftTallyState());
		assertEquals(TallyEvent.TALLY_STATE_GREEN, cam3.getRightTallyState());
		assertEquals(TallyEvent.TALLY_STATE_RED, cam3.getTextTallyState());
		assertEquals(3, cam3.getBrightness());
		assertEquals("CAM3", cam3.getText());

		TallyEvent id4 = next();
		assertEquals(4, id4.getId());
		assertTrue(id4.isAmberLeft() && id4.isRedRight());
		assertEquals("", id4.getText());

		TallyEvent stage = next();
		assertEquals(6, stage.getId());
		assertEquals(2, stage.getScreen());
		assertTrue(stage.isAmberText());
		assertEquals("Bühne", stage.getText());
	}

	@Test
	void tsl50OverTcpReadsDleStxFramedPackets() throws Exception {
		int port = startTcp(TallyProcessor.TallyProtocol.TSL_5_0);
		byte[] dleStx = { (byte) 0xFE, 0x02 };
		// The stray 0x55 before the first DLE/STX pair must be skipped, and each packet follows
		// its own pair on one connection.
		sendTcp(port, new byte[] { 0x55 }, dleStx, tsl50(0, 1, 3, 0xC6, "CAM3".getBytes(StandardCharsets.US_ASCII)),
				dleStx, tsl50(0, 1, 9, 0x01, "CAM9".getBytes(StandardCharsets.US_ASCII)));
		TallyEvent cam3 = next();
		assertEquals(3, cam3.getId());
		assertEquals("CAM3", cam3.getText());
		TallyEvent cam9 = next();
		assertEquals(9, cam9.getId());
		assertTrue(cam9.isRedRight());
	}

}
