/*
 * Carries the outcome of one analysed ECG session as public fields: heart and ST measurements,
 * many with a matching alarm field, user-facing messages and texts, Base64 image strings and four
 * sets of ECG annotations. The constructor gives the user, computed and sample annotation sets
 * fresh ECGAnnotations objects cleared with the current date. The summary set stays null until one
 * of its two setters is called. Fields declared at the end of the class have no initializer, so
 * the constructor is what sets the image strings and ResultString to empty, while the capture date
 * fields remain null.
 */
package com.zalletia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Used with no arguments, the annotation keeps Jackson's defaults and lists no property names to
 * ignore.
 */
@JsonIgnoreProperties
public class SessionResult {
    /**
     * Default version text that each new result starts with.
     */
    public String version = "1.41";
    /**
     * Starts at 0; nothing in this class sets it to anything else.
     */
    public int success = 0;
    public String UserID = new String("unknown");
    public String diagnose = new String("");
    public int alarmFlag = 0;
    public int annotationFlag = 0;
    public String MessageToShow = "";
    public int MessageType = 0;
    public String BannerToShow = "";
    public long TotalSecondsCaptured = 0;
    public String TotalTimeCaptured = new String("");

    public long timestamp = 0;

    public int meanHR = 0;
    public int meanQRS = 0;
    public int meanQTc = 0;
    public int meanTPositive = 0;
    public int meanTNegative = 0;
    public int pNN50 = 0;
    public int meanJPoint_uV = 0;
    public int pNN200 = 0;
    public int meanVT_VF_Power = 0;
    public int meanSystolicPower = 0;
    public int meanHR_Alarm = 0;
    public int meanQRS_Alarm = 0;
    public int meanQTc_Alarm = 0;
    public int meanTPositive_Alarm = 0;
    public int meanTNegative_Alarm = 0;
    public int pNN50_Alarm = 0;
    public int meanJPoint_uV_Alarm = 0;
    public int pNN200_Alarm = 0;
    public int meanVT_VF_Power_Alarm = 0;
    public int meanSystolicPower_Alarm = 0;

    public int MeanAmplST = 0;
    public int MeanAmplSTAlarm = 0;
    public int MeanSlope = 0;
    public int MeanSlopeSTAlarm = 0;
    public int StressLevel = 0;
    public int StressLevelAlarm = 0;
    public int MeanCardiacSympatheticIndex = 0; // Average over session of Cardiac Sympathetic Index
    public int MeanCardiacSympatheticIndexAlarm = 0;
    public int MeanTWaveHeterogeneity = 0;
    public int MeanTWaveHeterogeneityAlarm = 0;
    /**
     * The session indices and levels start at -1 rather than 0, and the constructor sets -1 again.
     */
    public int SessionRecoveryIndex = -1; // Session recovery index
    public int SessionRecoveryLevel = -1; // Session recovery level
    public String SessionRecoveryText = ""; // Session recovery free text
    public int SessionEffortIndex = -1; // Session effort index
    public int SessionEffortIndexLevel = -1; // Session effort level
    public String SessionEffortText = ""; // Session effort free text

    /**
     * These null initializers are replaced in the constructor, so the three sets are non-null
     * after construction unless a setter passes null.
     */
    public ECGAnnotations mUserECGAnnotations = null;
    public ECGAnnotations mComputedECGAnnotations = null;
    public ECGAnnotations mSampleECGAnnotations = null;

    public String IntrodInfo = ""; // Introductory message
    public String ExtendedInfo = ""; // Extended free text message
    public String SummaryInfo = ""; // Summary information
    public String MoreInfo = ""; // More information for the user
    public String UpgradeInfo = "";

    public long TimeComputeResults_ms = 0;

    public int AuxInt1 = -1; // Auxiliary variable 1
    public int AuxInt2 = -1; // Auxiliary variable 2
    public String AuxString1 = ""; // Auxiliary string 1
    public String AuxString2 = ""; // Auxiliary string 2
    public String WarningNearMaxUseForPlan = ""; // Warning (empty if none) when user is near max usages allowed
    public String HRVDialCardiacSympatheticIndexImageBase64 = "";
    public String HRVTimeCardiacSympatheticIndexImageBase64 = "";
    public int AuxInt3 = -1; // Auxiliary variable 3
    public int AuxInt4 = -1; // Auxiliary variable 4
    public int AuxInt5 = -1; // Auxiliary variable 5
    public int AuxInt6 = -1; // Auxiliary variable 6
    public String AuxString3 = ""; // Auxiliary string 3
    public String AuxString4 = ""; // Auxiliary string 4
    public String AuxString5 = ""; // Auxiliary string 5
    public String AuxString6 = ""; // Auxiliary string 6

    /**
     * Counts start at 0, and no code here ties them to the annotation objects.
     */
    public int numAnnotationsComputed = 0;
    public int numAnnotationsUser = 0;
    public String AnnotationsUser = "";

    public int NumHFEpisodes = 0;

