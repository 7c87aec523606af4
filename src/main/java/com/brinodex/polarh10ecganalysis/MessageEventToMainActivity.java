/*
 * Holds one event's sender, action, session id and AppStatus in public fields; reset, run by the
 * constructor, restores empty strings and a new AppStatus.
 */
package com.brinodex.polarh10ecganalysis;

public class MessageEventToMainActivity {

     public String           sender;
     public String           action;
     public String           sessionId;
     public AppStatus        appStatus;



	public MessageEventToMainActivity()
	{
		reset();
	}

	public void reset()
	{
        sender         = "";
        action         = "";
        sessionId      = "";
        appStatus      =  new AppStatus();
	}
}
