/*
 * Draws an animated focus ring around a focused view, in a sibling view that is given the focused
 * view's bounds. First applyFocusStyle positions the view, sizes its rects and builds the gradient
 * shaders. Then animateAppear plays the entry: a filled shape shrinks and fades out while three
 * stacked stroke layers fade in. While highlighting is allowed, endless animators slide the shadow
 * gradient and cycle the stroke alphas. onDraw reads the animated fields and requests another
 * frame every time. The paints, padding and maxDimension live in the companion, so every instance
 * shares them.
 */
package com.ralverio.psmobilerncontrollerfocus

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.annotation.Keep
import com.facebook.react.uimanager.PointerEvents
import com.facebook.react.uimanager.ReactPointerEventsView
import com.facebook.react.uimanager.PixelUtil
import com.ralverio.psmobilerncontrollerfocus.FocusNavigator.Direction
import focus.input.PSMFocusHighlightStyle as FocusHighlightStyle
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

public class PSMFocusHighlightView : View, ReactPointerEventsView {

  companion object {
    /**
     * Offsets for the seven secondary colours. The list starts at 0.2, so the first colour fills
     * the first fifth of the gradient.
     */
    private val GRADIENT_STOPS = floatArrayOf(
      0.2f,
      0.4f,
      0.5f,
      0.6f,
      0.7f,
      0.8f,
      1f
    )

    /**
     * Seven sweep offsets, symmetric about 0.5, so each stroke's colours mirror around the ring.
     */
    private val SWEEP_STOPS = floatArrayOf(
      0f,
      0.06f,
      0.195f,
      0.5f,
      0.805f,
      0.94f,
      1f
    )

    /**
     * Six offsets for the primary colours; past 0.84 the last colour is clamped to the end of the
     * fill.
     */
    private val DIRECTION_STOPS = floatArrayOf(
      0f,
      0.1f,
      0.2f,
      0.29f,
      0.46f,
      0.84f
    )

    /**
     * Longer side of the most recently styled view, set by applyFocusStyle and used in onDraw to
     * scale the shadow gradient slide.
     */
    private var maxDimension = 0f

    /**
     * Converted from dp once, when the class loads; it is the gap between the focused view and the
     * ring.
     */
    private var padding = PixelUtil.toPixelFromDIP(5.toFloat())

    private var strokeWidth = PixelUtil.toPixelFromDIP(2f)

    private val strokePaintR = Paint().apply {
      strokeWidth = this@Companion.strokeWidth
      color = Color.RED
      style = Paint.Style.STROKE
      isAntiAlias = true
    }

    private val strokePaintG = Paint().apply {
      strokeWidth = this@Companion.strokeWidth
      color = Color.RED
      style = Paint.Style.STROKE
      isAntiAlias = true
    }

    private val strokePaintB = Paint().apply {
      strokeWidth = this@Companion.strokeWidth
      color = Color.RED
      style = Paint.Style.STROKE
      isAntiAlias = true
    }

    private val shadowPaint = Paint().apply {
      color = Color.RED
      style = Paint.Style.FILL
      isAntiAlias = true
    }

    private val fillPaint = Paint().apply {
      color = Color.RED
      style = Paint.Style.FILL
      isAntiAlias = true
    }
  }

  public fun animateAppear(skip: Boolean): Unit {
    if (skip || !FocusHighlightManager.getHighlightAllowed()) {
      // Show the highlight fully without animating it
      appearProgress = 1f
      return
    }

    // Drives setAppearAnimator from 0 to 1 over 300 ms, easing out; onDraw picks up each new value
    // on its next frame.
    ObjectAnimator.ofFloat(this, "appearAnimator", 0f, 1f).apply {
      duration = 300L
      repeatCount = 0
      interpolator = DecelerateInterpolator()
      start()
    }
  }

