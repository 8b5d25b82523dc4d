/*
 * Keeps a history of viewed poems, most recent first, stored as Gson JSON in the default shared
 * preferences. saveToLastVisitedPoems reads the stored list, puts a new poem at the front, trims
 * the list to the limit, and writes it back. getLastVisitedPoems decodes that list, or gives an
 * empty one if nothing has been saved.
 */
package ua.com.obdevio.obdevio.Helpers

import android.content.Context
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import ua.com.obdevio.obdevio.Model.Poem

class LastVisitedPoemsManager private constructor(var context: Context) {

    companion object {
        private var instance: LastVisitedPoemsManager? = null

        fun shared(context: Context): LastVisitedPoemsManager {
            if (instance == null) {
                instance = LastVisitedPoemsManager(context)
            }
            return instance!!
        }
    }

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val gson = Gson()

    private val lastVisitedPoemsPreferencesKey = "prefs.key.last-visited-poems"
    /**
     * The most poems the history holds.
     */
    private val lastPoemsCount = 10



    fun getLastVisitedPoems(): ArrayList<Poem> {

        val json = preferences.getString(lastVisitedPoemsPreferencesKey, null)
        json?.let {
            val type = object : TypeToken<List<Poem>>() {}.type
            return gson.fromJson<ArrayList<Poem>>(it, type)
        }
        return ArrayList()
    }

    fun saveToLastVisitedPoems(poem: Poem) {
        val lastVisitedPoems = getLastVisitedPoems()

        // The check uses Poem's equals. A poem already in the history keeps its position, and
        // nothing is written, so viewing it again does not move it to the front.
        if (!lastVisitedPoems.contains(poem)) {
            lastVisitedPoems.add(0, poem)

            // Poems are added one at a time, so the list is at most one over the limit. For
            // example, 10 stored plus 1 new makes 11; removing index 10 drops the oldest and
            // leaves 10.
            if (lastVisitedPoems.size > lastPoemsCount) {
                lastVisitedPoems.removeAt(lastPoemsCount)
            }

            val editor = preferences.edit()

            val json = gson.toJson(lastVisitedPoems)
            editor.putString(lastVisitedPoemsPreferencesKey, json)
            editor.apply()
        }
    }
}
