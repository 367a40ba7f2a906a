/*
 * UI-thread task that dismisses the shared progress dialog and only logs a failure instead of
 * throwing.
 */
package app.history;

import android.util.Log;

public class DismissProgressRunnable implements Runnable {
    @Override
    public void run() {
        try{
           SettingsFragment.progressDialog.dismiss();
        }catch (Exception e){
            Log.d("abcd", e.getMessage());
        }
    }
}
