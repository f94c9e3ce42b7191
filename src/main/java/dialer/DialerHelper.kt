package dialer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat

/** Calls a phone number: starts the call directly, or opens the dialer with the number. */
class DialerHelper private constructor() {

    /** Throws SecurityException when a direct call is not permitted. */
    fun dial(phoneNumber: String, call: Boolean, context: Context?) {
        val action = if (call) Intent.ACTION_CALL else Intent.ACTION_DIAL
        val intent = Intent(action, Uri.fromParts("tel", phoneNumber, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context!!.startActivity(intent)
    }

    companion object {
        @JvmStatic
        val instance = DialerHelper()

        @JvmStatic
        fun hasCallPermission(context: Context?): Boolean =
            context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED

        /** Why a call can't be made, or null when it can. */
        @JvmStatic
        fun getCallError(context: Context): String? = when {
            !context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) -> "Device does not support calls"
            !hasCallPermission(context) -> "Insufficient permission to make a call"
            else -> null
        }
    }
}
