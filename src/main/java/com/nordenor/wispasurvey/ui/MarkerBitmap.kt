package com.nordenor.wispasurvey.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.map.android.graphics.AndroidGraphicFactory

/**
 * A filled circle of [color] with a thin white outline, [radius] in dp, as a mapsforge bitmap
 * for map markers. The bitmap is square, so a Marker with zero offsets centres it on the point.
 */
fun createMarkerBitmap(context: Context, color: Int, radius: Int): Bitmap {
    val density = context.resources.displayMetrics.density
    // A radius of 6 dp at density 2.0 gives a 24 px square. The size is at least 1 px, so
    // createBitmap never gets a zero size.
    val size = (2 * radius * density).toInt().coerceAtLeast(1)
    val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Half the size is both the centre and the white disc's radius, so that disc touches the
    // bitmap's edges.
    val center = size / 2f
    // White disc first, then the colour disc 1 dp smaller on top, leaving a 1 dp outline.
    paint.color = android.graphics.Color.WHITE
    canvas.drawCircle(center, center, center, paint)
    paint.color = color
    canvas.drawCircle(center, center, center - density, paint)
    return AndroidGraphicFactory.convertToBitmap(BitmapDrawable(context.resources, bitmap))
}
