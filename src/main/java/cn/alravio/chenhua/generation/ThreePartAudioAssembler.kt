/*
 * Contract for joining part audio files into one output file.
 */
package cn.alravio.chenhua.generation

import java.io.File

interface ThreePartAudioAssembler {
    fun assemble(partFiles: List<File>, outputFile: File): File
}
