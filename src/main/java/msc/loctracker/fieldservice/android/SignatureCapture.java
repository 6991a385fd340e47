/*
 * Adds a drawing view to the given container and wires the save, clear and close buttons found in
 * controls. Touch events extend a single Path that the view paints black on white. Save renders
 * the view into a bitmap and writes it as a JPEG to filePath, then reports the result through
 * onSaved. Close calls onClose. Both hooks are empty here and take effect only when overridden.
 */
package msc.loctracker.fieldservice.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureCapture {

	private static String TAG;
	RelativeLayout controls;
	FrameLayout container;
	SignatureView signatureView;

	private String filePath;
	
	static {
		TAG = "msc.loctracker.fieldservice.android.h";
	}
	
	/**
	 * controls must contain Buttons with the ids save, clear and close; otherwise a cast or
	 * setOnClickListener call fails. The drawing view is added to container at once.
	 */
	public SignatureCapture(final Context context, String filePath, RelativeLayout controls, FrameLayout container) {
		this.controls = controls;
		this.container = container;
		signatureView = new SignatureView(context);
		container.addView(signatureView);
		final SignatureCapture capture = this;
		
		Button saveButt = (Button)controls.findViewById(R.id.save);
		saveButt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				capture.saveBitmap(capture.signatureView.getSignatureBitmap());
			}
		});
		Button clearButt = (Button)controls.findViewById(R.id.clear); 
		clearButt.setOnClickListener(new View.OnClickListener() {
			            
            @Override
            public void onClick(View v) {
            	capture.signatureView.clear();
            }
        });
        
        Button cancelButt = (Button)controls.findViewById(R.id.close);
        cancelButt.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	capture.onClose();
            }
        });
        
        this.filePath = filePath;
	}

	/**
	 * Called with true after a successful write and with false after any exception.
	 */
	public void onSaved(boolean result) {
		
	}
	public void onClose() {
		
	}
	/**
	 * The stream is closed in the try and again in finally, so every path closes it. Any
	 * exception, including one thrown by an overriding onSaved(true), is logged and followed by
	 * onSaved(false).
	 */
	final void saveBitmap(Bitmap signatureBitmap) {

		File file = new File(filePath);
		FileOutputStream fos = null;
		
		try 
		{
			fos = new FileOutputStream(file);
			// The quality is 90 on a 0 to 100 scale. JPEG keeps no alpha, which matches the opaque
			// RGB_565 bitmap.
			signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
			onSaved(true);
			return;
		}
		catch (Exception e)
		{
			Log.e(TAG, "", e);
		}
		finally
		{
			if (fos != null)
			{
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, "", e);
				}
			}
		}
		onSaved(false);
	}
	
	private class SignatureView extends View {

		/**
		 * Anti-aliased black stroke, 5 px wide, with round joins.
		 */
		private Paint paint = new Paint();
		private Path path = new Path();

		/**
		 * Region touched by the latest segment, used so that only that area is redrawn.
		 */
		private final RectF dirtyBounds = new RectF();
		/**
		 * Previous event point, which starts the next dirty rectangle.
		 */
		private float lastX, lastY;

		public SignatureView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(5f);
			this.setBackgroundColor(Color.WHITE);
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}

		protected Bitmap  getSignatureBitmap() {
            
			// Uses the view's current size, so the view must be laid out; Bitmap.createBitmap
			// rejects a width or height of 0. draw() also paints the white background into the
			// bitmap.
			Bitmap  bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			draw(canvas);
            return bitmap;
			
		}
		private void clear() {
			// Resetting the path removes all strokes; the whole view is then redrawn.
			path.reset();
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			float eventX = event.getX();
			float eventY = event.getY();

			switch (event.getAction()) {

			// Starts a new subpath without drawing. Returning true makes the view receive the
			// following MOVE and UP events.
			case MotionEvent.ACTION_DOWN:
				path.moveTo(eventX, eventY);
				lastX = eventX;
				lastY = eventY;
				return true;
			
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Batched points recorded between events are added in order, so fast strokes
				// follow the finger instead of being cut into one straight chord.
				resetBounds(eventX, eventY);
				int historySize = event.getHistorySize();
				for (int i = 0; i < historySize; i++) {
					float historicalX = event.getHistoricalX(i);
					float historicalY = event.getHistoricalY(i);
					expandBounds(historicalX, historicalY);
					path.lineTo(historicalX, historicalY);
				}
				path.lineTo(eventX, eventY);

				// The 2.5 px margin is half the stroke width. Example: a segment from (10,20) to
				// (30,25) redraws (7,17) to (32,27), since 7.5 truncates to 7 and 32.5 to 32.
				invalidate((int) (dirtyBounds.left - 2.5f),
						(int) (dirtyBounds.top - 2.5f),
						(int) (dirtyBounds.right + 2.5f),
						(int) (dirtyBounds.bottom + 2.5f));

				lastX = eventX;
				lastY = eventY;

				return true;
			// Other actions, such as a cancel, are not consumed.
			default:
				return false;
			}
		}

		/**
		 * Grows the rectangle to include a point; the else-if is enough because resetBounds leaves
		 * left no greater than right and top no greater than bottom.
		 */
		private void expandBounds(float historicalX, float historicalY) {
			if (historicalX < dirtyBounds.left) {
				dirtyBounds.left = historicalX;
			} else if (historicalX > dirtyBounds.right) {
				dirtyBounds.right = historicalX;
			}
			if (historicalY < dirtyBounds.top) {
				dirtyBounds.top = historicalY;
			} else if (historicalY > dirtyBounds.bottom) {
				dirtyBounds.bottom = historicalY;
			}
		}

		/**
		 * Starts the rectangle from the segment between the last point and the current one.
		 */
		private void resetBounds(float eventX, float eventY) {
			dirtyBounds.left = Math.min(lastX, eventX);
			dirtyBounds.right = Math.max(lastX, eventX);
			dirtyBounds.top = Math.min(lastY, eventY);
			dirtyBounds.bottom = Math.max(lastY, eventY);
		}
	}

}
