/*
 * Formats a byte as two lowercase hex digits (-1 gives "ff"), usable as a joinToString transform.
 */
package com.gallenex.camera.dslr.vendor.canon

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
