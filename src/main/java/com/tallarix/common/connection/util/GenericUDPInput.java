/*
 * Receives datagrams on one UDP port, on a thread begun by start(), and passes each to the
 * processor until it returns false or a receive fails, then closes the socket. Every datagram
 * lands in the same packet and buffer, sized at construction, so the processor must use a packet's
 * contents before returning. close() from another thread stops the loop.
 */
package com.tallarix.common.connection.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives datagrams on a UDP port, on a thread of its own, and hands each to a processor.
 */
public class GenericUDPInput implements Runnable {

	private static Logger cat = LoggerFactory.getLogger(GenericUDPInput.class);

	public interface IDatagramProcessor {

		/**
		 * @return false to stop receiving
		 */
		public abstract boolean datagramReceived(DatagramPacket packet);

	}

	private DatagramSocket socket;
	private int packetSize;
	private IDatagramProcessor processor;

	public GenericUDPInput(int port, int packetSize, IDatagramProcessor processor) throws SocketException {
		this.socket = new DatagramSocket(port);
		this.packetSize = packetSize;
		this.processor = processor;
	}

	public void start() {
		new Thread(this, "GenericUDPInput-" + socket.getLocalPort()).start();
	}

	@Override
	public void run() {
		DatagramPacket packet = new DatagramPacket(new byte[packetSize], packetSize);
		try {
			do {
				socket.receive(packet);
			} while (processor.datagramReceived(packet));
		} catch (IOException ex) {
			// A receive broken off by close() is expected, so it is logged only while the socket
			// is still open.
			if (!socket.isClosed())
				cat.error("UDP input on port " + socket.getLocalPort() + " failed", ex);
		} finally {
			socket.close();
		}
	}

	public void close() {
		socket.close();
	}

}
