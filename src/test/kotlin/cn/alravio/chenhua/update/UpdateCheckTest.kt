/*
 * Parses an update manifest with UpdateManifestParser and passes it to UpdateDecider. One test
 * shows that blank notes are dropped and the others trimmed, and that a latest version code equal
 * to the installed one is ignored as not_newer. The other test shows that an APK link on a
 * different host from the manifest, or over plain HTTP, makes parsing throw
 * IllegalArgumentException with the reason as its message.
 */
package cn.alravio.chenhua.update

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val manifestUrl = "https://updates.example/update.json"

    private fun manifest(apkUrl: String) = JSONObject(
        """{"schemaVersion":1,"android":{"packageName":"cn.alravio.chenhua","latestVersionCode":7,"latestVersionName":"1.6",
        "rolloutPercent":100,"downloadPageUrl":"https://updates.example/android/","apkUrl":"$apkUrl","notes":[" a ",""]}}""",
    )

    private fun decide(info: AppUpdateInfo, currentVersion: Int) =
        UpdateDecider.evaluate(info, "cn.alravio.chenhua", currentVersion, "seed", 0, respectDismissed = true)

    @Test
    fun sameVersionIsNotOffered() {
        val info = UpdateManifestParser.parse(manifestUrl, manifest("https://updates.example/android/chenhua-1.6.apk"))
        // The manifest's notes [" a ", ""] come out as ["a"].
        assertEquals(listOf("a"), info.notes)
        // The manifest's latestVersionCode is 7, the same as the installed version passed here.
        assertEquals(UpdateDecision.Ignored("not_newer"), decide(info, 7))
    }

    @Test
    fun apkOnAnotherHostOrPlainHttpIsRefused() {
        for ((apk, reason) in listOf(
            "https://evil.example/chenhua.apk" to "apkUrl must use manifest host",
            "http://updates.example/chenhua.apk" to "apkUrl must be https",
        )) {
            val error = assertThrows(IllegalArgumentException::class.java) { UpdateManifestParser.parse(manifestUrl, manifest(apk)) }
            assertEquals(reason, error.message)
        }
    }
}
