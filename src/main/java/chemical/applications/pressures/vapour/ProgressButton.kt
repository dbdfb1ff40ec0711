/*
 * A button that must be held down: while it is pressed, a filled rounded bar grows outward from
 * the centre, and when the bar reaches full width the registered completion callback fires once.
 * Touch events drive the state. ACTION_DOWN starts a timer that re-posts itself on the view, and
 * ACTION_UP or ACTION_CANCEL stops it and clears the bar. Each invalidate redraws the bar from the
 * current progress.
 */
package chemical.applications.pressures.vapour

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatButton

class ProgressButton(context: Context, attrs: AttributeSet) : AppCompatButton(context, attrs) {

    private val progressPaint = Paint()
    private var progress = 0f
    /**
     * Measured in progress units; at 10 units per 10 ms tick, the bar fills in 40 ticks, about 400
     * ms.
     */
    private val maxProgress = 400L
    private val updateInterval = 10L  // Update frequency in milliseconds
    private var onProgressCompleteListener: (() -> Unit)? = null
    private var isPressing = false
    private var hasCompleted = false

    init {
        val typedValue = TypedValue()
        val theme = context.theme
        // The bar colour comes from theme attribute D; if the attribute does not resolve, the
        // paint keeps its default colour.
        if (theme.resolveAttribute(R.attr.D, typedValue, true)) {
            progressPaint.color = typedValue.data
        }
        progressPaint.style = Paint.Style.FILL
        isClickable = true
        isFocusable = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawProgress(canvas)
        super.onDraw(canvas)
    }

    private fun drawProgress(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        val radius = height / 2
        // For example, progress 200 of 400 on a 300 px wide button gives a 150 px bar spanning x =
        // 75 to 225.
        val paddedWidth = progress * width / maxProgress

        canvas.drawRoundRect(
            width / 2 - paddedWidth / 2, 0f,
            width / 2 + paddedWidth / 2, height,
            radius, radius,
            progressPaint
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isPressing = true
                hasCompleted = false
                startProgress()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isPressing = false
                resetProgress()
            }
            else -> return super.onTouchEvent(event)
        }
        return true
    }

    private fun startProgress() {
        progress = 0f
        val runnable = object : Runnable {
            override fun run() {
                // Releasing the button or completing the bar ends the loop, because the runnable
                // stops re-posting itself; hasCompleted also keeps the listener from firing twice
                // in one press.
                if (isPressing && !hasCompleted) {
                    progress += updateInterval
                    if (progress >= maxProgress) {
                        progress = maxProgress.toFloat()
                        hasCompleted = true
                        onProgressCompleteListener?.invoke()
                    }
                    invalidate()
                    postDelayed(this, updateInterval)
                }
            }
        }
        postDelayed(runnable, updateInterval)
    }

    private fun resetProgress() {
        progress = 0f
        invalidate()
    }

    fun setOnProgressCompleteListener(listener: () -> Unit) {
        onProgressCompleteListener = listener
    }
}
