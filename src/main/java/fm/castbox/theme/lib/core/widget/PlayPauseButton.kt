/*
 * Draws a circular background with a two-bar pause icon inside it that morphs into a play
 * triangle. The constructor reads the color, background color, stroke size and style attributes
 * into the outer paint, then builds a PauseIcon drawable. onMeasure squares the view and derives
 * the radius and the shared barWidth, barHeight and barDistance fields, which PauseIcon reads when
 * drawing. animateToggle runs an ObjectAnimator through ProgressProperty; each step writes the
 * icon's progress and invalidates the view, so onDraw paints the circle and then the icon.
 */
package fm.castbox.theme.lib.core.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Property
import android.view.View

import fm.castbox.theme.lib.R
import fm.castbox.theme.lib.core.util.ScreenUtils

import java.util.concurrent.atomic.AtomicBoolean

class PlayPauseButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : View(context, attrs, defStyle) {
    private var barWidth = 0f
    private var barHeight = 0f
    private var barDistance = 0f
    private var viewWidth = 0
    private var viewHeight = 0
    private var radius = 0f
    private val region: Region = Region()
    private var centerX = 0f
    private var centerY = 0f
    private var sweepGradient : SweepGradient? = null
    /**
     * Rotation of the background circle in degrees; onDraw adds 5 on each frame drawn while the
     * paint has a shader.
     */
    private var spinAngle = 0
    private var lastTickMillis = 0L

    /**
     * Maps the integer bgStyle attribute: 0 gives a filled circle and 1 gives a stroked ring.
     */
    private enum class Style(val value: Int) {
        FILL(0),
        STROKE(1)
    }

    private var bgStrokeSize = 0f
    private var bgStyle : Paint.Style? = null
    private var defaultStrokeSize = ScreenUtils.dpToPx(3)
    private var color = Color.WHITE
    private var bgColor = Color.WHITE

    private val paint : Paint = Paint()
    private lateinit var icon : PauseIcon
    private val progressProperty = ProgressProperty()

    /**
     * Gives ObjectAnimator access to PauseIcon.progress; set also invalidates the outer view so
     * onDraw repaints with the new value.
     */
    inner class ProgressProperty : Property<PauseIcon, Float>(Float::class.java, "progress") {
        override fun get(obj: PauseIcon): Float {
            return obj.progress
        }

        override fun set(obj: PauseIcon, v: Float) {
            obj.progress = v
            invalidate()
        }
    }

