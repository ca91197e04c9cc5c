/*
 * Stand-in for the NAS units, their bridge service and the VASA provider: answers the plug-in's
 * NAS discovery query as the NAS units on the network would. It only listens on 127.0.0.1 and only
 * answers the sender; nothing is broadcast.
 *
 * Format (UTF-8 text over UDP):
 *   query:  one datagram whose text, with surrounding white space trimmed, is exactly
 *           NAS-DISCOVER
 *           sent to 127.0.0.1 on the port of the system property nas.discovery.port (default 11171).
 *           Any other datagram gets no answer.
 *   reply:  one datagram back to the sender's address and port: the line
 *           NAS-DISCOVER-REPLY
 *           then one line per NAS unit with its management address (e.g. 127.0.0.11), in
 *           inventory order; lines end with "\n". No NAS units: the first line alone.
 */
package com.zendavel.stubs.nas;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zendavel.stubs.nas.NasState.Nas;

/** The UDP discovery answerer; see the format above. */
public class NasDiscoveryResponder implements Runnable {
	public static final String QUERY = "NAS-DISCOVER";
	public static final String REPLY = "NAS-DISCOVER-REPLY";
	private static final Logger LOG = Logger.getLogger(NasDiscoveryResponder.class.getName());

	private final NasState _state;
	private final DatagramSocket _socket;

	public NasDiscoveryResponder(NasState state, int port) throws SocketException, IOException {
		_state = state;
		_socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread thread = new Thread(this, "nas-discovery");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() { return _socket.getLocalPort(); }

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		while (!_socket.isClosed()) {
			try {
				DatagramPacket query = new DatagramPacket(buffer, buffer.length);
				_socket.receive(query);
				if (!QUERY.equals(new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8).trim())) {
					continue;
				}
				StringBuilder reply = new StringBuilder(REPLY).append('\n');
				synchronized (_state) {
					for (Nas n : _state.nas) {
						reply.append(n.managementIp).append('\n');
					}
				}
				byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
				_socket.send(new DatagramPacket(data, data.length, query.getSocketAddress()));
			} catch (IOException e) {
				if (!_socket.isClosed()) {
					LOG.log(Level.WARNING, "Discovery query failed", e);
				}
			}
		}
	}

	public void close() { _socket.close(); }
}
