/*
 * Shows one poem's author, title and lyrics and plays its audio with a play/pause button,
 * five-second skip buttons, a seek bar and time labels. When the view is created, the poem id from
 * the arguments triggers an API load. The success callback stores the poem, fills the text views,
 * shows the controls only when the poem has audio, and then prepares the shared MediaPlayer from
 * the audio endpoint. Once prepared, the player waits at the start while a Timer task pushes the
 * position to the time label and seek bar during playback. The player, timer and poem belong to
 * the fragment, not its view, so they outlive view rebuilds.
 */
package ua.com.obdevio.obdevio.View

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView

import com.github.kittinunf.result.Result

import java.io.Serializable
import java.util.Timer
import java.util.TimerTask

import ua.com.obdevio.obdevio.Helpers.HelperManager
import ua.com.obdevio.obdevio.Model.Poem
import ua.com.obdevio.obdevio.Networking.APIManager
import ua.com.obdevio.obdevio.Networking.Endpoints
import ua.com.obdevio.obdevio.R

/**
 * A simple [Fragment] subclass.
 */
class PlayerFragment : Fragment() {

    /**
     * Set in onAttach from the host and cleared in onDetach.
     */
    private var listener: OnFragmentInteractionListener? = null

    /**
     * One player serves every poem: playPoem resets it before giving it a new data source, and
     * onDestroy releases it.
     */
    private var mediaPlayer = MediaPlayer()
    /**
     * Holds the progress task scheduled once audio is prepared; cancelling it in onDestroy stops
     * those updates.
     */
    internal var timer: Timer = Timer()

    /**
     * Saved when a seek bar drag begins, so playback resumes after the seek only if it was running
     * before.
     */
    private var wasPlayingBeforeDragBegan: Boolean = false

    /**
     * onViewCreated compares this with the argument to decide whether a new load is needed.
     */
    var poemId: Int? = null
    /**
     * Null until a load succeeds; while null the texts stay empty and the controls stay hidden.
     */
    private var poem: Poem? = null

    /**
     * Both managers are set in onViewCreated; calls made through them earlier are skipped by the
     * safe calls.
     */
    private var helperManager: HelperManager? = null
    private var apiManager: APIManager? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_player, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews finds views through the fragment's view, which getView returns by the time
        // onViewCreated runs.
        setupViews(view)
        helperManager = context?.let { HelperManager.shared(it) }
        apiManager = context?.let { APIManager.shared(it) }
        if (arguments != null) {
            val poemId = arguments!!.get("poemId") as Int?
            if (this.poemId != poemId) {
                this.poemId = poemId
                this.loadPoemData()
            }
        }

        // Before a first load finishes these leave the texts empty and hide the controls; the load
        // callback repeats both calls.
        displayPoemData()
        showHideControls()

