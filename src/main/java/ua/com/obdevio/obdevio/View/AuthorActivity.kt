/*
 * Shows one author's profile. It reads the author id from the launching intent, has the shared
 * APIManager load that author, and then either fills the image and text views or shows an alert
 * and blanks the screen. The captions start empty and are filled only after a successful load, so
 * no caption shows while loading or after an error. Every view update is wrapped in runOnUiThread,
 * so these methods can be called from the load callback whatever thread it runs on.
 */
package ua.com.obdevio.obdevio.View

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.github.kittinunf.result.Result
import com.squareup.picasso.Picasso
import ua.com.obdevio.obdevio.Helpers.HelperManager
import ua.com.obdevio.obdevio.Model.Author
import ua.com.obdevio.obdevio.Networking.APIManager
import ua.com.obdevio.obdevio.R

class AuthorActivity : AppCompatActivity() {

    /**
     * Both managers are set in onCreate from shared instances; until then every ?. call on them
     * does nothing.
     */
    private var apiManager: APIManager? = null
    private var helperManager: HelperManager? = null
    /**
     * Filled from the "authorId" intent extra in onCreate.
     */
    var authorId: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_author)
        supportActionBar?.hide()

        // Blank the captions now; setTextToLabels restores them only when data arrives.
        resetAllLabels()

        apiManager = APIManager.shared(applicationContext)
        helperManager = HelperManager.shared(applicationContext)

        // The caller must put an Int under "authorId" in the intent extras.
        this.authorId = intent.getSerializableExtra("authorId") as Int
        // A local copy lets the compiler smart-cast to non-null Int, which it cannot do for the
        // mutable property.
        val authorId = this.authorId

        if (authorId != null) {
            // The dialog is shown before the request is sent, so it stays up for the whole load.
            runOnUiThread {
                helperManager?.showLoadingDialog()
            }

            // The callback hides the dialog first, whatever the outcome, and then handles the
            // Result.
            apiManager?.loadAuthorData(authorId) { result ->
                runOnUiThread {
                    helperManager?.hideLoadingDialog()
                }

                // Failure blanks the screen behind an alert, and Success fills it; there is no
                // retry.
                when (result) {
                    is Result.Failure -> this.showErrorDuringLoading()
                    is Result.Success -> this.setDataToTextViews(result.value)
                }
            }
        }
    }

    // MARK: - Methods

    fun setDataToTextViews(author: Author) {
        // The captions were blanked in onCreate and come back only here, with the values.
        runOnUiThread {
            setTextToLabels()

            Picasso.get().load(author.imagePath).into(findViewById<ImageView>(R.id.authorImageView))

            findViewById<TextView>(R.id.authorNameTextView).text = author.name
            findViewById<TextView>(R.id.authorBirthTextView).text = author.birth
            findViewById<TextView>(R.id.authorDeathTextView).text = author.death

            // A null death hides both the death caption and the value (GONE, so the row takes no
            // space); a living author, for example, shows no death row.
            if (author.death != null) {
                showDeath()
                findViewById<TextView>(R.id.authorDeathTextView).text = author.death
            } else {
                hideDeath()
            }

            findViewById<TextView>(R.id.authorOccupationTextView).text = author.occupation
            findViewById<TextView>(R.id.authorBioTextView).text = author.bio
        }
    }

    /**
     * The alert is paired with blanking both the captions and the values, so nothing half-loaded
     * stays on screen.
     */
    fun showErrorDuringLoading() {
        runOnUiThread {
            helperManager?.showAlert(resources.getString(R.string.error), resources.getString(R.string.author_loading_error))
            resetAllLabels()
            resetAllTextViews()
        }
    }

    /**
     * Clears only the value views; the captions are cleared separately by resetAllLabels.
     */
    private fun resetAllTextViews() {
        runOnUiThread {
            findViewById<TextView>(R.id.authorNameTextView).text = ""
            findViewById<TextView>(R.id.authorBirthTextView).text = ""
            findViewById<TextView>(R.id.authorDeathTextView).text = ""
            findViewById<TextView>(R.id.authorOccupationTextView).text = ""
            findViewById<TextView>(R.id.authorBioTextView).text = ""
        }
    }

    /**
     * Uses localized caption strings from resources.
     */
    private fun setTextToLabels() {
        runOnUiThread {
            findViewById<TextView>(R.id.authorBirthLabel).text = resources.getString(R.string.birth)
            findViewById<TextView>(R.id.authorDeathLabel).text = resources.getString(R.string.death)
            findViewById<TextView>(R.id.authorOccupationLabel).text = resources.getString(R.string.occupation)
            findViewById<TextView>(R.id.authorBioLabel).text = resources.getString(R.string.bio)
        }
    }

    private fun resetAllLabels() {
        runOnUiThread {
            findViewById<TextView>(R.id.authorBirthLabel).text = ""
            findViewById<TextView>(R.id.authorDeathLabel).text = ""
            findViewById<TextView>(R.id.authorOccupationLabel).text = ""
            findViewById<TextView>(R.id.authorBioLabel).text = ""
        }
    }

    /**
     * Counterpart of hideDeath, used when the author has a death value.
     */
    private fun showDeath() {
        runOnUiThread {
            findViewById<TextView>(R.id.authorDeathLabel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.authorDeathLabel).visibility = View.VISIBLE
        }
    }

    private fun hideDeath() {
        runOnUiThread {
            findViewById<TextView>(R.id.authorDeathLabel).visibility = View.GONE
            findViewById<TextView>(R.id.authorDeathTextView).visibility = View.GONE
        }
    }
}
