/*
 * Stores a sync start time, a pause flag, an offset and a limit, with synchronized methods to
 * reset the start time and set the pause flag.
 */
package msc.loctracker.fieldservice.orders;

public class SyncCounter
{
  private long    startTime;
  private boolean paused;
  private int     offset;
  private int     limit;

  public SyncCounter(int limitValue, int offsetValue)
  {
    offset  = offsetValue;
    limit   = limitValue;
    resetStartTime();
  }

  public synchronized void resetStartTime()
  {
    // The start time becomes the negated offset; for example, an offset of 30 gives -30.
    startTime = offset * -1;
  }

  public synchronized void setPaused(boolean value)
  {
    this.paused = value;
  }
}
