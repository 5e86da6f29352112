/*
 * An image view used as a handle that routes focus and key events between the workspace and the
 * launcher's apps grid. While the drawer is closed, a focus search that finds no view hands the
 * move to the workspace. While the drawer is open, non-arrow keys this view did not handle go to
 * the apps grid. setLauncher must be called before any focus search or key event, since these
 * methods use the launcher.
 */
package mobi.zalrefen.android.stock.launcher.components.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.meldaro.kidsshell.R;

import mobi.zalrefen.android.stock.launcher.Launcher;

public class HandleView extends ImageView {
	/**
	 * Defaults to 1 and is overridden by the HandleView styleable's direction.
	 */
	private int orientation = 1;
	private Launcher launcher;

	public HandleView(Context context) {
		super(context);
	}

	public HandleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HandleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HandleView, defStyle, 0);
		orientation = a.getInt(R.styleable.HandleView_direction, 1);
		a.recycle();
	}

	private static boolean isNavigationKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_DOWN
		|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
		|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
		|| keyCode == KeyEvent.KEYCODE_DPAD_UP;
	}

	/**
	 * When the drawer is closed and normal search finds nothing, the workspace is told about the
	 * unhandled move and becomes the result. With orientation 1 and FOCUS_DOWN, focus stays on
	 * this handle instead.
	 */
	public View focusSearch(int direction) {
		View result = super.focusSearch(direction);
		if (result == null && launcher.isDrawerClosed()) {
			Workspace workspace = launcher.getWorkspace();
			result = workspace;
			workspace.dispatchUnhandledMove(null, direction);
			if (orientation == 1 && direction == FOCUS_DOWN) {
				result = HandleView.this;
			}
		}
		return result;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = super.onKeyDown(keyCode, event);
		// A key is forwarded only when this view did not handle it, the drawer is open and it is
		// not a D-pad arrow; for example, a letter key with the drawer open goes to the apps grid.
		if (result || launcher.isDrawerClosed() || isNavigationKey(keyCode)) {
			return result;
		}
		return launcher.getAppsGrid().onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = super.onKeyUp(keyCode, event);
		if (result || launcher.isDrawerClosed() || isNavigationKey(keyCode)) {
			return result;
		}
		return launcher.getAppsGrid().onKeyUp(keyCode, event);
	}

	public void setLauncher(Launcher launcher) {
		this.launcher = launcher;
	}
}
