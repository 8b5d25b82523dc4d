/*
 * Persists the most recent list of poems as one Gson JSON string in the default shared
 * preferences. Saving overwrites the whole list, and reading parses it back, returning an empty
 * list when nothing has been stored. One instance is shared, keeping the first context passed to
 * shared().
 */
package ua.com.obdevio.obdevio.Helpers

import android.content.Context
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import ua.com.obdevio.obdevio.Model.Poem

class LastSearchListManager private constructor(var context: Context) {

    companion object {
        private var instance: LastSearchListManager? = null

        fun shared(context: Context): LastSearchListManager {
            if (instance == null) {
                instance = LastSearchListManager(context)
            }
            return instance!!
        }
    }

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val gson = Gson()
    private val lastSearchListPreferencesKey = "prefs.key.last-search-list"


    fun getLastSearchedList(): ArrayList<Poem> {

        val json = preferences.getString(lastSearchListPreferencesKey, null)
        json?.let {
            // The TypeToken keeps the generic element type so that Gson builds Poem objects.
            // Gson's default for a List type is an ArrayList, which the cast here relies on.
            val type = object : TypeToken<List<Poem>>() {}.type
            return gson.fromJson<ArrayList<Poem>>(it, type)
        }
        return ArrayList()
    }

    fun saveLastSearchList(poems: ArrayList<Poem>) {
        val editor = preferences.edit()

        // An empty list is stored as an empty JSON array and reads back as an empty list.
        val json = gson.toJson(poems)
        editor.putString(lastSearchListPreferencesKey, json)
        editor.apply()
    }
}
