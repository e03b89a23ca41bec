/*
 * Runs a lock-screen player screen that shows the current episode's cover, titles and progress,
 * and sends play, pause, seek and stop commands to a PlayerClient. Commands flow out through
 * onClick and the time-bar scrub listener, which wrap one PlayerClient call in a lambda and hand
 * it to PlayerClient.runInBackground. State flows in through PlayerListener, whose mode, progress
 * and episode callbacks update the views. The playbackState field is written only by
 * onPlayModeChanged and is read by the click handler and the Lottie repeat handler. Covers are
 * processed on an io thread with RxJava and applied on the main thread, and the last processed
 * cover becomes the fallback image for the next load.
 */
package fm.castbox.theme.bouncy.ball.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import fm.castbox.theme.bouncy.ball.PreviewActivity
import fm.castbox.theme.bouncy.ball.R
import fm.castbox.theme.lib.core.BaseFragment
import fm.castbox.theme.lib.core.util.BitmapUtils
import fm.castbox.theme.lib.core.util.DrawableUtils
import fm.castbox.theme.lib.core.util.TimeFormatter
import fm.castbox.theme.lib.core.model.Episode
import fm.castbox.theme.lib.core.player.PlayerClient
import fm.castbox.theme.lib.core.widget.CastBoxTimeBar
import fm.castbox.theme.lib.core.widget.PlayPauseButton
import fm.castbox.theme.lib.core.widget.SquareImageView
import fm.castbox.theme.lib.core.widget.TimeBar

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import logging.log.Logger

class LockerPlayerFragment : BaseFragment(), View.OnClickListener {

    /**
     * True between scrub start and scrub stop. While it is set, onProgressChanged leaves the
     * position text alone and skips clamping, so the time the user is dragging to is not
     * overwritten.
     */
    private var seeking = false

    // Player state code; 1 and 3 count as playing, 0 and 4 mean no episode is loaded.
    private var playbackState = 0

    /**
     * Built once from the bundled default episode image, after processing.
     */
    private var defaultCover: Drawable? = null
    /**
     * Last successfully processed episode cover; when set, it is used instead of defaultCover as
     * the placeholder and error image.
     */
    private var loadedCover: Drawable? = null

