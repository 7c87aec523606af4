/*
 * A plain data holder: `MonitorService.addSamples` fills one for each captured frame and posts it
 * on EventBus.
 */
package com.brinodex.polarh10ecganalysis;

/**
 * ECG samples of one frame from MonitorService to FragmentECG, with the capture's counters.
 */
public class MessageEventECGDataFromMonitorService {

     public AppStatus        appStatus;
     /**
      * Truncated whole seconds of the summed frame gaps.
      */
     public long             lostSeconds;
     /**
      * Holds only this frame's values, not the whole recording.
      */
     public float[]          samples;
     public int              sampleCount;
     public int              sampleRate;
     public int              chunkFactor;
     public int              batteryLevel;
     public int              heartRate;
     public long             elapsedSeconds;
     public boolean          isAlarm;
     public boolean          isWarning;
     /**
      * Set when the frame carried no samples.
      */
     public boolean          isNoSignal;
     public boolean          showEvents;
     public boolean          isOverflow;
     public long             eventCount;
     /**
      * Time of the last marked event, in milliseconds since the epoch.
      */
     public long             eventTime;
}
