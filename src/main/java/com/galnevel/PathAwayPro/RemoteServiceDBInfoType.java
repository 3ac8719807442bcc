package com.galnevel.PathAwayPro;

/**
 * One row of RemoteDB's remoteservices table: a location-sharing service with its send and
 * retrieve transport, format, address and account.
 */
public class RemoteServiceDBInfoType {
	public int id;
	public int type;
	public String name;
	public String desc;
	public String iconID;
	public int version;
	public String creationDate;

	public String sendtype;
	public String sendformat;
	public String sendaddress;
	public String sendextracommands;
	public String sendAccountName;
	public String sendPassword;

	public String retrievetype;
	public String retrieveformat;
	public String retrieveaddress;
	public String retrieveextracommands;
	public String retrieveAccountType;
	public String retrieveAccountName;
	public String retrievePassword;
	public int retrieveAll;
	public int state;
}
