package com.torvoto.util;

import java.util.Date;

public class DateStream {

  public static final long MILLISECS_A_DAY = 24 * 60 * 60 * 1000L;

  protected Date fromDate;
  protected Date toDate;
  long currentTime;

  public DateStream(Date fromDate, Date toDate) {
    this.fromDate = fromDate;
    this.toDate = toDate;
    // fromDate must not be null, since it is read here.
    currentTime = fromDate.getTime();
  }
  public DateStream(Date fromDate) {
    // Without an end date, nextDate never returns null.
    this(fromDate, null);
  }
  public DateStream() {
    this(new Date());
  }

  /**
   * Returns date starting from {@link #fromDate} to {@link #toDate}.
   * The increment of date is 1 day.
   * When finished, this method returns null.
   */
  public Date nextDate() {
    Date rv = new Date(currentTime);
    currentTime += MILLISECS_A_DAY;
    // toDate is exclusive: from today to today + 10 days yields days 0 to 9, then null on this and
    // every later call.
    if (this.toDate != null && this.toDate.compareTo(rv) <= 0) rv = null;
    return rv;
  }
} // class DateStream
