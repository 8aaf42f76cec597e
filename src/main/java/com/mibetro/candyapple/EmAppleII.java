package com.mibetro.candyapple;

/**
 * Runs the native CPU in 50 ms slices on its own thread and paces them against wall-clock time.
 */
public class EmAppleII implements Runnable
{

// The thread for the refresh
  private Thread thread0;
  /**
   * Starts paused. The worker thread is only created when setPaused(false, ...) is called.
   */
  private volatile boolean isPaused0 = true;

// Emulator frame buffer
  public int[]imageBuffer;

  private int cpuSpeed;
  private int refreshRate = 0;

  private int jniKey0 = 0;
  private int tempKey0 = 0;
  private int jniKeyBuffer0 = 0;
  public int runFullThrottle = 0;
  private int wasFullThrottle = 0;
  private boolean doSound = true;

// Used for speed regulation
  private long delayVal;
  private long cycle0Time;
  public long refreshDelayPerSecond;
  private long refreshDelayCumulative;
  private long refreshCycle;

// jni to load the candyapple shared library
  static
  {
    System.loadLibrary ("candyapple-main");
  }

  public EmAppleII ()
  {
    setCpuSpeed (1000);
  }

  public void setPaused (boolean value, int[] arrayo)
  {
    imageBuffer = arrayo;
    if (this.isPaused0 != value)
    {
      this.isPaused0 = value;
      if (this.isPaused0)
      {
// Stop the thread
        try
        {
          // Waits at most one second for run() to see the flag and leave its loop.
          this.thread0.join (1000);
        }
        catch (InterruptedException e)
        {
        }
      }
      else
      {
// Start the thread
        this.thread0 = new Thread (this);
        this.thread0.start ();
      }
    }
  }

  public boolean getPaused ()
  {
    return this.isPaused0;
  }

  public synchronized void setKeyPress (int key)
  {
    // Two-slot key queue: the first key goes straight out and a second waits in the buffer. A
    // third key before the next slice overwrites the buffered one.
    if (jniKey0 == 0)
    {
      jniKey0 = key;
    }
    else
    {
      jniKeyBuffer0 = key;
    }
  }

  public void setCpuSpeed (int value)
  {
    if (value >= 0)
    {
      cpuSpeed = value;
      // 20 slices of 50 ms form one pacing window of about one second.
      refreshRate = 20; // at 50ms per refresh, run for about 1 second intervals
    }
  }

  public int getCpuSpeed ()
  {
    return cpuSpeed;
  }

  public int getRefreshRate ()
  {
    return refreshRate;
  }

  public void run ()
  {
      try
      {
        while (!this.isPaused0)
        {
// gather the current cycle time
          long refreshStart = System.currentTimeMillis ();
          // Taken under the same lock as setKeyPress, so a key pressed meanwhile is not lost.
          synchronized (this)
          {
            tempKey0 = jniKey0;
            jniKey0 = 0;
// if there is a second key in the buffer
            if (jniKeyBuffer0 > 0)
            {
// queue it to be sent to the emulator on the next run
              jniKey0 = jniKeyBuffer0;
// zero out the buffer (a trigger that lets the key event know the key can
// be sent to the emulator when it arrives)
              jniKeyBuffer0 = 0;
            }
          }
          wasFullThrottle = runFullThrottle;
          // A result above zero means full throttle. It turns off sleeping and sound for this
          // slice.
          runFullThrottle = jnicpurun (50000, tempKey0, imageBuffer);
          if (CAView.diskBoh == false)
          {
// fool turbo by telling it is not running, prevents the emulator from being
// sped up or have sound matched
            runFullThrottle = 0;
          }

// if the runFullThrottle variable makes a transition, pause or restart
// the audio track and set the boolean for the sound.
          if (wasFullThrottle == 0 && runFullThrottle > 0)
          {
            if (CAView.wantSound)
            {
              CAView.oTrack.pause ();
            }
            doSound = false;
          }

          if (wasFullThrottle > 0 && runFullThrottle == 0)
          {
            if (CAView.wantSound)
            {
              CAView.oTrack.play ();
            }
            doSound = true;
          }
          // A new buffer is handed over only after the consumer clears soundFlag. Otherwise the
          // native buffer is drained so it does not build up.
          if (doSound && CAView.wantSound && CAView.soundFlag == false)
          {
            CAView.soundBytes = jniGrabSoundBuf (CAView.soundBuffer);
            CAView.soundFlag = true;
          }
          else
          {
// so just dump the sound but don't do anything with it
            jniDumpSoundBuf ();
          }
// sleep for the calculated time to reach the 50ms per refresh
          long refreshDelay = System.currentTimeMillis () - refreshStart;
          refreshDelayCumulative += refreshDelay;
          refreshCycle++;
          // Target time is refreshCycle*50 ms after cycle0Time. At slice 4 with 230 ms elapsed, it
          // sleeps 30 ms. While cycle0Time is still 0, the result is negative and nothing sleeps
          // until the first reset.
          delayVal = (refreshCycle * 50) - (System.currentTimeMillis () - cycle0Time);

          if (delayVal > 0 && runFullThrottle <= 0)
          {
            Thread.sleep (delayVal);
          }

// zero out all counters and restart when the refresh counter has been met
          if (refreshCycle >= refreshRate)
          {
            refreshDelayPerSecond = refreshDelayCumulative;
            refreshCycle = 0;
            refreshDelayCumulative = 0;
            cycle0Time = System.currentTimeMillis ();
          }

        }
      }
      catch (InterruptedException e)
      {
      }
    }

// jni methods
        public native void jniDumpSoundBuf ();
        public native int jniGrabSoundBuf (byte[] soundBuffer);
        public native int jnicpurun (int cycles, int key, int[]imgBuf0);
}
