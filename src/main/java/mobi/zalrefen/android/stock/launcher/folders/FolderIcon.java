/*
 * Shows a user folder as a launcher icon with a title and up to four preview images of its
 * contents, and takes application or shortcut drops onto it. create inflates the view, wires it to
 * the launcher and the folder data, and links the folder back to the icon so other code can
 * refresh the previews. A drop adds the item to the folder, moves it in LauncherModel into the
 * folder's container, and redraws the previews when the new item falls in the first four.
 */
package mobi.zalrefen.android.stock.launcher.folders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldaro.kidsshell.R;

import java.util.ArrayList;

import mobi.zalrefen.android.stock.launcher.Launcher;
import mobi.zalrefen.android.stock.launcher.ItemInfo;
import mobi.zalrefen.android.stock.launcher.LauncherModel;
import mobi.zalrefen.android.stock.launcher.UserFolderInfo;
import mobi.zalrefen.android.stock.launcher.drag.DragObject;
import mobi.zalrefen.android.stock.launcher.dragdrop.DragSource;
import mobi.zalrefen.android.stock.launcher.dragdrop.items.DropInfo;
import mobi.zalrefen.android.stock.launcher.dragdrop.items.ItemInfoCopy;
import mobi.zalrefen.android.stock.launcher.utils.BitmapUtils;

public class FolderIcon extends LinearLayout implements DragSource {

    public UserFolderInfo folderInfo;
    /**
     * Preview slots in display order; the length of this array caps how many contents are shown.
     */
    private int[] previewIds = new int[]{R.id.app_preview_1, R.id.app_preview_2, R.id.app_preview_3, R.id.app_preview_4};

    /**
     * Set only by create; the constructors leave it null, and updatePreviews needs it to build
     * drawables.
     */
    private Launcher launcher;
    
    public FolderIcon(Context context) {
        super(context);
    }

    public FolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static FolderIcon create(int pageIndex, Launcher launcher, ViewGroup group, UserFolderInfo folderInfo) {
        LayoutInflater layoutInflater = LayoutInflater.from(launcher);
    	FolderIcon fi = (FolderIcon) layoutInflater.inflate(R.layout.folder_icon, group, false);
        fi.setTag(folderInfo);
        fi.setOnClickListener(launcher);
        fi.folderInfo = folderInfo;
        // Must be assigned before updatePreviews below, which passes launcher to
        // createIconDrawable.
        fi.launcher = launcher;
        TextView tv = (TextView)fi.findViewById(R.id.tv_folder_text); 
        tv.setText(folderInfo.title);
        // Back-link that lets UserFolder.onDrop refresh this icon's previews.
        folderInfo.folderIcon = fi;
        fi.updatePreviews();
        
        return fi;
    }

    public void updatePreviews() {
        ArrayList<ItemInfoCopy> items = folderInfo.contents;

        for (int i = 0; i < previewIds.length; i++) {
            ImageView iv = (ImageView) findViewById(previewIds[i]);
            // Slot i shows content item i if one exists. For example, with two items, slots 0 and
            // 1 show icons and slots 2 and 3 are cleared.
            if (items.size() > i) {
                iv.setImageDrawable(BitmapUtils.createIconDrawable(items.get(i).icon, launcher));
                iv.setVisibility(VISIBLE);
            } else {
                iv.setImageDrawable(null);
                // INVISIBLE rather than GONE, so empty slots keep their space and the grid does
                // not shift.
                iv.setVisibility(INVISIBLE);
            }
        }
    }

	@Override
	public void onDrop(DragObject dragObject, int x, int y, int xOffset, int yOffset, Object data) {
        ItemInfoCopy item = (ItemInfoCopy) data;
        folderInfo.add(item);
        LauncherModel.moveItemToContainer(launcher, item, folderInfo.id, 0, 0, 0);
        // Only the first four items are previewed, so a fifth or later drop leaves the slots
        // unchanged.
        if (folderInfo.contents.size() <= 4) updatePreviews();
	}

	@Override
	public void onDragEnter(DragObject dragObject, int x, int y,
			int xOffset, int yOffset, Object data) {
		// Drop-target highlight; onDragOver then switches it to the drag variant while the item is
		// over the icon.
		findViewById(R.id.folder_preview_content).setBackgroundResource(R.drawable.folder_preview_background);
	}

	@Override
	public void onDragOver(DragObject dragObject, int x, int y,
			int xOffset, int yOffset, Object data) {
        // Slightly different image for when over the folder
		findViewById(R.id.folder_preview_content).setBackgroundResource(R.drawable.folder_preview_background_drag);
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
        // Compares against the container the dragged item came from, so an item already in this
        // folder is refused.
        acceptDrop = acceptDrop && (dragInfo.container != folderInfo.id);

        return acceptDrop;
    }

}
