/*
 * Builds a MorningTalkGenerator, choosing its content and speech providers from the stored cloud
 * gateway configuration. When that configuration reports ready, the cloud content provider is
 * used, and speech goes cloud-first with the Mimo provider as fallback. Otherwise the DeepSeek
 * content provider and the Mimo speech provider are used directly.
 */
package cn.alravio.chenhua.generation

import android.content.Context
import cn.alravio.chenhua.security.ApiKeyStore

object GenerationProviderFactory {
    fun createGenerator(
        context: Context,
        repository: MorningTalkRepository,
        apiKeyStore: ApiKeyStore,
    ): MorningTalkGenerator {
        val contentProvider = DeepSeekContentProvider(
            apiKeyStore,
            context.applicationContext,
        )
        val mimoTtsProvider = MimoTtsProvider(apiKeyStore, repository.audioFileManager)
        val cloudStore = CloudGatewayStore(context)
        val cloudConfig = cloudStore.load()
        val cloudReady = cloudConfig.isReady()
        val cloudContentProvider = if (cloudReady) {
            CloudContentProvider(context.applicationContext, cloudStore)
        } else {
            contentProvider
        }
        // The fallback is gated by a reference to hasMimoKey, so the key is checked each time the
        // fallback is considered, not once here.
        val ttsProvider = if (cloudReady) {
            CloudFirstTtsProvider(
                cloudProvider = CloudTtsProvider(cloudStore, repository.audioFileManager),
                fallbackProvider = mimoTtsProvider,
                isFallbackAvailable = apiKeyStore::hasMimoKey,
            )
        } else {
            mimoTtsProvider
        }

        return MorningTalkGenerator(
            repository = repository,
            contentProvider = cloudContentProvider,
            ttsProvider = ttsProvider,
        )
    }
}
