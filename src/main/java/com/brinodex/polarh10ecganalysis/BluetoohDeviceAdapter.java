/*
 * RecyclerView adapter that shows Bluetooth LE scan results as rows of name, signal strength and
 * address, and hands the tapped row's device to a listener. The list is held by reference, so the
 * owner changes it and then notifies the adapter. The context used for label strings is captured
 * when row views are created.
 */
package com.brinodex.polarh10ecganalysis;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class BluetoohDeviceAdapter
        extends RecyclerView.Adapter<BluetoohDeviceAdapter.DeviceViewHolder> {
    
    private List<ScanResult> scanResults;
    private OnItemClickListener listener;
    /**
     * Set in onCreateViewHolder. onBindViewHolder relies on it, which works because RecyclerView
     * creates a holder before binding it.
     */
    private Context context;
    
    public interface OnItemClickListener {
        public void onItemClick(BluetoothDevice bleDevice);
    }
    
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView rssiText;
        TextView addressText;
        
        DeviceViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.nameText);
            addressText = itemView.findViewById(R.id.addressText);
            rssiText = itemView.findViewById(R.id.rssiText);
        }
    }
    
    public BluetoohDeviceAdapter(List<ScanResult> scanResults, OnItemClickListener listener) {
        this.scanResults = scanResults;
        this.listener = listener;
    }
    
    @Override
    @SuppressLint("MissingPermission")
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        final ScanResult myScanResult = scanResults.get(position);
        String strength ="";
        // RSSI bands are: above -50 excellent, above -65 up to -50 good, above -70 up to -65 fair,
        // and -70 or lower bad. For example, -60 passes only the second test and shows the good
        // label.
        if(myScanResult.getRssi()>-50)
            strength =  this.context.getString(R.string.signalexcellent);
        if(myScanResult.getRssi()>-65 && myScanResult.getRssi()<=-50)
            strength =  this.context.getString(R.string.signalgood);
        if(myScanResult.getRssi()>-70 && myScanResult.getRssi()<=-65)
            strength =  this.context.getString(R.string.signalfair);
        if(myScanResult.getRssi()<=-70 )
            strength =   this.context.getString(R.string.signalbad);
        holder.nameText.setText(myScanResult.getDevice().getName());
        holder.rssiText.setText("RSSI: " + myScanResult.getRssi() + "dB"+"   " + strength);
        // The same variable is reused for the address text. On Android 8 and later, a
        // non-connectable result adds a line saying so, because isConnectable() only exists from
        // that level.
        strength = myScanResult.getDevice().getAddress();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!myScanResult.isConnectable())
                strength += "\n" +this.context.getString(R.string.unconnectable);
        }
        holder.addressText.setText(strength);
        // The lambda captures this row's scan result, so a click reports the device bound to the
        // row at that moment.
        holder.itemView.setOnClickListener(view -> onDeviceClick(myScanResult, view));
        
    }
    
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.scanresult_row, parent, false);
        this.context = parent.getContext();
        return new DeviceViewHolder(view);
    }
    
    private void onDeviceClick(ScanResult devInfo, View view) {
        listener.onItemClick(devInfo.getDevice());
    }
    @Override
    public int getItemCount() {
        return scanResults.size();
    }
}
