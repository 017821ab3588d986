package com.peldenex.wcvrdual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.peldenex.wifi.api.DXTdebug;
import com.peldenex.wifi.api.MjpegInfo;

import java.util.ArrayList;

/**
 * Shows the frames that DV_MainMenu (live view) and MjpegPlayer (recorded files) put into
 * bmpQueue. Producers add under the queue's monitor and notify; a null entry is only a wake-up.
 * One render thread per startPlay takes the entries and draws each bitmap scaled into the surface.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Shared by every instance, so frames queued before the view is found still reach it.
	 */
	public static final ArrayList<MjpegInfo> bmpQueue = new ArrayList<MjpegInfo>();

	/**
	 * True while no render thread is running. Live view and Settings Back wait for it.
	 */
	public static boolean finishDone = true;

	/**
	 * Render threads still running, counted under bmpQueue's monitor. A new startPlay can begin
	 * before the previous thread has left, so finishDone follows the count, not one thread.
	 */
	private static int runningThreads = 0;

	/**
	 * 4, the only mode the callers use, keeps the frame's aspect ratio and centres it. Any other
	 * mode stretches the frame over the whole surface.
	 */
	public static final int DISPLAY_MODE_FIT = 4;

	private final SurfaceHolder holder;
	private volatile boolean surfaceReady = false;
	private volatile boolean playing = false;
	private volatile Thread renderThread;
	private int displayMode = DISPLAY_MODE_FIT;
	private boolean displayCircle = false;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MjpegView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		holder = getHolder();
		holder.addCallback(this);
		circlePaint.setColor(Color.RED);
		circlePaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		surfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		surfaceReady = false;
	}

	/**
	 * The screen size caps the drawn area, so a surface wider than the screen is not overdrawn.
	 */
	public void setDotSize(DisplayMetrics metrics)
	{
		if (metrics != null) {
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
		}
	}

	public void setDisplayMode(int mode)
	{
		displayMode = mode;
	}

	/**
	 * When true, a small red dot is drawn in the top left corner of each frame.
	 */
	public void setDisplayCircle(boolean show)
	{
		displayCircle = show;
	}

	/**
	 * Starts a render thread. Frames left in the queue from an earlier run are dropped first.
	 */
	public void startPlay()
	{
		synchronized (bmpQueue) {
			bmpQueue.clear();
			runningThreads++;
			finishDone = false;
		}
		playing = true;
		renderThread = new Thread("MjpegView") {
			public void run() {
				try {
					renderLoop(this);
				} finally {
					synchronized (bmpQueue) {
						runningThreads--;
						if (runningThreads <= 0) {
							runningThreads = 0;
							finishDone = true;
						}
					}
					DXTdebug.debug_Enter("MjpegView render thread done");
				}
			}
		};
		renderThread.start();
	}

	/**
	 * Ends the render thread. It leaves after the frame it is drawing, if any.
	 */
	public void stopPlay()
	{
		playing = false;
		synchronized (bmpQueue) {
			bmpQueue.notifyAll();
		}
		renderThread = null;
	}

	private void renderLoop(Thread self)
	{
		while (playing && renderThread == self) {
			MjpegInfo info = null;
			synchronized (bmpQueue) {
				while (bmpQueue.isEmpty() && playing && renderThread == self) {
					try {
						bmpQueue.wait(500);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!playing || renderThread != self)
					return;
				// A backlog is skipped to its newest frame, so the picture never lags behind.
				while (bmpQueue.size() > 0 && info == null) {
					info = bmpQueue.remove(bmpQueue.size() - 1);
				}
				bmpQueue.clear();
			}
			if (info != null)
				drawFrame(info.getBmp());
		}
	}

	private void drawFrame(Bitmap bmp)
	{
		if (bmp == null || bmp.isRecycled() || !surfaceReady)
			return;
		Canvas canvas = null;
		try {
			canvas = holder.lockCanvas();
			if (canvas == null)
				return;
			int width = canvas.getWidth();
			int height = canvas.getHeight();
			if (screenWidth > 0 && screenWidth < width)
				width = screenWidth;
			if (screenHeight > 0 && screenHeight < height)
				height = screenHeight;
			Rect dst;
			if (displayMode == DISPLAY_MODE_FIT) {
				float scale = Math.min((float) width / bmp.getWidth(), (float) height / bmp.getHeight());
				int w = Math.round(bmp.getWidth() * scale);
				int h = Math.round(bmp.getHeight() * scale);
				int left = (canvas.getWidth() - w) / 2;
				int top = (canvas.getHeight() - h) / 2;
				dst = new Rect(left, top, left + w, top + h);
			} else {
				dst = new Rect(0, 0, width, height);
			}
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(bmp, null, dst, framePaint);
			if (displayCircle) {
				float r = Math.max(6, Math.min(dst.width(), dst.height()) / 40f);
				canvas.drawCircle(dst.left + 3 * r, dst.top + 3 * r, r, circlePaint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null) {
				try {
					holder.unlockCanvasAndPost(canvas);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
