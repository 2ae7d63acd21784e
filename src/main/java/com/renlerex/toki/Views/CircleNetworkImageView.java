/*
 * Displays a network-loaded image clipped to an ellipse, or a circle when the view is square. When
 * a bitmap arrives, setImageBitmap scales it so its shorter side matches the view and wraps it in
 * a clamped BitmapShader kept in the shared _Paint. onDraw then fills a rounded rectangle with
 * that paint. A null bitmap clears _Paint so drawing falls back to the parent view.
 */
package com.renlerex.toki.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class CircleNetworkImageView extends NetworkImageView {

	public CircleNetworkImageView(Context context) {
		super(context);
	}

	public CircleNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private RectF _RectF;
	private Paint _Paint;
	
	@Override
	public void setImageBitmap(Bitmap image){
		super.setImageBitmap(image);
		// Clearing _Paint is what sends onDraw back to the default drawing path.
		if(image == null) {
			_Paint = null;
			super.setImageBitmap(image);
		}
		else {
			float imageHeight = image.getHeight();
			float imageWidth = image.getWidth();
			// Example: a 200x100 bitmap in an 80-pixel-tall view gives aspect 2.0, so the branch
			// below yields a 160x80 target.
			float aspect = imageWidth / imageHeight;
			float targetX, targetY;
			
			// Scale the bitmap so its shorter side fits the view, keeping the aspect ratio
			if(imageHeight < imageWidth) {
				targetY = getHeight();
				targetX = targetY * aspect;
			}
			else {
				targetX = getWidth();
				targetY = targetX / aspect;
			}
			
			if(image != null) {
				image = Bitmap.createScaledBitmap(image, (int)targetX, (int)targetY, false);
			}
			
			// CLAMP repeats the edge pixels wherever the drawn shape extends past the scaled
			// bitmap.
			BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			_Paint = new Paint();
			_Paint.setAntiAlias(true);
			_Paint.setShader(shader);
			
	        int wpadding_offset = getPaddingLeft();
	        int hpadding_offset = getPaddingTop();
	        Bitmap b = image.copy(Bitmap.Config.RGB_565, true);
			Canvas c = new Canvas(b);
			final int w = c.getWidth() - (wpadding_offset * 2);
			final int h = c.getHeight() - (hpadding_offset * 2);
	
			if( _RectF == null)
				_RectF = new RectF();
			_RectF.set(0, 0, w, h);
			_RectF.offset(wpadding_offset,hpadding_offset);
			
			int xr = w / 2; int yr = h / 2;
			c.drawRoundRect(_RectF, xr, yr, _Paint);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(_Paint == null)
			super.onDraw(canvas);
		else{
			// _RectF is non-null here because it is created in the same branch that sets _Paint.
			// Radii of half the width and height turn the rounded rectangle into an ellipse
			// filling the canvas.
			_RectF.set(0, 0, canvas.getWidth(), canvas.getHeight());
			int xr = canvas.getWidth() / 2;
			int yr = canvas.getHeight() / 2;
			
			canvas.drawRoundRect(_RectF, xr, yr, _Paint);
		}
       
	}
}
