// Stand-in for the Android-only androidx.compose.ui.graphics.asImageBitmap for
// android.graphics.Bitmap (compose-ui-graphics for Android), which Compose Desktop does not have.
// The pixels are copied into a Skia bitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
    val w = width
    val h = height
    val pixels = IntArray(w * h)
    getPixels(pixels, 0, w, 0, 0, w, h)
    // getPixels gives non-premultiplied 0xAARRGGBB ints; little-endian bytes are B, G, R, A.
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(pixels)
    val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(info)
    skia.installPixels(bytes.array())
    skia.setImmutable()
    return skia.asComposeImageBitmap()
}
