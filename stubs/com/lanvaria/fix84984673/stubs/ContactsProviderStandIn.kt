// Stand-in for the phone's own contacts provider (authority com.android.contacts), which the
// tests register with Robolectric. Phone rows (_id, data1 = Phone.NUMBER) live in an in-memory
// SQLite table that serves the Phone and Data content URIs alike.
package com.lanvaria.fix84984673.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

open class ContactsProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, data1 TEXT)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            db.query("phones", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
            ContentUris.withAppendedId(uri, db.insert("phones", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
            db.update("phones", values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
            db.delete("phones", selection, selectionArgs)

    override fun getType(uri: Uri): String? = null
}
