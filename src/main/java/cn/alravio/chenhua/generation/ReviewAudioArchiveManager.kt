/*
 * Keeps generated review audio in fixed folders under app storage and limits how many files stay
 * there. archiveMorningAudio copies morning clips into the archive. pruneMorning and pruneDream
 * keep only the newest few referenced files per folder, ranked by reviewTimeMillis, and delete
 * every other .wav there. isShareableAudio allows sharing only for a file inside the right folder
 * that passes WAV validation, and share-card images go to a cache folder.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import cn.alravio.chenhua.data.session.DreamSessionState
import java.io.File

class ReviewAudioArchiveManager(
    private val filesDir: File,
    private val cacheDir: File
) {
    constructor(context: Context) : this(context.filesDir, context.cacheDir)

    fun getMorningArchiveDir(): File {
        return File(filesDir, "audio/review/morning")
    }

    fun getDreamAudioDir(): File {
        return File(filesDir, "audio/dream")
    }

    fun getShareCardDir(): File {
        return File(cacheDir, "review_share")
    }

    /**
     * Returns null on a blank id, a missing or empty source, or any copy failure. The copy goes to
     * a .pending.wav first, so the target name appears only once the full copy exists. If the
     * rename fails, the temp file is copied over and then removed.
     */
    fun archiveMorningAudio(runId: String, source: File): File? {
        if (runId.isBlank() || !source.exists() || source.length() <= 0L) return null
        val dir = getMorningArchiveDir()
        dir.mkdirs()
        val target = File(dir, "${safeId(runId)}.wav")
        val temp = File(dir, "${safeId(runId)}.pending.wav")
        return runCatching {
            source.inputStream().use { input ->
                temp.outputStream().use { output -> input.copyTo(output) }
            }
            if (target.exists()) target.delete()
            if (!temp.renameTo(target)) {
                temp.inputStream().use { input ->
                    target.outputStream().use { output -> input.copyTo(output) }
                }
                temp.delete()
            }
            target
        }.onFailure {
            temp.delete()
        }.getOrNull()
    }

    fun pruneMorning(records: List<MorningRunRecord>) {
        // Example: four records inside the archive with times 40, 30, 20 and 10 keep only the
        // first three files. Records pointing outside the folder are never counted. Canonical
        // paths are compared, so '..' segments still match.
        val keep = records.asSequence()
            .filter { it.audioPath.isNotBlank() }
            .filter { isPathInside(File(it.audioPath), getMorningArchiveDir()) }
            .sortedByDescending { reviewTimeMillis(it.targetPlaybackMillis, it.playbackStartedAtMillis, it.createdAtMillis) }
            .map { File(it.audioPath).absoluteFile }
            .take(MAX_ARCHIVED_AUDIO_PER_KIND)
            .mapNotNull { it.canonicalOrNull() }
            .toSet()
        deleteFilesOutsideKeepSet(getMorningArchiveDir(), keep)
    }

    fun pruneDream(sessions: List<DreamSessionState>) {
        val keep = sessions.asSequence()
            .filter { it.audioPath.isNotBlank() }
            .filter { isPathInside(File(it.audioPath), getDreamAudioDir()) }
            .sortedByDescending { reviewTimeMillis(it.targetPlaybackMillis, it.playbackStartedAtMillis, it.createdAtMillis) }
            .map { File(it.audioPath).absoluteFile }
            .take(MAX_ARCHIVED_AUDIO_PER_KIND)
            .mapNotNull { it.canonicalOrNull() }
            .toSet()
        deleteFilesOutsideKeepSet(getDreamAudioDir(), keep)
    }

    fun isShareableAudio(kind: ReviewAudioKind, path: String): Boolean {
        if (path.isBlank()) return false
        val file = File(path)
        val dir = when (kind) {
            ReviewAudioKind.MORNING -> getMorningArchiveDir()
            ReviewAudioKind.DREAM -> getDreamAudioDir()
        }
        if (!isPathInside(file, dir)) return false
        if (!file.exists() || file.length() <= 0L) return false
        return AudioFileValidator.validateWavFile(file).isValid
    }

    fun prepareShareCardFile(name: String): File {
        val dir = getShareCardDir()
        dir.mkdirs()
        return File(dir, "${safeId(name)}.png")
    }

    /**
     * Only .wav files directly inside dir are considered, and a file whose canonical path cannot
     * be resolved is left in place.
     */
    private fun deleteFilesOutsideKeepSet(dir: File, keepPaths: Set<String>) {
        if (!dir.exists()) return
        dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".wav", ignoreCase = true) }
            ?.forEach { file ->
                val path = file.canonicalOrNull()
                if (path != null && path !in keepPaths) {
                    file.delete()
                }
            }
    }

    private fun isPathInside(file: File, dir: File): Boolean {
        val canonicalFile = file.canonicalOrNull() ?: return false
        val canonicalDir = dir.canonicalOrNull() ?: dir.absoluteFile.path
        // The separator suffix stops a sibling such as audio/dreamX from counting as inside
        // audio/dream.
        return canonicalFile == canonicalDir ||
            canonicalFile.startsWith(canonicalDir.trimEnd(File.separatorChar) + File.separator)
    }

    private fun File.canonicalOrNull(): String? {
        return runCatching { canonicalFile.path }.getOrNull()
    }

    private fun safeId(value: String): String {
        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "run 1/a" becomes "run_1_a"; empty input falls back to a timestamp
        // name.
        return value.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "review_${System.currentTimeMillis()}" }
    }

    fun reviewTimeMillis(
        targetPlaybackMillis: Long,
        playbackStartedAtMillis: Long,
        createdAtMillis: Long
    ): Long {
        // Prefers playback start, then the scheduled time, then creation; e.g. target 500, started
        // 0 and created 100 yields 500.
        return when {
            playbackStartedAtMillis > 0L -> playbackStartedAtMillis
            targetPlaybackMillis > 0L -> targetPlaybackMillis
            else -> createdAtMillis
        }
    }

    companion object {
        const val MAX_ARCHIVED_AUDIO_PER_KIND = 3
    }
}
