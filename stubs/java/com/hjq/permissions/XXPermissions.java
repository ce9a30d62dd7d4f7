// Stand-in for the XXPermissions library, which no registry here serves: a real runtime permission
// request through a headless fragment, answered once per request on OnPermission.
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {
    private final Activity mActivity;
    private List<String> mPermissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        mActivity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        // Each call replaces the list in this stub, unlike XXPermissions, which adds the given
        // permissions to those named by earlier calls.
        mPermissions = Arrays.asList(permissions);
        return this;
    }

    public void request(OnPermission callback) {
        List<String> granted = new ArrayList<>();
        for (String permission : mPermissions) {
            if (mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            }
        }
        if (granted.size() == mPermissions.size()) {
            callback.hasPermission(granted, true);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.mPermissions = mPermissions.toArray(new String[0]);
        fragment.mCallback = callback;
        mActivity.getFragmentManager().beginTransaction().add(fragment, "permission_request").commitAllowingStateLoss();
    }

    /** Asks the system once it is attached, and removes itself once answered. */
    public static class RequestFragment extends Fragment {
        String[] mPermissions;
        OnPermission mCallback;
        private boolean mAsked;

        @Override
        public void onResume() {
            super.onResume();
            if (!mAsked) {
                mAsked = true;
                requestPermissions(mPermissions, 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean quick = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                    quick &= !shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty() || !granted.isEmpty()) {
                mCallback.hasPermission(granted, denied.isEmpty());
            } else {
                mCallback.noPermission(denied, quick);
            }
        }
    }
}
