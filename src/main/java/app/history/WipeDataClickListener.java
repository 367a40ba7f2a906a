/*
 * Confirm handler that deletes the user's data both remotely and locally. It queues a
 * DeleteUserDataRequest with empty callbacks, then empties the POIHistory table and shows a toast.
 * The local deletion and the toast happen at once without waiting for the server, so they report
 * success whatever the remote call's outcome.
 */
package app.history;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.database.UserDataHelper;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** @noinspection ALL*/
public class WipeDataClickListener implements DialogInterface.OnClickListener{
    public final Context context;
    public final SettingsFragment owner;

    public WipeDataClickListener(SettingsFragment settingsFragment, FragmentActivity context) {
        owner = settingsFragment;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        /* make a remote call to delete the user's data in the remote database*/
        RequestQueue queue = Volley.newRequestQueue(context);
        DeleteUserDataRequest deleteUserDataRequest = new DeleteUserDataRequest(response -> {}, error -> {}, context);
        queue.add(deleteUserDataRequest);

        SQLiteDatabase sqLiteDatabase = new UserDataHelper(context).getWritableDatabase();
        // A null where clause deletes every row of POIHistory, but the table itself remains.
        sqLiteDatabase.delete("POIHistory", null, null);
        sqLiteDatabase.close();
        Toast.makeText(context, "User-Data Wiped!", Toast.LENGTH_LONG).show();
    }
}
