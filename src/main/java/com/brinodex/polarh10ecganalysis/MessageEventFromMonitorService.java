/*
 * Holds one event's data in public fields; reset, also run by the constructor, restores empty
 * strings, a new AppStatus, a zeroed ten-slot heart rate array and an empty JSON payload, but
 * leaves bioSignal as it is.
 */
package com.brinodex.polarh10ecganalysis;

import com.zalletia.BioSignal;

import org.json.JSONObject;

public class MessageEventFromMonitorService  {

     public String           sender;
     public String           action;
     public String           sessionId;
     public String           filePath;
     public String           label;
     public BioSignal        bioSignal;
     public AppStatus        appStatus;

	 public int              sampleCount;

     public int[]            heartRateValues;

     public JSONObject       payload;


	public MessageEventFromMonitorService()
	{
		reset();
	}

	public void reset()
	{
        sender         = "";
        action         = "";
        sessionId      = "";
        filePath       = "";
        label          = "";

        appStatus      =  new AppStatus();

        sampleCount    = 0;
        heartRateValues = new int[10];
        payload         = new JSONObject();

	}
}
