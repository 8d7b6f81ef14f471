package com.pelsatec.wepray.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

/**
 * Runs actions that need a runtime permission. Pending actions are kept by request code until the
 * activity forwards the result to handlePermissionResult.
 */
public class PermissionManager {
    private Activity activity;
    private HashMap<Integer, PermissionRequestRunnable> permissionRequestRunnableMap = new HashMap<>();
    private Integer currentRequestId = 0;
    public boolean permissionEnd = false;

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Execute the runnable if the activity has the permission granted otherwise it will asks the user for grant the permission
     *
     * @param permissionAction
     * @param permission
     * @return If the permission is already granted
     */
    public boolean execPermissionAction(PermissionRequestRunnable permissionAction, final String permission) {
        return execPermissionAction(permissionAction, permission, null);
    }


    /**
     * Execute the runnable if the activity has the permission granted otherwise it will asks the user for grant the permission
     *
     * @param permissionAction
     * @param permission
     * @return If the permission is already granted
     */
    public boolean execPermissionAction(final PermissionRequestRunnable permissionAction, final String permission, String explanation) {

        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            permissionAction.run();
            return true;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && !TextUtils.isEmpty(explanation)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(explanation)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Retries without the explanation, so the dialog is not shown
                                // again and the next call requests the permission directly.
                                execPermissionAction(permissionAction, permission);
                            }
                        })
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                int permissionRequestCode = ++currentRequestId;
                permissionRequestRunnableMap.put(permissionRequestCode, permissionAction);
                ActivityCompat.requestPermissions(activity, new String[]{permission}, currentRequestId);
            }
        }
        // False also means the action may still run later, from handlePermissionResult or after
        // the explanation dialog.
        return false;
    }

    /**
     * Unknown codes are ignored. The entry is removed before the action runs, so a repeated result
     * can't run it twice. An empty result, as for a cancelled request, counts as denied.
     */
    public void handlePermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionRequestRunnable permissionRequestRunnable = permissionRequestRunnableMap.get(requestCode);
        if (permissionRequestRunnable != null) {
            permissionRequestRunnableMap.remove(requestCode);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionRequestRunnable.run();
            } else {
                permissionRequestRunnable.permissionDenied();
            }
        }
    }
}
