/*
 * Connects dream preparation to the generation trace interface: operation and phase updates only
 * go to the debug log, tagged with the session id, while shouldAbort decides whether work should
 * stop.
 */
package cn.alravio.chenhua

import android.util.Log

import cn.alravio.chenhua.data.session.DreamSessionStore
import cn.alravio.chenhua.generation.GenerationTrace

import java.util.concurrent.atomic.AtomicBoolean

class DreamPreparationTrace(
    private val sessionId: String,
    private val preparationAborted: AtomicBoolean,
    private val dreamStore: DreamSessionStore,
    private val service: DreamPreparationService,
) : GenerationTrace {
    override fun updateOperation(name: String, message: String) {
        Log.d("MorningTalk", "DreamPreparation trace operation=$name message=$message sessionId=$sessionId")
    }

    override fun appendPhase(phase: String, detail: String) {
        Log.d("MorningTalk", "DreamPreparation trace phase=$phase detail=$detail sessionId=$sessionId")
    }

    override fun shouldAbort(): Boolean {
        // True once the shared abort flag is set or the service reports the session terminal; the
        // flag is checked first, so the store is not consulted after an abort.
        return preparationAborted.get() ||
            service.isSessionTerminal(dreamStore, sessionId)
    }
}
