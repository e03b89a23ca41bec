package fm.castbox.theme.bouncy.ball.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A ball that bounces once a loop of the play clip: on the floor at progress 0 and 1, at the top
 * at 0.5.
 */
class BallView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * The play clip's progress, 0..1; each change redraws the ball.
     */
    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.YELLOW }

    override fun onDraw(canvas: Canvas) {
        val radius = Math.min(width, height) / 8f
        // sin(pi * progress) is 0 at progress 0 and 1 and 1 at 0.5, so the ball rests on the floor
        // at both ends of a loop.
        val lift = Math.sin(Math.PI * progress).toFloat()
        // The centre runs from height - radius on the floor up to radius at the top, so the whole
        // ball stays inside the view.
        canvas.drawCircle(width / 2f, height - radius - lift * (height - 2 * radius), radius, paint)
    }
}
