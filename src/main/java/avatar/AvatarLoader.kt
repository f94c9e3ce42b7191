package avatar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.userdata.Contact

/**
 * A contact's avatar: the first letter of the contact's name, white on a colour picked from the
 * name. Null when the contact has no name.
 */
object AvatarLoader {
    private val colours = intArrayOf(0xFF488AFF.toInt(), 0xFF32DB64.toInt(), 0xFFF04141.toInt(), 0xFF7044FF.toInt())

    @JvmStatic
    fun loadBitmap(context: Context, contact: Contact): Bitmap? {
        val name = contact.displayName.trim()
        if (name.isEmpty()) return null
        val size = (48 * context.resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(colours[Math.floorMod(name.hashCode(), colours.size)])
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = size / 2f
            textAlign = Paint.Align.CENTER
        }
        val y = size / 2f - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(name.substring(0, 1).uppercase(), size / 2f, y, paint)
        return bitmap
    }
}
