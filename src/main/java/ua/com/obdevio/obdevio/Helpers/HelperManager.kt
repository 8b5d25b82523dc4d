/*
 * Holds app-wide helpers behind one instance, which shared() creates with the first context it
 * receives. The helpers check connectivity, format durations, make a device name and give a
 * persistent identifier. It also shows dialogs. The dialog methods do nothing unless that stored
 * context is an Activity, and they post their work to its UI thread, so callers on any thread may
 * use them. showLoadingDialog keeps the dialog it opens in loadingDialog, and hideLoadingDialog
 * dismisses and clears it, so the two are meant to be used as a pair.
 */
package ua.com.obdevio.obdevio.Helpers

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import java.util.UUID

import ua.com.obdevio.obdevio.R

class HelperManager private constructor(var context: Context) {


    private var loadingDialog: AlertDialog? = null

    companion object {
        private var instance: HelperManager? = null

        /**
         * Only the first call uses its context argument. Later calls return the existing instance
         * and ignore the one passed.
         */
        fun shared(context: Context): HelperManager {
            if (instance == null) {
                instance = HelperManager(context)
            }
            return instance!!
        }
    }

    fun isConnected(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // A null activeNetworkInfo, meaning no network, counts as not connected.
        val isConnected = activeNetwork != null && activeNetwork.isConnected

        return isConnected
    }

    /**
     * Gives minutes and seconds as mm:ss, with leftover milliseconds truncated. For example,
     * 125000 gives 125 s, which is 2 min 5 s, or "02:05". Minutes are not capped at 59, so 3600000
     * gives "60:00", and 999 gives "00:00".
     */
    fun getTimeString(millisec: Int): String {
        val seconds = (millisec / 1000)
        var minutes = seconds / 60
        val newSeconds = seconds - minutes * 60

        val minutesStr = if (minutes < 10) "0$minutes" else "$minutes"
        val secondsStr = if (newSeconds < 10) "0$newSeconds" else "$newSeconds"

        val fullTimeStr = "$minutesStr:$secondsStr"

        return fullTimeStr
    }


    fun showLoadingDialog() {

        // Builds a horizontal row holding a spinning progress bar and the loading text, then shows
        // it in a dialog.
        if (context is Activity) {
            (context as Activity).runOnUiThread {
                val mainLinearLayout = LinearLayout(context)
                mainLinearLayout.orientation = LinearLayout.HORIZONTAL
                mainLinearLayout.setPadding(0, 30, 0, 30)
                mainLinearLayout.gravity = Gravity.CENTER

                val mainLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                mainLayoutParams.gravity = Gravity.CENTER
                mainLinearLayout.layoutParams = mainLayoutParams

                val progressBar = ProgressBar(context)
                progressBar.isIndeterminate = true
                progressBar.setPadding(0, 0, 30, 0)
                progressBar.layoutParams = mainLayoutParams

                val textLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                textLayoutParams.gravity = Gravity.CENTER
                val loadingTextView = TextView(context)
                loadingTextView.text = context.resources.getText(R.string.loading)
                loadingTextView.setTextColor(Color.parseColor("#000000"))
                loadingTextView.textSize = 20f
                loadingTextView.layoutParams = textLayoutParams


                mainLinearLayout.addView(progressBar)
                mainLinearLayout.addView(loadingTextView)

                val dialogBuilder = AlertDialog.Builder(context)
                // Not cancelable, so back or an outside tap cannot close it; only
                // hideLoadingDialog does.
                dialogBuilder.setCancelable(false)
                dialogBuilder.setView(mainLinearLayout)
                // Each call replaces loadingDialog, so hideLoadingDialog dismisses only the most
                // recently shown dialog.
                loadingDialog = dialogBuilder.create()
                loadingDialog?.show()

                // Copies the window's current attributes and overrides only width and height, so
                // the window shrinks to fit the spinner and text.
                val window = loadingDialog?.window
                if (window != null) {
                    val layoutParams = WindowManager.LayoutParams()
                    layoutParams.copyFrom(window.attributes)
                    layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                    layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                    window.attributes = layoutParams
                }
            }
        }
    }

    fun hideLoadingDialog() {
        if (context is Activity) {
            (context as Activity).runOnUiThread {
                // If no dialog is showing, the null-safe call does nothing.
                loadingDialog?.dismiss()
                loadingDialog = null
            }
        }
    }

    fun getDeviceModel(): String {
        val manufacturer: String
        val model: String
        model = Build.MODEL
        manufacturer = Build.MANUFACTURER
        // Avoids repeating the maker when the model already starts with it; the check is
        // case-sensitive. For example, maker "Maker" and model "Maker Z2" give "Maker Z2", while
        // model "Z2" gives "Maker Z2".
        return if (model.startsWith(manufacturer)) {
            Build.MODEL
        } else manufacturer + " " + Build.MODEL
    }

    /**
     * Returns one identifier per install. The first call generates an upper-cased random UUID and
     * stores it, and later calls read the stored value until the preferences are cleared.
     */
    fun getUUID(): String {

        val preferencesKey = "prefs.key.uuid"
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        var uuid = preferences.getString(preferencesKey, null)

        if (uuid == null) {
            uuid = UUID.randomUUID().toString().toUpperCase()

            val editor = preferences.edit()
            editor.putString(preferencesKey, uuid)
            // apply writes in the background, but the preferences object returns the new value to
            // later reads at once.
            editor.apply()
        }

        return uuid
    }

    /**
     * A cancelable dialog with no buttons, closed by back or an outside tap.
     */
    fun showAlert(title: String, message: String) {
        if (context is Activity) {
            (context as Activity).runOnUiThread {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(title)
                builder.setMessage(message)
                builder.setCancelable(true)
                builder.show()
            }
        }
    }
}
