/*
 * Reads and writes the five BlockConfig flags under fixed keys in one preferences file, and hands
 * them on through a content provider or the Xposed remote preferences. save commits the flags,
 * then grants the target read access to ConfigProvider.URI. load with a module and a context tries
 * the provider first and falls back to remote preferences.
 */
package io.github.rennenex.jmcomic3adblock

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import io.github.libxposed.api.XposedModule
import org.json.JSONObject

internal object Prefs {
    const val NAME = "settings"
    const val ENABLED = "enabled"
    const val BLOCK_HOME = "blockHome"
    const val BLOCK_PAGES = "blockPages"
    const val BLOCK_MEDIA = "blockMedia"
    const val VERBOSE = "verbose"

    fun open(context: Context): SharedPreferences {
        // MODE_WORLD_READABLE throws SecurityException on newer Android, so the fallback opens the
        // same file in private mode.
        return try {
            context.getSharedPreferences(NAME, Context.MODE_WORLD_READABLE)
        } catch (e: SecurityException) {
            context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
        }
    }

    fun load(context: Context): BlockConfig {
        return from(open(context))
    }

    fun load(module: XposedModule): BlockConfig {
        // A failing remote lookup becomes null, which from turns into a plain BlockConfig().
        return from(runCatching { module.getRemotePreferences(NAME) }.getOrNull())
    }

    fun load(module: XposedModule, context: Context?): BlockConfig {
        fromProvider(context)?.let { return it }
        return load(module)
    }

    private fun fromProvider(context: Context?): BlockConfig? {
        if (context == null) return null
        // A failure to persist the permission is ignored; the provider call below is still tried.
        runCatching {
            context.contentResolver.takePersistableUriPermission(
                ConfigProvider.URI,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        return runCatching {
            val bundle = context.contentResolver.call(ConfigProvider.URI, "get", null, null)
            Log.i(Entry.TAG, "config provider result=$bundle")
            // These returns leave fromProvider directly with null, so an empty bundle or a missing
            // json string is not logged as a failure, and the caller falls back.
            if (bundle == null) return null
            val json = bundle.getString("json")
            Log.i(Entry.TAG, "config provider json=$json")
            if (json == null) return null
            fromJson(JSONObject(json))
        }.onFailure {
            Log.w(Entry.TAG, "config provider failed: ${it.javaClass.name}: ${it.message}", it)
        }.getOrNull()
    }

    private fun from(prefs: SharedPreferences?): BlockConfig {
        if (prefs == null) {
            return BlockConfig()
        }
        // Absent keys take defaults: every flag true except verbose, which is false.
        return BlockConfig(
            enabled = prefs.getBoolean(ENABLED, true),
            blockHome = prefs.getBoolean(BLOCK_HOME, true),
            blockPages = prefs.getBoolean(BLOCK_PAGES, true),
            blockMedia = prefs.getBoolean(BLOCK_MEDIA, true),
            verbose = prefs.getBoolean(VERBOSE, false),
        )
    }

    fun save(context: Context, config: BlockConfig) {
        open(context).edit()
            .putBoolean(ENABLED, config.enabled)
            .putBoolean(BLOCK_HOME, config.blockHome)
            .putBoolean(BLOCK_PAGES, config.blockPages)
            .putBoolean(BLOCK_MEDIA, config.blockMedia)
            .putBoolean(VERBOSE, config.verbose)
            .commit()
        ensureTargetGrant(context)
    }

    fun ensureTargetGrant(context: Context) {
        // runCatching captures any failure, so the logged result shows success or the exception,
        // and the caller never sees it thrown.
        val result = runCatching {
            context.grantUriPermission(
                Entry.TARGET_PACKAGE,
                ConfigProvider.URI,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            )
        }
        Log.i(Entry.TAG, "target grant result=$result")
    }

    fun toJson(config: BlockConfig): String {
        return JSONObject()
            .put(ENABLED, config.enabled)
            .put(BLOCK_HOME, config.blockHome)
            .put(BLOCK_PAGES, config.blockPages)
            .put(BLOCK_MEDIA, config.blockMedia)
            .put(VERBOSE, config.verbose)
            .toString()
    }

    /**
     * Mirrors toJson's keys and the prefs defaults, so toJson followed by fromJson restores the
     * same config. For example, {} gives enabled, blockHome, blockPages and blockMedia true and
     * verbose false.
     */
    private fun fromJson(json: JSONObject): BlockConfig {
        return BlockConfig(
            enabled = json.optBoolean(ENABLED, true),
            blockHome = json.optBoolean(BLOCK_HOME, true),
            blockPages = json.optBoolean(BLOCK_PAGES, true),
            blockMedia = json.optBoolean(BLOCK_MEDIA, true),
            verbose = json.optBoolean(VERBOSE, false),
        )
    }
}
