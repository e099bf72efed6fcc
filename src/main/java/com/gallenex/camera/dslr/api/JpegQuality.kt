/*
 * Enumerates JPEG quality levels, with Raw and Unknown in the same set.
 */
package com.gallenex.camera.dslr.api

enum class JpegQuality {
    Small,
    Medium,
    Large,
    Fine,
    SuperFine,
    Raw,
    Unknown
}
