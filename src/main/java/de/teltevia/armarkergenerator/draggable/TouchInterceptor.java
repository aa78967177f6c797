/*
 * Turns a ListView into a drag-to-reorder list. A gesture is claimed in onInterceptTouchEvent only
 * when its ACTION_DOWN falls inside a row's grip. From then on onTouchEvent receives the gesture,
 * shifts that row by the finger's travel and, on ACTION_UP, maps the finger's y to a position
 * through positionAt before calling the listeners. mDragView is the only link between the two
 * handlers: while it is null, events take the ordinary ListView path.
 */
package de.teltevia.armarkergenerator.draggable;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import de.teltevia.armarkergenerator.R;

import java.util.ArrayList;

/**
 * ListView whose rows can be dragged by their grip (R.id.draggable_grip). The row follows the
 * finger, and on release every registered DropListener gets drop(from, to) in adapter positions.
 * Touches elsewhere on a row keep their item click and long click.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private final ArrayList<DropListener> mDropListeners = new ArrayList<DropListener>();
	private final Rect mGripRect = new Rect();
	private View mDragView;
	private int mFromPosition;
	private float mDownY;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void registerDropListener(DropListener listener) {
		// A listener registered twice is kept once, so one release calls it once.
		if (!mDropListeners.contains(listener)) {
			mDropListeners.add(listener);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			// pointToPosition gives an adapter position, but getChildAt wants an index among the
			// visible rows; with first visible 10 and position 12 the row is child 2.
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				View row = getChildAt(position - getFirstVisiblePosition());
				View grip = row.findViewById(R.id.draggable_grip);
				if (grip != null) {
					grip.getDrawingRect(mGripRect);
					// getDrawingRect is in the grip's own coordinates; offsetting it into the
					// list's coordinates lets it be compared with the event's x and y.
					offsetDescendantRectToMyCoords(grip, mGripRect);
					if (mGripRect.contains(x, y)) {
						mDragView = row;
						mFromPosition = position;
						mDownY = ev.getY();
						// Returning true keeps the gesture away from the rows, and since mDragView
						// is now set, onTouchEvent handles the rest without the list's scrolling
						// or clicks.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The shift is the travel since the down: down at y 120 and now at 180 draws the row
			// 60 pixels lower.
			mDragView.setTranslationY(ev.getY() - mDownY);
			// Lifted above its neighbours, so the dragged row stays visible over them.
			if (Build.VERSION.SDK_INT >= 21) {
				mDragView.setTranslationZ(getResources().getDisplayMetrics().density * 8);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// ACTION_CANCEL only puts the row back; a drop is reported for ACTION_UP alone.
			mDragView.setTranslationY(0);
			if (Build.VERSION.SDK_INT >= 21) {
				mDragView.setTranslationZ(0);
			}
			mDragView = null;
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				int to = positionAt((int) ev.getY());
				for (DropListener listener : mDropListeners) {
					listener.drop(mFromPosition, to);
				}
			}
			break;
		default:
			break;
		}
		// Consuming ACTION_DOWN too is what keeps the later events of the gesture coming to this
		// view.
		return true;
	}

	/**
	 * The visible row whose laid-out bounds hold y, ignoring the dragged row's translation. Above
	 * the first row gives the first visible position, below the last the last one.
	 */
	private int positionAt(int y) {
		// With child bottoms 100, 200, 300 and first visible 5, y 150 gives 6 and y 350 gives 7;
		// the last child is never tested, so anything past the second-to-last bottom lands on it.
		int last = getChildCount() - 1;
		for (int i = 0; i < last; i++) {
			if (y < getChildAt(i).getBottom()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition() + last;
	}
}
