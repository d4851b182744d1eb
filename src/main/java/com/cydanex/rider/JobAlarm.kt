package com.cydanex.rider

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

/**
 * A looping alarm sound with vibration, played on the ALARM audio stream.
 *
 * It auto-stops after the given number of seconds, [MAX_S] by default.
 */
object JobAlarm {

    private const val TAG = "cydanex"
    /** Default auto-stop delay in seconds. */
    const val MAX_S = 45

    private val main = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private val stopper = Runnable { stop() }

    // Play on the ALARM stream so the level tracks the user's alarm volume.
    private val alarmAttrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /** Restart the loop and arm the auto-stop. */
    @Synchronized
    fun ring(ctx: Context, seconds: Int = MAX_S) {
        // Stop any previous instance so repeated calls don't stack/overlap audio.
        stop()

        // Try the bundled sound first, then fall back to the device's default alarm tone.
        val raw = Uri.parse("android.resource://${ctx.packageName}/${R.raw.job_alarm}")
        val fallback = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // The first URI that prepares and starts wins. If both fail, player stays null and only
        // vibration and the auto-stop run.
        for (uri in listOf(raw, fallback)) {
            val mp = MediaPlayer()
            try {
                player = mp.apply {
                    setAudioAttributes(alarmAttrs)
                    setDataSource(ctx, uri)
                    isLooping = true
                    // Synchronous prepare is used; a local raw resource or system tone loads
                    // quickly enough for this.
                    prepare()
                    start()
                }
                break
            } catch (e: Exception) {
                Log.w(TAG, "alarm sound $uri: $e")
                // Releases the half-built player before trying the next URI.
                mp.release()
                player = null
            }
        }

        vibrate(ctx)
        main.removeCallbacks(stopper)
        // The delay is in milliseconds, so 45 s becomes 45000 ms. A zero or negative value makes
        // the stopper run as soon as the main looper is free.
        main.postDelayed(stopper, seconds * 1000L)
        Log.i(TAG, "alarm: ringing for up to $seconds s")
    }

    @Synchronized
    fun stop() {
        // Also cancels a pending auto-stop when stop is called directly, so a stale timer can't
        // cut a later ring short.
        main.removeCallbacks(stopper)
        player?.let {
            // Errors are swallowed so vibration is still cancelled even if the player was in a bad
            // state.
            try { it.stop(); it.release() } catch (_: Exception) {}
        }
        player = null
        vibrator?.let { try { it.cancel() } catch (_: Exception) {} }
        vibrator = null
    }

    private fun vibrate(ctx: Context) {
        val vib: Vibrator? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                (ctx.getSystemService(VibratorManager::class.java) ?: return).defaultVibrator
            else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
        if (vib == null) return
        vibrator = vib
        // Two 600 ms pulses then a pause, repeating until cancelled.
        val pattern = longArrayOf(0, 600, 400, 600, 1400)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vib.vibrate(VibrationEffect.createWaveform(pattern, 0), alarmAttrs)
            else {
                @Suppress("DEPRECATION") vib.vibrate(pattern, 0)
            }
        } catch (e: Exception) {
            Log.w(TAG, "alarm vibration: $e")
        }
    }
}
