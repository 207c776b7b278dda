/*
 * Serves the saved block switches to other processes through ContentProvider.call. A "get" call
 * loads them with Prefs.load, encodes them with Prefs.toJson and returns them under the "json"
 * key; query, insert, update, delete and getType all answer nothing.
 */
package io.github.rennenex.jmcomic3adblock

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/** Answers the target's call("get") with the saved switches as a Bundle holding "json". */
class ConfigProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any other method name gives null, so a caller must treat a missing Bundle as having no
        // config.
        if (method != "get") return null
        // The switches are read from Prefs again on every call, so a save shows up on the next
        // call without restarting the provider.
        return Bundle().apply { putString("json", Prefs.toJson(Prefs.load(context!!))) }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        /**
         * The tests and the example host unregister this URI's authority to make the provider
         * unreachable.
         */
        val URI: Uri = Uri.parse("content://io.github.rennenex.jmcomic3adblock.config")
    }
}