    // class constructor
    public SessionResult() {
        // Field initializers run before this body, so most assignments here restore values already
        // set. The ones that change state are the annotation objects and the image strings
        // declared at the end of the class.
        annotationFlag = 0;

        MessageToShow = new String("");
        BannerToShow = new String("");
        MessageType = 0;
        alarmFlag = 0;

        mUserECGAnnotations = new ECGAnnotations();
        // Each set is cleared with its own Date, taken at construction.
        mUserECGAnnotations.clearAnnotations(new Date());

        mComputedECGAnnotations =  new ECGAnnotations();
        mComputedECGAnnotations.clearAnnotations(new Date());

        mSampleECGAnnotations =  new ECGAnnotations();
        mSampleECGAnnotations.clearAnnotations(new Date());

        IntrodInfo = new String("");
        ExtendedInfo = new String("");
        SummaryInfo = new String("");
        MoreInfo = new String("");

        // These fields are declared after the methods without initializers, so without these lines
        // they would be null.
        ImageResultBase64 = new String("");
        HRTimeImageBase64 = new String("");
        QTJPointTimeImageBase64 = new String("");
        AmplSTTimeImageBase64 = new String("");
        AmplSTHRImageBase64 = new String("");
        AmplSTSlopeSTTimeBase64 = new String("");
        SlopeSTHRImageBase64 = new String("");
        AmplSTTimeImageBase64 = new String("");

        RRRRImageBase64 = new String("");
        RRQTcImageBase64 = new String("");
        ResultString = new String("");

        SessionRecoveryIndex = -1;
        SessionRecoveryLevel = -1;
        SessionRecoveryText = new String("");

        SessionEffortIndex = -1;
        SessionEffortIndexLevel = -1;
        SessionEffortText = new String("");

        AuxInt1 = -1; // Auxiliary variable 1
        AuxInt2 = -1; // Auxiliary variable 2
        AuxString1 = ""; // Auxiliary string 1
        AuxString2 = ""; // Auxiliary string 2
        WarningNearMaxUseForPlan = "";
        HRVDialCardiacSympatheticIndexImageBase64 = "";
        HRVTimeCardiacSympatheticIndexImageBase64 = "";
        AuxInt3 = -1; // Auxiliary variable 3
        AuxInt4 = -1; // Auxiliary variable 4
        AuxInt5 = -1; // Auxiliary variable 5
        AuxInt6 = -1; // Auxiliary variable 6
        AuxString3 = ""; // Auxiliary string 3
        AuxString4 = ""; // Auxiliary string 4
        AuxString5 = ""; // Auxiliary string 5
        AuxString6 = ""; // Auxiliary string 6
    }

    // Methods

    public void PutStartDateCaptureDate(Date mDate) {
        // Sets only the Date field; the StartDateCapture string is left untouched.
        StartDateCaptureDate = mDate;
    }

    /**
     * Returns the same field as retrieveSummaryECGAnnotations, which is null until a summary
     * setter runs.
     */
    public ECGAnnotations getmSummaryECGAnnotations() {
        return mSummaryECGAnnotations;
    }

    public ECGAnnotations retrieveComputedECGAnnotations() {
        return mComputedECGAnnotations;
    }

    public ECGAnnotations retrieveSampleECGAnnotations() {
        return mSampleECGAnnotations;
    }

    public Date retrieveStartDateCaptureDate() {
        return StartDateCaptureDate;
    }

    public ECGAnnotations retrieveSummaryECGAnnotations() {
        return mSummaryECGAnnotations;
    }

    public ECGAnnotations retrieveUserECGAnnotations() {
        return mUserECGAnnotations;
    }

    /**
     * Setters replace the whole object built by the constructor; passing null makes the matching
     * retrieve method return null.
     */
    public void setComputedECGAnnotations(ECGAnnotations mComputedAnnotations) {
        this.mComputedECGAnnotations = mComputedAnnotations;
    }

    public void setSamapleECGAnnotations(ECGAnnotations mSampleAnnotations) {
        this.mSampleECGAnnotations = mSampleAnnotations;
    }

    public void setSummaryECGAnnotations(ECGAnnotations mSummaryAnnotations) {
        this.mSummaryECGAnnotations = mSummaryAnnotations;
    }

    public void setUserECGAnnotations(ECGAnnotations mUserAnnotations) {
        this.mUserECGAnnotations = mUserAnnotations;
    }

    /**
     * Same effect as setSummaryECGAnnotations.
     */
    public void setmSummaryECGAnnotations(ECGAnnotations mSummaryECGAnnotations) {
        this.mSummaryECGAnnotations = mSummaryECGAnnotations;
    }

    /**
     * Stays null unless assigned from outside; no method here writes it.
     */
    public String StartDateCapture;
    public Date StartDateCaptureDate;
    public String ImageResultBase64;
    public String HRTimeImageBase64;
    public String QTJPointTimeImageBase64;
    public String AmplSTTimeImageBase64;
    public String AmplSTHRImageBase64;
    public String AmplSTSlopeSTTimeBase64;
    public String SlopeSTHRImageBase64;
    public String RRRRImageBase64;
    public String RRQTcImageBase64;
    public String ResultString;

    /**
     * Starts as null; only the two summary setters change it.
     */
    public ECGAnnotations mSummaryECGAnnotations = null;
}
