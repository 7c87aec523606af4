/*
 * Holds the app's current run mode and the states of the ECG device link, the device command
 * sequence, the alarm, the cloud link and any pending operation, each as an enum with a default.
 * Callers read and write the public fields directly. Only the device connection state and the
 * device machine state have setters, and those are synchronized on the instance.
 */
package com.brinodex.polarh10ecganalysis;

public class AppStatus {
    
    
    
    public enum RunMode {
        UNKNOW,
        SNAPSHOT,
        HOLTER,
        MONITOR,
        PLOT,
        LOAD_HISTORIC}
    public enum MachineState {
        NONE,
        ERROR,
        STOP,
        RUN,
        GET_STUDY_PARAMETERS__RUN, GET_SESSION_PARAMETERS_READY,
        SET_SESSION_RESULT__RUN, SET_SESSION_RESULT__READY,
        PROCESSING_ECG_SIGNAL, ANALYZE_SIGNAL__READY, PROCESSING_ECG_SIGNAL_DONE, ANALYZE_SIGNAL_FAIL,
        PREVIOUS_DATA_LOADED, PREVIOUS_DATA_NOT_LOADED,
        CONFIG_DEVICE, CONFIG_DEVICE_END, END_PROCESS,
        TEST, SAVE_SIGNAL_ECG, CAPTURING_DATA}
    public enum OperationState {STATE_NO_OPERATION,STATE_PENDING_OPERATION}
    public enum ECGAlarmEvent {ECG_ALARM_EVENT_TRUE, ECG_ALARM_EVENT_FALSE}
    public enum ECGDeviceMachineState {STATE_STOP, STATE_CMD_START_REQUEST,STATE_CMD_START_ACK, STATE_CMD_STOP_REQUEST,STATE_CMD_STOP_ACK, STATE_CMD_SETUP_REQUEST, STATE_CMD_SETUP_ACK, STATE_CMD_START_RECOVER,STATE_CAPTURING_DATA}
    public enum ECGDeviceConnectionState {STATE_UNKNOW, STATE_CONNECTED,
        STATE_CONNECTING, STATE_RECONNECTING, STATE_DISCONNECTED, STATE_DISCONNECTING, STATE_CLOSING, STATE_CLOSED, STATE_DATA_AVAILABLE, STATE_WAITING_DATA,
        STATE_SERVICES_DISCOVERED, STATE_SERVICES_DISCOVERING, STATE_NOTIFIED, STATE_READY, STATE_DEAD,STATE_FRAME_FAIL}
    public enum CloudConnectionState {STATE_UNKNOW, STATE_CONNECTED,
        STATE_CONNECTING, STATE_DISCONNECTED, STATE_DISCONNECTING, STATE_CLOSING, STATE_CLOSED}
    /**
     * A fresh instance starts in SNAPSHOT mode with no machine state, an unknown device and cloud
     * link, a stopped device, no alarm and no pending operation.
     */
    public RunMode runMode = RunMode.SNAPSHOT;
    public MachineState machineState = MachineState.NONE;
    public ECGDeviceConnectionState connectionState = ECGDeviceConnectionState.STATE_UNKNOW;
    public ECGDeviceMachineState deviceMachineState = ECGDeviceMachineState.STATE_STOP;
    public ECGAlarmEvent alarmEvent = ECGAlarmEvent.ECG_ALARM_EVENT_FALSE;
    public CloudConnectionState cloudConnectionState = CloudConnectionState.STATE_UNKNOW;
    public OperationState operationState = OperationState.STATE_NO_OPERATION;
    
    public AppStatus() {
    }
    /**
     * These setters lock the instance while assigning. Direct writes to the same public fields do
     * not take that lock.
     */
    public synchronized void setConnectionState(ECGDeviceConnectionState state) {
        connectionState = state;
    }
    public synchronized void setDeviceMachineState(ECGDeviceMachineState state) {
        deviceMachineState = state;
    }
}
