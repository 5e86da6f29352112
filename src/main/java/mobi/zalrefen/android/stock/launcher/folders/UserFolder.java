/*
 * Open folder panel that lists a UserFolderInfo's contents through an ItemsAdapter and accepts
 * applications and shortcuts dropped into it. bindInfo must run before any drop, because it
 * installs the adapter that onDrop adds to. A drop adds the item to that adapter, moves it in
 * LauncherModel into this folder's container, and redraws the folder's icon previews. That last
 * step needs folderInfo.folderIcon, which FolderIcon.create sets.
 */
package mobi.zalrefen.android.stock.launcher.folders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.meldaro.kidsshell.R;

import mobi.zalrefen.android.stock.launcher.ItemInfo;
import mobi.zalrefen.android.stock.launcher.LauncherModel;
import mobi.zalrefen.android.stock.launcher.UserFolderInfo;
import mobi.zalrefen.android.stock.launcher.adapters.ItemsAdapter;
import mobi.zalrefen.android.stock.launcher.drag.DragObject;
import mobi.zalrefen.android.stock.launcher.dragdrop.DragSource;
import mobi.zalrefen.android.stock.launcher.dragdrop.items.DropInfo;
import mobi.zalrefen.android.stock.launcher.dragdrop.items.ItemInfoCopy;

public class UserFolder extends Folder implements DragSource {

    public UserFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static UserFolder create(Context context) {
        // The root of user_folder must be a UserFolder, or the cast fails. With no parent given,
        // the inflated view is not attached to anything.
        return (UserFolder) LayoutInflater.from(context).inflate(R.layout.user_folder, null);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            ((ArrayAdapter) contentView.getAdapter()).remove(
                     item);
        }
    }
    
	@Override
	public void onDrop(DragObject dragObject, int x, int y, int xOffset, int yOffset, Object data) {
        ItemInfoCopy item = (ItemInfoCopy) data;
        ((ArrayAdapter) contentView.getAdapter()).add(item);
        LauncherModel.moveItemToContainer(launcher, item, folderInfo.id, 0, 0, 0);
        // Local cast that shadows the field, needed to reach folderIcon on the user-folder type.
        UserFolderInfo folderInfo = (UserFolderInfo) this.folderInfo;
       	// Refreshes the icon only while the count is within its four preview slots.
       	if (folderInfo.contents.size() <= 4) folderInfo.folderIcon.updatePreviews();
	}

	@Override
	public void onDragEnter(DragObject dragObject, int x, int y,
			int xOffset, int yOffset, Object data) {
	}

	@Override
	public void onDragOver(DragObject dragObject, int x, int y,
			int xOffset, int yOffset, Object data) {
	}

	@Override
	public void onDragExit(DragObject dragObject, int x, int y,
			int xOffset, int yOffset, Object data) {
	}
	
    @Override
    public boolean acceptDrop(DragObject d, int x, int y, int xOffset, int yOffset, Object data) {
    	DropInfo dragInfo = (DropInfo)data;
        final int itemType = dragInfo.itemType;

        // Only applications and shortcuts are accepted, and only from outside this folder
        boolean acceptDrop =(itemType == ItemInfo.ITEM_TYPE_APPLICATION ||
                itemType == ItemInfo.ITEM_TYPE_SHORTCUT);
        // An item whose source container is this folder is refused, so dropping it back onto its
        // own folder does nothing.
        acceptDrop = acceptDrop && (dragInfo.container != folderInfo.id);

        return acceptDrop;
    }
    
    @Override
    public void bindInfo(FolderInfo info) {
        super.bindInfo(info);
        UserFolderInfo folderInfo = (UserFolderInfo) info;
        // The adapter is built over the folder's contents list, so each rebind gets a fresh
        // adapter for the newly bound folder.
        ItemsAdapter contentAdapter = new ItemsAdapter(getContext(),
                folderInfo.contents, false);
        setContentAdapter(contentAdapter);
    }

    @Override
    public void onOpen() {
        super.onOpen();
        // Takes focus only after the base class has finished opening the panel.
        requestFocus();
    }

}
