/*
 * Exposes three React Native promise methods that each start a new thread, build a bitmap, write
 * it as a PNG to the given file path and resolve with that path. Avatar and game images come from
 * a URL. They fall back to a padded drawable from DrawableIds when there is no URI or the download
 * yields nothing. Local images come from a drawable looked up by name. The avatar path also crops
 * the bitmap to a centred circle through toCircularBitmap. A null bitmap or a failed save rejects
 * the promise with a message naming the URI, resource or path.
 */
package com.draratro.sie.metropolis.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import app.resid.DrawableIds

import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

import kotlin.concurrent.thread

class ThumbnailImageCreator(
    reactApplicationContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactApplicationContext) {
    override fun getName(): String = "ThumbnailImageCreator"

    @ReactMethod
    fun createAvatarImage(
        uri: String?,
        path: String,
        promise: Promise,
    ) {
        // The work runs on a fresh thread so network and file I/O stay off the calling thread. The
        // label makes each early return leave only this lambda, so each path below settles the
        // promise once.
        thread ioThread@{
            val source = createBitmap(reactApplicationContext, uri, DrawableIds.ic_second)
            if (source == null) {
                promise.reject(Exception("can not create image: $uri"))
                return@ioThread
            }
            // Crops to a centred square masked to a circle and returns a new bitmap, so the source
            // is no longer needed after this call.
            val image = ThumbnailImageCreator.toCircularBitmap(source)
            source.recycle()
            val saved = save(reactApplicationContext, image, path)
            image.recycle()
            if (saved == null) {
                promise.reject(Exception("can not save image: $path"))
                return@ioThread
            }
            promise.resolve(path)
        }
    }

    @ReactMethod
    fun createGameImage(
        uri: String?,
        path: String,
        promise: Promise,
    ) {
        thread ioThread@{
            // Works like createAvatarImage but uses a different fallback drawable and no circular
            // crop, so the bitmap is saved at its decoded size.
            val source = createBitmap(reactApplicationContext, uri, DrawableIds.ic_first)
            if (source == null) {
                promise.reject(Exception("can not create image: $uri"))
                return@ioThread
            }
            val saved = save(reactApplicationContext, source, path)
            source.recycle()
            if (saved == null) {
                promise.reject(Exception("can not save image: $path"))
                return@ioThread
            }
            promise.resolve(path)
        }
    }

    @ReactMethod
    fun createLocalImage(
        resourceName: String?,
        path: String,
        promise: Promise,
    ) {
        thread ioThread@{
            val context = reactApplicationContext
            // we get image resource id by "resource name"
            val resourceId = context.resources.getIdentifier(resourceName, "drawable", context.packageName)

            // getIdentifier yields 0 when no drawable of that name exists in the app package, so
            // this is the not-found case.
            if (resourceId == 0) {
                promise.reject(Exception("Invalid resourceName: $resourceName"))
                return@ioThread
            }
            // No background or padding is passed here, so the drawable fills a bitmap of its own
            // intrinsic size.
            val image = createBitmapFromResource(reactApplicationContext, resourceId)
            if (image == null) {
                promise.reject(Exception("can not create image: $resourceName"))
                return@ioThread
            }
            val saved = save(reactApplicationContext, image, path)
            image.recycle()
            if (saved == null) {
                promise.reject(Exception("can not save image: $path"))
                return@ioThread
            }
            promise.resolve(path)
        }
    }

    private fun createBitmap(
        context: Context,
        path: String?,
        defaultImageId: Int,
    ): Bitmap? {
        // A null path goes straight to the fallback. A non-null one falls back too when fetching
        // or decoding yields null. For example, a string that is not a URL throws
        // MalformedURLException, which is an IOException, so the inner createBitmap returns null.
        if (path != null) {
            createBitmap(path)?.let { return it }
        }
        // The fallback is drawn over a filled background with a 10% margin inside each edge.
        return createBitmapFromResource(reactApplicationContext, defaultImageId, backgroundColor = -1, paddingRatio = 0.1)
    }

    private fun createBitmap(imageUrl: String): Bitmap? {
        try {
            val url = URL(imageUrl)
            val input =
                url
                    .openConnection()
                    .getInputStream()
            // decodeStream returns null for data it cannot decode, which the caller above treats
            // like a failed download.
            return BitmapFactory.decodeStream(input)
        } catch (e: IOException) {
            return null
        }
    }

    private fun createBitmapFromResource(
        context: Context,
        drawableId: Int,
        backgroundColor: Int? = null,
        paddingRatio: Double? = null,
    ): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, drawableId) ?: return null
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        backgroundColor?.let { canvas.drawColor(it) }
        // Padding is a share of each dimension, truncated to whole pixels. For a 100x80 drawable
        // and a ratio of 0.1, paddingX is 10 and paddingY is 8, so the bounds become (10, 8, 90,
        // 72) and the drawable is shrunk into that box.
        val paddingX = paddingRatio?.let { (canvas.width * it).toInt() } ?: 0
        val paddingY = paddingRatio?.let { (canvas.height * it).toInt() } ?: 0
        drawable.setBounds(paddingX, paddingY, canvas.width - paddingX, canvas.height - paddingY)
        drawable.draw(canvas)
        return bitmap
    }

    private fun save(
        context: Context,
        image: Bitmap,
        filename: String,
    ): String? {
        try {
            // use closes the stream even when compress throws. An IOException, including failure
            // to open the file, is logged and turned into null, which callers map to a rejection.
            FileOutputStream(filename).use { fos ->
                image.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return filename
    }

    companion object {
        /**
         * Cuts the largest centred square from the input and keeps only the pixels inside its
         * inscribed circle. For a 300x200 input, the side is 200, r1 is (50, 0, 250, 200), r2 is
         * (0, 0, 200, 200) and the radius is 100. The input bitmap is recycled here, so callers
         * must not draw from it afterwards.
         */
        fun toCircularBitmap(bitmap: Bitmap): Bitmap {
            val width = bitmap.getWidth()
            val height = bitmap.getHeight()
            val result: Bitmap
            val r1: Rect
            val r2: Rect
            val radius: Float
            if (width > height) {
                result = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888)
                r1 = Rect((width - height) / 2, 0, (width - height) / 2 + height, height)
                r2 = Rect(0, 0, height, height)
                radius = (height / 2).toFloat()
            } else {
                result = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
                r1 = Rect(0, (height - width) / 2, width, (height - width) / 2 + width)
                r2 = Rect(0, 0, width, width)
                radius = (width / 2).toFloat()
            }
            val canvas = Canvas(result)
            val paint = Paint()
            paint.setAntiAlias(true)
            // The result starts fully transparent, so everything outside the circle stays
            // see-through.
            canvas.drawARGB(0, 0, 0, 0)
            paint.setColor(-0x1)
            canvas.drawCircle(radius, radius, radius, paint)
            // SRC_IN draws the source only where the circle already has alpha, so the circle works
            // as a mask. Anti-aliasing softens its edge.
            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
            // r1 and r2 have the same size, so nothing is scaled; the centred square is only
            // shifted to the origin.
            canvas.drawBitmap(bitmap, r1, r2, paint)
            bitmap.recycle()
            return result
        }
    }
}
