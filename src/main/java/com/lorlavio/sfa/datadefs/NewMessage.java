/*
 * Message record of sender ids and name, subject, content, from and to dates as strings and a
 * target id, all copied unchanged by the single constructor.
 */
package com.lorlavio.sfa.datadefs;

/**
 * NewMessage
 * New Message definition
 */
public class NewMessage {
  public int id_messenger;
  public int id_user;
  public String username;
  public String subject;
  public String content;
  public String dateFrom;
  public String dateTo;
  public int id_messenger_targets;

  public NewMessage(int id_messenger, int id_user, String username, String subject, String content, String dateFrom, String dateTo, int id_messenger_targets) {
	this.id_messenger= id_messenger;
	this.id_user= id_user;
	this.username= username;
	this.subject= subject;
	this.content= content;
	this.dateFrom= dateFrom;
	this.dateTo= dateTo;
	this.id_messenger_targets= id_messenger_targets;
  }
  
}
