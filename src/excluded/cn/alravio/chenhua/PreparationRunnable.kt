/*
 * Bundles the arguments of one preparation run so it can be passed wherever a Runnable is
 * expected, and run forwards each captured value unchanged, by name, to
 * DreamPreparationService.runPreparationLambda. The atomic flags and references are shared objects
 * rather than copies, so any change made to them during that call is visible to the code that
 * built this runnable.
 */
package cn.alravio.chenhua

import cn.alravio.chenhua.data.session.DreamSessionStore

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class PreparationRunnable constructor(
    private val startMillis: Long,
    private val preparationAborted: AtomicBoolean,
    private val deadlineMillis: Long,
    private val firstResult: AtomicReference<*>,
    private val secondResult: AtomicReference<*>,
    private val thirdResult: AtomicReference<*>,
    private val finished: AtomicBoolean,
    private val dreamStore: DreamSessionStore,
    private val sessionId: String,
    private val service: DreamPreparationService,
    private val timeoutMillis: Long
) : Runnable {
    override fun run() {
      DreamPreparationService.runPreparationLambda(
          startMillis = startMillis,
          preparationAborted = preparationAborted,
          deadlineMillis = deadlineMillis,
          firstResult = firstResult,
          secondResult = secondResult,
          thirdResult = thirdResult,
          finished = finished,
          dreamStore = dreamStore,
          sessionId = sessionId,
          service = service,
          timeoutMillis = timeoutMillis,
      )
    }
  }
