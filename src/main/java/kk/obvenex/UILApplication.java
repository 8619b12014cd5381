/*
 * Application that keeps a static reference to itself for code without a Context. getAppContext
 * throws a NullPointerException if it is called before onCreate sets that reference.
 */
package kk.obvenex;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;

import kk.androidutils.StoreUtils;

public class UILApplication extends Application {
	  private static UILApplication instance;

	  public static UILApplication getInstance() {
	    return instance;
	  }

	  public static Context getAppContext() {
	    return instance.getApplicationContext();
	  }

	  @Override
	  public void onCreate() {
	    super.onCreate();
        StoreUtils.initStoreName(0);
	    instance = this;
        try {
            // Loads AsyncTask on the main thread at start-up; a failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        // Replaces the VM policy with one that detects nothing.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	  }
}
