/*
 * Log record of a timestamp, user id, type code and message, all set by the constructor. The TYPE_
 * statics number 18 codes from 1 to 18 without gaps, so the next free code is 19. They are not
 * final and can be reassigned at runtime.
 */
package com.lorlavio.sfa.datadefs;

/**
 * LogEntry
 * Log Entry definition
 */
public class LogEntry {
  /**
   * Held as int, unlike the long timestamp in LoginUser.
   */
  public int timestamp;
  public int userId;  
  public int type;
  public String message;

  public LogEntry(int timestamp, int userId, int type, String message) {
    this.timestamp= timestamp;
    this.userId= userId;
    this.type= type;
    this.message= message;
  }
  
  public static int TYPE_ERROR = 1;
  public static int TYPE_NORMAL = 2;
  public static int TYPE_SYNCHRONIZATION = 3;
  public static int TYPE_PLANNED_VISIT = 4;
  public static int TYPE_NEW_SHOP_VISIT = 5;
  public static int TYPE_SEND_DATA = 6;
  public static int TYPE_NOT_PLANNED_VISIT = 7;
  public static int TYPE_VISITS_SENT = 8;
  public static int TYPE_ORDER_SAVED = 9;
  public static int TYPE_ORDER_CANCELED = 10;
  public static int TYPE_VISIT_SAVED = 11;
  public static int TYPE_FETCHING_NEW_APP_VERSION = 12;
  public static int TYPE_SYNC_OK = 13;
  public static int TYPE_CLEAR_DATABASE = 14;
  public static int TYPE_CREATE_DOCUMENT = 15;
  public static int TYPE_LOC_PRIORITY_VISIT = 16;
  public static int TYPE_SENDING_WHILE_NOT_VALIDATED = 17;
  public static int TYPE_NOT_SEND_VISITS_EXIST = 18;
}
