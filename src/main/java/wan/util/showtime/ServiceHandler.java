/*
 * Each message, whatever its content, makes the handler call refreshDisplay on its context cast to
 * ShowTimeService; any exception is dropped.
 */
package wan.util.showtime;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class ServiceHandler extends Handler {
	
	Context service;

	ServiceHandler(Context service)
	{
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg)
	{
		try {
			((ShowTimeService)service).refreshDisplay();
		}
		catch(Exception e) {
		}
	}
	
}
