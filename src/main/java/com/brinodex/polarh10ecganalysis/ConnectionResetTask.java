/*
 * Runnable that collapses the service's transitional or ended connection states into disconnected,
 * then posts the updated status to the monitor.
 */
package com.brinodex.polarh10ecganalysis;

class ConnectionResetTask implements Runnable  {
	jArteaLeService service;

	@Override
	public void run() { 
		AppStatus.ECGDeviceConnectionState anystat=service.appStatus.connectionState;  
		if (anystat==AppStatus.ECGDeviceConnectionState.STATE_CONNECTING ||
				anystat==AppStatus.ECGDeviceConnectionState.STATE_DISCONNECTED ||
				anystat==AppStatus.ECGDeviceConnectionState.STATE_CLOSED ||
				anystat==AppStatus.ECGDeviceConnectionState.STATE_CLOSING ||
				anystat==AppStatus.ECGDeviceConnectionState.STATE_DEAD ||
				anystat==AppStatus.ECGDeviceConnectionState.STATE_NOTIFIED    ){
			// Written to the field directly, not through setConnectionState; ready, data and any
			// other state are left untouched.
			service.appStatus.connectionState = AppStatus.ECGDeviceConnectionState.STATE_DISCONNECTED;
			jArteaLeService.dispatchStatus(service);	
		}
	}	
}
