/*
 * Accepts TCP connections on one port and gives each its own thread, where one shared processor is
 * told of the connection and then asked to read commands until it reports end of stream or an I/O
 * error ends the loop. After that the socket is closed and the processor is told of the
 * disconnect. The port is bound by the constructor, accepting begins with start(), and close()
 * ends the accept loop.
 */
package com.tallarix.common.connection.util;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on a TCP port and serves each connected socket on a thread of its own with a command
 * processor.
 */
public class GenericConnection implements Runnable {

	private static Logger cat = LoggerFactory.getLogger(GenericConnection.class);

	/**
	 * One instance serves every connection, so calls for different sockets may arrive on separate
	 * threads at once.
	 */
	public interface ICommandProcessor {

		public abstract void connected(Socket socket, DataInputStream dis, DataOutputStream dos);

		/**
		 * @return false when the stream ended
		 */
		public abstract boolean readAndProcessCommand(Socket socket, DataInputStream dis, DataOutputStream dos)
				throws IOException;

		public abstract void disconnected(Socket socket);

	}

	private ServerSocket serverSocket;
	private ICommandProcessor processor;

	public GenericConnection(int port, ICommandProcessor processor) throws IOException {
		// Binding here means a port already in use fails at construction, before any thread
		// exists.
		this.serverSocket = new ServerSocket(port);
		this.processor = processor;
	}

	public void start() {
		new Thread(this, "GenericConnection-" + serverSocket.getLocalPort()).start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				final Socket socket = serverSocket.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "GenericConnection-" + socket.getRemoteSocketAddress()).start();
			}
		} catch (IOException ex) {
			// Closing the server socket makes accept throw, and this check keeps that deliberate
			// stop out of the error log.
			if (!serverSocket.isClosed())
				cat.error("TCP input on port " + serverSocket.getLocalPort() + " failed", ex);
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			processor.connected(socket, dis, dos);
			while (processor.readAndProcessCommand(socket, dis, dos)) {
				// Keep reading
			}
		} catch (IOException ex) {
			// EOFException when the source closes mid-read
			cat.debug("Connection " + socket.getRemoteSocketAddress() + " ended", ex);
		} finally {
			try {
				socket.close();
			} catch (IOException ex) {
				cat.debug("Close failed", ex);
			}
			// Runs after the socket is closed, whether the loop ended by a false return or by an
			// exception.
			processor.disconnected(socket);
		}
	}

	public void close() throws IOException {
		serverSocket.close();
	}

}
