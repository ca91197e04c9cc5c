package com.zendavel.vwcp.nas;

import com.zendavel.vwcp.exceptiontranslator.QnapPluginException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds NAS units by a UDP query. The query is the text "NAS-DISCOVER" in one datagram; each
 * responder answers the sender with "NAS-DISCOVER-REPLY" and one line per NAS management address.
 *
 * The query goes to the address of the system property vwcp.discover.address (default 127.0.0.1)
 * on the port of vwcp.discover.port (default 11171). Replies are collected for up to
 * vwcp.discover.timeout milliseconds (default 2000); once one has come, the scan waits only a short
 * while longer for others.
 */
public class NasDiscover 
{
	private static final String ADDRESS_PROPERTY = "vwcp.discover.address";
	private static final String PORT_PROPERTY = "vwcp.discover.port";
	private static final String TIMEOUT_PROPERTY = "vwcp.discover.timeout";

	private static final String QUERY = "NAS-DISCOVER";
	private static final String REPLY = "NAS-DISCOVER-REPLY";
	private static final String DEFAULT_ADDRESS = "127.0.0.1";
	private static final int DEFAULT_PORT = 11171;
	private static final int DEFAULT_TIMEOUT_MS = 2000;
	/* How long to wait for more replies after the first one */
	private static final int MORE_REPLIES_MS = 200;

	private static NasDiscover _instance = null;

	private List<String> _nasList = new ArrayList<String>();

	private NasDiscover()
	{

	}

	// Singleton
	public static synchronized NasDiscover GetInstance()
	{
		if (_instance == null) {
			_instance = new NasDiscover();
		}
		return _instance;
	}

	/**
	 * Sends the query and keeps the addresses of every reply, in reply order, without duplicates.
	 * Returns false when nothing answered in time; the list is then empty. A query that cannot be
	 * sent throws ERROR_NAS_DISCOVER_FAILED.
	 */
	public synchronized boolean Scan() throws Exception
	{
		List<String> nasList = new ArrayList<String>();
		boolean answered = false;

		String address = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS);
		int port = _intProperty(PORT_PROPERTY, DEFAULT_PORT);
		int timeout = _intProperty(TIMEOUT_PROPERTY, DEFAULT_TIMEOUT_MS);

		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] query = QUERY.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(query, query.length, new InetSocketAddress(InetAddress.getByName(address), port)));

			long deadline = System.currentTimeMillis() + timeout;
			byte[] buffer = new byte[65535];
			while (true) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) {
					break;
				}
				socket.setSoTimeout((int) wait);

				DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(reply);
				} catch (SocketTimeoutException e) {
					break;
				}

				String[] lines = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).split("\\r?\\n");
				// Anything but a discovery reply is ignored.
				if (lines.length == 0 || !lines[0].trim().equals(REPLY)) {
					continue;
				}
				for (int i = 1; i < lines.length; i++) {
					String nasAddress = lines[i].trim();
					if (!nasAddress.isEmpty() && !nasList.contains(nasAddress)) {
						nasList.add(nasAddress);
					}
				}
				if (!answered) {
					answered = true;
					deadline = Math.min(deadline, System.currentTimeMillis() + MORE_REPLIES_MS);
				}
			}
		} catch (IOException e) {
			_nasList = new ArrayList<String>();
			throw new QnapPluginException("Failed to discover NAS: " + e.getMessage(), QnapPluginException.ERROR_NAS_DISCOVER_FAILED);
		}

		_nasList = nasList;
		return answered;
	}

	/**
	 * The addresses found by the last scan; a copy.
	 */
	public synchronized List<String> GetNasList()
	{
		return new ArrayList<String>(_nasList);
	}

	private static int _intProperty(String name, int defaultValue)
	{
		try {
			return Integer.parseInt(System.getProperty(name, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
