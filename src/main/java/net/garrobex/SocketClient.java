package net.garrobex;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

/**
 * Base for blocking TCP clients: a subclass sets a default port, calls connect, then reads and
 * writes through input and output until disconnect.
 */
public abstract class SocketClient {
	private static final SocketFactory defaultSocketFactory = SocketFactory.getDefault();
	private static final ServerSocketFactory defaultServerSocketFactory = ServerSocketFactory.getDefault();
	protected int connectTimeout = 0;
	/**
	 * A value of -1 means the socket's own buffer size is kept; any other value is applied before
	 * connecting.
	 */
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;

	protected Socket socket;
	protected InputStream input;
	protected OutputStream output;
	protected int timeout;
	protected int remotePort;
	protected SocketFactory socketFactory;

	public SocketClient() {
        Charset.defaultCharset();
		socket = null;
		input = null;
		output = null;
		timeout = 0;
		remotePort = 0;
		socketFactory = defaultSocketFactory;
	}

	private void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	private void closeQuietly(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Sets up the given control input and output streams.
	 * Usually there is no reason to call this method directly.
	 *
	 * @throws IOException if an error occurs during setup
	 */
	protected void setupStreams() throws IOException {
		// The read timeout in milliseconds applies to every later read on input; 0 means reads
		// block with no limit.
		socket.setSoTimeout(timeout);
		input = socket.getInputStream();
		output = socket.getOutputStream();
	}

	/**
	 * Sets the default port used by subclasses to establish socket connections to a server.
	 *
	 * @param port The port to set.
	 */
	public void setRemotePort(int port) {
		remotePort = port;
	}

	/**
	 * Opens a dialog connection with the server.
	 *
	 * @param hostname name The host name to use when opening a socket connection.
	 * @throws SocketException If the socket connection fails to open.
	 * @throws IOException     If the connection was initiated, but there was an error
	 *                         setting the socket timeout.
	 */
	public void connect(String hostname) throws IOException {
		connect(hostname, remotePort);
	}

	/**
	 * Opens a dialog connection with the server.
	 *
	 * @param hostname       The host to use when opening a socket connection.
	 * @param port           The port number to use when obtaining a socket.
	 * @throws SocketException If the socket connection fails to open.
	 * @throws IOException     If the connection was initiated, but there was an error
	 *                         setting the socket timeout.
	 */
	public void connect(String hostname, int port) throws IOException {
		connect(InetAddress.getByName(hostname), port);
	}

	/**
	 * @param address        The address of the server to which to connect.
	 * @param port           The port number to use when obtaining a socket.
	 * @throws SocketException If the socket connection fails to open.
	 * @throws IOException     If the connection was initiated, but there was an error
	 *                         setting the socket timeout.
	 */
	public void connect(InetAddress address, int port) throws IOException {
		// Open a new socket and set its timeout.
		socket = socketFactory.createSocket();
		// Buffer sizes are set before connect because a receive buffer change may not take effect
		// on an already connected socket.
		if (receiveBufferSize != -1) {
			socket.setReceiveBufferSize(receiveBufferSize);
		}
		if (sendBufferSize != -1) {
			socket.setSendBufferSize(sendBufferSize);
		}
		// A connectTimeout of 0 waits with no limit; the read timeout set in setupStreams is
		// separate from this one.
		socket.connect(new InetSocketAddress(address, port), connectTimeout);
		setupStreams();
	}

	/**
	 * Disconnects the socket connection.
	 * You should call disconnect if you're finished with the connection.
	 */
	public void disconnect() {
		// Closing the socket also closes its streams, so later closes are harmless; any close
		// failure is ignored and all three fields are reset to null, so calling this twice or
		// before connect does nothing.
		closeQuietly(socket);
		closeQuietly(input);
		closeQuietly(output);

		socket = null;
		input = null;
		output = null;
	}

	/**
	 * Sets the default socket timeout in milliseconds.
	 * This timeout is set on the underlying socket connection
	 *
	 * @param timeout The timeout in milliseconds to use for the socket
	 *                connection.
	 */
	public void setDefaultTimeout(int timeout) {
		// Takes effect only on the next connect, because setupStreams reads this field.
		this.timeout = timeout;
	}
}
