/*
 * Decodes tally messages in the TSL_3_1 or TSL_5_0 format, fixed at construction, from either a
 * TCP stream or UDP datagrams, and passes each decoded lamp state to the service's notifyTally.
 * readAndProcessCommand and datagramReceived only pick the reader, and the readers build
 * TallyEventTSL3 or TallyEventTSL5 events through the bit helpers below. A true return asks the
 * caller to keep reading; false signals that the stream ended.
 */
package com.tallarix.common.tally;

import com.tallarix.common.connection.util.GenericConnection;
import com.tallarix.common.connection.util.GenericUDPInput;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;

public class TallyProcessor implements GenericConnection.ICommandProcessor, GenericUDPInput.IDatagramProcessor {

	public static final int UDP_PACKET_SIZE_50 = 2048;
	public static final int UDP_PACKET_SIZE_31 = 18;
	public static final int UDP_PORT_50 = 5002;
	public static final int UDP_PORT_31 = 5001;
	
	public static final int TCP_PORT_31 = 5727;
	
	public enum TallyProtocol {
		TSL_3_1, TSL_5_0
	}

	private TallyProtocol protocol;
	private ITallyService service;
	
	public TallyProcessor(TallyProtocol protocol, ITallyService service) {
		this.protocol = protocol;
		this.service = service;
	}

	@Override
	public void connected(Socket socket, DataInputStream dis, DataOutputStream dos) {

	}

	@Override
	public boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos) throws IOException {
		switch (protocol) {
		case TSL_3_1:
			return readTSL31(dis);
		case TSL_5_0:
			return readTSL50(true, dis);
		}
		// Keep reading
		return true;
	}
	
	@Override
	public boolean datagramReceived(DatagramPacket packet) {
		try {
			// Wraps the whole receive buffer; each reader stops after its own message, so trailing
			// buffer bytes are not parsed.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(packet.getData()));
			switch (protocol) {
			case TSL_3_1:
				return readTSL31(dis);
			case TSL_5_0:
				return readTSL50(false, dis);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Keep reading
		return true;		
	}
	
	/**
	 * Little-endian 16-bit read: the bytes 0x34 then 0x12 give 0x1234.
	 */
	private int readLSBShort(DataInputStream dis) throws IOException {
		int b1 = dis.readUnsignedByte();
		int b2 = dis.readUnsignedByte();
		return (0xffff & ((b2 << 8 ) | b1));
	}
	
	private int getTSL50Brightness(int control) {
		// Uses bits 6-7 of the control word; for example, control 0xD1 gives 3, which is
		// BRIGHTNESS_HIGH.
		control = 0x03 & (control >> 6);
		switch (control) {
		case 0x01:
			return TallyEvent.BRIGHTNESS_LOW;
		case 0x02:
			return TallyEvent.BRIGHTNESS_MED;
		case 0x03:
			return TallyEvent.BRIGHTNESS_HIGH;
		}
		return TallyEvent.BRIGHTNESS_OFF;
	}
	private int getTSL50TallyState(int control, int offset) {
		// Takes the 2-bit field at offset: offset 0 holds the right lamp, 2 the text lamp and 4
		// the left lamp. For control 0xD1 these are 1, 0 and 1, so the right lamp is red, the text
		// lamp off and the left lamp red.
		control = 0x03 & (control >> offset);
		switch (control) {
		case 0x00:
			return TallyEvent.TALLY_STATE_OFF;
		case 0x01:
			return TallyEvent.TALLY_STATE_RED;
		case 0x02:
			return TallyEvent.TALLY_STATE_GREEN;
		case 0x03:
			return TallyEvent.TALLY_STATE_AMBER;
		}
		return TallyEvent.TALLY_STATE_OFF;
	}

	private boolean readTSL50(boolean tcp, DataInputStream dis) throws IOException {
		if (tcp) {
			int read = dis.read();
			// Skip any byte that doesn't start a packet; STX (0x02) does, so the DLE (0xFE) before it
			// is skipped too
			if (read >= 0 && read != 0x02) {
				return true;
			} else if (read < 0) {
				return false;
			}
		}
		// The byte count covers the rest of the packet, which is copied into its own stream so
		// that available() below measures only this packet.
		int count = readLSBShort(dis);
		byte[] inBytes = new byte[count];
		dis.readFully(inBytes);
		dis = new DataInputStream(new ByteArrayInputStream(inBytes));

		dis.readByte(); // version, unused
		int flags = dis.readByte();

		// Flag bit 0 selects UTF-16LE text instead of ASCII; bit 1 marks a screen control packet,
		// whose contents are not decoded.
		boolean utf16le = (flags & 0x01) != 0;
		boolean sControl = (flags & 0x02) != 0;

		int screen = readLSBShort(dis);

		if (!sControl) {
			// Each display message needs at least an ID and a control word, so fewer than 4
			// remaining bytes ends the packet.
			while (dis.available() >= 4) {
				int id = readLSBShort(dis);
				int control = readLSBShort(dis);
				String inText = "";
				if (((control & 0x8000) != 0x01)) {
					if (dis.available() >= 2) {
						int textLength = readLSBShort(dis);
						if (textLength > 0) {
							byte[] strBytes = new byte[textLength];
							dis.readFully(strBytes);
							if (utf16le) {
								inText = new String(strBytes, "UTF-16LE");
							} else {
								inText = new String(strBytes, "US-ASCII");
							}
						}
					}
				}
				service
						.notifyTally(new TallyEventTSL5(service, screen, id, inText, getTSL50TallyState(control, 4), getTSL50TallyState(control, 0),
								getTSL50TallyState(control, 2), getTSL50Brightness(control)));

			}
		}
		return true;
	}

	private boolean isRedLeft31(int control) {
		if ((control & 0x08) != 0)
			return true;
		return false;
	}

	private boolean isRedRight31(int control) {
		if ((control & 0x02) != 0)
			return true;
		return false;
	}

	private boolean isGreenLeft31(int control) {
		if ((control & 0x04) != 0)
			return true;
		return false;
	}

	private boolean isGreenRight31(int control) {
		if ((control & 0x01) != 0)
			return true;
		return false;
	}

	private boolean readTSL31(DataInputStream dis) throws IOException {
		// Skips bytes until one has the high bit set; that byte carries the display address, so
		// 0x85 gives ID 5.
		int sync = dis.readUnsignedByte();
		while (sync >= 0) {
			if ((sync & 0x80) != 0) {
				break;
			}
			sync = dis.readUnsignedByte();
		}

		if (sync < 0)
			return false;

		int id = sync - 0x80;

		// Control bits: 0 is right green, 1 right red, 2 left green, 3 left red, and bits 4-5 are
		// brightness, whose values line up with the BRIGHTNESS constants.
		int control = dis.readUnsignedByte();

		// Fixed 16-byte text, trimmed of padding; with the address and control bytes this makes up
		// the 18 bytes of UDP_PACKET_SIZE_31.
		byte[] displayData = new byte[16];
		dis.readFully(displayData);
		String inText = new String(displayData, "US-ASCII").trim();

		service.notifyTally(new TallyEventTSL3(service, id, inText, isRedLeft31(control), isGreenLeft31(control),
				isRedRight31(control), isGreenRight31(control), 0x03 & (control >> 4)));

		return true;
	}

	@Override
	public void disconnected(Socket socket) {

	}

}
