package com.brinodex.polarh10ecganalysis;

public class MessageEventToMonitorService {

     public String           sender;
     public String           action;
     public String           sessionId;
     public AppStatus        appStatus;

	 public int              sampleCount;

     public int[]            heartRateValues;



	public MessageEventToMonitorService()
	{
		reset();
	}

	/**
	 * reset runs first so the other fields get defaults before sender and action are set. Here
	 * heartRateValues starts null, unlike the event sent from the service.
	 */
	public MessageEventToMonitorService(String _sender, String _action)
	{
		reset();
        sender         = _sender;
        action         = _action;
	}

	public void reset()
	{
        sender         = "";
        action         = "";
        sessionId      = "";
        appStatus      =  new AppStatus();

		sampleCount    = 0;
        heartRateValues = null;
	}
}
