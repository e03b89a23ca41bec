package fm.castbox.theme.lib.core.widget

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

class SquareImageView : AppCompatImageView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs : AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle : Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var measureWidth = widthMeasureSpec
        var measureHeight = heightMeasureSpec
        // Compares the specs' sizes, an unspecified one counting as unbounded, and passes the
        // smaller spec for both axes so width and height measure alike.
        if (bound(measureWidth) < bound(measureHeight)) {
            measureHeight = measureWidth
        } else {
            measureWidth = measureHeight
        }
        super.onMeasure(measureWidth, measureHeight)
    }

    private fun bound(spec: Int) = if (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else MeasureSpec.getSize(spec)
}
