package gesture;

import android.view.MotionEvent;

import input.GestureListener;

/*@formatter:off*/
/**
 * {@code GestureAdapter} is an adapter for the {@code GestureListener} interface. Double taps,
 * scrolls and show-press events are ignored.
 *
 * @see GestureListener
 */
/*@formatter:on*/

public abstract class GestureAdapter implements GestureListener
{
	/**
	 * These overrides are final, so subclasses can never handle double taps, scrolls or
	 * show-press; returning false leaves those events unconsumed.
	 */
	@Override
	public final boolean onDoubleTap(final MotionEvent event)
	{
		return false;
	}

	@Override
	public final boolean onScroll(
		final MotionEvent downEvent, final MotionEvent currentEvent,
		final float dx, final float dy)
	{
		return false;
	}

	@Override
	public final void onShowPress(final MotionEvent event)
	{
	}
}
