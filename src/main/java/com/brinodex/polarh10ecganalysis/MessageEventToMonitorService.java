package com.brinodex.polarh10ecganalysis;

public class MessageEventToMonitorService {

     public String           deviceAddress;
     public String           deviceName;
     public String           sessionId;
     public AppStatus        appStatus;

	 public int              sampleCount;

     public int[]            heartRateValues;



	public MessageEventToMonitorService()
	{
		reset();
	}

	/**
	 * reset runs first so the other fields get defaults before address and name are set. Here
	 * heartRateValues starts null, unlike the event sent from the service.
	 */
	public MessageEventToMonitorService(String _deviceAddress, String _deviceName)
	{
		reset();
        deviceAddress  = _deviceAddress;
        deviceName     = _deviceName;
	}

	public void reset()
	{
        deviceAddress  = "";
        deviceName     = "";
        sessionId      = "";
        appStatus      =  new AppStatus();

		sampleCount    = 0;
        heartRateValues = null;
	}
}
