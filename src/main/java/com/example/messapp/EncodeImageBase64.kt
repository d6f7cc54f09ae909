/*
 * Reads an image from a content Uri and shrinks it to fit within 1000 pixels per side. It returns
 * the image as single-line Base64 of a quality-85 JPEG, or null on any failure.
 */
package com.example.messapp

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream

internal suspend fun encodeImageBase64(activity: ChatActivity, uri: Uri): String?
{
    return try
    {
        // A missing stream or undecodable bytes also yield null.
        val input = activity.contentResolver.openInputStream(uri) ?: return null
        val bytes = input.use { it.readBytes() }
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val maxSize = 1000
        if (bitmap.width > maxSize || bitmap.height > maxSize)
        {
            val ratio = bitmap.width.toFloat() / bitmap.height
            // The aspect ratio is kept. A 2000x1000 image has ratio 2 and becomes 1000x500. A
            // 1000x2000 image has ratio 0.5 and becomes 500x1000.
            val (w, h) = if (ratio > 1) maxSize to (maxSize / ratio).toInt() else (maxSize * ratio).toInt() to maxSize
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        out.close()
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
    catch (e: Exception)
    {
        e.printStackTrace()
        null
    }
}
