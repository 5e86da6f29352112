/*
 * Holds one dock slot with at most one shortcut view, acting both as a drop target and as a drag
 * source for that shortcut. onDrop copies the dropped item's info into a new ShortcutInfo tagged
 * with this slot's index in the parent LinearLayout. It adds the created view through addView and
 * records the item in LauncherItems and the dock model. Long-pressing the child in edit mode
 * starts a drag through the DragController given by setDragger, which must be set before any long
 * press. onDragEnd then removes the child and its records unless onDrop flagged, through
 * ignoreDrop, that the item was dropped back onto this same slot.
 */
package mobi.zalrefen.android.stock.launcher.components.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.support.util.DeviceUtils;

import mobi.zalrefen.android.stock.launcher.Launcher;
import mobi.zalrefen.android.stock.launcher.LauncherItems;
import mobi.zalrefen.android.stock.launcher.drag.DragController;
import mobi.zalrefen.android.stock.launcher.drag.DragObject;
import mobi.zalrefen.android.stock.launcher.core.DragSource;
import mobi.zalrefen.android.stock.launcher.core.items.DropInfo;
import mobi.zalrefen.android.stock.launcher.core.items.ItemInfoCopy;
import mobi.zalrefen.android.stock.launcher.core.items.ShortcutInfo;

public class DockItemView extends RelativeLayout implements DragSource, DragObject {

	private DragController dragger;
	private View child;
	private Toast toast;
	
	public DockItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Items are accepted, and drags started, only while the launcher is in edit mode and the
	 * device reports the dock as available.
	 */
	private boolean isDockEnabled() {
		return Launcher.LAUNCHER.isEditMode() && DeviceUtils.isDockAvailable(getContext());
	}
	
	/**
	 * An occupied slot never accepts anything: a type 1 item over an empty slot in edit mode gives
	 * true, but over a slot holding a child gives false.
	 */
	private boolean canAcceptItem(DropInfo info) {
		boolean result = false;
		if (isDockEnabled()) {
			if (child == null) {
				// only item types 0, 1 and 11 can be placed in the dock
				if (info.itemType == 0 
				|| info.itemType == 1
				|| info.itemType == 11) {
					result = true;
				}
			}
		}
		return result;
	}
	
	@Override
	public boolean onDragOver(DragObject dragObject, int x, int y, int xOffset, int yOffset, Object info) {
		// The toast field also works as a throttle: while it is non-null, which lasts for 3000 ms
		// after showing, further onDragOver calls show no new message.
		if (!DeviceUtils.isDockAvailable(getContext()) && toast == null) {
			toast = Toast.makeText(getContext(), getResources().getString(R.string.dock_available_message), Toast.LENGTH_SHORT);
			toast.show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					toast = null;
				}
			}, 3000);
		}
		return canAcceptItem((DropInfo) info);
	}
	
	/**
	 * Set when a drag that started from this slot is dropped back on it, so the next onDragEnd
	 * keeps the child; onDragEnd clears the flag again.
	 */
	private boolean ignoreDrop;
	
	@Override
	public void onDrop(DragObject dragObject, int x, int y, int xOffset, int yOffset, Object info) {
		if (dragObject != this) {
			DropInfo dropInfo = (DropInfo) info;
			if (dropInfo.itemType == 0
				|| dropInfo.itemType == 1
				|| dropInfo.itemType == 11) {
				if (child == null) {
					// Only for types 0 and 1 is the dragged item taken off the workspace before it
					// is placed here; type 11 items are left there.
					if (dropInfo.itemType != 11) {				
						Launcher.LAUNCHER.getWorkspace().removeDraggedItem();
					}
					
					int type = dropInfo.itemType;
					int itemType = type;
					// When a ShortcutInfo carries an originalItemType other than -1, that type
					// replaces the dropped one. For example, itemType 1 with originalItemType 0 is
					// stored as type 0 in both fields.
					if (dropInfo instanceof ShortcutInfo) {
						int originalItemType = ((ShortcutInfo)dropInfo).originalItemType;
						if (originalItemType != -1) {
							type = originalItemType;
							itemType = originalItemType;
						}
					}
					// The drop info must also be an ItemInfoCopy, or this cast throws.
					ItemInfoCopy currentInfo = new ItemInfoCopy((ItemInfoCopy) info);
					child = Launcher.LAUNCHER.createShortcut(currentInfo);
					ShortcutInfo shortcutInfo = new ShortcutInfo();
					shortcutInfo.id = currentInfo.id;
					shortcutInfo.intent = currentInfo.intent;
					shortcutInfo.filtered = currentInfo.filtered;
					shortcutInfo.icon = currentInfo.icon;
					shortcutInfo.title = currentInfo.title;
					shortcutInfo.customIcon = currentInfo.customIcon;
					shortcutInfo.iconResource = currentInfo.iconResource;
					shortcutInfo.container = currentInfo.container;
					// The dock index is this slot's position among its parent's children, so the
					// parent must be a LinearLayout.
					shortcutInfo.setDockIndex(((LinearLayout)getParent()).indexOfChild(this));
					shortcutInfo.setItemType(itemType);
					shortcutInfo.originalItemType = type;
					// The tag is what the long-press drag passes as its info, and what onDragEnd
					// reads to remove the item's records.
					child.setTag(shortcutInfo);
					addView(child);
					LauncherItems.addItem(Launcher.LAUNCHER, shortcutInfo, 0L, 0, 0, 0, false);
					Launcher.getDockModel().addItem(shortcutInfo);
				}
			}
		} else {
			ignoreDrop = true;
		}
	}
	
	/**
	 * Every child is stretched to fill the slot and becomes the slot's child. Its long-press
	 * listener returns false, so the press is not consumed even when a drag starts.
	 */
	@Override
	public void addView(View newChild) {
		newChild.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		super.addView(newChild);
		newChild.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (isDockEnabled()) {
					dragger.startDrag(newChild, DockItemView.this, newChild.getTag(), 0);
				}
				return false;
			}
		});
		child = newChild;
	}
	
	@Override
	public void onDragEnter(DragObject dragObject, int x, int y, int xOffset, int yOffset, Object info) {
	}
	
	@Override
	public void onDragExit(DragObject dragObject, int x, int y, int xOffset, int yOffset, Object info) {
	}
	
	@Override
	public void onDragFinished(DragObject dragObject, int x, int y, int xOffset, int yOffset, Object info) {
	}
	
	public void setDragger(DragController dragger) {
		this.dragger = dragger;
	}
	
	/**
	 * The success flag is not consulted: any drag from this slot that did not end on the slot
	 * itself removes the child, its dock-model entry and its stored item.
	 */
	@Override
	public void onDragEnd(View view, boolean success) {
		if (!ignoreDrop) {
			removeView(child);
			Launcher.getDockModel().removeItem((ShortcutInfo) child.getTag());
			LauncherItems.removeItem(getContext(), (DropInfo) child.getTag());
			child = null;
			requestLayout();
			invalidate();
		} else {
			ignoreDrop = false;
		}
	}
}
