package fm.castbox.theme.lib.core.util

import android.content.Context
import android.content.pm.PackageManager

object PackageUtils {
    fun isInstalled(context: Context, pkg: String): Boolean {
        return try {
            // A missing package throws here rather than returning null.
            context.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            // Only a missing package counts as not installed; any other exception passes on.
            false
        }
    }

    /**
     * The version code of an installed package; throws NameNotFoundException when it is missing.
     */
    fun getVersionCode(context: Context, pkg: String): Int {
        return context.packageManager.getPackageInfo(pkg, 0).versionCode
    }
}
