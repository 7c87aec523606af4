package com.brinodex.polarh10ecganalysis;

/**
 * Heart rate, its zone thresholds and the variability indexes from MonitorService to FragmentECG.
 */
public class MessageEventHRDataFromMonitorService {

     public AppStatus        appStatus;
     public int              bpm;
     public int              thresholdLow;
     public int              thresholdMid;
     public int              thresholdHigh;
     public int              thresholdUpper;
     public int              maxValue;
     public int              pnn50;
     public int              rmssd;
     public boolean          isValid;
}
