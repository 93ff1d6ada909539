/*
 * Keeps the countdown items in one SQLite table and maps its rows to Dday objects and back. Every
 * write builds its columns through values(), and every read goes through read(), which turns
 * cursor rows into Dday by column position. So the CREATE TABLE order, values() and the Dday
 * constructor call must stay in step. Each public method opens the database in a use block, so the
 * database is closed when the call returns and the next call opens it again.
 */
package com.draralin.countdown.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.draralin.petition.model.Dday

/**
 * Stores the Dday items in SQLite. Ids start at 1 and are never reused, since AlarmService reads
 * id 0 as "none". An empty time means the item has no alarm.
 */
class DBLoader(context: Context) : SQLiteOpenHelper(context, "dday.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // read() fetches all columns and reads them by index in this order, from id at 0 to
        // yearType at 9; the four flags are stored as 0 or 1.
        db.execSQL("CREATE TABLE dday (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, memo TEXT, date TEXT, time TEXT, color INTEGER, musicType INTEGER, vibrationType INTEGER, monthType INTEGER, yearType INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * All items for a null condition, else those matching it, e.g. "time != ''".
     */
    fun getList(where: String?): ArrayList<Dday> = read(where, null)

    /**
     * Null when no row has that id, as after deleteItem.
     */
    fun DdayItem(id: Int): Dday? = read("id = ?", arrayOf(id.toString())).firstOrNull()

    fun addItem(title: String, memo: String, date: String, time: String, color: Int, musicType: Boolean,
                vibrationType: Boolean, monthType: Boolean, yearType: Boolean) {
        writableDatabase.use { it.insert("dday", null, values(title, memo, date, time, color, musicType, vibrationType, monthType, yearType)) }
    }

    /**
     * The id of the row added last.
     */
    fun lastId(): Int {
        // On an empty table MAX gives one row holding NULL, which getInt reads as 0, the "none"
        // id.
        readableDatabase.use { db ->
            db.rawQuery("SELECT MAX(id) FROM dday", null).use { c ->
                return if (c.moveToFirst()) c.getInt(0) else 0
            }
        }
    }

    fun updateItem(id: Int, title: String, memo: String, date: String, time: String, color: Int, musicType: Boolean,
                   vibrationType: Boolean, monthType: Boolean, yearType: Boolean) {
        writableDatabase.use { it.update("dday", values(title, memo, date, time, color, musicType, vibrationType, monthType, yearType),
                "id = ?", arrayOf(id.toString())) }
    }

    fun deleteItem(id: Int) {
        writableDatabase.use { it.delete("dday", "id = ?", arrayOf(id.toString())) }
    }

    /**
     * The item keeps no alarm afterwards: its time becomes empty.
     */
    fun alarmCancel(id: Int) {
        val values = ContentValues()
        values.put("time", "")
        // Only the time column changes, so the item drops out of getList("time != ''") while its
        // other fields stay as they were.
        writableDatabase.use { it.update("dday", values, "id = ?", arrayOf(id.toString())) }
    }

    private fun read(where: String?, args: Array<String>?): ArrayList<Dday> {
        val list = ArrayList<Dday>()
        // Rows come ordered by id, so lists keep the order in which the items were added.
        readableDatabase.use { db ->
            db.query("dday", null, where, args, null, null, "id").use { c ->
                while (c.moveToNext()) {
                    list.add(Dday(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5),
                            c.getInt(6) != 0, c.getInt(7) != 0, c.getInt(8) != 0, c.getInt(9) != 0))
                }
            }
        }
        return list
    }

    private fun values(title: String, memo: String, date: String, time: String, color: Int, musicType: Boolean,
                       vibrationType: Boolean, monthType: Boolean, yearType: Boolean): ContentValues {
        val values = ContentValues()
        values.put("title", title)
        values.put("memo", memo)
        values.put("date", date)
        values.put("time", time)
        values.put("color", color)
        values.put("musicType", musicType)
        values.put("vibrationType", vibrationType)
        values.put("monthType", monthType)
        values.put("yearType", yearType)
        return values
    }
}
