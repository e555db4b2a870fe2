/*
 * Turns one category name into its list of wishes: each call opens the SQLite file read-only,
 * reads the messages in _id order, wraps each in a Wish and closes the file again.
 */
package com.dalralix.birthday.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.dalralix.birthday.models.Wish

/**
 * Reads the wishes from the database file that MainActivity copies from the assets.
 */
class DbWishes(val context: Context) {

    fun getWishesByCategory(category: String): ArrayList<Wish> {
        val wishes = arrayListOf<Wish>()
        val db = SQLiteDatabase.openDatabase(context.getDatabasePath("wishesDb").path, null,
                SQLiteDatabase.OPEN_READONLY)
        // The category is bound as an argument, and a name with no rows gives an empty list.
        db.rawQuery("SELECT message FROM wishes WHERE category = ? ORDER BY _id",
                arrayOf(category)).use { cursor ->
            while (cursor.moveToNext()) {
                wishes.add(Wish(cursor.getString(0)))
            }
        }
        db.close()
        return wishes
    }
}