    private var playAnimation: LottieComposition? = null
    private var pauseAnimation: LottieComposition? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_locker_player
    }

    /**
     * Registers the listener each time the screen is shown, unless the activity is already
     * finishing.
     */
    override fun onShow() {
        if (activity?.isFinishing == true) return

        player?.setListener(playerListener)

        findViewById<ImageView>(R.id.theme_redhot)?.visibility = if (player?.isLooping == true) View.VISIBLE else View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Decodes and processes the default image on the io scheduler and applies it on the main
        // thread, tied to the lifecycle through bindToLifecycle. The image is set only if the
        // thumb is still empty, so an episode cover that loaded first is not replaced.
        Observable.just(true)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .map {
                    val image = findViewById<SquareImageView>(R.id.thumb)!!
                    return@map BitmapUtils.process(BitmapFactory.decodeResource(image.resources, R.drawable.ic_episode_default))
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    defaultCover = DrawableUtils.toDrawable(resources, it)
                    val image = findViewById<SquareImageView>(R.id.thumb)!!
                    if (image.drawable == null) {
                        findViewById<SquareImageView>(R.id.thumb)!!.setImageDrawable(defaultCover)
                    }
                }, ErrorLogger)


        // Loaded synchronously from assets; the later !! uses in onPlayModeChanged and
        // onAnimationRepeat depend on both being set here.
        playAnimation = LottieComposition.Factory.fromFileSync(activity, "play.json")
        pauseAnimation = LottieComposition.Factory.fromFileSync(activity, "pause.json")

        // This listener swaps the looping play animation for the one-shot pause animation at a
        // loop boundary.
        findViewById<LottieAnimationView>(R.id.animation_view)!!.addAnimatorListener(animationListener)

        findViewById<CastBoxTimeBar>(R.id.episode_time_bar)!!.setListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar) {
                seeking = true
            }

            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                findViewById<TextView>(R.id.episode_position)!!.text = TimeFormatter.format(position)
            }

            // Only a completed scrub seeks. A canceled drag sends nothing, and the next progress
            // callback restores the position text.
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                seeking = false
                if (!canceled) {
                    player?.let { PlayerClient.runInBackground(seekTask(it, position)) }
                }
            }
        })
        findViewById<PlayPauseButton>(R.id.play_btn)!!.setOnClickListener(this)
        findViewById<ImageView>(R.id.fast_rewind)!!.setOnClickListener(this)
        findViewById<ImageView>(R.id.fast_forward)!!.setOnClickListener(this)
        findViewById<ImageView>(R.id.theme_setting)!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.play_btn -> {
                // For example, state 0 or 4 shows a toast, 1 or 3 pauses, and any other value such
                // as 2 toggles playback.
                if (playbackState == 4 || playbackState == 0) {
                    Toast.makeText(context, R.string.locker_player_no_episode, Toast.LENGTH_SHORT).show()
                } else if (playbackState == 1 || playbackState == 3) {
                    player?.let { PlayerClient.runInBackground(pauseTask(it)) }
                } else {
                    player?.let { PlayerClient.runInBackground(toggleTask(it)) }
                }
            }
            R.id.fast_rewind -> {
                // Rewind seeks back 10 000 ms and fast-forward seeks ahead 30 000 ms, both through
                // seekBy.
                player?.let { PlayerClient.runInBackground(rewindTask(it, 10000L)) }
            }
            R.id.fast_forward -> {
                player?.let { PlayerClient.runInBackground(fastForwardTask(it, 30000L)) }
            }
            R.id.theme_setting -> {
                // Stops playback on the background runner, then sends an explicit broadcast to a
                // receiver in PreviewActivity.targetPackage and finishes the activity. The stop is
                // not ordered with respect to the broadcast.
                player?.let { PlayerClient.runInBackground(themeSettingTask(it)) }
                val intent = Intent()
                intent.action = "fm.castbox.audiobook.radio.podcast.action.THEME_SETTING"
                intent.component = ComponentName(PreviewActivity.targetPackage, "fm.castbox.locker.manager.ThemeApplyReceiver")
                activity?.sendBroadcast(intent)
                activity?.finish()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Looks up a view in the current fragment layout; null while no layout exists.
    private fun <T : View> findViewById(id: Int): T? = view?.findViewById(id)

    /**
     * Prefers the processed episode cover and falls back to the default one; returns null if
     * neither has been built yet.
     */
    private fun getDefaultCoverOrLoaded(): Drawable? {
        return if (loadedCover == null) defaultCover else loadedCover
    }

    /**
     * Each task factory captures the client and its argument in a closure, so the player call runs
     * later on PlayerClient's background runner rather than inside the click handler.
     */
    private fun fastForwardTask(p: PlayerClient, ms: Long): () -> Unit {
        return { p.seekBy(ms) }
    }

    private fun pauseTask(p: PlayerClient): () -> Unit {
        return { p.pause() }
    }

    private fun rewindTask(p: PlayerClient, ms: Long): () -> Unit {
        // Negates the amount, so rewinding is a backward seekBy.
        return { p.seekBy(-ms) }
    }

    private fun themeSettingTask(p: PlayerClient): () -> Unit {
        return { p.stop() }
    }

    private fun seekTask(p: PlayerClient, position: Long): () -> Unit {
        return { p.seekTo(position) }
    }

    private fun toggleTask(p: PlayerClient): () -> Unit {
        return { p.togglePlay() }
    }

    /**
     * On every animation frame, copies the Lottie view's progress into BallView so the ball
     * follows the play animation; it uses 0 if the animation view is gone. It is attached only
     * while the play composition runs.
     */
    private val ballUpdateListener = ValueAnimator.AnimatorUpdateListener {
        findViewById<BallView>(R.id.ball_view)?.let {
            it.progress = findViewById<LottieAnimationView>(R.id.animation_view)?.progress ?: 0f
        }
    }

    /**
     * Runs at each loop boundary of the play animation. While playing it keeps looping. Once
     * playback has stopped, it hides the ball, detaches the frame listener and plays the pause
     * composition once, so the switch waits for the current cycle to finish.
     */
    private val animationListener = object : AnimatorListenerAdapter() {

        // Set after switching to the pause animation. The next repeat clears it instead of
        // switching again, so two repeats in a row do not restart the pause animation.
        private var lastRepeat = false

        override fun onAnimationRepeat(animation: Animator) {
            val playing = playbackState == 1 || playbackState == 3
            findViewById<BallView>(R.id.ball_view)?.progress = 0f
            if (playing || lastRepeat) {
                lastRepeat = false
            } else {
                findViewById<BallView>(R.id.ball_view)?.visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.animation_view)?.let {
                    it.removeUpdateListener(ballUpdateListener)
                }
                lastRepeat = true
                findViewById<LottieAnimationView>(R.id.animation_view)?.loop(false)
                findViewById<LottieAnimationView>(R.id.animation_view)?.composition = pauseAnimation!!
                findViewById<LottieAnimationView>(R.id.animation_view)?.playAnimation()
            }
        }

    }

    private val playerListener = PlayerListener()

    /**
     * Receives PlayerClient callbacks and updates the views; each handler dereferences views with
     * !!, so it relies on the layout being present.
     */
    inner class PlayerListener : PlayerClient.PlayerListener() {

        override fun onPlayModeChanged(mode: Int) {
            // Reacts only to a real change. playbackState is still updated afterwards in every
            // case.
            if (playbackState != mode) {
                val playing = mode == 1 || mode == 3
                val wasPlaying = playbackState == 1 || playbackState == 3
                findViewById<PlayPauseButton>(R.id.play_btn)!!.run {
                    animateToggle(playing)
                    contentDescription = if (playing) context.getString(R.string.pause) else context.getString(R.string.play)
                }

                Log.d("LockerPlayerFragment", String.format("onStateChanged %s,%s,%s,%f", playing, wasPlaying, findViewById<LottieAnimationView>(R.id.animation_view)!!.isAnimating, findViewById<LottieAnimationView>(R.id.animation_view)!!.progress))
                // Starts the looping play animation only on a move from not-playing to playing.
                // Going from playing to stopped changes nothing here; onAnimationRepeat handles it
                // at the next loop.
                if (playing != wasPlaying && playing) {
                    findViewById<BallView>(R.id.ball_view)!!.visibility = View.VISIBLE
                    findViewById<LottieAnimationView>(R.id.animation_view)!!.loop(true)
                    findViewById<LottieAnimationView>(R.id.animation_view)!!.composition = playAnimation!!
                    findViewById<LottieAnimationView>(R.id.animation_view)!!.addAnimatorUpdateListener(ballUpdateListener)
                    findViewById<LottieAnimationView>(R.id.animation_view)!!.playAnimation()
                }
            }
            playbackState = mode
        }

        override fun onProgressChanged(position: Long, duration: Long, buffered: Long) {
            // Clamps an overshooting position when not scrubbing: position 125000 with duration
            // 120000 becomes 120000.
            val curProgress = if (!seeking && position > duration) duration else position

            // TIME_UNSET shows placeholder text instead of a formatted time.
            findViewById<TextView>(R.id.episode_duration)!!.text = if (duration == CastBoxTimeBar.TIME_UNSET) "--:--:--" else TimeFormatter.format(duration)
            if (!seeking) {
                findViewById<TextView>(R.id.episode_position)!!.text = if (curProgress == CastBoxTimeBar.TIME_UNSET) "00:00:00" else TimeFormatter.format(curProgress)
            }
            // The bar's position, buffer and duration are refreshed even while seeking; only the
            // position text is held.
            findViewById<CastBoxTimeBar>(R.id.episode_time_bar)!!.run {
                setPosition(curProgress)
                setBufferedPosition(buffered)
                setDuration(duration)
                update()
            }
        }

        override fun onEpisodeChanged(episode: Episode?) {
            // A null episode leaves every view unchanged.
            val isRadio = episode?.radio ?: false
            if (episode != null) {
                // Uses the big cover URL unless it is null or empty, then falls back to coverUrl.
                val cover = if (TextUtils.isEmpty(episode.coverUrlBig)) {
                    episode.coverUrl
                } else {
                    episode.coverUrlBig
                }
                Logger.log("load img url=%s, bigUrl=%s", episode.coverUrl, episode.coverUrlBig)
                if (!TextUtils.isEmpty(cover)) {
                    // Loads the cover as a bitmap, shows the current fallback as placeholder and
                    // error image, and caches the source data on disk. Applying the image is left
                    // to ThumbRequestListener.
                    Glide.with(activity)
                            .load(cover)
                            .asBitmap()
                            .placeholder(getDefaultCoverOrLoaded())
                            .error(getDefaultCoverOrLoaded())
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .priority(Priority.IMMEDIATE)
                            .dontAnimate()
                            .listener(ThumbRequestListener())
                            .into(findViewById<SquareImageView>(R.id.thumb))

                }
                findViewById<TextView>(R.id.episode_title)!!.text = episode.channel?.title
                findViewById<TextView>(R.id.episode_des)!!.text = episode.title ?: ""
                // A radio episode hides the time bar, both time texts and both seek buttons with
                // INVISIBLE, which keeps their layout space.
                findViewById<CastBoxTimeBar>(R.id.episode_time_bar)!!.visibility = if (isRadio) View.INVISIBLE else View.VISIBLE
                findViewById<TextView>(R.id.episode_position)!!.visibility = if (isRadio) View.INVISIBLE else View.VISIBLE
                findViewById<TextView>(R.id.episode_duration)!!.visibility = if (isRadio) View.INVISIBLE else View.VISIBLE
                findViewById<ImageView>(R.id.fast_rewind)!!.visibility = if (isRadio) View.INVISIBLE else View.VISIBLE
                findViewById<ImageView>(R.id.fast_forward)!!.visibility = if (isRadio) View.INVISIBLE else View.VISIBLE
            }
        }

        override fun isActive(): Boolean {
            // Reports active only while attached to an activity and isFragmentReady is set.
            return activity != null && isFragmentReady
        }

    }

    /**
     * Returning true from these Glide 3 callbacks marks the result as handled, so Glide does not
     * set the image on the target itself.
     */
    inner class ThumbRequestListener : RequestListener<String, Bitmap> {
        override fun onException(e: Exception?, model: String, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
            // Shows the fallback cover directly and handles the failure here.
            findViewById<SquareImageView>(R.id.thumb)?.setImageDrawable(if (loadedCover == null) defaultCover else loadedCover)
            return true
        }

        override fun onResourceReady(resource: Bitmap, model: String, target: Target<Bitmap>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
            // Without an activity, returns false and leaves the raw bitmap to Glide.
            if (activity == null) {
                return false
            } else {
                // Processes the downloaded bitmap on the io scheduler, then ThumbConsumer applies
                // it on the main thread.
                Observable.just(true)
                        .compose(bindToLifecycle())
                        .subscribeOn(Schedulers.io())
                        .map(BitmapMapper(resource))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ThumbConsumer(), ThrowableLogger)

            }
            return true
        }

        /**
         * Fades the thumb in, shows the processed bitmap, and keeps it as loadedCover so the next
         * episode's placeholder is this cover.
         */
        inner class ThumbConsumer : Consumer<Any> {
            override fun accept(bitmap: Any?) {
                findViewById<SquareImageView>(R.id.thumb)?.let {
                    it.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.alpha_thumb))
                }
                findViewById<SquareImageView>(R.id.thumb)?.setImageBitmap(bitmap as Bitmap?)
                loadedCover = DrawableUtils.toDrawable(resources, bitmap as Bitmap)
            }
        }
    }

    /**
     * Ignores the upstream value and processes the captured bitmap; it runs on whichever scheduler
     * the map step uses.
     */
    private class BitmapMapper(private val bitmap: Bitmap) : Function<Any, Any> {
        override fun apply(u: Any): Any = BitmapUtils.process(bitmap)
    }

    /**
     * Used as the onError consumer; it prints the stack trace of the delivered error.
     */
    private object ErrorLogger : Consumer<Any> {
        override fun accept(t: Any?) = (t as Throwable).printStackTrace()
    }

    /**
     * Same behaviour as ErrorLogger, used for the thumb-processing chain.
     */
    private object ThrowableLogger : Consumer<Any> {
        override fun accept(t: Any?) = (t as Throwable).printStackTrace()
    }
}
