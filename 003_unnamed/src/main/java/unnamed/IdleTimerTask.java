/*
 * Timer task that runs only while the shared static pending flag is set and a target was given: it
 * marks the poll expired in the settings, calls poll() on the target as a PollSource and clears
 * the flag, so later runs do nothing until setPending(true) is called again.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.util.TimerTask;

public final class IdleTimerTask extends TimerTask
{
	private static boolean pending = false;
	private Object target = null;

	public IdleTimerTask(final Object o)
	{
		this.target = null;
		this.target = o;
	}

	public final void run()
	{
		if (((this.target != null) && (pending)))
		{
			MIDApp.settings.setPollExpired(true);
			((PollSource)this.target).poll();
			setPending(false);
		}
	}

	public static final void setPending(final boolean pending)
	{
		IdleTimerTask.pending = pending;
	}
}
