package cn.alravio.chenhua

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import cn.alravio.chenhua.design.ChenhuaMotion

/**
 * A track with a round thumb. Dragging the thumb to the far end calls the listener once; letting
 * go earlier slides it back to the start.
 */
class SlideToStopView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(0x66, 0x80, 0x80, 0x80) }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private var onSlideComplete: (() -> Unit)? = null
    private var offset = 0f
    private var grabX = 0f
    private var dragging = false
    private var completed = false
    private var returnAnimator: ValueAnimator? = null

    private val maxOffset: Float
        get() = (width - height).coerceAtLeast(0).toFloat()

    fun setOnSlideComplete(listener: () -> Unit) {
        onSlideComplete = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = height / 2f
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, trackPaint)
        canvas.drawCircle(radius + offset, radius, radius * 0.85f, thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (completed) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only a touch on the thumb starts a drag.
                if (event.x > offset + height) return false
                returnAnimator?.cancel()
                grabX = event.x - offset
                dragging = true
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                offset = (event.x - grabX).coerceIn(0f, maxOffset)
                if (offset >= maxOffset) {
                    completed = true
                    dragging = false
                    onSlideComplete?.invoke()
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                returnAnimator = ValueAnimator.ofFloat(offset, 0f).apply {
                    duration = ChenhuaMotion.SLIDE_DURATION_MS
                    interpolator = ChenhuaMotion.standardEasing
                    addUpdateListener {
                        offset = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            }
        }
        return true
    }
}
