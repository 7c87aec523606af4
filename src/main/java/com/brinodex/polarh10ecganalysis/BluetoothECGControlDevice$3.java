package com.brinodex.polarh10ecganalysis;

import android.content.DialogInterface;

/**
 * Exits the whole process on click, whichever button was pressed.
 */
class BluetoothECGControlDevice$3 implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        System.exit(0);
    }
}
