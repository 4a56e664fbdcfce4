/*
 * Keeps the local message history, including outgoing messages waiting to be sent, and a table of
 * groups in an SQLite database. An outgoing message is first stored with server_id 0 and state 0.
 * It becomes state 1 with a real server_id either through markSent or when insertIncoming sees the
 * server's echo of it. Every message query lists its columns in the same order so that cursorToMsg
 * can read any of them by position. conversations builds the chat list by merging the message
 * summaries with groups that have no messages yet.
 */
package com.elmelio

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Локальная история, в том числе отправленное (очередь исходящих).
 * server_id > 0 — UNIQUE (=id с сервера); 0 — ещё не отправлено, state=0 (pending), id берётся как _id.
 */
class Db(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, "fywl.db", null, 5) {

    /**
     * The unique index covers only rows with server_id above 0. Any number of unsent rows can
     * therefore share server_id 0, while two rows can never carry the same server id.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE messages(
                 _id INTEGER PRIMARY KEY AUTOINCREMENT,
                 server_id INTEGER NOT NULL DEFAULT 0,
                 peer TEXT NOT NULL,
                 sender TEXT NOT NULL DEFAULT '',
                 outgoing INTEGER NOT NULL,
                 ts INTEGER NOT NULL,
                 text TEXT NOT NULL,
                 state INTEGER NOT NULL DEFAULT 0,
                 encrypted INTEGER NOT NULL DEFAULT 0,
                 kind TEXT NOT NULL DEFAULT 'text')"""
        )
        // This matches the WHERE peer=? ORDER BY _id DESC query in messagesWith, so a chat's
        // newest rows are read straight from the index.
        db.execSQL("CREATE INDEX idx_peer ON messages(peer, _id)")
        db.execSQL("CREATE UNIQUE INDEX idx_server_id ON messages(server_id) WHERE server_id > 0")
        db.execSQL(
            """CREATE TABLE groups_(
                 id INTEGER PRIMARY KEY,
                 name TEXT NOT NULL,
                 members TEXT NOT NULL,
                 ts INTEGER NOT NULL DEFAULT 0)"""
        )
    }

    /**
     * The steps add up in turn, so a version 1 database runs all four blocks in order. The groups_
     * table made in the first step has no ts column, and the fourth step adds it.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE messages ADD COLUMN sender TEXT NOT NULL DEFAULT ''")
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS groups_(
                     id INTEGER PRIMARY KEY,
                     name TEXT NOT NULL,
                     members TEXT NOT NULL)"""
            )
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE messages ADD COLUMN encrypted INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 4) {
            // Groups that already exist get ts 0, so in conversations they sort below any dated
            // chat.
            db.execSQL("ALTER TABLE groups_ ADD COLUMN ts INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 5) {
            // Тип вложения. Старые строки — обычный текст (история сохранена).
            db.execSQL("ALTER TABLE messages ADD COLUMN kind TEXT NOT NULL DEFAULT 'text'")
        }
    }

    /** Группа с сервера: подкладывает ts только при создании, уже сохранённый ts не трогаем */
    fun saveGroup(id: Long, name: String, members: List<String>) {
        // The old ts is read before the write because CONFLICT_REPLACE deletes the existing row
        // and inserts a new one. Otherwise a group saved again would take the current time.
        val db = writableDatabase
        val existingTs: Long? = db.rawQuery("SELECT ts FROM groups_ WHERE id=?", arrayOf(id.toString()))
            .use { if (it.moveToFirst()) it.getLong(0) else null }
        val v = ContentValues()
        v.put("id", id)
        v.put("name", name)
        // Members are stored as one comma-joined string. group and allGroups split it and drop
        // empty pieces, so an empty list is stored as "" and read back as an empty list.
        v.put("members", members.joinToString(","))
        // The time is in seconds since the epoch, like message ts.
        v.put("ts", existingTs ?: (System.currentTimeMillis() / 1000))
        db.insertWithOnConflict("groups_", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Группа по адресу (#<id>) */
    fun group(peer: String): Group? {
        // "#42" gives id 42, and "42" without the prefix also works. "#abc" returns null without
        // querying.
        val id = peer.removePrefix("#").toLongOrNull() ?: return null
        return readableDatabase.rawQuery(
            "SELECT id, name, members FROM groups_ WHERE id=?", arrayOf(id.toString())
        ).use { c ->
            if (!c.moveToFirst()) null
            else Group(c.getLong(0), c.getString(1),
                c.getString(2).split(",").filter { it.isNotEmpty() })
        }
    }

    /** Кладёт исходящее в очередь (state=0, ещё без server_id). Возвращает локальный _id. */
    fun queueOutgoing(peer: String, text: String, encrypted: Boolean = false,
                      kind: String = "text"): Long {
        val v = ContentValues()
        v.put("peer", peer)
        v.put("outgoing", 1)
        v.put("ts", System.currentTimeMillis() / 1000)
        v.put("text", text)
        v.put("state", 0)
        v.put("encrypted", if (encrypted) 1 else 0)
        v.put("kind", kind)
        // The local _id that is returned is later passed to markSent. Android's insert returns -1
        // if the row could not be written.
        return writableDatabase.insert("messages", null, v)
    }

    /** Сервер принял: фиксируем server_id и подтверждение доставки */
    fun markSent(localId: Long, serverId: Long, ts: Long) {
        val v = ContentValues()
        v.put("server_id", serverId)
        v.put("ts", ts)
        v.put("state", 1)
        // If no row has this localId, nothing changes.
        writableDatabase.update("messages", v, "_id=?", arrayOf(localId.toString()))
    }

    /** Входящее с сервера, идемпотентно по server_id. Положительное эхо своего завершает pending. */
    fun insertIncoming(serverId: Long, peer: String, outgoing: Boolean, ts: Long, text: String,
                       sender: String = "", encrypted: Boolean = false,
                       kind: String = "text"): Boolean {
        val db = writableDatabase
        // A server id that is already stored makes the call return false and change nothing, so a
        // message delivered twice is kept once.
        val dup = db.rawQuery("SELECT 1 FROM messages WHERE server_id=?", arrayOf(serverId.toString()))
            .use { it.moveToFirst() }
        if (dup) return false

        // An echo of our own message completes the oldest pending row with the same peer and text.
        // For example, if pending rows 7 and 9 both hold "hi" to bob, the first echo marks row 7
        // sent and the next one marks row 9.
        if (outgoing) {
            val matched = db.rawQuery(
                "SELECT _id FROM messages WHERE outgoing=1 AND state=? AND peer=? AND text=? " +
                    "ORDER BY _id LIMIT 1",
                arrayOf("0", peer, text)
            ).use { if (!it.moveToFirst()) false else { markSent(it.getLong(0), serverId, ts); true } }
            if (matched) return true
        }

        val v = ContentValues()
        v.put("server_id", serverId)
        v.put("peer", peer)
        v.put("sender", sender)
        v.put("outgoing", if (outgoing) 1 else 0)
        v.put("ts", ts)
        v.put("text", text)
        v.put("state", 1)
        v.put("encrypted", if (encrypted) 1 else 0)
        v.put("kind", kind)
        // This returns true only when a new row was written.
        return db.insert("messages", null, v) > 0
    }

    /**
     * The query takes the newest limit rows. With 500 rows and limit 200, it reads rows 500 down
     * to 301.
     */
    fun messagesWith(peer: String, limit: Int = 200): List<Msg> {
        val out = ArrayList<Msg>()
        readableDatabase.rawQuery(
            "SELECT _id, server_id, peer, outgoing, ts, text, state, sender, encrypted, kind " +
                "FROM messages WHERE peer=? ORDER BY _id DESC LIMIT ?", arrayOf(peer, limit.toString())
        ).use { c -> while (c.moveToNext()) out.add(cursorToMsg(c)) }
        // The reversal puts the list oldest first, so the example above returns rows 301 to 500 in
        // ascending order.
        return out.reversed()
    }

    /** Неотправленные (state=0) — для переотправки */
    fun pendingOutgoing(): List<Msg> {
        val out = ArrayList<Msg>()
        // Самое старое первым — переотправляем в исходном порядке
        readableDatabase.rawQuery(
            "SELECT _id, server_id, peer, outgoing, ts, text, state, sender, encrypted, kind " +
                "FROM messages WHERE outgoing=1 AND state=? ORDER BY _id", arrayOf("0")
        ).use { c -> while (c.moveToNext()) out.add(cursorToMsg(c)) }
        return out
    }

    /** Все переписки; pending видны, и новый чат с отправленной (без входящих) тоже */
    fun conversations(): List<Conversation> {
        // seen holds every peer that has messages, so that group can be skipped for its
        // placeholder below.
        val out = ArrayList<Conversation>()
        val seen = HashSet<String>()
        // pending считается по исходящим; групповые peer помечены ведущим '#'
        readableDatabase.rawQuery(
            """SELECT peer,
                      (SELECT text FROM messages m2 WHERE m2.peer = m.peer ORDER BY m2._id DESC LIMIT 1),
                      (SELECT kind FROM messages m3 WHERE m3.peer = m.peer ORDER BY m3._id DESC LIMIT 1),
                      MAX(ts),
                      SUM(CASE WHEN outgoing=1 AND state=0 THEN 1 ELSE 0 END)
               FROM messages m GROUP BY peer ORDER BY MAX(_id) DESC""", null
        ).use { c ->
            while (c.moveToNext()) {
                // This reads the result columns in order: peer, last text, last kind, newest ts,
                // then the count of pending outgoing rows.
                val peer = c.getString(0)
                seen.add(peer)
                // Вложение — в списке «📷 Фото», а не текст сообщения
                val lastText = if (c.getString(2) == "image") "\uD83D\uDCF7 Фото"
                               else c.getString(1) ?: ""
                // The last text and kind come from the row with the highest _id for this peer, not
                // from the row with the newest ts.
                out.add(Conversation(peer, lastText, c.getLong(3), c.getInt(4)))
            }
        }
        // Группы без сообщений — отдельно, чтобы вступившие тоже появились в списке.
        // Их время — ts группы (создания/вступления).
        val freshGroups = ArrayList<Conversation>()
        // A group whose "#id" peer already has messages is left out here. Every other group gets a
        // placeholder entry with its own ts and a pending count of 0.
        readableDatabase.rawQuery("SELECT id, ts FROM groups_ ORDER BY ts DESC", null).use { c ->
            while (c.moveToNext()) if (("#" + c.getLong(0)) !in seen)
                // The SQL orders by MAX(_id), but the merged list is sorted again by ts, so this
                // placeholder can end up above chats that have messages.
                freshGroups.add(Conversation("#" + c.getLong(0), "Нет сообщений", c.getLong(1), 0))
        }
        // Общий список, свежие сверху
        return (out + freshGroups).sortedByDescending { it.ts }
    }

    /** Полная очистка: история сообщений и все группы. Идентичность и контакты не трогаются */
    fun clearAll() {
        // Passing null as the WHERE clause deletes every row of the table.
        writableDatabase.delete("messages", null, null)
        writableDatabase.delete("groups_", null, null)
    }

    /** Полная история (для бэкапа) */
    fun allMessages(): List<Msg> {
        // The list is oldest first by _id, and it includes pending rows, so insertRestored can
        // bring back both sent and unsent messages.
        val out = ArrayList<Msg>()
        readableDatabase.rawQuery(
            "SELECT _id, server_id, peer, outgoing, ts, text, state, sender, encrypted, kind " +
                "FROM messages ORDER BY _id", null
        ).use { c -> while (c.moveToNext()) out.add(cursorToMsg(c)) }
        return out
    }

    /**
     * Members are split in the same way as in group().
     */
    fun allGroups(): List<Group> {
        val out = ArrayList<Group>()
        readableDatabase.rawQuery("SELECT id, name, members FROM groups_ ORDER BY id", null).use { c ->
            while (c.moveToNext()) out.add(
                Group(c.getLong(0), c.getString(1),
                    c.getString(2).split(",").filter { it.isNotEmpty() })
            )
        }
        return out
    }

    /** Восстановление из бэкапа. Бесхозные исходящие (pending) маркируем для переотправки */
    fun insertRestored(serverId: Long, peer: String, outgoing: Boolean, ts: Long, text: String,
                       sender: String, encrypted: Boolean, pending: Boolean, kind: String) {
        val v = ContentValues()
        // server_id=0 (а не сохранённый), чтобы не словить UNIQUE на том же id
        // при входящем-эхо. Pending-исходящие попадают в pendingOutgoing()
        v.put("server_id", 0)
        v.put("peer", peer)
        v.put("sender", sender)
        v.put("outgoing", if (outgoing) 1 else 0)
        v.put("ts", ts)
        v.put("text", text)
        // A restored row with pending true gets state 0, so pendingOutgoing and the pending count
        // in conversations pick it up.
        v.put("state", if (pending) 0 else 1)
        v.put("encrypted", if (encrypted) 1 else 0)
        v.put("kind", kind)
        writableDatabase.insert("messages", null, v)
    }

    /** Курсор → Msg. Порядок колонок привязан к SELECT каждого запроса */
    fun cursorToMsg(c: Cursor): Msg {
        // The indexes 0 to 9 match the column list shared by messagesWith, pendingOutgoing and
        // allMessages. A query with a different column order would fill the wrong fields.
        val id = c.getLong(0)
        val serverId = c.getLong(1)
        val peer = c.getString(2)
        val outgoing = c.getInt(3) == 1
        val ts = c.getLong(4)
        val text = c.getString(5)
        val state = c.getInt(6)
        // The null fallbacks give sender "" and kind "text", the same defaults the table columns
        // use.
        val sender = c.getString(7) ?: ""
        val encrypted = c.getInt(8) == 1
        val kind = c.getString(9) ?: "text"
        return Msg(id, serverId, peer, outgoing, ts, text, state, sender, encrypted, kind)
    }
}
