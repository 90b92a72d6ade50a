/*
 * Asks the client proxy to have Bluetooth turned on and records the answer in two volatile flags
 * that other threads poll. startWaiting() starts a thread that sends the request and waits.
 * onBluetoothEnableResult(), the proxy's callback, marks the answer ready and stores whether
 * enabling succeeded.
 */
package app.bluetooth;

import app.callback.BluetoothEnableListener;
import app.core2.ZenlaroClientProxy;

public class BluetoothEnabler implements BluetoothEnableListener
{
   private static BluetoothEnabler instance;
   private volatile Thread thread;
   private long startTime;
   private volatile boolean ready = false;
   private volatile boolean success = false;

   private BluetoothEnabler()
   {
   }

   public static synchronized BluetoothEnabler getInstance()
   {
      if (instance == null)
      {
         instance = new BluetoothEnabler();
      }
      return instance;
   }

   @Override
   public void onBluetoothEnableResult(boolean result)
   {
      // Any answer, including a refusal, sets ready; success carries the outcome.
      this.ready = true;
      this.success = result;
   }

   /**
    * The flags are reset here before the new thread starts. The thread then polls every 100 ms until
    * onBluetoothEnableResult sets ready, with no timeout.
    */
   public synchronized void startWaiting()
   {
      ready = false;
      success = false;
      this.thread = new Thread()
      {
         @Override
         public void run()
         {
            // The flags are cleared again inside the thread, just before the request is sent, so
            // only the answer to this request can set them.
            ready = false;
            startTime = System.currentTimeMillis();
            success = false;

            ZenlaroClientProxy.getInstance().requestBluetoothEnable(BluetoothEnabler.this);

            while (!isReady())
            {
               try
               {
                  Thread.sleep(100L);
               }
               catch (Exception e)
               {
               }
            }
         }
      };
      this.thread.start();
   }

   public boolean isReady()
   {
      return this.ready;
   }

   public boolean isSuccess()
   {
      return this.success;
   }
}
