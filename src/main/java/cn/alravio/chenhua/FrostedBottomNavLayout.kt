/*
 * Draws a frosted-glass rounded panel behind a LinearLayout's children. Gradients depend only on
 * the view size, so onSizeChanged rebuilds them once per new size and onDraw just attaches them to
 * paints kept as fields. Each frame draws, in order, a blurred shadow, four gradient fills,
 * clipped grain dots, an outline and an inner highlight, then calls the superclass.
 */
package cn.alravio.chenhua

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import kotlin.math.min
import kotlin.math.sqrt

class FrostedBottomNavLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {
  /**
   * Holds the inset panel bounds; onDraw shrinks it for the highlight, so it is set again at the
   * start of every draw.
   */
  private val rect = RectF()
  private val shadowRect = RectF()
  /**
   * Rebuilt in every onDraw before drawFrostGrain, which uses it as its clip.
   */
  private val glassPath = Path()
  private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
  }
  private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    // DST_IN keeps already drawn pixels only as far as the mask is opaque, which fades the lower
    // shadow layer.
    xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
  }
  private val glassPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val liftPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val veilPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val cornerGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 90 }
  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = dp(0.8f)
    color = ContextCompat.getColor(context, R.color.bottom_nav_stroke)
    alpha = 72
  }
  private val topHighlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = dp(1f)
    color = ContextCompat.getColor(context, R.color.white)
    alpha = 146
  }
  private val grainPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = Color.WHITE
  }

  /**
   * Set only by onSizeChanged; onDraw assigns them to their paints each frame.
   */
  private var glassGradient: LinearGradient? = null
  private var liftGradient: LinearGradient? = null
  private var veilGradient: LinearGradient? = null
  private var cornerGlowGradient: RadialGradient? = null
  /**
   * Last size the gradients were built for, so a repeated size skips the rebuild.
   */
  private var viewW = 0
  private var viewH = 0

  init {
    // A ViewGroup without a background skips onDraw unless this flag is cleared, and the software
    // layer lets BlurMaskFilter render, which hardware drawing does not support on older Android
    // versions.
    setWillNotDraw(false)
    setLayerType(LAYER_TYPE_SOFTWARE, null)
    background = null
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Zero sizes and unchanged sizes keep the existing gradients.
    if (w <= 0 || h <= 0 || (w == viewW && h == viewH)) return
    viewW = w
    viewH = h
    glassGradient = LinearGradient(
        0f,
        0f,
        0f,
        h.toFloat(),
        intArrayOf(
            ContextCompat.getColor(context, R.color.bottom_nav_glass_top),
            ContextCompat.getColor(context, R.color.bottom_nav_glass),
            ContextCompat.getColor(context, R.color.bottom_nav_glass_bottom),
        ),
        floatArrayOf(0f, 0.42f, 1f),
        Shader.TileMode.CLAMP,
    )
    liftGradient = LinearGradient(
        0f,
        0f,
        w.toFloat(),
        h.toFloat(),
        intArrayOf(
            ContextCompat.getColor(context, R.color.white).withAlpha(102),
            ContextCompat.getColor(context, R.color.white).withAlpha(24),
            Color.TRANSPARENT,
        ),
        floatArrayOf(0f, 0.56f, 1f),
        Shader.TileMode.CLAMP,
    )
    veilGradient = LinearGradient(
        0f,
        0f,
        0f,
        h.toFloat(),
        intArrayOf(
            Color.TRANSPARENT,
            ContextCompat.getColor(context, R.color.warm_bg_deep).withAlpha(18),
            ContextCompat.getColor(context, R.color.warm_accent).withAlpha(16),
        ),
        floatArrayOf(0f, 0.56f, 1f),
        Shader.TileMode.CLAMP,
    )
    // Glow centred at half width and 18% of height with radius 58% of width; for 400 by 80 px that
    // is centre (200, 14.4), radius 232.
    cornerGlowGradient = RadialGradient(
        w * 0.5f,
        h * 0.18f,
        w * 0.58f,
        intArrayOf(
            ContextCompat.getColor(context, R.color.white).withAlpha(122),
            ContextCompat.getColor(context, R.color.warm_surface).withAlpha(40),
            Color.TRANSPARENT,
        ),
        floatArrayOf(0f, 0.58f, 1f),
        Shader.TileMode.CLAMP,
    )
  }

  override fun onDraw(canvas: Canvas) {
    // Insets of 6 dp at the sides and 5 dp top and bottom leave the margin the outer shadow blurs
    // into.
    val inset = dp(6f)
    rect.set(inset, dp(5f), width - inset, height - dp(5f))

    // Radius is capped at half the panel height, so a 50 dp high panel gets 25 dp, giving round
    // ends.
    val radius = min(dp(28f), rect.height() / 2f)
    drawNavShadow(canvas, radius)

    glassPath.reset()
    glassPath.addRoundRect(rect, radius, radius, Path.Direction.CW)

    glassPaint.shader = glassGradient
    canvas.drawRoundRect(rect, radius, radius, glassPaint)

    liftPaint.shader = liftGradient
    canvas.drawRoundRect(rect, radius, radius, liftPaint)

    veilPaint.shader = veilGradient
    canvas.drawRoundRect(rect, radius, radius, veilPaint)

    cornerGlowPaint.shader = cornerGlowGradient
    canvas.drawRoundRect(rect, radius, radius, cornerGlowPaint)
    drawFrostGrain(canvas, radius)

    // Outline first, then the rect shrinks 1.2 dp with the radius reduced equally, so the
    // highlight runs just inside it.
    canvas.drawRoundRect(rect, radius, radius, strokePaint)
    val highlightInset = dp(1.2f)
    rect.inset(highlightInset, highlightInset)
    canvas.drawRoundRect(rect, radius - highlightInset, radius - highlightInset,
      topHighlightPaint)
    // LinearLayout draws its dividers here; children are drawn afterwards in dispatchDraw, above
    // the panel.
    super.onDraw(canvas)
  }

  private fun drawNavShadow(canvas: Canvas, radius: Float) {
    // Panel height in dp divided by 68: a 56 dp panel gives 0.82, whose square root 0.91 lies
    // inside 0.78 to 1.08 and scales blur and alpha.
    val densityScale = (rect.height() / resources.displayMetrics.density / 68f).coerceAtLeast(0.1f)
    val viewportScale = sqrt(densityScale.toDouble()).toFloat()
        .coerceIn(0.78f, 1.08f)
    val nearBlur = safeBlur(dp(5f * viewportScale))
    val farBlur = safeBlur(dp(8f * viewportScale))
    val shadowColor = ContextCompat.getColor(context, R.color.warm_card_shadow)

    // Two full shadow layers plus a third faded to the lower part; at scale 0.91 their alphas are
    // 16, 21 and 14.
    drawNavShadowLayer(canvas, radius, nearBlur, shadowColor, (18 * viewportScale).toInt())
    drawNavShadowLayer(canvas, radius, farBlur, shadowColor, (24 * viewportScale).toInt())
    drawNavLowerWeightLayer(canvas, radius, farBlur, shadowColor, (16 * viewportScale).toInt())
  }

  private fun drawNavLowerWeightLayer(
      canvas: Canvas,
      radius: Float,
      blur: Float,
      color: Int,
      alpha: Int,
  ) {
    // Offscreen layer so the mask only fades this shadow, not what was drawn before;
    // restoreToCount composites it back.
    val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
    drawNavShadowLayer(canvas, radius, blur, color, alpha)
    // Transparent over the top 60% of the panel, ramping to opaque at its bottom edge, so this
    // layer only deepens the shadow below; the gradient is created on every call.
    maskPaint.shader = LinearGradient(
        0f,
        rect.top,
        0f,
        rect.bottom,
        intArrayOf(
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            Color.BLACK,
        ),
        floatArrayOf(0f, 0.60f, 1f),
        Shader.TileMode.CLAMP,
    )
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
    maskPaint.shader = null
    canvas.restoreToCount(layer)
  }

  private fun drawNavShadowLayer(
      canvas: Canvas,
      radius: Float,
      blur: Float,
      color: Int,
      alpha: Int,
  ) {
    shadowRect.set(rect)
    shadowPaint.color = color
    // Alpha is kept between 1 and 255 whatever the scaled value.
    shadowPaint.alpha = alpha.coerceIn(1, 255)
    // OUTER blurs only outside the shape, so the translucent fills drawn later do not show shadow
    // through them.
    shadowPaint.maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.OUTER)
    canvas.drawRoundRect(shadowRect, radius, radius, shadowPaint)
  }

  /**
   * Caps blur at the smallest gap between panel and view edge minus 1 dp, but never below 3 dp:
   * with 5 dp and 6 dp insets the cap is 4 dp, so an 8 dp target becomes 4 dp.
   */
  private fun safeBlur(targetPx: Float): Float {
    val padding = dp(1f)
    val distanceToEdge = min(
        min(rect.left, width - rect.right),
        min(rect.top, height - rect.bottom),
    ) - padding
    return min(targetPx, distanceToEdge.coerceAtLeast(dp(3f)))
  }

  private fun drawFrostGrain(canvas: Canvas, radius: Float) {
    canvas.save()
    canvas.clipPath(glassPath)
    // Dot positions are fixed percentages of the view size: index 3 lands at x 11%, y 0%. Dots
    // near the top left corner are skipped, every fourth is brighter and every fifth larger; the
    // clip hides those outside the panel.
    repeat(52) { index ->
      val x = ((index * 37) % 100) / 100f * width
      val y = ((index * 61 + 17) % 100) / 100f * height
      val protectedTopCorner = x < radius * 0.22f && y < radius * 0.22f
      if (protectedTopCorner) return@repeat
      grainPaint.alpha = if (index % 4 == 0) 34 else 16
      canvas.drawCircle(x, y, dp(if (index % 5 == 0) 0.75f else 0.45f), grainPaint)
    }
    canvas.restore()
  }

  private fun dp(value: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value,
        resources.displayMetrics,
    )
  }

  private fun Int.withAlpha(alpha: Int): Int {
    // Replaces the top byte with the clamped alpha: white with 102 gives 0x66FFFFFF.
    return (this and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)
  }
}
