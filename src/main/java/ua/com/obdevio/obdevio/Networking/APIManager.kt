/*
 * Issues GET requests for poem search, single poems and single authors, and Gson turns the JSON
 * bodies into the model classes. One shared instance keeps the first context it was given and its
 * HelperManager. Every request goes through getRequest, which checks connectivity first. When
 * offline it shows an alert and returns null, so the safe call skips the request and the
 * completion is never invoked. The search request is stored in runningSearchRequest, and once it
 * is cancelled its callback no longer reaches the completion.
 */
package ua.com.obdevio.obdevio.Networking

import android.content.Context
import android.os.Build
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.core.requests.isCancelled
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader
import java.net.URLEncoder
import ua.com.obdevio.obdevio.Helpers.HelperManager
import ua.com.obdevio.obdevio.Model.Author
import ua.com.obdevio.obdevio.Model.Poem
import ua.com.obdevio.obdevio.R

class APIManager private constructor(context: Context) {
    companion object {
        private var instance: APIManager? = null

        /**
         * Later calls return the existing instance and ignore their context, so the first context
         * passed is the one kept.
         */
        fun shared(context: Context): APIManager {
            if (instance == null) {
                instance = APIManager(context)
            }
            return instance!!
        }
    }

    var context: Context = context
    var helperManager: HelperManager = HelperManager.shared(context)
    /**
     * Holds only the latest search: each searchPoems call overwrites it, and it becomes null when
     * offline because getRequest returns null.
     */
    var runningSearchRequest: CancellableRequest? = null

    fun searchPoems(searchChar: String, completion: (Result<ArrayList<Poem>, FuelError>) -> Unit) {
        // The query is URL-encoded as UTF-8 before it is appended, so a space becomes '+'.
        runningSearchRequest = getRequest(Endpoints.Search.url + "?searchChar=" + URLEncoder.encode(searchChar, "UTF-8"))
                ?.response(object : ResponseDeserializable<ArrayList<Poem>> {
                    // The anonymous TypeToken keeps the generic element type, so Gson builds Poem
                    // objects rather than untyped maps.
                    override fun deserialize(reader: Reader): ArrayList<Poem> = Gson().fromJson(reader, object : TypeToken<ArrayList<Poem>>() {}.type)
                }) { request, _, result ->
                    // Results of a cancelled search are dropped
                    if (!request.isCancelled) {
                        completion(result)
                    }
                }
    }

    fun loadPoemData(id: Int, completion: (Result<Poem, FuelError>) -> Unit) {
        // Every ':poemId' in the endpoint template is replaced with the id, so id 42 puts '42' in
        // its place.
        getRequest(Endpoints.GetPoemData.url.replace(":poemId", "$id"))
                ?.response(object : ResponseDeserializable<Poem> {
                    override fun deserialize(reader: Reader): Poem = Gson().fromJson(reader, object : TypeToken<Poem>() {}.type)
                }) { _, _, result ->
                    completion(result)
                }
    }

    fun loadAuthorData(id: Int, completion: (Result<Author, FuelError>) -> Unit) {
        // Fills ':authorId' the same way loadPoemData fills ':poemId'.
        getRequest(Endpoints.GetAuthorData.url.replace(":authorId", "$id"))
                ?.response(object : ResponseDeserializable<Author> {
                    override fun deserialize(reader: Reader): Author = Gson().fromJson(reader, object : TypeToken<Author>() {}.type)
                }) { _, _, result ->
                    completion(result)
                }
    }

    private fun getRequest(url: String): Request? {
        // Connectivity is checked before any request is built, and the null return makes each
        // caller's safe call skip both the sending and the completion.
        if (!helperManager.isConnected()) {
            val errorTitle = context.resources.getString(R.string.error)
            val errorMessage = context.resources.getString(R.string.no_connectivity)
            helperManager.showAlert(errorTitle, errorMessage)
            return null
        } else {
            // The User-Agent combines the Android release, the device model and a UUID from
            // HelperManager.
            val agent = "PLAndroid v2; Android " + Build.VERSION.RELEASE + "; " + helperManager.getDeviceModel() + "; UUID: " + helperManager.getUUID()
            // The request is returned unsent, and the caller's response call starts it.
            return Fuel.get(url)
                    .header("User-Agent", agent)
                    .header("Accept", "application/json")
        }
    }
}
