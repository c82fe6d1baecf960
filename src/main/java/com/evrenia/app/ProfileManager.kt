/*
 * Keeps profile YAML files in an app-private directory and records the current one by file name in
 * AppPrefs. current falls back to the newest file when no name is stored or that file is gone, and
 * NodeSelector.readGroups reads that file. save cleans the name before writing, while setCurrent
 * and delete use names as given.
 */
package com.evrenia.app

import android.content.Context
import java.io.File

object ProfileManager {
    private const val DIR_NAME = "profiles"

    /**
     * The directory is created on first use.
     */
    fun profilesDir(context: Context): File =
        File(context.filesDir, DIR_NAME).apply { if (!exists()) mkdirs() }

    /**
     * Newest first; a null listing gives an empty list.
     */
    fun list(context: Context): List<File> =
        profilesDir(context)
            .listFiles { f -> f.isFile && (f.name.endsWith(".yaml", true) || f.name.endsWith(".yml", true)) }
            ?.sortedByDescending { it.lastModified() } ?: emptyList()

    fun current(context: Context): File? {
        val name = AppPrefs.currentProfile
        if (name.isNotEmpty()) {
            val f = File(profilesDir(context), name)
            if (f.exists()) return f
        }
        return list(context).firstOrNull()
    }

    fun save(context: Context, name: String, content: String): File {
        // For example, "my conf?.yml" becomes "my_conf_.yml".
        val safe = name.replace(Regex("[^A-Za-z0-9._\\-]"), "_").trim('_', '.')
        // A name with no allowed characters, such as "???", trims to empty and gets a timestamp
        // name.
        val finalName = if (safe.isEmpty()) "profile_${System.currentTimeMillis()}.yaml"
        else if (safe.endsWith(".yaml", true) || safe.endsWith(".yml", true)) safe
        else "$safe.yaml"
        val f = File(profilesDir(context), finalName)
        // A file with the same name is overwritten.
        f.writeText(content)
        return f
    }

    fun setCurrent(name: String) {
        AppPrefs.currentProfile = name
    }

    fun delete(context: Context, name: String) {
        val f = File(profilesDir(context), name)
        if (f.exists()) f.delete()
        // Clearing the stored name makes current fall back to the newest remaining file.
        if (AppPrefs.currentProfile == name) AppPrefs.currentProfile = ""
    }

    fun displayName(f: File): String = f.nameWithoutExtension
}