    /**
     * Progress 0 draws two bars and progress 1 draws a triangle with base and height equal to
     * barHeight; the bars stay in the outer view's coordinate space because the icon's bounds
     * cover the whole view.
     */
    inner class PauseIcon(context: Context) : Drawable() {
        var progress = 0f
        var animator : Animator? = null
        val playing : AtomicBoolean = AtomicBoolean()

        private var iconWidth = 0f
        private var iconHeight = 0f
        private val leftPath : Path = Path()
        private val rightPath : Path = Path()

        private val paint : Paint = Paint()

        private val rectBounds : RectF = RectF()
        init {
            val resources = context.resources
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.color = color
            paint.strokeWidth = 1f

            // These dimension values hold only until the first onMeasure, which recomputes all
            // three fields from the radius.
            barWidth = resources.getDimensionPixelSize(R.dimen.pause_bar_width).toFloat()
            barHeight = resources.getDimensionPixelSize(R.dimen.pause_bar_height).toFloat()
            barDistance = resources.getDimensionPixelSize(R.dimen.pause_bar_distance).toFloat()
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.setColorFilter(colorFilter)
            invalidateSelf()
        }

        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun onBoundsChange(bounds: Rect) {
            super.onBoundsChange(bounds)
            rectBounds.set(bounds)
            iconWidth = rectBounds.width()
            iconHeight = rectBounds.height()
        }

        override fun draw(canvas: Canvas) {
            leftPath.rewind()
            rightPath.rewind()

            // At progress 0.5 with barDistance 10, barWidth 10 and barHeight 40, space is 5 and
            // pillarWidth is 15.
            val space = lerp(barDistance, 0f, progress)
            val pillarWidth = lerp(barWidth, (barHeight / 2), progress)

            // At progress 1 the left path's top edge collapses to the point (pillarWidth,
            // -barHeight), which turns the bar into the left half of the triangle.
            val leftPillarFrom = lerp(0f, pillarWidth, progress)

            val rightPillarFrom = lerp(2 * pillarWidth + space, pillarWidth + space, progress)
            val rightPillarTo = pillarWidth + space
            // The paths start at y 0 and go up to negative y, so the origin is the bottom-left
            // corner of the left pillar.
            leftPath.moveTo(0f, 0f)
            leftPath.lineTo(leftPillarFrom, -barHeight)
            leftPath.lineTo(pillarWidth, -barHeight)
            leftPath.lineTo(pillarWidth, 0f)
            leftPath.close()

            rightPath.moveTo(pillarWidth + space, 0f)
            rightPath.lineTo(rightPillarTo, -barHeight)
            rightPath.lineTo(rightPillarFrom, -barHeight)
            rightPath.lineTo(2 * pillarWidth + space, 0f)
            rightPath.close()

            canvas.save()
            // Shifts the finished triangle right by an eighth of its height, which helps it look
            // centered in the circle.
            canvas.translate(lerp(0f, barHeight / 8, progress), 0f)
            var startDegree = 0f
            var fraction = progress
            // When not playing, the rotation goes from 0 to 90 degrees as progress rises, so the
            // triangle ends up pointing right. When playing, it goes from 90 to 180 degrees as
            // progress falls, and the bars look the same turned upside down.
            if (playing.get()) {
                fraction = 1f - progress
                startDegree = 90f
            }
            canvas.rotate(lerp(startDegree, startDegree + 90f, fraction), (iconWidth / 2) , (iconHeight / 2))
            // Centers the shape: with a view of 100, pillarWidth 8 and space 6, the shape is 22
            // wide and x shifts by 50 - 11 = 39; y shifts down by half of barHeight because the
            // paths extend upward.
            canvas.translate((iconWidth / 2) - ((2 * pillarWidth + space) / 2) , (iconHeight / 2) + (barHeight / 2))
            canvas.drawPath(leftPath, paint)
            canvas.drawPath(rightPath, paint)
            canvas.restore()
        }
    }

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PlayPauseButton, defStyle, 0)
        setWillNotDraw(false)
        defaultStrokeSize = context.resources.getDimensionPixelSize(R.dimen.dp3)
        bgStrokeSize = context.resources.getDimensionPixelOffset(R.dimen.dp3).toFloat()
        color = defaultColor
        try {
            color = typedArray.getColor(R.styleable.PlayPauseButton_color, defaultColor)
            bgColor = typedArray.getColor(R.styleable.PlayPauseButton_bgColor, defaultColor)
            bgStrokeSize = typedArray.getDimensionPixelOffset(R.styleable.PlayPauseButton_bgStrokeSize, defaultStrokeSize).toFloat();
            // A missing attribute defaults to STROKE, and any value other than 0 or 1 falls back
            // to defaultBgStyle.
            val styleNo = typedArray.getInteger(R.styleable.PlayPauseButton_bgStyle, Style.STROKE.value)
            bgStyle = if (styleNo == Style.FILL.value) {
                Paint.Style.FILL_AND_STROKE
            } else if (styleNo == Style.STROKE.value) {
                Paint.Style.STROKE
            } else {
                defaultBgStyle
            }
        } catch (e : Exception) {
        } finally {
            typedArray.recycle()
        }

        paint.isAntiAlias = true
        paint.style = bgStyle
        paint.strokeWidth = bgStrokeSize
        paint.color = bgColor

        // Must come after the attributes are read, because PauseIcon copies color into its own
        // paint when it is constructed.
        icon = PauseIcon(context)
    }

    /**
     * Animates the icon to the pause bars while playing and to the play triangle otherwise.
     */
    fun animateToggle(playing: Boolean) {
        // Cancels any animation still running so two animators never write progress at once; the
        // new animator then starts from the current progress.
        icon.animator?.cancel()
        icon.playing.set(playing)
        // Playing drives progress toward 0, which gives the bars, and paused drives it toward 1,
        // which gives the triangle.
        icon.animator = ObjectAnimator.ofFloat(icon, progressProperty, if (playing) 0f else 1f)
        icon.animator?.start()
    }

    private fun hasShader() : Boolean {
        return paint.shader != null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis - lastTickMillis > 1000) {
            lastTickMillis = currentTimeMillis
        }
        // The save and restore keep the spin rotation on the circle only; the icon is drawn
        // afterwards without it.
        canvas.save()

        // Spin the background circle while a shader is set
        if (hasShader()) {
            canvas.rotate(spinAngle.toFloat(), centerX, centerY)
            spinAngle += 5
        }
        canvas.drawCircle(centerX, centerY, radius, paint)
        canvas.restore()

        icon.draw(canvas)
        if (hasShader()) {
            // Asks for another frame each time, so the circle keeps turning 5 degrees per frame
            // for as long as the shader stays set.
            postInvalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Specs of 100 by 120 give a 100 by 100 view, center 50.
        viewHeight = Math.min(viewWidth, viewHeight)
        viewWidth = viewHeight
        centerX = viewWidth / 2f
        centerY = viewHeight / 2f
        // The stroke straddles the circle edge, so half of it is subtracted; with no padding and a
        // stroke of 6 that gives 50 - 3 = 47.
        radius = viewWidth / 2f - paddingLeft  - bgStrokeSize / 2f
        // With radius 47, barWidth is about 10.3, barHeight about 35.6 and barDistance about 8.5.
        barWidth = 1.2f * radius / 5.5f
        barHeight = 3 * radius / 5.5f + 10f
        barDistance =  radius / 5.5f
        icon.invalidateSelf()
        // The bounds span the whole square view, so PauseIcon rotates around the view's center.
        icon.setBounds(0, 0, viewWidth, viewHeight)

        region.set((centerX - radius).toInt(), (centerY - radius).toInt(), (centerX + radius).toInt(), (centerY + radius).toInt())

        val colors = intArrayOf(0x00ffffff, 0xffffffff.toInt())
        sweepGradient = SweepGradient(centerX, centerY, colors, null)

        setMeasuredDimension(viewWidth, viewHeight)
    }

    companion object {
        private var defaultColor = Color.WHITE

        private val defaultBgStyle = Paint.Style.STROKE

        // Linear interpolation from small to large by fraction
        fun lerp(small : Float, large : Float, fraction : Float) : Float {
            // A fraction of 0 returns small and 1 returns large; for example, lerp(90, 180, 0.5)
            // gives 135, and fractions outside 0 to 1 extrapolate past either end.
            return (large - small) * fraction + small
        }
    }
}
