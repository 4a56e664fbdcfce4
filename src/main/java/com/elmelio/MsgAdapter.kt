/*
 * Renders a chat as a list of incoming and outgoing message bubbles. submit replaces the whole
 * list and rebinds every row. getItemViewType picks the outgoing or incoming layout.
 * onBindViewHolder fills in text or a Base64 picture, a day header worked out from the previous
 * item, an optional sender caption and a time-and-status line. showSenders is read at bind time
 * and onRetry at tap time. A message that has been pending for more than a minute becomes tappable
 * and hands itself to onRetry.
 */
package com.elmelio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MsgAdapter : RecyclerView.Adapter<MsgAdapter.VH>() {

    /** Показывать подписи отправителя; onRetry — повтор отправки по тапу. */
    var showSenders = false
    var onRetry: ((Msg) -> Unit)? = null

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = v.findViewById(R.id.tvText)
        /**
         * These views are nullable because a layout may leave them out, and binding then skips
         * that part instead of failing.
         */
        val image: ImageView? = v.findViewById(R.id.ivImage)
        val meta: TextView = v.findViewById(R.id.tvMeta)
        val sender: TextView? = v.findViewById(R.id.tvSender)
        val day: TextView? = v.findViewById(R.id.tvDay)
    }

    private var items = listOf<Msg>()
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dayFmt = SimpleDateFormat("d MMMM", Locale.getDefault())

    fun submit(list: List<Msg>) {
        items = list
        // Every row is rebound because a row's day header depends on the row before it, so one
        // insertion can change a different row.
        notifyDataSetChanged()
    }

    /**
     * 1 selects item_msg_out and 0 selects item_msg_in in onCreateViewHolder, so the two must stay
     * in step.
     */
    override fun getItemViewType(position: Int) = if (items[position].outgoing) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layout = if (viewType == 1) R.layout.item_msg_out else R.layout.item_msg_in
        return VH(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    /** Новый «день» если дата (по календарю устройства) изменилась. */
    private fun startsNewDay(position: Int): Boolean {
        if (position == 0) return true
        val cal = Calendar.getInstance()
        // ts is in seconds, hence the ×1000. Day-of-year and year are compared as a pair, so 5
        // March of two different years still counts as a new day.
        cal.timeInMillis = items[position].ts * 1000
        val d1 = Pair(cal.get(Calendar.DAY_OF_YEAR), cal.get(Calendar.YEAR))
        cal.timeInMillis = items[position - 1].ts * 1000
        return d1 != Pair(cal.get(Calendar.DAY_OF_YEAR), cal.get(Calendar.YEAR))
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val m = items[position]
        // Содержимое: текст либо картинка (m.text = base64-картинка).
        if (m.kind == "image") {
            h.text.visibility = View.GONE
            h.image?.let { iv ->
                iv.visibility = View.VISIBLE
                // A recycled row drops the older picture's tap; only a decoded picture sets one.
                iv.setOnClickListener(null); iv.isClickable = false
                try {
                    // Malformed Base64 throws and lands in the catch, which leaves a blank
                    // picture. Bytes that are not an image make decodeByteArray return null, so no
                    // tap is attached.
                    val bytes = Base64.decode(m.text, Base64.NO_WRAP)
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    iv.setImageBitmap(bmp)
                    // Тап — открыть во весь экран.
                    if (bmp != null) iv.setOnClickListener { showFullscreen(iv, bmp) }
                } catch (e: Exception) {
                    iv.setImageBitmap(null)
                }
            }
        } else {
            h.text.visibility = View.VISIBLE
            h.image?.visibility = View.GONE
            h.text.text = m.text
        }
        h.day?.let {
            if (startsNewDay(position)) {
                it.visibility = View.VISIBLE
                it.text = dayLabel(m.ts)
            } else it.visibility = View.GONE
        }
        h.sender?.let {
            val show = showSenders && !m.outgoing && m.sender.isNotEmpty()
            it.visibility = if (show) View.VISIBLE else View.GONE
            if (show) it.text = m.sender
        }
        val t = timeFmt.format(Date(m.ts * 1000))
        // Uses the device clock: a pending message whose ts is 61 seconds old is stuck, while one
        // that is 60 seconds old still shows as sending.
        val stuck = m.state == 0 && System.currentTimeMillis() / 1000 - m.ts > 60
        h.meta.text = when {
            !m.outgoing -> t
            m.state == 0 && stuck -> "$t · не отправлено, нажмите"
            m.state == 0 -> "$t · отправляется"
            else -> "$t · ✓"
        }
        // Rows that are not stuck clear the listener, so a recycled view does not keep a retry tap
        // meant for another message.
        h.itemView.setOnClickListener(if (stuck) View.OnClickListener { onRetry?.invoke(m) } else null)
        h.itemView.isClickable = stuck
    }

    /** Полноэкранный просмотр фото поверх текущего экрана. */
    private fun showFullscreen(anchor: ImageView, bmp: Bitmap) {
        val view = ImageView(anchor.context).apply {
            setImageBitmap(bmp)
            adjustViewBounds = true
        }
        MaterialAlertDialogBuilder(anchor.context)
            .setView(view)
            .setPositiveButton("Закрыть", null)
            .show()
    }

    private fun dayLabel(ts: Long): String {
        val now = Calendar.getInstance()
        val d = Calendar.getInstance().apply { timeInMillis = ts * 1000 }
        val sameYear = now.get(Calendar.YEAR) == d.get(Calendar.YEAR)
        // Across a year boundary sameYear is false, so a message from 31 December seen on 1
        // January shows its full date rather than "yesterday".
        val diff = now.get(Calendar.DAY_OF_YEAR) - d.get(Calendar.DAY_OF_YEAR)
        return when {
            sameYear && diff == 0 -> "сегодня"
            sameYear && diff == 1 -> "вчера"
            else -> dayFmt.format(Date(ts * 1000))
        }
    }

    override fun getItemCount() = items.size
}
