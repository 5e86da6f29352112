package mobi.zalrefen.android.stock.launcher.folders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meldaro.kidsshell.R;

import mobi.zalrefen.android.stock.launcher.ApplicationInfo;
import mobi.zalrefen.android.stock.launcher.Launcher;
import mobi.zalrefen.android.stock.launcher.dragdrop.items.ItemInfoCopy;

/**
 * An open folder over the desktop: its title (a tap closes it) and the list of its apps (a tap
 * starts one). It listens to its own focus changes.
 */
public abstract class Folder extends LinearLayout implements View.OnFocusChangeListener, AdapterView.OnItemClickListener {

    protected AbsListView contentView;
    /**
     * The item UserFolder takes off its list when the folder gets the focus.
     */
    protected ItemInfoCopy item;
    protected Launcher launcher;
    protected FolderInfo folderInfo;
    private TextView titleView;

    public Folder(Context context, AttributeSet attrs) {
        super(context, attrs);
        launcher = (Launcher) context;
        setOnFocusChangeListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentView = (AbsListView) findViewById(R.id.folder_content);
        contentView.setOnItemClickListener(this);
        titleView = (TextView) findViewById(R.id.folder_title);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launcher.closeFolder();
            }
        });
    }

    public void bindInfo(FolderInfo info) {
        folderInfo = info;
        titleView.setText(info.title);
    }

    public void setContentAdapter(ListAdapter adapter) {
        contentView.setAdapter(adapter);
    }

    /**
     * Called once the folder is on screen; from then on it can take focus.
     */
    public void onOpen() {
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        launcher.startApp((ApplicationInfo) parent.getItemAtPosition(position));
    }
}
