/*
 * Function object returning the shared abort flag's current value on each call.
 */
package cn.alravio.chenhua

import java.util.concurrent.atomic.AtomicBoolean

internal class PreparationDeadline(private val preparationAborted: AtomicBoolean) : () -> Boolean {
    override fun invoke(): Boolean {
        return preparationAborted.get()
    }
}
