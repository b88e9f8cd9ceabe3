/*
 * Runs one request picked by an int extra on its launching intent, then reports the outcome
 * through app-local broadcasts and finishes. Dispatch happens in onPostResume: code 1 asks for
 * overlay drawing, codes 2 to 4 ask for camera, contacts or storage permission, and 5 fires a
 * Google Play services resolution PendingIntent taken from the "gms_resolution" extra. Runtime
 * permissions pass through checkAndRequestPermission, requestPermission, an optional rationale
 * dialog and onRequestPermissionsResult. Outcomes go out as PermissionGranted or PermissionDenied
 * broadcasts carrying a permission code, or as a GMSResolved broadcast carrying a boolean.
 */
package com.zenbevio.unitysocial;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbevio.unitysocial.data.DataUtils;
import com.zenbevio.unitysocial.logging.Logger;

public class DummyActivity extends Activity
{
    /**
     * Set once the overlay settings screen has been opened. Because onPostResume runs again when
     * the user comes back, a second failed check then reports denial instead of reopening the
     * settings screen.
     */
    private boolean overlayRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on each resume, not only after onCreate, so the dispatch below repeats whenever the
     * user returns from a settings screen or the resolution activity.
     */
    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // A missing extra reads as 0 and falls to the default branch, which logs and finishes.
        switch(getIntent().getIntExtra("com.zenbevio.unitysocial.DUMMY_ACTIVITY_PERMISSION_NAME", 0))
        {
            case 1:
            {
                requestOverlayPermission();
                break;
            }

            case 2:
            {
                String permission = android.Manifest.permission.CAMERA;
                // Request codes only travel back into showRationale. The broadcast code comes from
                // the permission name through DataUtils.permissionCode.
                int requestCode = 0;
                checkAndRequestPermission(permission, requestCode);
                break;
            }

            case 3:
            {
                String permission = android.Manifest.permission.READ_CONTACTS;
                int requestCode = 2;
                checkAndRequestPermission(permission, requestCode);
                break;
            }

            case 4:
            {
                String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                int requestCode = 1;
                checkAndRequestPermission(permission, requestCode);
                break;
            }

            case 5:
            {
                PendingIntent gmsResolution = getIntent().getParcelableExtra("gms_resolution");
                // Removing the code makes the resume that follows the resolution activity read 0.
                // The default branch then finishes this activity after onActivityResult has
                // broadcast the outcome, instead of launching the resolution again.
                getIntent().removeExtra("com.zenbevio.unitysocial.DUMMY_ACTIVITY_PERMISSION_NAME");

                startGmsResolution(gmsResolution);
                break;
            }

            default:
            {
                Logger.warn("Unknown permission request.");
                finish();
            }
        }
    }

    private void startGmsResolution(PendingIntent gmsResolution)
    {
        try
        {
            // Request code 736463826 is what onActivityResult matches. If the sender can no longer
            // be fired, failure is broadcast at once.
            startIntentSenderForResult(gmsResolution.getIntentSender(), 736463826, null, 0, 0, 0);
        }
        catch (IntentSender.SendIntentException e)
        {
            Logger.error("Error resolving GMS fail %s", e.getMessage());
            broadcastGmsResolved(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes are ignored. Any result other than RESULT_OK, cancellation included,
        // is reported as false.
        if (requestCode == 736463826)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                broadcastGmsResolved(true);
            }
            else
            {
                broadcastGmsResolved(false);
            }
        }
    }

    /**
     * Settings.canDrawOverlays exists only from API 23. The settings screen is opened with
     * startActivity, not for result, so the check on the next resume decides the outcome: if the
     * permission was granted by then, code 1 is broadcast as granted; if it is still missing, code
     * 1 is broadcast as denied.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestOverlayPermission()
    {
        if (!Settings.canDrawOverlays(this))
        {
            if(overlayRequested)
            {
                Logger.warn("Failed getting permission to draw overlays in debug mode.");
                broadcastPermissionDenied(1);
                finish();
            }
            else
            {
                Logger.info("Cannot draw overlays, requesting permission");
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                overlayRequested = true;
            }
        }
        else
        {
            Logger.info("Can draw overlays, no need to ask permission.");
            broadcastPermissionGranted(1);
            finish();
        }
    }

    /**
     * Granted and denied broadcasts reuse the launch extra key to carry the permission code.
     * LocalBroadcastManager delivers them only to receivers registered in this app process.
     */
    private void broadcastPermissionGranted(int permissionCode)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent intent = new Intent("com.zenbevio.unitysocial.internal.PermissionGranted");
        intent.putExtra("com.zenbevio.unitysocial.DUMMY_ACTIVITY_PERMISSION_NAME", permissionCode);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPermissionDenied(int permissionCode)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent intent = new Intent("com.zenbevio.unitysocial.internal.PermissionDenied");
        intent.putExtra("com.zenbevio.unitysocial.DUMMY_ACTIVITY_PERMISSION_NAME", permissionCode);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastGmsResolved(boolean result)
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent intent = new Intent("com.zenbevio.unitysocial.internal.GMSResolved");
        intent.putExtra("com.zenbevio.unitysocial.internal.GMSResult", result);
        broadcastManager.sendBroadcast(intent);
    }

    private void checkAndRequestPermission(String permission, int requestCode)
    {
        if(ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermission(permission, requestCode);
        }
        else
        {
            Logger.info("Permission already granted. " + permission);
            finish();
        }
    }

    private void requestPermission(String permission, int requestCode)
    {
        // Android returns true here after an earlier denial where the user did not choose to stop
        // being asked. In that case an explanation dialog comes first, and its OK button makes the
        // request.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
        {
            showRationale(permission, requestCode);
        }
        else
        {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only the first entry is read because every request from this activity names a single
        // permission. An empty array is left alone.
        if(grantResults.length > 0)
        {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                broadcastPermissionGranted(DataUtils.permissionCode(permissions[0]));
                finish();

            }
            else if(grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                // A denial that still allows asking again reopens the rationale. This repeats
                // until the user grants, presses cancel, or Android stops offering the rationale.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                {
                    showRationale(permissions[0], requestCode);
                }
                else
                {
                    Logger.warn("Permission denied: " + permissions[0]);
                    broadcastPermissionDenied(DataUtils.permissionCode(permissions[0]));
                    finish();
                }
            }
        }
    }

    private void showRationale(String permission, final int requestCode)
    {
        // Copied into a final local so the anonymous click listeners can capture it.
        final String finalPermission = permission;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(permission)
        {
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                builder.setMessage(R.string.storage_permission_rationale);
                break;
            case android.Manifest.permission.READ_CONTACTS:
                builder.setMessage(R.string.contacts_permission_rationale);
                break;
            case android.Manifest.permission.CAMERA:
                builder.setMessage(R.string.camera_permission_rationale);
                break;
            default:
                Logger.info("Unknown permission: " + permission);
                return;
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // Reuses the caller's request code so the answer comes back through
                // onRequestPermissionsResult like the first request.
                ActivityCompat.requestPermissions(DummyActivity.this, new String[]{finalPermission}, requestCode);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                broadcastPermissionDenied(DataUtils.permissionCode(finalPermission));
                finish();
            }
        });
        builder.show();
    }
}
