/*
 * Wraps an ArteaMain engine and the cloud services that exchange ECG data. It builds the cloud
 * endpoint, uploads an annotated recording with serialized parameters, fetches session parameters,
 * and turns the server reply into a SessionResult. handleResponse is the single place where
 * replies are classified, and uploadFiles always ends there, so sessionResult is replaced after
 * every upload attempt. Local loading, export and deletion pass straight to ArteaMain.
 */
package com.brinodex.polarh10ecganalysis;

import android.util.Log;

import com.zalletia.ArteaMain;
import com.zalletia.BioSignal;
import com.zalletia.ECGAnnotations;
import com.zalletia.RestApiResult;
import com.zalletia.SessionParameters;
import com.zalletia.SessionResult;
import com.zalletia.XMLUtils;
import com.zalletia.XSLTTemplate;
import com.brinodex.utils.MyLogApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ArteaClient {
    public static final String TAG = ArteaClient.class.getCanonicalName();
    ArteaMain arteaMain;
    ExecutorService executor = null;
    ExecutorService backgroundExecutor = null;
    public enum MachineState {PROCESS_END,PROCESS_START,STOP}
    /**
     * Set to PROCESS_END by the background upload once it finishes; nothing in this class sets it
     * back to STOP.
     */
    public MachineState machineState = MachineState.STOP;
    MyLogApp logger;
    private SessionParameters sessionParameters;
    XMLUtils<SessionParameters> parametersXml = null;
    XMLUtils<SessionResult> resultXml = null;
    XMLUtils<RestApiResult> restApiResultXml = null;
    XMLUtils<ECGAnnotations> annotationsXml;
    XSLTTemplate xsltTemplate = null;
    RestApiResult restApiResult = null;
    public SessionResult sessionResult = null;
    String filePath = "";
    String cloudServerUrl = "";
    boolean uploadEnabled = false;
    /**
     * True only while a background upload task is running.
     */
    boolean processing = false;
    UploadDonwloadToCloudsService uploadService = null;
    UploadDonwloadToCloudsService sessionParametersService = null;
    
    public ArteaClient() {
        logger = new MyLogApp(TAG);
        arteaMain = new ArteaMain();
        uploadService = new UploadDonwloadToCloudsService();
        sessionParametersService = new UploadDonwloadToCloudsService();
        parametersXml = new XMLUtils<>();
        resultXml = new XMLUtils<>();
        xsltTemplate = new XSLTTemplate();
        restApiResultXml = new XMLUtils<>();
    }
    
    private Date parseDate(String dateStr) {
        Date date = null;
        SimpleDateFormat sdf = null;
        try {
            // A 'T' selects the ISO-style pattern, otherwise the day-first pattern with a space is
            // used. A null or unparsable string is caught and yields null.
            if (dateStr.contains("T")) {
                sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            } else {
                sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            }
            date = sdf.parse(dateStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return date;
    }
    
    public void uploadInBackground(final boolean uploadEnabled, final String filePath, final ECGAnnotations annotations, final SessionParameters parameters, final String cloudServerUrl) {
        // Each call creates a new single-thread executor. Calling shutdown right after execute
        // still lets the submitted task finish, and the thread ends once it is done, so each call
        // gets its own thread.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                processing = true;
                uploadFiles(uploadEnabled, filePath, annotations, parameters, cloudServerUrl);
                machineState = MachineState.PROCESS_END;
                processing = false;
            }
        });
        if (executor != null) {
            executor.shutdown();
        }
    }
    
    public void uploadFiles(boolean uploadEnabled, String filePath, ECGAnnotations annotations, SessionParameters parameters, String cloudServerUrl) {
        this.uploadEnabled = uploadEnabled;
        this.filePath = filePath;
        annotationsXml = new XMLUtils<>();
        String annotationsXmlString = annotationsXml.writePlainObject(annotations);
        // The caller's parameters object is changed in place before it is serialized and sent.
        parameters.resultformat = 3;
        String parametersXmlString = parametersXml.writePlainObject(parameters);
        String cloudResult = "";
        if ((!cloudServerUrl.equals("") && cloudServerUrl.toLowerCase().startsWith("http")) == false) {
            this.cloudServerUrl = "https://" + parameters.pref_general_cloudserver;
        } else {
            this.cloudServerUrl = cloudServerUrl;
        }
        this.cloudServerUrl += "/jarteaws/rest/uploadfiles";
        // The upload runs only when the engine's own parameters, not the ones passed in, hold 0 in
        // pref_ecg_where_compute_signal and uploading is enabled. Otherwise cloudResult stays
        // empty and handleResponse records the unable-to-connect message with success 0.
        if ((arteaMain.parameters.pref_ecg_where_compute_signal == 0 && uploadEnabled) && uploadEnabled) {
            cloudResult = uploadService.uploadAnnotatedFile(this.filePath, annotationsXmlString, parametersXmlString, this.cloudServerUrl);
        }
        
        if (sessionResult != null) {
            sessionResult.success = 0;
        }
        handleResponse(cloudResult);
        if (sessionResult != null && sessionResult.success > 0) {
        }
    }
    
    public SessionParameters requestSessionParameters(SessionParameters parameters, String cloudServerUrl) {
        try {
            if ((!cloudServerUrl.equals("") && cloudServerUrl.toLowerCase().startsWith("http")) == false) {
                this.cloudServerUrl = "https://" + parameters.pref_general_cloudserver;
            } else {
                this.cloudServerUrl = cloudServerUrl;
            }
            this.cloudServerUrl += "/jarteaws/rest/sessionparameters";
            // A null reply is replaced by default SessionParameters. On an exception the
            // previously held value, which may be null, is returned.
            sessionParameters = sessionParametersService.requestSessionParameters(this.cloudServerUrl, parameters);
            if (sessionParameters == null) {
                sessionParameters = new SessionParameters();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionParameters;
    }
    
    
    public BioSignal getBioSignal() {
        return arteaMain.signal;
    }
    
    public SessionParameters getSessionParameters() {
        if (sessionParameters == null) {
            sessionParameters = new SessionParameters();
        }
        return sessionParameters;
    }
    
    public SessionResult getSessionResult() {
        return sessionResult;
    }
    
    public void handleResponse(String cloudResult) {
        restApiResult = null;
        sessionResult = new SessionResult();
        sessionResult.success = 0;
        // These defaults stand when the reply is null or empty, or when it is XML that fails to
        // parse or lacks a required part.
        sessionResult.ResultString = "<jarteaapp><h1>Unable connect to server. Try later by loading file from Historic menu .</h1></jarteaapp>";
        int step = 0;
        // Replies are sorted by prefix. A plain HTML page is kept as-is with success 1, a
        // customhtml doctype is stripped and the rest kept with success 2, and anything else is
        // treated as XML.
        if (cloudResult != null && cloudResult.equals("") == false) {
            try {
                if (cloudResult.startsWith("<!DOCTYPE html>") || cloudResult.startsWith("<html>") )// html page
                {
                    sessionResult.ResultString = cloudResult;
                    sessionResult.success = 1;
                    step = 3;
                } else if (cloudResult.startsWith("<!DOCTYPE customhtml>"))// custom html
                {
                    cloudResult = cloudResult.replaceFirst("<!DOCTYPE customhtml>", "");
                    sessionResult.ResultString = cloudResult;
                    sessionResult.success = 2;
                    step = 2;
                } else //xml structure
                {
                    sessionResult.ResultString = cloudResult;
                    step = 4;
                }
                
                if (step == 4) {
                    restApiResult = restApiResultXml.readPlainObjectXml(cloudResult, RestApiResult.class);
                    // All three parts must be present before any field is replaced. A partial
                    // reply leaves sessionParameters and the XSLT template unchanged, and
                    // ResultString holds the raw XML with success 0.
                    if (restApiResult != null && restApiResult.sessionparameters != null
                            && restApiResult.sessionresult != null && restApiResult.xsltemplate != null) {
                        sessionParameters = restApiResult.sessionparameters;
                        sessionResult = restApiResult.sessionresult;
                        xsltTemplate = restApiResult.xsltemplate;
                        // The server's parameters and result are wrapped in one root element and
                        // run through the returned XSLT, and the output becomes the ResultString.
                        String result = "<?xml version='1.0' encoding='utf-8'?>";
                        result += "<SessionParametersSessionResult>";
                        result += parametersXml.writePlainObject(sessionParameters);
                        result += resultXml.writePlainObject(sessionResult);
                        result += "</SessionParametersSessionResult>";
                        if (result != null && !result.equals("")) {
                            sessionResult.ResultString = restApiResultXml.applyXslTransform(xsltTemplate.xslt_template, result);
                            sessionResult.success = 1;
                        }
                    }
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                Log.v(TAG, " Exception: OutOfMemoryError\r\n " + ex.toString());
                // After an out-of-memory error the partly filled sessionResult is kept and garbage
                // collection is requested.
                System.gc();
                Runtime.getRuntime().gc();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Reached only for a non-empty reply; a null or empty reply leaves
            // StartDateCaptureDate unset.
            sessionResult.StartDateCaptureDate = parseDate(sessionResult.StartDateCapture);
        }
    }
    
    public boolean deleteSessionFiles(SessionResult sessionResult, String path) {
        return arteaMain.deleteSessionFiles(sessionResult, path);
    }
    
    public void processResult(SessionResult sessionResult, String path) {
        arteaMain.exportSession(sessionResult, path, false);
    }
    
    public long loadFile(String filePath, int processingSource, int signalProcessingSource){
        long filesize = 0;
        // A fresh SessionResult replaces any earlier one. Success is set to 1 and the capture date
        // is taken from the loaded signal only when ArteaMain reports a positive file size.
        sessionResult = new SessionResult();
        filesize = arteaMain.loadFile(filePath, processingSource, signalProcessingSource);
        if(filesize>0) {
            sessionResult.success = 1;
            sessionResult.StartDateCaptureDate = arteaMain.signal.createdDate;
        }
        return  filesize;
    }
    public void applyParameters(SessionParameters sessionParameters){
        arteaMain.setSessionParameters(sessionParameters);
    }
    /**
     * Parameters are applied first, then the age is recomputed, then the zones are set from
     * the user and custom max heart rate values.
     */
    public void applyMonitorParameters(SessionParameters sessionParameters){
        arteaMain.setSessionParameters(sessionParameters);
        arteaMain.signal.computeAge();
        arteaMain.signal.setHeartRateZones(sessionParameters.pref_user_MaxHeartRate,sessionParameters.pref_ecg_usr_custommaxhr);
    }
}
