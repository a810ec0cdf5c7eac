/*
 * Records the times of start and stop; elapsedMillis needs both to have been called.
 */
package me.sydezo.http;

import java.util.Date;

public class StopWatch {

  private Date startTime;
  private Date endTime;

  public Date start() {
    startTime = new Date();
    return startTime;
  }

  public Date stop() {
    endTime = new Date();
    return endTime;
  }

  public long elapsedMillis() {
    return endTime.getTime() - startTime.getTime();
  }
}
