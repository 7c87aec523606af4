/*
 * Holds session settings as public fields with defaults: app and device preferences, user profile
 * values, and measurement limits as Min/Max pairs with alarm flags. It also covers event caps,
 * plot sheet sizes and detection bounds. Nothing in the class reads these values, and clone copies
 * them field by field through Object.clone.
 */
package com.zalletia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties
public class SessionParameters implements Cloneable {
    /**
     * Implementing Cloneable lets Object.clone copy every field instead of throwing
     * CloneNotSupportedException. The copy is shallow, but each field is a primitive or an
     * immutable String, so a copy shares no mutable state with its source.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String appversion = "2.32";
    public int spmode = 0;
    public String appcf = "";
    public boolean issv = false;
    public boolean vins = false;
    public String aid = "";
    public String nonce = "";
    public short AppLogLevel = 0;
    public int intervalGetSessionParameteres = 30;
    /**
     * 60*60*4 is 14400 seconds, four hours.
     */
    public int NumSecondsToAnalizeHolter = 60*60*4;
    public int PauseBetween_NumSecondsToAnalizeHolter = 0;
    public int NumSecondsToAnalizeMonitor = 8;
    public int PauseBetween_NumSecondsToAnalizeMonitor = 0;
    public int NumSecondsToAnalizeSnapShoot = 8;
    public int NumSecondsToPlot = 8;
    public int pref_ecg_device_version=2;
    public String pref_ecg_device_mac = "";
    public String pref_ecg_device_id = "";
    public boolean GenerateImage = true;
    public boolean SaveImageFile = false;
    public int resultformat = 0;
    public boolean whenleadsoff_to_maxvalue = true;
    public double MiliVoltsToPlot = 4d;
    public int pref_ecg_where_compute_signal = 0;
    public String email_send_results = "changeme@changeme.com";
    public String pref_general_cloudserver = "ecg-cloud.example";
    public int monitor = 0;
    public String UserID = "unknown";
    public String pref_user_UUI = "unknown";
    public String pref_general_organisation = "unknown";
    public String pref_user_YearBorndate = "1995";
    public String pref_user_BiologicalSex = "M";
    public int pref_user_RestingHeartRate = 60;
    public int pref_user_MaxHeartRate = 180;
    public boolean pref_ecg_usr_custommaxhr = false;
    public boolean pref_ecg_app_dialog_event_note = true;

    public String SOProvider = "A";
    public String DeviceLanguage = "en";
    /**
     * Each measurement below has a Min/Max pair followed by an AlarmFlag that defaults to 1 or 0;
     * the minimum of each pair is below its maximum.
     */
    public int MinHR = 35;
    public int MaxHR = 200;
    public int HR_AlarmFlag = 1;
    public int MinpNN50 = 0;
    public int MaxpNN50 = 55;
    public int pNN50_AlarmFlag = 1;
    public int MaxHRpNN50 = 75;
    public int MinpNN200 = 0;
    public int MaxpNN200 = 15;
    public int pNN200_AlarmFlag = 1;
    public int MinQRS = 50;
    public int MaxQRS = 114;
    public int QRS_AlarmFlag = 1;
    public int MinQTc = 310;
    public int MaxQTc = 470;
    public int QTc_AlarmFlag = 1;
    public int MinTPositive = 90;
    public int MaxTPositive = 100;
    public int TPositive_AlarmFlag = 1;
    public int MinTNegative = 0;
    public int MaxTNegative = 10;
    public int TNegative_AlarmFlag = 1;
    public int MinJPoint_uV = 0;
    public int MaxJPoint_uV = 500;
    public int JPoint_uV_AlarmFlag = 1;
    public int MinVT_VF_Power = 0;
    public int MaxVT_VF_Power = 90;
    public int VT_VF_Power_AlarmFlag = 1;
    public int MinSystole_Power = 60;
    public int MaxSystole_Power = 2000;
    public int Systole_Power_AlarmFlag = 1;
    public int MinAmplST = 0;
    public int MaxAmplST = 500;
    public int AmplSTAlarmFlag = 0;
    public int MinSlopeST = -20;
    public int MaxSlopeST = 20;
    public int SlopeSTAlarmFlag = 0;
    public int MinStressLevel = 0;
    public int MaxStressLevel = 100;
    public int StressLevelAlarmFlag = 0;
    public int MinCardiacSympatheticIndex = 0;
    public int MaxCardiacSympatheticIndex = 1000;
    public int CardiacSympatheticIndexAlarmFlag = 0;
    public int MaxHRMeanCardiacSympatheticIndex = 999;
    public int MinTWaveHeterogeneity = 0;
    public int MaxTWaveHeterogeneity = 1000;
    public int TWaveHeterogeneityAlarmFlag = 0;
    /**
     * saveEvent and numMaxEvents pair up per metric; only pNN200 saves events by default, each
     * capped at 10.
     */
    public boolean pNN50_saveEvent = false;
    public long pNN50_numMaxEvents = 10L;
    public boolean pNN200_saveEvent = true;
    public long pNN200_numMaxEvents = 10L;
    public boolean TPositive_saveEvent = false;
    public long TPositive_numMaxEvents = 10L;
    public long numMaxEventsComputed = 30L;
    public long numMaxEventsUser = 30L;
    public int MaxUseForPlanReached = 0;
    public int FirstNumSecondsToSkip= 2;
    public int OffsetSecondsplot = 0;
    public int SheetResolution = 2;
    /**
     * Computed once from SheetResolution when the object is created: 2 gives 8, 2400 and 450.
     * Changing SheetResolution later leaves these three unchanged.
     */
    public int SheetPoint = SheetResolution*4;
    public int SheetWidth = SheetResolution*1200;
    public int SheetHeight = SheetResolution*225;
    public boolean PlotCorrel1 = false;
    public boolean PlotCorrel2 = false;
    public boolean PlotPeaks = true;
    public boolean PlotInfo = true;


    public double AdaptativeThresholdHigh = 0.65d;
    public double AdaptativeThresholdLow = 0.45d;
    public float RCorrel_min_ms = 15;
    public float RCorrel_max_ms = 100;
    /**
     * Lower and upper bounds come in pairs: HR 19 to 310, QRS 5 to 400, and R correlation 15 to
     * 100 ms above.
     */
    public float LowestHR = 19;
    public float HighestHR = 310;
    public float LowestQRS = 5;
    public float HighestQRS = 400;
    public float ScaleCorr1 = 256;
    public float ScaleCorr2 = 256;

    /**
     * Lower and upper ends of a power range, 2 and 8.
     */
    public int PowerLowFreq = 2;
    public int PowerHighFreq = 8;

    public String ppi = "";
    public String ptkn = "";
    public int subscriptionlevel = 0;
}
