/*
 * Formats one byte as two lowercase hex digits; -1 gives "ff".
 */
package cn.alravio.chenhua

internal object Sha256ByteFormatter : (Byte) -> CharSequence {
  private const val HEX_FORMAT = "%02x"
  override fun invoke(byte: Byte): CharSequence = HEX_FORMAT.format(byte)
}
