/*
 * Subclasses IllegalStateException, so handlers for that type also catch it.
 */
package cn.alravio.chenhua.generation

class PreparationTimeoutException(message: String, cause: Throwable? = null) : IllegalStateException(message, cause)
