/*
 * Runnable that asks the service's GATT link for the MTU held in mtu, returning quietly without an
 * address or GATT and printing any exception.
 */
package com.brinodex.polarh10ecganalysis;

class MtuRequestTask implements Runnable{
int mtu;
jArteaLeService service;
 
@Override
public void run() {
	  if(jArteaLeService.getDeviceAddress(service)==null)	return;
	  if(jArteaLeService.getBluetoothGatt(service) == null)	return;
	  try{
			  jArteaLeService.getBluetoothGatt(service).requestMtu(mtu);
	  }
	  catch (Exception e) {e.printStackTrace();}
}
}
