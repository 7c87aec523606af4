/*
 * Shows a long Toast by posting it to the given handler, so the toast is made on that handler's
 * thread even when the constructor runs on another.
 */
package com.brinodex.polarh10ecganalysis;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

class MyToast
{
    private String message;
    Handler handler;
    Context context;

    public MyToast(final Context context, Handler handler, String message)
    {
        this.message = message;
        this.handler = handler;
        this.context = context;
        handler.post( new Runnable(){
          @Override
          public void run(){
            Toast.makeText(MyToast.this.context, MyToast.this.message, Toast.LENGTH_LONG).show();
          }
        });
    }
}
