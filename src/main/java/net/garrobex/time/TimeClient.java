package net.garrobex.time;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import net.garrobex.SocketClient;

/**
 * TimeClient implements the TIME protocol.
 * To use, simply supply a host to connect to and call getDate() to
 * return a Date object.  The time should be interpreted as a GMT time.
 */
public final class TimeClient extends SocketClient {
	/**
	 * The standard TIME port (37).
	 */
	public TimeClient() {
		// Clients that call connect(hostname) without a port reach this default.
		setRemotePort(37);
	}

	/**
	 * Retrieves the date using the current connection.
	 * Returns a Date object with the the time obtained from the server,
	 *
	 * @return The time as a Date object.
	 * @throws IOException If an error occurs while fetching the time.
	 */
	public Date getDate() throws IOException {
		// The time protocol sets the epoch at 1900, the java Date at 1970.
		// This is a difference of 70 years in seconds.
		final long SECONDS_70_YEARS = 2208988800L;
		// Example: a server value of 2208988800 gives epoch zero, 1 January 1970; values below
		// that give dates before 1970.
		return new Date((readTime() - SECONDS_70_YEARS) * 1000);
	}

	/**
	 * Retrieves the time using the current connection.
	 *
	 * @return The time as an unsigned integer stored in a long.
	 * @throws IOException If an error occurs while fetching the time.
	 */
	public long readTime() throws IOException {
		// input is initialized in the superclass
		DataInputStream dataInputStream = new DataInputStream(input);
		// Reads exactly four bytes big-endian; throws EOFException if the server closes first. The
		// mask keeps the value unsigned, so 0xFFFFFFFF becomes 4294967295 rather than -1.
		long answer = dataInputStream.readInt();
		return (answer & 0xffffffffL);
	}
}
