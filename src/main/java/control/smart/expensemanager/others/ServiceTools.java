/*
 * Tells whether a given service class is running. It scans ActivityManager.getRunningServices,
 * logs each class name it sees, and stops at the first name equal to the requested class.
 */
package control.smart.expensemanager.others;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

public class ServiceTools {
	
    private static String LOG_TAG = 
            ServiceTools.class.getCanonicalName();
    
	
	public static boolean isServiceRunning(Context context, 
            Class<?> serviceClass) {
        
        // Check if the service is running.
        final ActivityManager manager = 
                (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        
        boolean serviceRunning = false;
        // Integer.MAX_VALUE asks for the whole list; on newer Android versions this call reports
        // only the caller's own services.
        for (ActivityManager.RunningServiceInfo service 
                : manager.getRunningServices(Integer.MAX_VALUE)) {

            Log.d(LOG_TAG, String.format("Service:%s", 
                    service.service.getClassName()));
            
            if (service.service.getClassName().equals(
                    serviceClass.getName())) {
                serviceRunning = true;
                break;
            }
        }
        return serviceRunning;
    }

}
