package fm.castbox.theme.lib.core.widget

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

class SquareImageView : AppCompatImageView {
    @JvmOverloads
    constructor(context: Context) : super(context)

    @JvmOverloads
    constructor(context: Context, attrs : AttributeSet) : super(context, attrs)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet, defStyle : Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var measureWidth = widthMeasureSpec
        var measureHeight = heightMeasureSpec
        // Compares the packed specs, mode bits included, and passes the smaller spec for both axes
        // so width and height measure alike.
        if (measureWidth < measureHeight) {
            measureHeight = measureWidth
        } else {
            measureWidth = measureHeight
        }
        super.onMeasure(measureWidth, measureHeight)
    }
}
