/*
 * Runnable that marks the service disconnected and posts its status unless the connection state is
 * one of three active ones: data available, ready or waiting for data.
 */
package com.brinodex.polarh10ecganalysis;

class DisconnectCheckTask implements Runnable  {
	jArteaLeService service;

	@Override
	public void run() { 
		AppStatus.ECGDeviceConnectionState anystat=service.appStatus.connectionState;  
		if(anystat!=AppStatus.ECGDeviceConnectionState.STATE_DATA_AVAILABLE &
				anystat!=AppStatus.ECGDeviceConnectionState.STATE_READY &
				anystat!=AppStatus.ECGDeviceConnectionState.STATE_WAITING_DATA){
			service.appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_DISCONNECTED);
			//device disconnect, don't change operation state
			jArteaLeService.dispatchStatus(service);
		}
		
	}	
}
