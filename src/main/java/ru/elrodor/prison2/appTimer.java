/*
 * Counts seconds from a starting value on a background Timer thread. Reads and writes lock the
 * same monitor as the tick. After cancel the count stops for good.
 */
package ru.elrodor.prison2;

import java.util.Timer;
import java.util.TimerTask;

public class appTimer
{

	private final static int INTERVAL = 1000;

	private int elapsed = 0;
	private TimerTask timertask;
	private Timer timer;

	//старт таймера
	public appTimer(int elaps)
	{
		elapsed  = elaps;
		timertask = new TimerTask()
		{
			@Override
			public void run()
			{

				synchronized (appTimer.this) {
					elapsed++;
				}
			}

		};
		timer = new Timer();
		// First tick comes one second after construction.
		timer.scheduleAtFixedRate(timertask, INTERVAL, INTERVAL);

	}
	public void cancel(){
		timer.cancel();
	}
	public synchronized void setElapsed(int elapsed){
		this.elapsed = elapsed;
	}
	public synchronized int getElapsed()
	{
		return elapsed;
	}
}
