/*
 * Keeps the desktop's items in memory and stores every item as a row of one SQLite table, told
 * apart by itemType. loadItems reads that table in two passes. Folders come first, then app and
 * shortcut rows, each of which goes on the desktop list or into the user folder named by its
 * container id. The static add, update, delete and move methods each open a helper, write one
 * change and close it. Only addItemToDatabase with notify also changes the running model, through
 * Launcher.getModel(). toValues and flattenIcon turn an item into a row, loadIcon turns a stored
 * blob back into an icon, and loadAllApps lists the drawer's launchable activities sorted by
 * label.
 */
package mobi.zalrefen.android.stock.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.meldaro.kidsshell.R;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import mobi.zalrefen.android.stock.launcher.dragdrop.items.ItemInfoCopy;
import mobi.zalrefen.android.stock.launcher.folders.FolderInfo;
import mobi.zalrefen.android.stock.launcher.utils.BitmapUtils;

/**
 * The desktop's items and their database. The instance holds the loaded desktop; the static
 * methods write the database only, unless told to notify the running Launcher's model.
 */
public class LauncherModel {
    private static final String TAG = "LauncherModel";

    /**
     * Table and column names are shared by the schema in ItemsDatabase.onCreate, the queries and
     * toValues. A renamed constant only changes newly created files: an existing version-1
     * database keeps the old column, and getColumnIndexOrThrow then throws.
     */
    private static final String TABLE = "items";
    private static final String ID = "_id";
    private static final String TITLE = "title";
    private static final String INTENT = "intent";
    private static final String CONTAINER = "container";
    private static final String SCREEN = "screen";
    private static final String CELL_X = "cellX";
    private static final String CELL_Y = "cellY";
    private static final String ITEM_TYPE = "itemType";
    private static final String CUSTOM_ICON = "customIcon";
    private static final String ICON = "icon";
    private static final String PATH = "path";

    /**
     * Items whose container is the desktop. Apps in a user folder are in its contents.
     */
    private final List<ItemInfo> desktopItems = new ArrayList<>();

    /**
     * Returns the live list rather than a copy; Workspace.onDragEnd removes items from it
     * directly.
     */
    public List<ItemInfo> getDesktopItems() {
        return desktopItems;
    }

