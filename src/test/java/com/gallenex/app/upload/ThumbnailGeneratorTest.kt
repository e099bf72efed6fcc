package com.gallenex.app.upload

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThumbnailGeneratorTest {

    private val dir: File = RuntimeEnvironment.getApplication().cacheDir

    @Test
    fun fourWidthsKeepTheAspectRatio() {
        // The 4000x3000 source is 4:3, so each width w gets height w*3/4, e.g. 1920 gives 1440.
        val result = ThumbnailGenerator.generateThumbnails(jpeg(4000, 3000), dir, "t1")!!
        assertEquals(200 to 150, size(result.thumb200File))
        assertEquals(400 to 300, size(result.thumb400File))
        assertEquals(1920 to 1440, size(result.thumb1920File))
        assertEquals(3840 to 2880, size(result.thumb3840File))
    }

    @Test
    fun narrowerSourceIsNotUpscaled() {
        // At 1000 px wide, the 3840 and 1920 outputs keep the source size, while 400 is still
        // scaled down.
        val result = ThumbnailGenerator.generateThumbnails(jpeg(1000, 750), dir, "t2")!!
        assertEquals(1000 to 750, size(result.thumb3840File))
        assertEquals(1000 to 750, size(result.thumb1920File))
        assertEquals(400 to 300, size(result.thumb400File))
    }

    @Test
    fun unreadableFileGivesNoThumbnails() {
        // Text under a .jpg name: decoding fails and the whole result is null, not a partial set.
        val notJpeg = File(dir, "broken.jpg").apply { writeText("not an image") }
        assertNull(ThumbnailGenerator.generateThumbnails(notJpeg, dir, "t3"))
    }

    private fun jpeg(width: Int, height: Int): File {
        // Named by width, so each test writes its own source file and a rerun overwrites it.
        val file = File(dir, "src_${width}.jpg")
        file.outputStream().use {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return file
    }

    private fun size(file: File): Pair<Int, Int> {
        // Reads only the header, so sizes are checked without decoding any pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        return options.outWidth to options.outHeight
    }
}
