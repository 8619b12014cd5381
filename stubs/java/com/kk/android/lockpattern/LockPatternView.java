package com.kk.android.lockpattern;

/*
 * Stand-in for the maker's lock-pattern library (the pattern view), written from the app's calls;
 * not the original.
 */

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user connects by touch. Cells are numbered row * 3 + col (0..8).
 * The grid is the largest square centred in the measured width x height; a touch selects a cell
 * when it is within 35% of a cell's side from the cell's centre. Moving straight over a cell
 * between two selected ones selects it too.
 */
public class LockPatternView extends View {

	public interface OnPatternListener {
		void onPatternStart();

		/** Called on touch up with the cells in drawing order (never empty). */
		void onPatternDetected(List<Integer> cells);
	}

	private static final float HIT_RADIUS = 0.35f;
	private static final float DOT_RADIUS = 0.08f;
	private static final float SELECTED_DOT_RADIUS = 0.14f;
	private static final float LINE_WIDTH = 0.06f;
	private static final int PREFERRED_SIZE_DP = 300;
	private static final long WRONG_DISPLAY_MS = 1000;

	private final ArrayList<Integer> cells = new ArrayList<Integer>();
	private final boolean[] selected = new boolean[9];
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final int lineColor, wrongColor;
	private OnPatternListener listener;
	private boolean drawing, wrong;
	private float touchX, touchY;

	private final Runnable clearRunnable = new Runnable() {

		@Override
		public void run() {
			clearPattern();
		}
	};

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setColor(ContextCompat.getColor(context, R.color.lockpattern_dot));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		lineColor = ContextCompat.getColor(context, R.color.lockpattern_line);
		wrongColor = ContextCompat.getColor(context, R.color.lockpattern_wrong);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	/** Removes the drawn pattern. */
	public void clearPattern() {
		removeCallbacks(clearRunnable);
		cells.clear();
		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
		}
		drawing = false;
		wrong = false;
		invalidate();
	}

	/** Shows the drawn pattern as wrong for a moment, then clears it. */
	public void showWrongPattern() {
		wrong = true;
		invalidate();
		removeCallbacks(clearRunnable);
		postDelayed(clearRunnable, WRONG_DISPLAY_MS);
	}

	/** The pattern in the form the activities compare and return: one digit '0'..'8' per cell. */
	public static char[] toChars(List<Integer> cells) {
		char[] chars = new char[cells.size()];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) ('0' + cells.get(i));
		}
		return chars;
	}

	/** X of a cell's centre, from the measured size. */
	public float cellCenterX(int cell) {
		float side = cellSide();
		return (getMeasuredWidth() - 3 * side) / 2f + side * (cell % 3 + 0.5f);
	}

	/** Y of a cell's centre, from the measured size. */
	public float cellCenterY(int cell) {
		float side = cellSide();
		return (getMeasuredHeight() - 3 * side) / 2f + side * (cell / 3 + 0.5f);
	}

	private float cellSide() {
		return Math.min(getMeasuredWidth(), getMeasuredHeight()) / 3f;
	}

	private int cellAt(float x, float y) {
		float side = cellSide();
		if (side <= 0) {
			return -1;
		}
		float left = (getMeasuredWidth() - 3 * side) / 2f;
		float top = (getMeasuredHeight() - 3 * side) / 2f;
		if (x < left || y < top) {
			return -1;
		}
		int col = (int) ((x - left) / side);
		int row = (int) ((y - top) / side);
		if (col > 2 || row > 2) {
			return -1;
		}
		int cell = row * 3 + col;
		float dx = x - cellCenterX(cell);
		float dy = y - cellCenterY(cell);
		float radius = side * HIT_RADIUS;
		return dx * dx + dy * dy <= radius * radius ? cell : -1;
	}

	private void track(float x, float y) {
		touchX = x;
		touchY = y;
		int cell = cellAt(x, y);
		if (cell < 0 || selected[cell]) {
			return;
		}
		if (!cells.isEmpty()) {
			int last = cells.get(cells.size() - 1);
			int rows = last / 3 + cell / 3;
			int cols = last % 3 + cell % 3;
			if (rows % 2 == 0 && cols % 2 == 0) {
				int middle = (rows / 2) * 3 + cols / 2;
				if (!selected[middle]) {
					selected[middle] = true;
					cells.add(middle);
				}
			}
		}
		selected[cell] = true;
		cells.add(cell);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				clearPattern();
				drawing = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (listener != null) {
					listener.onPatternStart();
				}
				track(event.getX(), event.getY());
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (drawing) {
					for (int i = 0; i < event.getHistorySize(); i++) {
						track(event.getHistoricalX(i), event.getHistoricalY(i));
					}
					track(event.getX(), event.getY());
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (drawing) {
					track(event.getX(), event.getY());
					drawing = false;
					invalidate();
					if (!cells.isEmpty() && listener != null) {
						listener.onPatternDetected(new ArrayList<Integer>(cells));
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				clearPattern();
				return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int preferred = (int) (PREFERRED_SIZE_DP * getResources().getDisplayMetrics().density);
		int side = Math.min(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(widthMeasureSpec) : side;
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : side;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(clearRunnable);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float side = cellSide();
		if (side <= 0) {
			return;
		}
		if (!cells.isEmpty()) {
			path.reset();
			for (int i = 0; i < cells.size(); i++) {
				int cell = cells.get(i);
				if (i == 0) {
					path.moveTo(cellCenterX(cell), cellCenterY(cell));
				} else {
					path.lineTo(cellCenterX(cell), cellCenterY(cell));
				}
			}
			if (drawing) {
				path.lineTo(touchX, touchY);
			}
			linePaint.setColor(wrong ? wrongColor : lineColor);
			linePaint.setStrokeWidth(side * LINE_WIDTH);
			canvas.drawPath(path, linePaint);
		}
		for (int cell = 0; cell < 9; cell++) {
			float radius = side * (selected[cell] ? SELECTED_DOT_RADIUS : DOT_RADIUS);
			canvas.drawCircle(cellCenterX(cell), cellCenterY(cell), radius, dotPaint);
		}
	}
}
