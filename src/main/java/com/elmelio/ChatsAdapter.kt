/*
 * Renders conversation rows for the chat list. ChatsActivity passes in a whole list plus a
 * peer-to-title map through submit, which replaces both and redraws every row. Each row shows a
 * title (a group name or the peer id), a "#" or two-letter avatar tinted by a hash of the title,
 * and the last text. An hourglass marks unsent messages, and a time or date stamp is shown. Clicks
 * report the peer through onClick.
 */
package com.elmelio

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ChatsAdapter(val onClick: (String) -> Unit) : RecyclerView.Adapter<ChatsAdapter.VH>() {
    private var items = listOf<Conversation>()
    private var titles = mapOf<String, String?>()
    /**
     * Rows stamped within the last 86400 seconds use todayFmt; older rows use this day-and-month
     * format.
     */
    private val timeFmt = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
    private val todayFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun submit(list: List<Conversation>, titles: Map<String, String?>) {
        items = list; this.titles = titles; notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val avatar: TextView = v.findViewById(R.id.tvAvatar)
        val peer: TextView = v.findViewById(R.id.tvPeer)
        val last: TextView = v.findViewById(R.id.tvLast)
        val time: TextView = v.findViewById(R.id.tvTime)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_chat, parent, false))

    override fun onBindViewHolder(h: VH, position: Int) {
        val c = items[position]
        val isGroup = Proto.isGroup(c.peer)
        val title = titles[c.peer] ?: c.peer
        // take(2) also copes with one-character titles.
        h.avatar.text = if (isGroup) "#" else title.take(2).uppercase()
        // stable color per dialogue name
        h.avatar.background?.mutate()?.setColorFilter(avatarColor(title), PorterDuff.Mode.SRC_IN)
        h.peer.text = title
        h.last.text = if (c.unsent > 0) "⏳ ${c.lastText}" else c.lastText
        // ts is in seconds and is multiplied by 1000 for Date. A value of zero or less shows no
        // time. The "today" check is a rolling 24-hour window, not the calendar day.
        h.time.text = if (c.ts <= 0) "" else {
            val now = System.currentTimeMillis() / 1000
            if (now - c.ts < 86400) todayFmt.format(Date(c.ts * 1000))
            else timeFmt.format(Date(c.ts * 1000))
        }
        h.itemView.setOnClickListener { onClick(c.peer) }
    }

    override fun getItemCount() = items.size

    private fun avatarColor(name: String): Int {
        val palette = intArrayOf(0xFF00696E.toInt(), 0xFF4C5F7C.toInt(), 0xFF7D5260.toInt(),
            0xFF3B6D11.toInt(), 0xFF854F0B.toInt(), 0xFF534AB7.toInt())
        var h = 0
        // Example: "ab" gives 97*31+98 = 3105, and floorMod(3105, 6) = 3 picks the fourth colour.
        // floorMod keeps overflowed negative hashes within the palette.
        for (ch in name) h = h * 31 + ch.code
        return palette[Math.floorMod(h, palette.size)]
    }
}
