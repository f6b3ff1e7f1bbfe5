/*
 * Deadline check that returns true once the shared abort flag is set.
 */
package cn.alravio.chenhua

import java.util.concurrent.atomic.AtomicBoolean

internal class PreparationDeadlineLambda(
    private val preparationAborted: AtomicBoolean
) : () -> Boolean {
    override fun invoke(): Boolean = preparationAborted.get()
}
