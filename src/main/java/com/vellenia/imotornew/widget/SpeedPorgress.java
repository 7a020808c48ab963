package com.vellenia.imotornew.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.vellenia.imotornew.R;

/**
 * 圆弧进度条
 */
public class SpeedPorgress extends View {
    private Paint paint;
    //进度值表示
    private int progress = 0;
    private int currProgress;

    private Context context;

    public SpeedPorgress(Context context) {
        super(context);
        this.context = context;
    }

    public SpeedPorgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SpeedPorgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.speed_color));
        // Stroke width and insets scale with width only. Height does not affect the ring.
        paint.setStrokeWidth(getWidth() * 0.094f);
        //空心
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(100, 0xc7, 0xff, 0xff));
        RectF rec = new RectF();
        rec.left = getWidth() * 0.204f;
        rec.top = getWidth() * 0.2044f;
        rec.right = getWidth() - getWidth() * 0.204f;
        rec.bottom = getWidth() - getWidth() * 0.2044f;
        //进度值
        canvas.drawArc(rec, 148, progress, false, paint);
        paint.setColor(Color.WHITE);
        canvas.drawArc(rec, 148 + progress, 1, false, paint);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * 设置进度值的方法
     *
     * @param progress 进度
     */
    public void setProgress(int progress) {
        Log.d("lss", "progress==" + progress);
        this.progress = progress;
        //view 的刷新
        invalidate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mWidth = 0;
        int mHeight = 0;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Both modes use the smaller of the two offered sizes. An unspecified height offers none,
        // as in a scrolling parent, so the width is then taken alone.
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            widthSize = Math.min(widthSize, heightSize);
        }
        //指定完整距离
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //自己计算
            mWidth = Math.min(1248, widthSize);
        }

        // Height always follows width in a 1084:1248 ratio, in every height mode, and ignores
        // heightSize. For example, a width of 624 gives a height of 542.
        //根据mWidth的值进行等比例缩放
        mHeight = (int) (mWidth * 1084 / (float) 1248);
        setMeasuredDimension(mWidth, mHeight);

    }

}
