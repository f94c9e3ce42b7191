package push

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import app.device.BitmapUtils
import app.userdata.UserSettings
import avatar.AvatarLoader
import com.adobe.phonegap.push.LargeIconHandler
import com.evridex.personal_safety.pushhandler.fcmmodel.SenderInfo

/**
 * The push plugin's large icon for a message: the avatar of the contact that sent it (the
 * "sender" extra), cut to a circle. Null when the sender is no contact of the signed-in user.
 */
class SenderInfoHandler : LargeIconHandler {
    override fun getLargeIcon(extras: Bundle, appContext: Context): Bitmap? {
        val sender = extras.getString("sender")?.takeIf { it.isNotBlank() } ?: return null
        val id = runCatching { SenderInfo.decode(sender).id }.getOrNull() ?: return null
        val contact = UserSettings.forCurrentUser(appContext)?.getContactByBaxtaId(id) ?: return null
        return AvatarLoader.loadBitmap(appContext, contact)?.let { BitmapUtils.INSTANCE.cropToCircle(it) }
    }
}
