package wan.util.showtime;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.apache.commons.net.time.TimeTCPClient;

/**
 * Reads the time from one TIME server (port 37) and reports it to the handler: what 0 with the
 * Date in obj, or what 1 on any failure.
 */
public class NtpSyncThread extends Thread {
	/** The seven servers tried in turn; a test or a run may point them at this machine. */
	static String[] servers = {
			"time.nist.gov", "time-a-g.nist.gov", "time-b-g.nist.gov", "time-c-g.nist.gov",
			"time-a-wwv.nist.gov", "time-b-wwv.nist.gov", "time-c-wwv.nist.gov"
	};
	Handler handler;
	int delay;
	int index;

	NtpSyncThread(Handler handler, int delay, int index) {
		this.handler = handler;
		this.delay = delay;
		this.index = index;
	}

	/**
	 * Any exception, including an index outside servers, ends as what 1, and the message is sent
	 * in every case.
	 */
	public void run() {
		Message msg = new Message();
		TimeTCPClient client = new TimeTCPClient();
		try {
			// Set before connect so the socket gets it; delay is in milliseconds.
			client.setDefaultTimeout(delay);
			client.connect(servers[index]);
			msg.obj = client.getDate();
			msg.what = 0;
		} catch (Exception e) {
			msg.what = 1;
		} finally {
			try {
				client.disconnect();
			} catch (IOException e) {
			}
		}
		// The message is sent from this thread, and the handler runs it on its own looper.
		handler.sendMessage(msg);
	}
}
