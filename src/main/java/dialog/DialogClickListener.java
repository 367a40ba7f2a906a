package dialog;

import android.content.DialogInterface;
import android.content.Intent;

import com.dortadex.nsr.Activities.HomeActivity;
import com.dortadex.nsr.Activities.MainActivity;

import app.offlinemap.DeviceUtils;

/**
 * The Yes (0) and No (1) buttons of MainActivity's location dialog. Yes asks for location with
 * request code 1, which MainActivity.onRequestPermissionsResult follows to HomeActivity. No
 * continues without it, as a denied request does.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int which;

    public DialogClickListener(MainActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        if (which == 0) {
            DeviceUtils.requestLocationPermission(activity);
        } else {
            activity.startActivity(new Intent(activity, HomeActivity.class));
            activity.finish();
        }
    }
}
