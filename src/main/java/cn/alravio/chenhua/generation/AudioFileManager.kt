package cn.alravio.chenhua.generation

import android.content.Context
import java.io.File

/**
 * Manages audio file locations and replacement.
 * Ensures safe replacement of tomorrow_morning_audio.wav.
 */
class AudioFileManager(context: Context) {

    /**
     * The application context is kept so that holding this manager never retains an Activity.
     */
    val appContext: Context = context.applicationContext

    val audioDir: File
        get() = File(appContext.filesDir, "audio")

    val tomorrowMorningAudio: File
        get() = File(audioDir, "tomorrow_morning_audio.wav")

    val tempDir: File
        get() = File(audioDir, "generation_temp")

    fun hasTomorrowMorningAudio(): Boolean {
        // A zero-length file counts as absent.
        return tomorrowMorningAudio.exists() && tomorrowMorningAudio.length() > 0
    }

    /**
     * Copies a raw resource to tomorrow_morning_audio.wav.
     */
    fun copyRawResourceToTomorrow(rawResId: Int): File {
        audioDir.mkdirs()
        // Writes straight over the current file, with no pending or previous copy.
        appContext.resources.openRawResource(rawResId).use { input ->
            tomorrowMorningAudio.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        return tomorrowMorningAudio
    }

    /**
     * Creates a generation temp directory for this job.
     */
    fun createGenerationTempDir(prefix: String = "job"): File {
        // The name is the prefix plus the current milliseconds, e.g. "job_<millis>". Calls with
        // one prefix in the same millisecond share a directory.
        return File(tempDir, "${prefix}_${System.currentTimeMillis()}").also {
            it.mkdirs()
        }
    }

    /**
     * Replaces tomorrow_morning_audio.wav with a new file.
     * Strategy: copy new file with .pending.wav name, then
     * rename old file to .previous.wav, then rename pending to final name.
     * If the final step fails, .previous.wav is restored.
     */
    fun replaceTomorrowAudio(source: File): File {
        audioDir.mkdirs()

        val pending = File(audioDir, "tomorrow_morning_audio.pending.wav")
        val previous = File(audioDir, "tomorrow_morning_audio.previous.wav")

        // 1. Copy source to pending name (never touch the current file)
        source.inputStream().use { input ->
            pending.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        // 2. Clean up older previous if exists
        if (previous.exists()) {
            previous.delete()
        }

        // 3. Rename current to previous (if current exists)
        if (tomorrowMorningAudio.exists()) {
            // If the rename fails, the current file stays in place and step 4 writes over it.
            if (!tomorrowMorningAudio.renameTo(previous)) {
                previous.delete()
            }
        }

        // 4. Rename pending to final name
        //    If this fails, restore previous immediately
        try {
            // renameTo can fail, e.g. when the target still exists, so the copy fallback
            // overwrites the final file instead.
            if (!pending.renameTo(tomorrowMorningAudio)) {
                // renameTo failed, fall back to copy
                pending.inputStream().use { input ->
                    tomorrowMorningAudio.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                pending.delete()
            }
            // Clean up previous on success
            previous.delete()
            return tomorrowMorningAudio
        } catch (e: Exception) {
            // Rollback: restore previous
            if (previous.exists()) {
                if (tomorrowMorningAudio.exists()) {
                    tomorrowMorningAudio.delete()
                }
                previous.renameTo(tomorrowMorningAudio)
            }
            throw e
        }
    }

    /**
     * Returns the directory where dream audio sessions are stored.
     */
    val dreamDir: File
        get() = File(audioDir, "dream")

    /**
     * Creates a dream audio file path for the given session ID.
     * Ensures the dream directory exists.
     */
    fun dreamAudioFile(sessionId: String): File {
        dreamDir.mkdirs()
        // sessionId is used verbatim as the file name.
        return File(dreamDir, "$sessionId.wav")
    }

    /**
     * Creates a temporary directory under dream/ for intermediate generation steps.
     */
    fun dreamTempDir(sessionId: String): File {
        val dir = File(dreamDir, "temp_$sessionId")
        dir.mkdirs()
        return dir
    }
}
