/*
 * Reports whether particular mail apps are installed by scanning PackageManager's package list for
 * one exact package name. Both checks share a lazily created singleton whose getter is
 * synchronized. They return false when no package matches and whenever an Exception or Error is
 * caught.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.List;

@SuppressLint("NewApi")
public class EmailAppDetector {

    private static EmailAppDetector mEmailApp = null;

    private EmailAppDetector() {

    }

    public static synchronized EmailAppDetector getInstance() {
        if (mEmailApp == null) {
            mEmailApp = new EmailAppDetector();
        }
        return mEmailApp;
    }

    public boolean hasGmailApp(Context context) {
        try {
            // MATCH_UNINSTALLED_PACKAGES also lists packages that were removed but kept their
            // data, so a match does not prove the app can be launched.
            List<PackageInfo> pkgList = context.getPackageManager().getInstalledPackages(
                    PackageManager.MATCH_UNINSTALLED_PACKAGES);
            if (pkgList != null && pkgList.size() > 0) {
                for (PackageInfo pi : pkgList) {
                    // The package name must match exactly, and the loop returns at the first hit.
                    // An empty list or no match falls through to false.
                    if (!TextUtils.isEmpty(pi.packageName) && pi.packageName.equals("com.google.android.gm")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return false;
    }


    public boolean hasEmailApp(Context context) {
        try {
            List<PackageInfo> pkgList = context.getPackageManager().getInstalledPackages(
                    PackageManager.MATCH_UNINSTALLED_PACKAGES);
            if (pkgList != null && pkgList.size() > 0) {
                for (PackageInfo pi : pkgList) {
                    // Only this exact package name counts, so other mail clients installed on the
                    // device return false.
                    if (!TextUtils.isEmpty(pi.packageName) && pi.packageName.equals("com.android.email")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return false;
    }

}