    /**
     * Replaces the desktop items with the database's. Folders are read first so that the apps
     * stored in them find them; apps of a folder that no longer exists are left out.
     */
    public void loadItems(Context context) {
        // Clearing first makes a second call replace the desktop instead of appending to it.
        desktopItems.clear();
        PackageManager packageManager = context.getPackageManager();
        // Only user folders are keyed here by id, so an app row whose container is a files
        // folder's id finds no folder and is left out.
        HashMap<Long, UserFolderInfo> folders = new HashMap<>();
        ItemsDatabase database = new ItemsDatabase(context);
        try {
            // Ordering by id means each pass meets rows in insertion order, so a folder's contents
            // keep the order in which they were stored.
            Cursor c = database.getReadableDatabase().query(TABLE, null, null, null, null, null, ID);
            try {
                while (c.moveToNext()) {
                    FolderInfo folder;
                    // This first pass builds folders only; every other type is skipped here and
                    // read in the second pass.
                    switch (c.getInt(c.getColumnIndexOrThrow(ITEM_TYPE))) {
                        case ItemInfo.ITEM_TYPE_USER_FOLDER:
                            folder = new UserFolderInfo();
                            break;
                        case ItemInfo.ITEM_TYPE_FILES_FOLDER:
                            FilesFolderInfo filesFolder = new FilesFolderInfo();
                            filesFolder.path = c.getString(c.getColumnIndexOrThrow(PATH));
                            folder = filesFolder;
                            break;
                        default:
                            continue;
                    }
                    // The position has to be read before the map put, because the folder's id
                    // comes from this row.
                    readPosition(c, folder);
                    folder.title = c.getString(c.getColumnIndexOrThrow(TITLE));
                    if (folder instanceof UserFolderInfo) {
                        folders.put(folder.id, (UserFolderInfo) folder);
                    }
                    desktopItems.add(folder);
                }
                // Rewinding to before the first row lets moveToNext start again at row 0 for the
                // second pass.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    int itemType = c.getInt(c.getColumnIndexOrThrow(ITEM_TYPE));
                    if (itemType != ItemInfo.ITEM_TYPE_APPLICATION && itemType != ItemInfo.ITEM_TYPE_SHORTCUT) {
                        continue;
                    }
                    ItemInfoCopy item = new ItemInfoCopy();
                    readPosition(c, item);
                    item.title = c.getString(c.getColumnIndexOrThrow(TITLE));
                    String uri = c.getString(c.getColumnIndexOrThrow(INTENT));
                    try {
                        // A NULL intent column is parsed as an empty string instead of being
                        // passed on as null.
                        item.intent = Intent.parseUri(uri != null ? uri : "", 0);
                    } catch (URISyntaxException e) {
                        Log.w(TAG, "Item " + item.id + " has no valid intent", e);
                        continue;
                    }
                    item.customIcon = c.getInt(c.getColumnIndexOrThrow(CUSTOM_ICON)) != 0;
                    // The blob is read only when the customIcon flag is set; for a row with
                    // customIcon 0, loadIcon gets null and uses the activity's icon.
                    item.icon = loadIcon(context, packageManager,
                            item.customIcon ? c.getBlob(c.getColumnIndexOrThrow(ICON)) : null, item.intent);
                    // An item whose container is neither the desktop nor a loaded user folder is
                    // not shown, for example one inside a files folder.
                    if (item.container == ItemInfo.CONTAINER_DESKTOP) {
                        desktopItems.add(item);
                    } else if (folders.containsKey(item.container)) {
                        folders.get(item.container).add(item);
                    }
                }
            } finally {
                c.close();
            }
        } finally {
            // Each method opens and closes its own helper, so no database handle outlives a call.
            database.close();
        }
    }

    /**
     * Both passes of loadItems use this to copy the id, type, container, screen and cell columns
     * onto the item.
     */
    private static void readPosition(Cursor c, ItemInfo item) {
        item.id = c.getLong(c.getColumnIndexOrThrow(ID));
        item.itemType = c.getInt(c.getColumnIndexOrThrow(ITEM_TYPE));
        item.container = c.getLong(c.getColumnIndexOrThrow(CONTAINER));
        item.screen = c.getInt(c.getColumnIndexOrThrow(SCREEN));
        item.cellX = c.getInt(c.getColumnIndexOrThrow(CELL_X));
        item.cellY = c.getInt(c.getColumnIndexOrThrow(CELL_Y));
    }

    /**
     * A stored custom icon, else the icon of the activity the intent starts, else the app's
     * default icon.
     */
    private static Drawable loadIcon(Context context, PackageManager packageManager, byte[] blob, Intent intent) {
        // A blob that BitmapFactory cannot decode returns null and falls through to the activity
        // icon.
        if (blob != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            if (bitmap != null) {
                return new FastBitmapDrawable(bitmap);
            }
        }
        try {
            // getActivityIcon throws NameNotFoundException when no activity matches the intent,
            // for instance after the app is removed, and then the app's own icon resource is used.
            return BitmapUtils.createIconDrawable(packageManager.getActivityIcon(intent), context);
        } catch (PackageManager.NameNotFoundException e) {
            return context.getDrawable(R.drawable.icon);
        }
    }

    /**
     * Stores the item at the given place and sets its id, container, screen and cells.
     *
     * @param notify        also put the item into the running Launcher's model (on the desktop or
     *                      into its user folder), so it is there without a reload
     * @param skipIfPresent store nothing when an app item starting the same activity is already
     *                      stored
     * @return whether the item was stored
     */
    public static boolean addItemToDatabase(Context context, ItemInfo item, long container, int screen,
                                            int cellX, int cellY, boolean notify, boolean skipIfPresent) {
        // The check comes before any field is changed, so a skipped item keeps its old id and
        // position.
        if (skipIfPresent && isPresent(context, item)) {
            return false;
        }
        // The position fields are set before toValues, so the new row holds the new place.
        item.container = container;
        item.screen = screen;
        item.cellX = cellX;
        item.cellY = cellY;
        ItemsDatabase database = new ItemsDatabase(context);
        try {
            // insert returns the new row id, or -1 on failure, and the item takes that value
            // either way.
            item.id = database.getWritableDatabase().insert(TABLE, null, toValues(context, item));
        } finally {
            database.close();
        }
        if (item.id == -1) {
            return false;
        }
        // When no Launcher model exists, getModel() returns null and only the database is written.
        if (notify && Launcher.getModel() != null) {
            Launcher.getModel().addToModel(item);
        }
        return true;
    }

    /**
     * Desktop items are appended. A folder item goes into each top-level user folder whose id
     * equals its container and only if it is an ItemInfoCopy. With no matching folder, nothing is
     * added.
     */
    private void addToModel(ItemInfo item) {
        if (item.container == ItemInfo.CONTAINER_DESKTOP) {
            desktopItems.add(item);
            return;
        }
        for (ItemInfo info : desktopItems) {
            if (info instanceof UserFolderInfo && info.id == item.container && item instanceof ItemInfoCopy) {
                ((UserFolderInfo) info).add((ItemInfoCopy) item);
            }
        }
    }

    /**
     * Only an ApplicationInfo with an intent can match, so a folder is never reported as present.
     */
    private static boolean isPresent(Context context, ItemInfo item) {
        if (!(item instanceof ApplicationInfo) || ((ApplicationInfo) item).intent == null) {
            return false;
        }
        Intent intent = ((ApplicationInfo) item).intent;
        ItemsDatabase database = new ItemsDatabase(context);
        try {
            // Reads the intent column of every app and shortcut row, so the cost grows with the
            // number of stored items.
            Cursor c = database.getReadableDatabase().query(TABLE, new String[]{INTENT},
                    ITEM_TYPE + " IN (?, ?)", new String[]{String.valueOf(ItemInfo.ITEM_TYPE_APPLICATION),
                            String.valueOf(ItemInfo.ITEM_TYPE_SHORTCUT)}, null, null, null);
            try {
                while (c.moveToNext()) {
                    try {
                        Intent stored = Intent.parseUri(c.getString(0) != null ? c.getString(0) : "", 0);
                        // An explicit intent matches on its component alone, so differing flags or
                        // extras still count as present. Otherwise filterEquals compares action,
                        // data, type, package, component and categories.
                        if (intent.getComponent() != null
                                ? intent.getComponent().equals(stored.getComponent())
                                : intent.filterEquals(stored)) {
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        // an unreadable row starts nothing
                    }
                }
            } finally {
                c.close();
            }
        } finally {
            database.close();
        }
        return false;
    }

    /**
     * Writes the item's current title, intent, icon, path and position.
     */
    public static void updateItemInDatabase(Context context, ItemInfo item) {
        ItemsDatabase database = new ItemsDatabase(context);
        try {
            // The row is matched by id; an item still at -1 matches no row, because AUTOINCREMENT
            // ids are positive.
            database.getWritableDatabase().update(TABLE, toValues(context, item), ID + " = ?",
                    new String[]{String.valueOf(item.id)});
        } finally {
            database.close();
        }
    }

    /**
     * Deletes the item; a user folder takes the apps stored in it along.
     */
    public static void deleteItemFromDatabase(Context context, ItemInfo item) {
        ItemsDatabase database = new ItemsDatabase(context);
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            String[] args = {String.valueOf(item.id)};
            db.delete(TABLE, ID + " = ?", args);
            if (item instanceof UserFolderInfo) {
                // The second delete removes the rows whose container is this folder's id, which
                // are the apps stored in it.
                db.delete(TABLE, CONTAINER + " = ?", args);
            }
        } finally {
            database.close();
        }
    }

    /**
     * Puts the item into the container at the given place; an item not yet stored (an app from the
     * drawer) is added.
     */
    public static void moveItemToContainer(Context context, ItemInfo item, long container, int screen,
                                           int cellX, int cellY) {
        // Here -1 marks an item never stored. It is inserted without notify, so the running model
        // is not updated by this path.
        if (item.id == -1) {
            addItemToDatabase(context, item, container, screen, cellX, cellY, false, false);
            return;
        }
        item.container = container;
        item.screen = screen;
        item.cellX = cellX;
        item.cellY = cellY;
        updateItemInDatabase(context, item);
    }

    /**
     * Only columns that apply to the item's kind are put. On insert, missing ones take their SQL
     * default (NULL, or 0 for customIcon); on update they keep their previous values.
     */
    private static ContentValues toValues(Context context, ItemInfo item) {
        ContentValues values = new ContentValues();
        values.put(CONTAINER, item.container);
        values.put(SCREEN, item.screen);
        values.put(CELL_X, item.cellX);
        values.put(CELL_Y, item.cellY);
        values.put(ITEM_TYPE, item.itemType);
        CharSequence title = null;
        if (item instanceof ApplicationInfo) {
            ApplicationInfo app = (ApplicationInfo) item;
            title = app.title;
            // toUri(0) is the counterpart of the Intent.parseUri(uri, 0) in loadItems, so the
            // stored intent reads back as the same intent.
            values.put(INTENT, app.intent != null ? app.intent.toUri(0) : null);
            values.put(CUSTOM_ICON, app.customIcon ? 1 : 0);
            // Without a custom icon a NULL is written, which clears any blob the row held before.
            byte[] icon = app.customIcon && app.icon != null ? flattenIcon(context, app.icon) : null;
            values.put(ICON, icon);
        } else if (item instanceof FolderInfo) {
            title = ((FolderInfo) item).title;
            if (item instanceof FilesFolderInfo) {
                values.put(PATH, ((FilesFolderInfo) item).path);
            }
        }
        values.put(TITLE, title != null ? title.toString() : null);
        return values;
    }

    /**
     * A bitmap-backed drawable gives its bitmap directly; any other drawable is first rendered
     * through BitmapUtils.createIconDrawable.
     */
    private static byte[] flattenIcon(Context context, Drawable icon) {
        Bitmap bitmap;
        if (icon instanceof FastBitmapDrawable) {
            bitmap = ((FastBitmapDrawable) icon).getBitmap();
        } else if (icon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            bitmap = BitmapUtils.createIconDrawable(icon, context).getBitmap();
        }
        // With no bitmap the row is stored without a blob, and loadIcon then falls back to the
        // activity's icon.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * An application item for the resolved launcher activity, taken from the cache when the
     * component is already there.
     */
    public static ItemInfoCopy makeAndCacheApplicationInfo(PackageManager manager,
            HashMap<ComponentName, ApplicationInfo> appInfoCache, ResolveInfo info, Context context) {
        // The cache is keyed by package and activity class, the same pair the intent below names.
        ComponentName componentName = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        // A cached entry is returned as the same object, so a change to it shows everywhere it was
        // handed out.
        ItemInfoCopy application = (ItemInfoCopy) appInfoCache.get(componentName);
        if (application == null) {
            application = new ItemInfoCopy();
            application.itemType = ItemInfo.ITEM_TYPE_APPLICATION;
            application.title = info.loadLabel(manager);
            // The intent names its component explicitly, so isPresent compares stored app items by
            // component.
            application.intent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(componentName)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            application.icon = BitmapUtils.createIconDrawable(info.loadIcon(manager), context);
            appInfoCache.put(componentName, application);
        }
        return application;
    }

    /**
     * Every launchable app, sorted by label, for the app drawer.
     */
    public static ArrayList<ItemInfoCopy> loadAllApps(Context context) {
        PackageManager manager = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The cache is new on each call, so it only removes duplicate components within one query.
        HashMap<ComponentName, ApplicationInfo> cache = new HashMap<>();
        ArrayList<ItemInfoCopy> apps = new ArrayList<>();
        for (ResolveInfo info : manager.queryIntentActivities(mainIntent, 0)) {
            apps.add(makeAndCacheApplicationInfo(manager, cache, info, context));
        }
        // The collator orders titles by the default locale's rules instead of by raw character
        // codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(apps, new Comparator<ItemInfoCopy>() {
            @Override
            public int compare(ItemInfoCopy lhs, ItemInfoCopy rhs) {
                return collator.compare(lhs.title.toString(), rhs.title.toString());
            }
        });
        return apps;
    }

    private static class ItemsDatabase extends SQLiteOpenHelper {
        ItemsDatabase(Context context) {
            // All helpers open the same file at version 1; opening a file of a different version
            // runs onUpgrade.
            super(context, "launcher.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT ids are never reused after a delete, so an old id cannot later name a
            // new row, for example in a container column.
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TITLE + " TEXT, "
                    + INTENT + " TEXT, "
                    + CONTAINER + " INTEGER, "
                    + SCREEN + " INTEGER, "
                    + CELL_X + " INTEGER, "
                    + CELL_Y + " INTEGER, "
                    + ITEM_TYPE + " INTEGER, "
                    + CUSTOM_ICON + " INTEGER NOT NULL DEFAULT 0, "
                    + ICON + " BLOB, "
                    + PATH + " TEXT)");
        }

        /**
         * Only version 1 exists; a later version starts from an empty table.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping the table discards every stored item before an empty table is recreated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
