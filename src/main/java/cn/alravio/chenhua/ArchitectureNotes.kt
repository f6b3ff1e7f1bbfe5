/*
 * Declares an empty singleton object with no members, state or behaviour.
 */
package cn.alravio.chenhua

object ArchitectureNotes
