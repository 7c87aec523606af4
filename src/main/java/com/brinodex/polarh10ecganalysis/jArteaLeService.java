/*
 * Android service that runs a Bluetooth LE GATT link to an ECG device and reports it to a
 * MonitorService. The GATT callback drives a fixed chain: once connected it stores the link and
 * requests a larger MTU; onMtuChanged starts service discovery; onServicesDiscovered turns on
 * notifications and writes the configuration descriptor; onDescriptorWrite marks the link ready
 * and either sends a reconnect command or asks the monitor for setup. Incoming notifications and
 * reads are passed as byte arrays to the bound monitor. Connection, machine and operation state
 * live in the shared appStatus, which callbacks, helpers and the runnable tasks all read and
 * write, and status changes go out as EventBus events.
 */
package com.brinodex.polarh10ecganalysis;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class jArteaLeService extends Service{

	/**
	 * Set once the monitor binding completes; handleGattData only uses it while monitorBound is
	 * true.
	 */
	MonitorService monitorService;
	
	public String deviceName = "ECG_DEVICE";
	/**
	 * Null until the connected callback stores the device's address; requestMtu and MtuRequestTask
	 * return early while it is null.
	 */
	private String deviceAddress=null;
	int headerSize=42;
	int bufferSize=256;
	/**
	 * On connect the request is maxMtu+3 = 71, so if granted onMtuChanged yields a payload of 71-3
	 * = 68 bytes.
	 */
	int maxMtu = 68;
	/**
	 * 0 before any connection, 20 once connected (the payload of the default 23-byte MTU), then
	 * mtu-3 after onMtuChanged; autoReconnect sends nothing while it is 0.
	 */
	int mtuPayload=0;
	
	public AppStatus appStatus = new AppStatus();
	
	private BluetoothAdapter bluetoothAdapter;
	private Handler handler;
	
	private final IBinder binder = new LocalBinder();
	
	/**
	 * Binder returned to clients of this service.
	 */
	public class LocalBinder extends Binder {
    }
	
	/**
	 * Holds the result of bindService; unbindMonitorService only calls unbindService while it is
	 * true.
	 */
	boolean serviceBound = false;
	private BluetoothGatt bluetoothGatt;
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.v("jArteaLeDevice",".onConnectionStateChange Status:" + status +"; newState:"+newState);
			// The status is only logged; the switch below acts on newState whether or not the
			// change succeeded.
			if(status==BluetoothGatt.GATT_SUCCESS)
					Log.v("jArteaLeDevice",".onConnectionStateChange: GATT_SUCCESS");
			else{
				Log.v("jArteaLeDevice",".onConnectionStateChange:  NOT GATT_SUCCESS--------------------------");
			}	
			//0=DISCONNECTED, 1= CONNECTING, 2 =CONNECTED, 3=DISCONNECTING
			switch(newState){
					case BluetoothProfile.STATE_CONNECTING: 
						appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_CONNECTING);
						appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
						Log.v("jArteaLeDevice", "BluetoothProfile.STATE_CONNECTING");
						break;
					case BluetoothProfile.STATE_CONNECTED: 
						appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_CONNECTED);
						appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
						// Provisional payload size until the MTU exchange reports back.
						mtuPayload=20;
						// The link's own GATT and address, which requestMtu and the later steps use.
						bluetoothGatt = gatt;
						deviceAddress = gatt.getDevice().getAddress();
						// Service discovery is not started here but from onMtuChanged, so it only
						// begins once the MTU exchange has called back.
						requestMtu(maxMtu+3);
						break;
					case BluetoothProfile.STATE_DISCONNECTED: 
						appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_DISCONNECTED);
						appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
						Log.v("jArteaLeDevice", "BluetoothProfile.STATE_DISCONNECTED");
						break;
					case BluetoothProfile.STATE_DISCONNECTING: 
						appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_DISCONNECTING);
						appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
						Log.v("jArteaLeDevice", "BluetoothProfile.STATE_DISCONNECTING");
						break;
					// Unknown states only log, yet the status below is still posted.
					default: 
						Log.v("jArteaLeDevice","STATE_OTHER");
						break;
			}
			sendStatusToMonitor();
			super.onConnectionStateChange(gatt, status, newState);
		}
		//onServicesDiscovered is called after BluetoothGatt.discoverServices() is called.
		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On a failed discovery nothing changes and notifications are not enabled.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.v("jArteaLeDevice","Services Discovered");
				appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_SERVICES_DISCOVERED);
				appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;				
				sendStatusToMonitor();
				
				//enable notifications of the device
				enableNotifications();
			}
		}
		
		// Returns false with no address or GATT, or when the call throws; otherwise it returns
		// whether the platform accepted the request.
		public boolean requestMtu(int  mtu){
			boolean result=false;
  		  	if(deviceAddress==null)	return false;
  		  	if(bluetoothGatt == null) return false;
	  		  try{
		  			 	result = bluetoothGatt.requestMtu(mtu);
		  		   Log.v("jArteaLeDevice", "requestMtu: "+result);
	  		  }catch (Exception e) {e.printStackTrace();}	  
  		  	return result; 
		}	
		
		//write descriptor called
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Acts only for the configuration descriptor written with the notification value; the
			// write status is logged but not checked.
			if(descriptor !=null)
			  if((descriptor.getValue()).equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)){
				if(descriptor.getUuid().equals(UUID.fromString(RaytacMDBTGattAttributes.cccdUuid))){
					Log.v("jArteaLeDevice","onDescriptorWrite Notification, status:" + status);
					// While capturing, the link is marked ready and the reconnect command is sent
					// without telling the monitor; otherwise ready is posted along with the device
					// setup command.
					if (appStatus.machineState == AppStatus.MachineState.CAPTURING_DATA){
						appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_READY);
						autoReconnect();
						Log.v("jArteaLeDevice","onDescriptorWrite Autoreconnect");
					}
					else{
					appStatus.setConnectionState(AppStatus.ECGDeviceConnectionState.STATE_READY);
					appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;					
					sendStatusToMonitor();
					sendCommandToMonitor("com.brinodex.polarh10ecganalysis.ECG_DEVICE_SETUP");
				}
				}
			  }
			// Clears the pending operation for every descriptor write, including ones that matched
			// none of the checks above.
			appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
		}
		//call for status: 0 if successful
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
			Log.i("jArteaLeDevice", "onDescriptorRead");
		}
		//call for status: 0 if successful
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
			Log.i("jArteaLeDevice", "onReadRemoteRssi Rssi:"+rssi+" status:"+status);
		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Every notification is forwarded, whatever the characteristic.
			appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
			handleGattData("com.brinodex.bluetoothlib.BluetoothLeService.ACTION_GATT_DATA_AVAILABLE", characteristic);
		}


		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
			// Read results are forwarded only when the read succeeded.
			if (status == BluetoothGatt.GATT_SUCCESS) 
				handleGattData("com.brinodex.bluetoothlib.BluetoothLeService.ACTION_GATT_DATA_AVAILABLE", characteristic);
				
		}
		
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status){
			super.onMtuChanged(gatt, mtu, status);
			// Computed whatever the status: a reported 71 gives 68, a reported 23 gives 20;
			// discovery then starts even after a failed exchange.
			mtuPayload = mtu-3;
			if(status == BluetoothGatt.GATT_SUCCESS)
				Log.v("jArteaLeDevice","onMtuChanged success");
			else Log.v("jArteaLeDevice","onMtuChanged unsuccessful");
			Log.v("jArteaLeDevice","MTU set to:"+mtu);
					
			discoverServices();
		}
		
		
	};
	
	// accessors used by the runnable tasks of this package
	static String getDeviceAddress(jArteaLeService service){
		return service.deviceAddress;
	}
	
	static BluetoothGatt getBluetoothGatt(jArteaLeService service){
		return service.bluetoothGatt;
	}
	
	/**
	 * Gives the tasks a way to post status, since sendStatusToMonitor is private.
	 */
	static void dispatchStatus(jArteaLeService service){
		service.sendStatusToMonitor();
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // Null on hardware without Bluetooth, in which case setCharacteristicNotification reports
	    // failure.
	    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    // As PolarLeService does: flags 0 binds only a MonitorService that is already running.
	    serviceBound = bindService(new Intent(this, MonitorService.class), monitorConnection, 0);
	}
	
	/**
	 * Posts a connect request over EventBus; it runs each time the monitor binding is established.
	 */
	public void requestConnect(){
		MessageEventToMonitorService event= new MessageEventToMonitorService("jArteaLeDevice","com.brinodex.polarh10ecganalysis.CONNECT_ECG");
		EventBus.getDefault().post(event);
		Log.v("jArteaLeDevice","EventBus->RequestAppToConnect");
	}
	
	
	/**
	 * Used to monitor events from MonitorService
	 */
	private ServiceConnection monitorConnection = new ServiceConnection() {
	   //once bound
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast requires the monitor to return its own binder type, or a ClassCastException
			// follows.
			MonitorService.MonitorServiceBinder binder = (MonitorService.MonitorServiceBinder)service;
			monitorService = binder.getService();
			monitorBound = true;
			requestConnect();
			Log.v("jArteaLeDevice","onServiceConnected");
		}

		public void onServiceDisconnected(ComponentName className) {
			// Stops data forwarding; the monitorService reference itself is kept.
			monitorBound = false;
			Log.v("jArteaLeDevice","onServiceDisconnected");
		}
	};
	
	
	boolean monitorBound = false;

    /**
     * Enables or disables local notifications for a characteristic.
     *
     * @param serviceUuid
     * @param characteristicUuid
     * @param enabled
     *            If true, enable notification.
     */
    public boolean setCharacteristicNotification(
            String serviceUuid, String characteristicUuid,
            final boolean enabled) {
  	  
       // Gives false without an adapter or GATT, when the service or characteristic is absent, or
       // when the platform refuses; this only changes the local setting, the descriptor write is
       // separate.
       if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("jArteaLeDevice", "BluetoothAdapter not initialized");
            return false;
        }
       
      
        // notifications are set locally.
        final UUID serviceId = UUID.fromString(serviceUuid);
        final UUID charId = UUID.fromString(characteristicUuid);
        BluetoothGattService service = bluetoothGatt.getService(
                serviceId);
        boolean success;
        
        if (service == null) {
            Log.w("jArteaLeDevice", "Custom BLE Service not found");
            success= false;
        }
        else {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(charId);
        // The && keeps a null characteristic from reaching the platform call.
        success=(characteristic!=null)&&bluetoothGatt.setCharacteristicNotification(
                characteristic, enabled);
        }
        if(success)
        	    Log.i("jArteaLeDevice", "setCharacteristicNotification");
        else  	Log.w("jArteaLeDevice", "Failed to write setCharacteristicNotification");
      
        return success;     
    }
    
    //enabled true, enable notifications
    public boolean enableConfigDescriptor(
            String serviceUuid, String charUuid, String descUuid, final boolean notificationEnabled) {  
  	  boolean success= false;
  	  try{
       if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w("jArteaLeDevice", "BluetoothAdapter not initialized");
        }
       // Refuses to start while another operation is marked pending.
       if(appStatus.operationState!=AppStatus.OperationState.STATE_NO_OPERATION){
    	   Log.w("jArteaLeDevice", "Pending operation");
    	   return false;
       }
       
        final UUID serviceId = UUID.fromString(serviceUuid);
        final UUID charId = UUID.fromString(charUuid);
        BluetoothGattService service = bluetoothGatt.getService(
                serviceId);
        
        if(service!=null){
        	BluetoothGattCharacteristic characteristic = service.getCharacteristic(charId);
        	if(characteristic!=null){
			BluetoothGattDescriptor descriptor =
			    characteristic.getDescriptor(UUID.fromString(descUuid));
			
			if(descriptor!=null){
				appStatus.operationState=AppStatus.OperationState.STATE_PENDING_OPERATION;
				// true writes the notification value; false writes the indication value rather
				// than a disable value.
				if(notificationEnabled){
		        	  descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		        	}
		          else{
		        	 descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
		        	 }
				 bluetoothGatt.writeDescriptor(descriptor);
				 // Success means the descriptor was found and the write issued, whatever
				 // writeDescriptor returned.
				 success = true;
				 // Cleared straight after issuing the write, so operationState is back to no
				 // operation when this method returns.
				 appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
			}
        	}
        }
        if(success)
        	    Log.i("jArteaLeDevice", "enableConfigDescriptor");
        else 	Log.w("jArteaLeDevice", "Failed enableConfigDescriptor");
        
  	  }catch (Exception e) {
          e.printStackTrace();
      }
        return success;   
    }
    
    /**
     * Sends value to a characteristic; it returns false while an operation is pending or the
     * service is missing, otherwise the platform's accept result, and any exception is logged and
     * gives false.
     */
    public boolean writeCharacteristic(
            String serviceUuid, String characteristicUuid, byte[] value) {
  	  boolean success=false;
  	  try{
       if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.v("jArteaLeDevice", "BluetoothAdapter not initialized");
        }
       if(appStatus.operationState!=AppStatus.OperationState.STATE_NO_OPERATION){
    	   Log.v("jArteaLeDevice", "Pending operation");
    	   return false;
       }
        final UUID serviceId = UUID.fromString(serviceUuid);
        final UUID charId = UUID.fromString(characteristicUuid);
        BluetoothGattService service = bluetoothGatt.getService(
                serviceId);
	        if (service == null) {
	            Log.v("jArteaLeDevice", "**ERROR: writeCharacteristic:Custom BLE Service not found");
	            return false;
	        }
        
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                charId);
        
        	characteristic.setValue(value);
			if(bluetoothGatt.writeCharacteristic(characteristic))
				 success=true;
			else {
				Log.v("jArteaLeDevice", "Failed writeCharacteristic");
	        	    		
			}
			// Reset after every write attempt that got this far, accepted or not.
			appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
	    
       
  	  }catch (Exception e) {Log.v("jArteaLeDevice",e.toString());
          }
        return success; 
    }
	 
	 /**
	     * Starts service discovery on the connected GATT server.
	     *
	     * @return true if discovery was started.
	     */
	    public boolean discoverServices() {
	    	// Returns true whenever a GATT exists, without looking at what discoverServices
	    	// returned.
	    	boolean value=false;
	    	if (bluetoothGatt != null) {
		 	    // If we have a bluetoothGatt object, let's try to start service discovery:
	    		Log.v("jArteaLeDevice", "Attempting to start service discovery:");
		 	    
			     bluetoothGatt.discoverServices();
			     value = true;
	    	}
	    	else {
	    			Log.w("jArteaLeDevice", "Can't discoverServices: BluetoothAdapter not initialized");
	    			value = false;
	   		}	
	    	return value;
	    }
	    
	    /**
	     * Sends the reconnect command to the device once the MTU payload size is known.
	     */
	    public void autoReconnect() {
			// Builds a FrameData sized from mtuPayload, sets its first two bytes to 0x01 and
			// writes it; the buffer must hold at least two bytes.
			if(mtuPayload>0){
			 FrameData frame = new FrameData(mtuPayload);
			 byte[] buffer= frame.rawBytes;
			  buffer[0]= 0x01;
			  buffer[1]= 0x01;
			 writeCommand(buffer);
			}
		}
	    
	    public void writeCommand(byte[] value){
	    	// Targets the rx characteristic; the write result is dropped.
	    	writeCharacteristic(RaytacMDBTGattAttributes.serviceUuid, RaytacMDBTGattAttributes.rxCharUuid, value);
	    	}
	    
	    
	    /**
 	 * Forwards the value of a characteristic to the monitor service when data is available.
 	 *
 	 * @param action the action of the software
 	 * @param characteristic  The characteristic with the data.
 	 */
 private void handleGattData(String action, BluetoothGattCharacteristic characteristic) {
			// Forwards only for the data-available action, only a non-null, non-empty value, and
			// only while the monitor is bound.
			byte [] payloadData;

  	if(action.equals("com.brinodex.bluetoothlib.BluetoothLeService.ACTION_GATT_DATA_AVAILABLE") == true) {
  		payloadData = characteristic.getValue();
  		if (payloadData==null) return;	
  		
  		if(payloadData.length>0){
  				if (monitorBound)
  					monitorService.handleDeviceData(payloadData);
  		}
  	}
  }
    
    /**
	     * Sends a copy of the device status to the monitor service.
	     */
    private void sendStatusToMonitor(){
    		
    		// Copies connection and machine state into the event's status and always reports no
    		// pending operation.
    		MessageEventToMonitorService event= new MessageEventToMonitorService("jArteaLeDevice","com.brinodex.polarh10ecganalysis.UPDATE_DEVICE_STATUS");
    		//send the copy.
    		event.appStatus.connectionState=this.appStatus.connectionState;
    		event.appStatus.machineState=this.appStatus.machineState;
    		event.appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
    		
    		EventBus.getDefault().post(event);
    		Log.v("jArteaLeDevice","EventBus->SendBLEStatusToMonitorService");
    	
    	}
  
    private void sendCommandToMonitor(String event){
		
    	// Unlike the status event, only connectionState is copied; machineState is not set here.
    	MessageEventToMonitorService mevent= new MessageEventToMonitorService("jArteaLeDevice",event);
		//send the copy.
		mevent.appStatus.connectionState=this.appStatus.connectionState;
		mevent.appStatus.operationState=AppStatus.OperationState.STATE_NO_OPERATION;
	
		EventBus.getDefault().post(mevent);
		Log.v("jArteaLeDevice","EventBus->SendCommandToMonitorService");
	}
  
  private void unbindMonitorService(){
		
		Log.v("jArteaLeDevice","UbindMonitorService");
		try{
    	// Unbinds only if the bind succeeded; an IllegalArgumentException skips the reset of
    	// serviceBound.
    	if(serviceBound){
	    //--- can throw IllegalArgumentException---- the exception is absorbed as well  
	    unbindService(monitorConnection);		
		}
    	serviceBound = false;
	    }
	    catch(IllegalArgumentException e){
	    	Log.v("jArteaLeDevice","Exception: UbindMonitorService");
	    	e.printStackTrace();
	    }
	    // Cleared in every case, so forwarding stops even when unbinding threw.
	    monitorBound = false;
	}
    
	public boolean enableNotifications(){
		boolean ok = false;
		// Both steps always run, in this order; status is posted only when both report success.
		boolean notificationSet = setCharacteristicNotification(RaytacMDBTGattAttributes.serviceUuid, RaytacMDBTGattAttributes.txCharUuid,true);
		boolean descriptorEnabled = enableConfigDescriptor(RaytacMDBTGattAttributes.serviceUuid, RaytacMDBTGattAttributes.txCharUuid,RaytacMDBTGattAttributes.cccdUuid, true);
		if(notificationSet && descriptorEnabled){
			sendStatusToMonitor();
			ok = true;
		}
		return ok;
	}

     @Override
     public void onDestroy() {
    	super.onDestroy();
    	// Drops any queued callbacks, then releases the monitor binding.
    	if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		handler = null;
    	
    	unbindMonitorService();
        
        stopSelf();

     }
	 
	 @Override
	 public IBinder onBind(Intent intent) {		
			// LocalBinder has no methods, so binding clients get no reference to this service
			// through it.
			return binder;
	 }
   
    @Override
    public boolean onUnbind(Intent intent) {
    	return super.onUnbind(intent);
	}
}