  // A removed highlight is never attached again, so its endless animators end here.
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    fillOffsetAnimator?.cancel()
    strokeAlphaAnimator?.cancel()
  }

  override fun onDraw(canvas: Canvas): Unit {
    super.onDraw(canvas)
    // Nothing is drawn before applyFocusStyle has given the view a size.
    if (width <= 0 || height <= 0) return

    val sinceFadeIn = 1f - appearProgress

    // Expansion is 1 at progress 0, falls to 0 by progress 0.5, and stays 0 after that. For
    // example, progress 0.25 gives 0.75/0.5 − 1 = 0.5.
    val appearExpansion = max(
      0f,
      max(
        0f,
        sinceFadeIn / 0.5f - 1f
      )
    )

    // The strokes stay hidden until progress 0.67, then rise linearly to full strength at 1. For
    // example, progress 0.835 gives 0.165/0.33 = 0.5.
    val fadeIn = max(
      0f,
      appearProgress - 0.67f
    ) / 0.33f

    val defaultExpansion = 2f
    val expansionFactorW = (highlightRect.width() / defaultExpansion)
    val expansionFactorH = (highlightRect.height() / defaultExpansion)

    // Fill corner radii grow by half the rect's size at full expansion, so at the start the fill
    // looks close to an ellipse.
    val w = highlightRadius + expansionFactorW * appearExpansion
    val h = highlightRadius + expansionFactorH * appearExpansion

    canvas.save()
    // The canvas shift and the rect offset cancel out, so the shadow stays at (padding, padding)
    // while its gradient, fixed to the canvas origin, slides by fillOffsetX × maxDimension.
    canvas.translate(-fillOffsetX * maxDimension, -offsetY)
    shadowRect.offsetTo(fillOffsetX * maxDimension + padding, offsetY + padding)
    canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint)
    canvas.restore()

    // The fill's layer alpha is 255 × (1 − progress), so the fill is invisible once the appear
    // animation completes, or right away if it was skipped.
    canvas.saveLayerAlpha(null, (255 * sinceFadeIn).roundToInt())
    // The fill starts displaced by the direction offset and slides back to its place as progress
    // reaches 1.
    canvas.translate(shadowOffsetX * sinceFadeIn, shadowOffsetY * sinceFadeIn)
    canvas.drawRoundRect(
      highlightRect,
      w,
      h,
      fillPaint
    )
    canvas.restore()

    // Each stroke layer's alpha is its animated value scaled by fadeIn, so all three stay hidden
    // until late in the appear animation.
    canvas.saveLayerAlpha(null, (strokeAlphas[0] * fadeIn).roundToInt())
    canvas.drawRoundRect(strokeRect, highlightRadius, highlightRadius, strokePaintR)
    canvas.restore()

    canvas.saveLayerAlpha(null, (strokeAlphas[1] * fadeIn).roundToInt())
    canvas.drawRoundRect(strokeRect, highlightRadius, highlightRadius, strokePaintG)
    canvas.restore()

    canvas.saveLayerAlpha(null, (strokeAlphas[2] * fadeIn).roundToInt())
    canvas.drawRoundRect(strokeRect, highlightRadius, highlightRadius, strokePaintB)
    canvas.restore()

    // Requesting a frame after every draw keeps the view redrawing, which is why the animated
    // setters never invalidate.
    postInvalidateOnAnimation()
  }

  private var appearProgress = 0f

  // Called by ObjectAnimator through the "appearAnimator" property name
  @SuppressLint("ObjectAnimatorBinding")
  @Keep
  public fun setAppearAnimator(value: Float) {
    appearProgress = value
  }

  private var fillOffsetX = 0f

  // Called by ObjectAnimator through the "fillOffsetX" property name
  @SuppressLint("ObjectAnimatorBinding")
  @Keep
  public fun setFillOffsetX(value: Float) {
    fillOffsetX = value
  }

  /**
   * Current alphas of the three stroke layers, in the order R, G, B, each from 0 to 255.
   */
  private var strokeAlphas = intArrayOf(
    255,
    0,
    0
  )

  // Called by ObjectAnimator through the "strokeAlpha" property name
  @SuppressLint("ObjectAnimatorBinding")
  @Keep
  public fun setStrokeAlpha(v1: Int, v2: Int, v3: Int) {
    strokeAlphas[0] = v1
    strokeAlphas[1] = v2
    strokeAlphas[2] = v3
  }

  private var offsetY = 0f

  private var shadowOffsetX = 0.toFloat()

  private var shadowOffsetY = 0.toFloat()

  private var shadowRect = RectF()

  private var cornerRadius = 0f

  private var highlightRect = RectF()

  private var highlightRadius = 0f

  private var strokeRect = RectF()

  private var fillOffsetAnimator: ObjectAnimator? = null

  private var strokeAlphaAnimator: ObjectAnimator? = null

  public fun applyFocusStyle(
    view: FocusView,
    style: FocusHighlightStyle?,
    direction: Direction?
  ): Unit {
    val p = FocusPalette

    // Insets are taken in dp and converted to pixels; a missing style means no insets.
    val top = PixelUtil.toPixelFromDIP(style?.topInset ?: 0f)
    val left = PixelUtil.toPixelFromDIP(style?.leftInset ?: 0f)
    val bottom = PixelUtil.toPixelFromDIP(style?.bottomInset ?: 0f)
    val right = PixelUtil.toPixelFromDIP(style?.rightInset ?: 0f)
    val radius = style?.borderRadius

    val r = RectF(
      view.left.toFloat(),
      view.top.toFloat(),
      view.right.toFloat(),
      view.bottom.toFloat()
    )
    // Together with the offset below, this moves each edge inward by its own inset. For example,
    // left 4 and right 2 shrink the width by 3 per side, then shift it by +1, so the left edge
    // moves in 4 and the right edge moves in 2.
    r.inset(
      (right + left) * 0.5f,
      (bottom + top) * 0.5f
    )
    r.offset(
      left - (right + left) * 0.5f,
      top - (bottom + top) * 0.5f
    )
    r.inset(-padding.toFloat(), -padding.toFloat())
    // Setting the bounds directly places the view over the focused view without a layout pass.
    // width and height below read these new bounds, so this must come first.
    this.left = r.left.roundToInt()
    this.top = r.top.roundToInt()
    this.right = r.right.roundToInt()
    this.bottom = r.bottom.roundToInt()

    // Inset by half the stroke width so the whole stroke lands inside the view.
    strokeRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
      .also {
        it.inset(strokeWidth / 2f, strokeWidth / 2f)
      }

    shadowRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
      .also {
        it.inset(padding.toFloat(), padding.toFloat())
      }

    cornerRadius =
      if (radius == null) 0f else max(0f, radius - padding.toFloat())
    // With no style radius, the ring uses the padding as its corner radius.
    highlightRadius = radius ?: (0f + padding.toFloat())

    highlightRect = RectF(strokeRect)

    maxDimension = max(width, height).toFloat()
    offsetY = maxDimension * 2f

    // The shadow gradient spans five times the longer side diagonally, so the slide from 6 ×
    // maxDimension to 0 stays within its colours. secondaryColors must have the same count as
    // GRADIENT_STOPS, or Android's gradient constructors throw.
    val gradient = LinearGradient(
      0f,
      0f,
      maxDimension * 5f,
      maxDimension * 5f,
      p.secondaryColors.toIntArray(),
      GRADIENT_STOPS,
      Shader.TileMode.CLAMP
    )
    shadowPaint.shader = gradient

    val expansionFactorW = highlightRect.width()
    val expansionFactorH = highlightRect.height()

    // Each linear fill gradient starts at the edge opposite the move direction and runs about one
    // size past the far edge. A missing direction uses a radial gradient from the centre, whose
    // radius is kept at least 1 because a zero radius throws.
    val fillShader = when (direction) {
      Direction.up ->
        LinearGradient(
          expansionFactorW / 2f,
          expansionFactorH,
          expansionFactorW / 2f,
          strokeWidth - expansionFactorH,
          p.primaryColors.toIntArray(),
          DIRECTION_STOPS,
          Shader.TileMode.CLAMP
        )

      Direction.right ->
        LinearGradient(
          0f,
          expansionFactorH / 2f,
          expansionFactorW * 2 + strokeWidth,
          expansionFactorH / 2f,
          p.primaryColors.toIntArray(),
          DIRECTION_STOPS,
          Shader.TileMode.CLAMP
        )

      Direction.down ->
        LinearGradient(
          expansionFactorW / 2f,
          0f,
          expansionFactorW / 2f,
          expansionFactorH * 2 + strokeWidth,
          p.primaryColors.toIntArray(),
          DIRECTION_STOPS,
          Shader.TileMode.CLAMP
        )

      Direction.left ->
        LinearGradient(
          expansionFactorW,
          expansionFactorH / 2f,
          strokeWidth - expansionFactorW,
          expansionFactorH / 2f,
          p.primaryColors.toIntArray(),
          DIRECTION_STOPS,
          Shader.TileMode.CLAMP
        )

      null ->
        RadialGradient(
          expansionFactorW / 2,
          expansionFactorH / 2,
          max(
            hypot(expansionFactorW, expansionFactorH),
            1f
          ),
          p.primaryColors.toIntArray(),
          DIRECTION_STOPS,
          Shader.TileMode.CLAMP
        )
    }

    // The fill starts shifted by a fifth of its size, opposite the move direction. For example, a
    // 100 px wide fill moving left starts 20 px to the right.
    shadowOffsetX = when (direction) {
      Direction.left -> (expansionFactorW / 5f)
      Direction.right -> (-expansionFactorW / 5f)
      else -> 0f
    }

    shadowOffsetY = when (direction) {
      Direction.up -> expansionFactorH / 5f
      Direction.down -> -expansionFactorH / 5f
      else -> 0f
    }

    fillPaint.shader = fillShader

    val x = width * 0.5f
    val y = height * 0.5f
    // Float division keeps the ratio fractional; a zero height falls back to 1 instead of dividing
    // by zero.
    val aspectRatio = if (height == 0) 1f else (width / height.toFloat())

    val shaderR = SweepGradient(
      x,
      y,
      p.shadeMatrix[0].toIntArray(),
      SWEEP_STOPS
    )
    val shaderG = SweepGradient(
      x,
      y,
      p.shadeMatrix[1].toIntArray(),
      SWEEP_STOPS
    )
    val shaderB = SweepGradient(
      x,
      y,
      p.shadeMatrix[3].toIntArray(),
      SWEEP_STOPS
    )

    // A new shader's local matrix is the identity, so this is a 45° rotation about the centre
    // followed by a horizontal stretch by the aspect ratio. All three shaders share it, which
    // keeps their sweeps aligned on wide or tall rings.
    val matrix = Matrix()
    shaderR.getLocalMatrix(matrix)
    matrix.postRotate(45f, x, y)
    matrix.postScale(aspectRatio, 1f, x, y)

    shaderR.setLocalMatrix(matrix)
    shaderG.setLocalMatrix(matrix)
    shaderB.setLocalMatrix(matrix)

    strokePaintR.shader = shaderR
    strokePaintG.shader = shaderG
    strokePaintB.shader = shaderB

    // Fill and stroke animations run only while highlighting is allowed
    if (FocusHighlightManager.getHighlightAllowed()) {
      // Any animator from an earlier style is cancelled first, so only one of each runs per view.
      fillOffsetAnimator?.cancel()
      // The value falls from 6 to 0 every 5 seconds and then jumps back, making the shadow
      // gradient scroll in one direction.
      fillOffsetAnimator = ObjectAnimator.ofFloat(
        this,
        "fillOffsetX",
        6f,
        0f
      )
        .apply {
          duration = 5000L
          repeatMode = ValueAnimator.RESTART
          repeatCount = Animation.INFINITE
          interpolator = LinearInterpolator()
          start()
        }

      // Nine alpha triples for the three stroke layers, spread over 15 seconds; the first and last
      // are equal, so the cycle loops without a jump.
      val frames = arrayOf(
        intArrayOf(255, 0, 0),
        intArrayOf(255, 255, 0),
        intArrayOf(40, 255, 20),
        intArrayOf(0, 127, 127),
        intArrayOf(50, 50, 255),
        intArrayOf(255, 70, 255),
        intArrayOf(127, 30, 127),
        intArrayOf(170, 0, 127),
        intArrayOf(255, 0, 0)
      )

      strokeAlphaAnimator?.cancel()
      strokeAlphaAnimator =
        ObjectAnimator.ofMultiInt(this, "strokeAlpha", frames).apply {
          duration = 15000L
          repeatMode = ValueAnimator.RESTART
          repeatCount = Animation.INFINITE
          interpolator = LinearInterpolator()
          start()
        }
    }
  }

  /**
   * The highlight ignores touches, so they reach the views beneath it.
   */
  public override fun getPointerEvents(): PointerEvents = PointerEvents.NONE

  public constructor(context: Context) : super(context)
}