        view.findViewById<Button>(R.id.authorButton).setOnClickListener {
            val intent = Intent(context!!, AuthorActivity::class.java).apply {
                // The author id is null if the poem has not loaded yet.
                putExtra("authorId", poem?.author?.id as Serializable?)
            }
            activity?.startActivity(intent)
        }
    }

    private fun showHideControls() {
        // Comparing with true makes a null hasAudio, or a null poem, hide the controls.
        if (poem?.hasAudio == true) showPlayerControls()
        else hidePlayerControls()
    }

    private fun loadPoemData() {
        val poemId = poemId ?: return
        apiManager?.loadPoemData(poemId) {
            result ->
            when (result) {
                is Result.Success -> {
                    val poem = result.value
                    this.poem = poem
                    displayPoemData()
                    showHideControls()
                    // Audio is prepared only for poems that have it, and it stays paused at the
                    // start until the user taps play.
                    if (poem.hasAudio == true) {
                        playPoem()
                    }
                }
                is Result.Failure -> {
                    helperManager?.showAlert(
                        title = resources.getString(R.string.error),
                        message = resources.getString(R.string.poem_loading_error)
                    )
                }
            }
        }
    }

    private fun displayPoemData() {
        // The load callback may arrive off the main thread, so view changes are posted to the UI
        // thread. They are dropped if the view is gone by then.
        activity?.runOnUiThread {
            view ?: return@runOnUiThread
            view!!.findViewById<Button>(R.id.authorButton)?.apply {
                text = poem?.author?.name
            }
            view!!.findViewById<TextView>(R.id.titleLabel)?.apply {
                text = poem?.title
            }
            view!!.findViewById<TextView>(R.id.lyricsTextView)?.apply {
                text = poem?.lyrics
            }
        }
    }

    private fun playPoem() {
        poemId ?: return
        activity?.runOnUiThread {
            helperManager?.showLoadingDialog()
        }
        // reset returns the player to its idle state, which setDataSource needs when an earlier
        // poem was loaded.
        mediaPlayer.reset()
        this.resetPlayerUI()

        // Substitutes the id for the :poemId placeholder, so id 42 turns that segment into 42.
        val urlPath = Endpoints.GetPoemAudiofile.url.replace(":poemId", poemId.toString())
        mediaPlayer.setDataSource(urlPath)

        // On completion the audio rewinds and starts again, so a poem loops until paused.
        mediaPlayer.setOnCompletionListener {
            it.seekTo(0)
            this.startPlayback()
        }

        // The timer task skips updates while paused, so a seek made while paused refreshes the
        // labels and seek bar here.
        mediaPlayer.setOnSeekCompleteListener {
            this.updatePlayerUI()
        }

        // The duration is known only from here on; it replaces the --:-- placeholders that
        // resetPlayerUI set.
        mediaPlayer.setOnPreparedListener {
            activity?.runOnUiThread {
                view!!.findViewById<TextView>(R.id.durationLabel)?.apply {
                    text = helperManager?.getTimeString(it.duration)
                }
                view!!.findViewById<TextView>(R.id.timeLabel)?.apply {
                    text = "00:00"
                }
                helperManager?.hideLoadingDialog()
            }

            // Start and pause right away so the player is ready at the beginning
            it.start()
            it.pause()

            // Runs on the timer's own thread every millisecond; updatePlayerUI reads the player
            // there and posts only the view changes to the UI thread.
            timer.scheduleAtFixedRate(object: TimerTask() {
                override fun run() {
                    if (!it.isPlaying) return
                    updatePlayerUI()
                }
            }, 0, 1)
        }

        // Returns at once; the rest of the setup happens in the prepared listener.
        mediaPlayer.prepareAsync()
    }

    /**
     * Clears the texts and wires the controls to the shared player before any poem is known.
     */
    fun setupViews(v: View) {
        setupPlayPauseButton(v)
        setupForwardBackwardButtons(v)
        view!!.findViewById<Button>(R.id.authorButton)?.apply {
            text = ""
        }
        view!!.findViewById<TextView>(R.id.titleLabel)?.apply {
            text = ""
        }
        view!!.findViewById<TextView>(R.id.lyricsTextView)?.apply {
            text = ""
        }

        view!!.findViewById<SeekBar>(R.id.progressBar)?.apply {
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
                // Pausing during the drag stops the timer task from moving the thumb under the
                // user's finger.
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    wasPlayingBeforeDragBegan = mediaPlayer.isPlaying
                    pausePlayback()
                }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Progress is read as a percentage of the duration: for a 200000 ms poem at
                    // progress 25, the player seeks to 200000 / 100 * 25 = 50000 ms.
                    mediaPlayer.seekTo((mediaPlayer.duration.toFloat() / 100 * seekBar.progress).toInt())
                    if (wasPlayingBeforeDragBegan) {
                        startPlayback()
                    }
                }
            })
        }

        view!!.findViewById<TextView>(R.id.lyricsTextView)?.apply {
            // Lets lyrics longer than the text view scroll inside it.
            movementMethod = ScrollingMovementMethod()
        }
    }

    private fun setupForwardBackwardButtons(v: View) {
        view!!.findViewById<ImageButton>(R.id.forwardButton).setImageResource(R.drawable.forward_icon)
        view!!.findViewById<ImageButton>(R.id.backwardButton).setImageResource(R.drawable.backward_icon)

        view!!.findViewById<ImageButton>(R.id.forwardButton).setOnClickListener {
            // Moves five seconds forward; the backward button below moves five seconds back.
            mediaPlayer.seekTo(mediaPlayer.currentPosition + 5000)
        }

        view!!.findViewById<ImageButton>(R.id.backwardButton).setOnClickListener {
            mediaPlayer.seekTo(mediaPlayer.currentPosition - 5000)
        }
    }


    private fun setupPlayPauseButton(v: View) {
        view!!.findViewById<ImageButton>(R.id.playPauseButton).setImageResource(R.drawable.play_icon)
        view!!.findViewById<ImageButton>(R.id.playPauseButton).tag = R.drawable.play_icon
        // The toggle asks the player for its state rather than reading the icon or tag.
        view!!.findViewById<ImageButton>(R.id.playPauseButton).setOnClickListener {
            if (mediaPlayer.isPlaying) {
                this.pausePlayback()
            } else {
                this.startPlayback()
            }
        }
        // After a view rebuild, audio may still be playing, so the icon is matched to the player.
        updatePlayPauseButton()
    }

    /**
     * The icon shows what the next tap does: play while paused, pause while playing.
     */
    private fun pausePlayback() {
        setPlayPauseButtonImage(R.drawable.play_icon)
        mediaPlayer.pause()
    }

    private fun startPlayback() {
        setPlayPauseButtonImage(R.drawable.pause_icon)
        mediaPlayer.start()
    }

    fun showPlayerControls() {
        activity?.runOnUiThread {
            view ?: return@runOnUiThread
            view!!.findViewById<ImageButton>(R.id.playPauseButton).visibility = View.VISIBLE
            view!!.findViewById<ImageButton>(R.id.forwardButton).visibility = View.VISIBLE
            view!!.findViewById<ImageButton>(R.id.backwardButton).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.timeLabel).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.durationLabel).visibility = View.VISIBLE
            view!!.findViewById<SeekBar>(R.id.progressBar).visibility = View.VISIBLE
        }
    }

    /**
     * GONE, unlike INVISIBLE, also frees the controls' space in the layout.
     */
    fun hidePlayerControls() {
        activity?.runOnUiThread {
            view ?: return@runOnUiThread
            view!!.findViewById<ImageButton>(R.id.playPauseButton).visibility = View.GONE
            view!!.findViewById<ImageButton>(R.id.forwardButton).visibility = View.GONE
            view!!.findViewById<ImageButton>(R.id.backwardButton).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.timeLabel).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.durationLabel).visibility = View.GONE
            view!!.findViewById<SeekBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    /**
     * Reads the position on the calling thread, which may be the timer thread, and posts only the
     * label change.
     */
    fun setCurrentTimeLabelText() {
        val currentTimeString = helperManager?.getTimeString(mediaPlayer.currentPosition)
        activity?.runOnUiThread {
            view?.findViewById<TextView>(R.id.timeLabel)?.apply {
                text = currentTimeString
            }
        }
    }

    private fun setCurrentProgressBarValue() {
        // Gives the position as a percentage of the duration: 30000 ms into a 120000 ms poem is 30
        // / 1.2 = 25.
        val currentProgress = ((mediaPlayer.currentPosition.toFloat() / 1000f / (mediaPlayer.duration / 1000f / 100))).toInt()
        activity?.runOnUiThread {
            view?.findViewById<SeekBar>(R.id.progressBar)?.apply {
                progress = currentProgress
            }
        }
    }

    /**
     * Keeps the tag equal to the drawable shown; does nothing when there is no view.
     */
    private fun setPlayPauseButtonImage(
        drawableId: Int
    ) {
        view?.findViewById<ImageButton>(R.id.playPauseButton)?.apply {
            setImageResource(drawableId)
        }
        view?.findViewById<ImageButton>(R.id.playPauseButton)?.apply {
            tag = drawableId
        }
    }

    private fun updatePlayPauseButton() {
        if (mediaPlayer.isPlaying) {
            setPlayPauseButtonImage(R.drawable.pause_icon)
        } else setPlayPauseButtonImage(R.drawable.play_icon)
    }

    /**
     * Called from the timer task and after each completed seek.
     */
    internal fun updatePlayerUI() {
        setCurrentTimeLabelText()
        setCurrentProgressBarValue()
    }

    /**
     * Posted to the UI thread because playPoem can run inside the load callback.
     */
    private fun resetPlayerUI() {
        activity?.runOnUiThread {
            view ?: return@runOnUiThread
            setPlayPauseButtonImage(R.drawable.play_icon)
            view!!.findViewById<SeekBar>(R.id.progressBar)?.apply {
                progress = 0
            }
            view!!.findViewById<TextView>(R.id.timeLabel)?.apply {
                text = "--:--"
            }
            view!!.findViewById<TextView>(R.id.durationLabel)?.apply {
                text = "--:--"
            }
        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface makes attaching throw.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A tab switch removes this fragment while its audio plays on, and the activity shows it
        // again later, so the player and timer are released only when the activity goes.
        if (!isRemoving) {
            timer.cancel()
            mediaPlayer.release()
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

}
