/*
 * Turns accelerometer readings into shake events. Each reading is used at most every 100 ms: the
 * change in the summed x, y and z values since the last used reading, divided by the elapsed
 * milliseconds and scaled by 10000, is the speed. Five fast readings with gaps of at most 500 ms
 * between them fire onShake, provided the last shake was more than 500 ms ago. resume() registers
 * for accelerometer events and pause() unregisters and drops the sensor manager.
 */
package com.zalvaren.cityguide.ui.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeListener implements SensorEventListener
{
  private static final int FORCE_THRESHOLD = 500;
  private static final int TIME_THRESHOLD = 100;
  private static final int SHAKE_TIMEOUT = 500;
  private static final int SHAKE_DURATION = 500;
  private static final int SHAKE_COUNT = 5;
  
  private SensorManager sensorMgr;
  /**
   * Starting at -1, the first used reading is measured against a summed value of -3.
   */
  private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
  private long mLastTime, mLastForce;
  private long mLastShake;
  private int mShakeCount = 0;
  private OnShakeEventListener listener;
  private Context ctx;
  
  public ShakeListener(Context context)
  { 
    this.ctx = context;  
	sensorMgr = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
  } 

  /**
   * A null listener throws, and any listener set earlier stays in place.
   */
  public void setOnShakeListener(OnShakeEventListener listener)
  {
    if(listener != null)
      this.listener = listener;
    else 
    	throw new ClassCastException("Not a valid listener");
  }


  @Override
  public void onSensorChanged(SensorEvent event)
  {
    long now = System.currentTimeMillis();

    float[] values = event.values;

    //check if there was a shake recently, and reset remaining acceleration
    if ( (now-mLastForce) > SHAKE_TIMEOUT)
      mShakeCount = 0;
    
    //check speed
    if ((now-mLastTime) > TIME_THRESHOLD) 
    {
      long diff = now-mLastTime;
      
      // Example: a summed value of 16 after 5 over 200 ms gives |11/200|*10000 = 550, which is
      // above 500 and counts; a summed value of 15 gives exactly 500 and does not.
      float force = values[0] + values[1] + values[2] - mLastX - mLastY-mLastZ;
      float speed = Math.abs((force) / diff) * 10000;

      if (speed > FORCE_THRESHOLD) 
      {
        // The counter goes up before it is checked and is cleared when a shake fires, so every
        // shake needs five fresh fast readings.
        if (++mShakeCount >= SHAKE_COUNT 
            && now-mLastShake > SHAKE_DURATION) 
        {
              mLastShake = now;
              mShakeCount = 0;
              if (listener!=null)
                listener.onShake();
        }
        // Each fast reading keeps the streak alive. A gap of more than 500 ms resets the count at
        // the start of the next event.
        mLastForce = now;
      }

      // Readings that arrive within 100 ms of the last used one are skipped and never update these
      // values.
      mLastTime = now;
      mLastX = values[0];
      mLastY = values[1];
      mLastZ = values[2];
    }
  }


	public interface OnShakeEventListener
	{
	    public void onShake();
	}


  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
      
  }


  public void resume()
  {
	  //re-acquired here because pause() clears it
	  sensorMgr = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
	  if (sensorMgr == null)
	    throw new UnsupportedOperationException("Sensors not supported");

      boolean supported = sensorMgr.registerListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    
	  // If registration fails, the listener is removed again.
	  if (!supported) 
	  {
		  sensorMgr.unregisterListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	  }
  }

  public void pause() 
  {
    if (sensorMgr != null) 
    {
      sensorMgr.unregisterListener(this, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
      // resume() fetches the manager again after this.
      sensorMgr = null;
    }
  }
}
