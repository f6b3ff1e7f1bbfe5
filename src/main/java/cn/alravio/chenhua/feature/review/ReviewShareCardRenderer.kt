/*
 * Draws a review entry onto a 1080×1440 bitmap and writes it as a PNG into a file obtained from
 * ReviewAudioArchiveManager. createShareCard paints background circles and a translucent rounded
 * card, then stacks text from top to bottom. The type and time labels use fixed baselines, and the
 * wrapped blocks after them each start at the bottom edge returned by the previous block. The
 * dream-intention section appears only for DREAM items with a nonblank name, and it pushes the
 * body text further down. drawTextBlock is the shared wrapping helper, and buildShareText just
 * delegates to buildReviewShareText.
 */
package cn.alravio.chenhua.feature.review

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import cn.alravio.chenhua.generation.ReviewAudioArchiveManager

import java.io.File
import java.io.FileNotFoundException

class ReviewShareCardRenderer(
    private val archiveManager: ReviewAudioArchiveManager
) {
    @Throws(FileNotFoundException::class)
    fun createShareCard(item: ReviewItem): File {
        val width = 1080
        val height = 1440
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(255, 252, 247))
        val softPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Only the upper-right background circle changes color with the kind; the lower-left
        // circle is the same for both.
        softPaint.color = if (item.kind == ReviewKind.DREAM) {
            Color.rgb(236, 229, 244)
        } else {
            Color.rgb(247, 230, 219)
        }
        canvas.drawCircle(850f, 220f, 320f, softPaint)
        softPaint.color = Color.rgb(245, 239, 231)
        canvas.drawCircle(170f, 1180f, 360f, softPaint)

        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        cardPaint.color = Color.argb(235, 255, 255, 255)
        // The card spans x 92 to 988 and y 112 to 1328; text starts at x 150 and wraps at 780 px,
        // so wrapped lines end by x 930, inside the card.
        canvas.drawRoundRect(RectF(92f, 112f, 988f, 1328f), 44f, 44f, cardPaint)

        val typePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        typePaint.color = Color.rgb(137, 120, 108)
        typePaint.textSize = 34f
        typePaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // drawText treats y as the text baseline, whereas drawTextBlock treats y as the top of its
        // block.
        canvas.drawText(item.typeLabel, 150f, 218f, typePaint)

        val timePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        timePaint.color = Color.rgb(56, 42, 36)
        timePaint.textSize = 72f
        timePaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText(item.timeLabel, 150f, 315f, timePaint)

        val datePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        datePaint.color = Color.rgb(140, 125, 115)
        datePaint.textSize = 32f
        drawTextBlock(canvas, item.dateTimeLabel, 150f, 345f, 780f, datePaint, 8f)

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        titlePaint.color = Color.rgb(60, 43, 37)
        titlePaint.textSize = 52f
        titlePaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // The body position chains from the title's bottom: a blank title returns 445 unchanged,
        // which gives a bodyY of 487.
        val titleBottom = drawTextBlock(canvas, item.shareCardTitle(), 150f, 445f, 780f, titlePaint, 10f)
        var bodyY = titleBottom + 42f
        if (item.kind == ReviewKind.DREAM && item.dreamIntentionName.isNotBlank()) {
            val intentionLabelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            intentionLabelPaint.color = Color.rgb(128, 98, 145)
            intentionLabelPaint.textSize = 30f
            intentionLabelPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            val labelBottom = drawTextBlock(canvas, "今日意向", 150f, bodyY, 780f, intentionLabelPaint, 6f)
            val intentionNamePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            intentionNamePaint.color = Color.rgb(55, 42, 62)
            intentionNamePaint.textSize = 46f
            intentionNamePaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            val nameBottom = drawTextBlock(canvas, item.dreamIntentionName, 150f, labelBottom + 14f, 780f, intentionNamePaint, 10f)
            bodyY = nameBottom + 24f
            if (item.dreamIntentionDescription.isNotBlank()) {
                // The description reuses the date paint, so it has the date's size and color.
                val descriptionBottom = drawTextBlock(canvas, item.dreamIntentionDescription, 150f, bodyY, 780f, datePaint, 12f)
                bodyY = descriptionBottom + 38f
            }
        }

        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        bodyPaint.color = Color.rgb(76, 60, 53)
        bodyPaint.textSize = 38f
        val lines = reviewShareCardLines(item)
        // At most the first eight lines are joined with newlines, and each of them may still wrap
        // into several drawn lines.
        val compactLines = lines.take(8).joinToString("\n")
        if (compactLines.isNotBlank()) {
            drawTextBlock(canvas, compactLines, 150f, bodyY, 780f, bodyPaint, 14f)
        }

        val footerPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        footerPaint.color = Color.rgb(154, 139, 128)
        footerPaint.textSize = 28f
        canvas.drawText("晨话 Chenhua", 150f, 1244f, footerPaint)
        canvas.drawText(item.statusLabel, 150f, 1298f, footerPaint)

        // Appending the current time gives each render its own file name, even for the same item
        // key.
        val file = archiveManager.prepareShareCardFile("${item.key}_${System.currentTimeMillis()}")
        file.outputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
        // The pixels have already been compressed into the file, so the bitmap's memory is
        // released before returning.
        bitmap.recycle()
        return file
    }

    fun buildShareText(item: ReviewItem): String = buildReviewShareText(item)

    private fun drawTextBlock(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        width: Float,
        paint: TextPaint,
        spacing: Float
    ): Float {
        // Blank text draws nothing and returns y, so the caller's next position moves only by its
        // own gap.
        if (text.isBlank()) return y
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width.toInt())
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(spacing, 1f)
            .setIncludePad(false)
            .build()
        canvas.save()
        // Translating inside save and restore lets the layout draw at its own origin without
        // shifting any later drawing.
        canvas.translate(x, y)
        layout.draw(canvas)
        canvas.restore()
        // Returns the bottom edge of the block, which callers use as the next start y.
        return y + layout.height
    }
}
