/*
 * Checks runtime permission state for fine location and phone-state access and, when either is
 * missing, shows a single shared blocking dialog. The dialog either opens this app's system
 * settings page or cancels. Before Android M the boolean checks return true, because permissions
 * are granted at install there. The static sAlertDialog stops a second dialog from opening while
 * one is already showing.
 */
package com.lge.push.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.lge.push.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtils {

    /**
     * Holds the last dialog built; its showing state guards checkPermissions against stacking
     * dialogs.
     */
    private static AlertDialog sAlertDialog;

    public static boolean isPermissionAccepted(Context ctx, String permission) {
        // Below API 23 this returns true without asking, since permissions are granted at install.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when both permissions the push flow needs are granted, or on any version before M.
     * PushRegisterService uses it to decide whether a second registration is still needed.
     */
    public static boolean allPermissionsIsAccept(Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the permissions not yet granted, location first and then phone state. For example,
     * if only phone state is denied, the result is a one-element array; if both are granted, it is
     * empty.
     */
    public static String[] getNotAcceptPermissions(Context ctx) {
        List<String> permissionsList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_PHONE_STATE);
        }

        return permissionsList.toArray(new String[permissionsList.size()]);
    }

    public static void checkPermissions(final Context ctx) {
        // Defaults finishActivity to true, so Cancel also closes the calling activity.
        checkPermissions(ctx, true);
    }

    public static void checkPermissions(final Context ctx, final boolean finishActivity) {
        // Does nothing while a previous dialog is still showing.
        if (sAlertDialog == null || !sAlertDialog.isShowing()) {
            if (!allPermissionsIsAccept(ctx)) {
                Resources resources = ctx.getResources();
                // ctx must be able to host a dialog, normally an Activity.
                sAlertDialog = new AlertDialog.Builder(ctx).create();
                sAlertDialog.setTitle(resources.getString(R.string.dialog_title));
                sAlertDialog.setMessage(resources.getString(R.string.dialog_permission_message));
                // Neither back nor an outside touch dismisses it, so the user has to pick one of
                // the two buttons.
                sAlertDialog.setCancelable(false);
                sAlertDialog.setCanceledOnTouchOutside(false);

                sAlertDialog.setButton(Dialog.BUTTON_POSITIVE, resources.getString(R.string.dialog_btn_app_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's details screen in system settings, where the user can
                        // grant the permissions.
                        Intent permissionIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", ctx.getPackageName(), null));
                        ctx.startActivity(permissionIntent);
                        if (sAlertDialog.isShowing()) {
                            sAlertDialog.dismiss();
                        }
                    }
                });
                sAlertDialog.setButton(Dialog.BUTTON_NEGATIVE, resources.getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ctx is cast to Activity, so callers passing finishActivity true must
                        // supply an Activity context.
                        if (finishActivity) {
                            ((Activity) ctx).finish();
                        }
                        if (sAlertDialog.isShowing()) {
                            sAlertDialog.dismiss();
                        }
                    }
                });
                sAlertDialog.show();
            }
        }
    }
}
