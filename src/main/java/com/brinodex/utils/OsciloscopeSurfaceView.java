package com.brinodex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView that draws an oscilloscope-style waveform on a background thread.
 */
public class OsciloscopeSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

  SurfaceHolder holder;
  private String logTag;

  GameThread thread;
  Context context;

  public OsciloscopeSurfaceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    holder = getHolder();
    holder.addCallback(this);
  }

  /**
   * Render loop: each pass locks the surface canvas, draws the latest points and posts the frame,
   * until requestStop is called.
   */
  public class GameThread extends Thread {
    private Bitmap mBmp = null;

    private boolean paused;
    private volatile boolean stopped;
    private Object lock;

    private boolean clearScreen = true;
    private boolean enabled = true;
    private boolean pending = false;
    private int xPos = 0;
    private Paint blackPaint;
    private Paint bluePaint;
    int[] points;
    boolean hasNewData = false;
    private int frameCount = 0;


    SurfaceHolder surfaceHolder;
    Handler handler;
    Context context;
    int startX;
    int startY;
    int endX;
    int endY;

    public GameThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
      this.surfaceHolder = surfaceHolder;
      this.handler = handler;
      this.context = context;
      lock = new Object();
      paused = false;
      stopped = false;
      initBluePaint();
      initBlackPaint();
    }

    private void initBlackPaint(){
        // Create a black Paint to draw the lines
        blackPaint = new Paint();
        blackPaint.setDither(true);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setStrokeJoin(Paint.Join.ROUND);
        blackPaint.setStrokeCap(Paint.Cap.ROUND);
        blackPaint.setStrokeWidth(4);
    }
    private void initBluePaint(){
      // Create a blue Paint to draw the lines
      bluePaint = new Paint();
      bluePaint.setDither(true);
      bluePaint.setColor(Color.BLUE);
      bluePaint.setStyle(Paint.Style.STROKE);
      bluePaint.setStrokeJoin(Paint.Join.ROUND);
      bluePaint.setStrokeCap(Paint.Cap.ROUND);
      bluePaint.setStrokeWidth(4);
    }
    
    /**
     * points holds Y values, one sample per pixel column. hasNewData must be set after points are
     * filled, both while holding this thread's monitor, which each frame holds; it is cleared at
     * the end of each frame, so one batch is drawn once.
     */
    private synchronized void drawWaveform(Canvas canvas) {
      // While clearScreen is true, each new batch wipes the view white before it is drawn, so
      // only the current batch stays visible.
      if (clearScreen && hasNewData) canvas.drawColor(Color.WHITE);

      if(hasNewData) {
        Paint borderPaint = new Paint();
        borderPaint.setColor(Color.RED);
        if (++frameCount > 500) {
          frameCount = 0;
        }
        if(points != null){
          if( points.length >= 4){
            canvas.drawLine(points[0], points[1],points[2], points[3], blackPaint);

          }
        }

      // Samples are clamped into 0..height-1. On a 200 px tall canvas, 250 is drawn at 199 and -5
      // at 0.
      int maxY = canvas.getHeight() - 1;
      int maxX = canvas.getWidth() - 1;
      // Draw the new samples, wrapping to the left edge when the right edge is reached
      if (hasNewData && points != null) {
        for (int i = 0; i < points.length - 1; i++) {
          // X advances one pixel per sample. Once it passes the right edge it is pinned to maxX
          // and xPos restarts at 1, wrapping the trace to the left.
          startX = xPos;
          if (startX > maxX) {
            startX = maxX;
            xPos = 1;
          }
          xPos++;

          startY = points[i];
          if (startY > maxY) {
            startY = maxY;
          }
          if(startY < 0){
            startY = 0;
          }


          endX = xPos;
          if (endX > maxX) {
            endX = maxX;
            xPos = 1;
          }


          endY = points[i + 1];
          if (endY > maxY) {
            endY = maxY;
          }
          if(endY < 0){
            endY = 0;
          }

          canvas.drawLine(startX, startY, endX, endY, blackPaint);

          }
        }
      hasNewData = false;
    }
    }


    @Override
    public void run() {
      Canvas c = null;
      while (!stopped) {
        // Blocks while paused; lock.wait returns on a notify on lock or on an interrupt.
        synchronized (lock) {
          while (paused)
            try {
              lock.wait();
            } catch (InterruptedException ex) {
            }
        }
        try {      
          synchronized (surfaceHolder) {
              // lockCanvas returns null while the surface is not ready; that frame is skipped and
              // the loop tries again.
              c = surfaceHolder.lockCanvas(null);
              if (c != null) {
                drawWaveform(c);
              }
          }
        } finally {
          // do this in a finally so that if an exception is thrown
          // during the above, we don't leave the Surface in an
          // inconsistent state
          if (c != null) {
            surfaceHolder.unlockCanvasAndPost(c);
          }
        }
      }
    }
    
    /**
     * Only sets the flag, which the loop checks before each frame.
     */
    public void requestStop() {
      stopped = true;
    }

  }

  /*
   * Callback invoked when the surface dimensions change.
   */
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

  }

  private void startThread() {

        // A fresh thread is made per surfaceCreated, since a finished Thread cannot be started
        // again. The Handler binds to the calling thread's Looper.
        thread = new GameThread(holder, context, new Handler() {
          @Override
          public void handleMessage(Message m) {

          }
        });
        thread.start();

      }

  private void stopThread() {
        if(thread != null) {
          // interrupt also wakes a thread blocked in lock.wait; join waits for the frame in hand
          // to be posted before the surface goes. Clearing the field makes getThread return null
          // until the next surfaceCreated.
          thread.requestStop();
          thread.interrupt();
          try {
            thread.join();
          } catch (InterruptedException e) {
          }
          thread = null;
        }
      }


      /*
       * Callback invoked when the Surface has been created and is ready to be
       * used.
       */
  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    startThread();
          Log.v(logTag,"surfaceCreated");
        }

      /*
       * Callback invoked when the Surface has been destroyed and must no longer
       * be touched. WARNING: after this method returns, the Surface/Canvas
       * must never be touched again!
       */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
          // we have to tell the thread to shut down, or else
          // it might touch the Surface after we return
          stopThread();

          Log.v(logTag,"surfaceDestroyed");
        }

  @Override
  public void onDraw(Canvas canvas) {
  }

  /**
   * Null before surfaceCreated and after surfaceDestroyed.
   */
  public GameThread getThread() {
    return thread;
  }

}
