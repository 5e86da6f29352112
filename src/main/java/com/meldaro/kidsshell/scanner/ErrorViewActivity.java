/*
 * Full-screen block screen shown when the app scanner stops an app. The launching intent's extras
 * choose one of three layouts: a plain lock message, an out-of-time screen with an option to add
 * minutes, or a list of today's allowed hours. Buttons run their actions through Launcher.instance
 * unlock prompts, and whitelisting, adding time and leaving all pass through those prompts or
 * through handleLauncherChoice. The activity binds to AppsScannerService between onStart and
 * onStop to add extra time and read the timer state. It also listens for a finish broadcast
 * between onCreate and onDestroy. Every key press other than volume, power and back is swallowed.
 */
package com.meldaro.kidsshell.scanner;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.database.DatabaseHolder;
import com.meldaro.kidsshell.settings.allowedtime.components.AllowedTimeElement;
import com.meldaro.kidsshell.settings.whitelist.WhitelistApp;
import com.meldaro.kidsshell.support.AppConfig;
import com.meldaro.kidsshell.support.DefaultHomeState;
import com.meldaro.kidsshell.support.utils.DeviceUtils;
import com.meldaro.kidsshell.support.utils.TimeFormatter;
import com.meldaro.kidsshell.support.utils.ThemeUtils;
import com.meldaro.kidsshell.whisperartsapps.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mobi.zalrefen.android.stock.launcher.Launcher;
import mobi.zalrefen.android.stock.launcher.components.views.DockItemView;
import mobi.zalrefen.android.stock.launcher.model.shortcuts.ShortcutInfo;

public class ErrorViewActivity extends BaseActivity {

    private ImageView logoView, appIconView;
    private View errorDetailsView, closeButton, unlockView, clockView;
    private TextView appTitleView;
    private TextView warningMessageView;
    private LinearLayout addTimeLayout, allowedHoursLayout;
    private TextView availableTimeView, allowedHoursTitleView, allowedHoursView;
    private Spinner addTimeSpinner;

    private SharedPreferences preferences;
    /**
     * Comes from the "blocked_package_name" extra and is refreshed on every new intent. It is used
     * by the details panel and by the whitelist action.
     */
    private String blockedPackageName;
    /**
     * Set once onStart binds, so onStop unbinds. scannerService stays null while binding is pending
     * or when the service is not running.
     */
    private boolean serviceBound;
    private AppsScannerService scannerService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AppsScannerService.LocalBinder binder = (AppsScannerService.LocalBinder) service;
            scannerService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            scannerService = null;
        }
    };

    /**
     * Set only by the out-of-time layout. It makes the next successful add-time action leave the
     * screen once.
     */
    private boolean unlockPending = false;

    /**
     * Each element becomes one "from - to" line. For example, two elements give two lines, each
     * ending in '\n'. The caller trims the last newline.
     */
    private String buildAllowedHoursText(List<AllowedTimeElement> timeElementList) {
        StringBuilder builder = new StringBuilder();
        for (AllowedTimeElement model : timeElementList) {
            builder
                    .append(TimeFormatter.format(this, model.from))
                    .append(" - ")
                    .append(TimeFormatter.format(this, model.to))
                    .append('\n');
        }
        return builder.toString();
    }

    @SuppressLint("SetTextI18n")
    private void showErrorFromIntent(Intent intent) {
        blockedPackageName = intent.getStringExtra("blocked_package_name");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            allowedHoursLayout.setVisibility(View.GONE);
            allowedHoursTitleView.setVisibility(View.GONE);
            allowedHoursView.setVisibility(View.GONE);
            warningMessageView.setTextColor(Color.BLACK);
            warningMessageView.setVisibility(View.VISIBLE);
            unlockView.setVisibility(View.VISIBLE);
            logoView.setImageResource(R.drawable.lock_image);
            errorDetailsView.setVisibility(View.GONE);

            // The remaining-time text is copied for every layout except the out-of-time one.
            if (bundle.getString("time_transfer") != null && bundle.getInt("error_by_timeout_tag") != 1) {
                availableTimeView.setText(bundle.getString("time_transfer"));
            }

            String lockText;

            switch (bundle.getInt("error_by_timeout_tag")) {
                case 0:
                    unlockView.setOnClickListener(detailsToggleListener);
                    clockView.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                    logoView.setVisibility(View.VISIBLE);
                    availableTimeView.setVisibility(View.INVISIBLE);
                    addTimeLayout.setVisibility(View.GONE);

                    // When this preference is set, the screen acts as a setup-complete
                    // confirmation. Five seconds later hideLogoRunnable leaves it through
                    // handleLauncherChoice, unless onStop removes the callback first.
                    if (preferences.getBoolean("mobi.zalrefen.android.stock.launcher.CHECK", false)) {
                        logoView.setImageResource(R.drawable.image_check);
                        unlockView.setVisibility(View.GONE);
                        warningMessageView.setText(R.string.error_view_setup_complete);

                        logoView.postDelayed(hideLogoRunnable, 5000);
                    } else if (DeviceUtils.isPro(this) && !AppConfig.isLockTextDisabled()) {
                        lockText = preferences.getString(getString(R.string.key_lock_text), "");
                        if (lockText.trim().length() != 0) {
                            warningMessageView.setText(lockText.trim());
                        } else {
                            warningMessageView.setText(R.string.error_view_message);
                        }
                    } else {
                        warningMessageView.setText(R.string.error_view_message);
                    }
                    break;
                case 1:
                    unlockView.setOnClickListener(unlockClickListener);
                    clockView.setVisibility(View.VISIBLE);
                    closeButton.setVisibility(View.GONE);
                    logoView.setVisibility(View.GONE);
                    warningMessageView.setTextColor(Color.RED);
                    warningMessageView.setText(R.string.service_out_of_time);
                    // Lets the add-time button leave this screen after the extra minutes are
                    // granted.
                    unlockPending = true;
                    availableTimeView.setVisibility(View.VISIBLE);
                    addTimeLayout.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    unlockView.setOnClickListener(unlockClickListener);

                    // The service is bound only after onStart, so the call from onCreate finds it
                    // null and leaves the remaining-time view as it was.
                    if (scannerService != null) {
                        availableTimeView.setVisibility(scannerService.isTimerEnabled() ? View.VISIBLE : View.GONE);
                    }

                    allowedHoursLayout.setVisibility(View.VISIBLE);
                    allowedHoursTitleView.setVisibility(View.VISIBLE);
                    allowedHoursView.setVisibility(View.VISIBLE);
                    clockView.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    logoView.setVisibility(View.GONE);
                    addTimeLayout.setVisibility(View.GONE);
                    warningMessageView.setVisibility(View.GONE);

                    // Without the allowed-time extra, the hours panel stays visible with its
                    // previous text.
                    if (bundle.getSerializable("allowed_time_transfer") == null) {
                        return;
                    }

                    List<AllowedTimeElement> timeElementList = new ArrayList<>((Collection<AllowedTimeElement>) bundle.getSerializable("allowed_time_transfer"));
                    // The day name is the entry of R.array.days at the "current_day_transfer"
                    // index. That index defaults to 0 when the extra is missing.
                    allowedHoursTitleView.setText(String.format("%s (%s):", getString(R.string.settings_allowed_hours), getResources().getStringArray(R.array.days)[bundle.getInt("current_day_transfer")]));

                    if (timeElementList.isEmpty()) {
                        allowedHoursView.setText("-");
                        return;
                    }

                    allowedHoursView.setText(buildAllowedHoursText(timeElementList).trim());

            }
        }
    }

    /**
     * Toggles between the logo and the details panel for the blocked app. The app's label and icon
     * are loaded each time the panel opens.
     */
    private View.OnClickListener detailsToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (errorDetailsView.getVisibility() != View.VISIBLE) {
                PackageManager manager = ErrorViewActivity.this.getApplicationContext().getPackageManager();
                ApplicationInfo applicationInfo = null;
                try {
                    // A package that is not installed leaves applicationInfo null. The title then
                    // falls back to the bare package name and the icon to the launcher icon.
                    applicationInfo = manager.getApplicationInfo(blockedPackageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                String title;

                if (applicationInfo != null) {
                    title = String.format("%s\n(%s)", applicationInfo.loadLabel(manager), blockedPackageName);
                } else {
                    title = blockedPackageName;
                }

                appTitleView.setText(title);
                if (applicationInfo == null) {
                    appIconView.setImageResource(R.mipmap.ic_launcher);
                } else {
                    appIconView.setImageDrawable(applicationInfo.loadIcon(manager));
                }

                // ViewPropertyAnimator's withEndAction and withStartAction need API 16. Older
                // devices switch visibility at once without a fade.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Cross-fades over 300 ms. The logo is set to GONE only after it has faded
                    // out, and the details are made VISIBLE before they fade in.
                    logoView.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            logoView.setVisibility(View.GONE);
                        }
                    }).start();
                    errorDetailsView.animate().alpha(1f).setDuration(300).withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            errorDetailsView.setVisibility(View.VISIBLE);
                        }
                    }).start();
                } else {
                    logoView.setVisibility(View.GONE);
                    errorDetailsView.setVisibility(View.VISIBLE);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    errorDetailsView.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            errorDetailsView.setVisibility(View.GONE);
                        }
                    }).start();
                    logoView.animate().alpha(1f).setDuration(300).withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            logoView.setVisibility(View.VISIBLE);
                        }
                    }).start();
                } else {
                    errorDetailsView.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Posted on logoView after the setup-complete message. onStop removes it.
     */
    private Runnable hideLogoRunnable = new Runnable() {
        @Override
        public void run() {
            handleLauncherChoice();
        }
    };

    private View.OnClickListener unlockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestUnlock();
        }
    };

    /**
     * When another app is the default home, the method opens that home app and resets the
     * "added_time_tag" and "kid_mode_passed_time" preferences. Otherwise it opens this app's
     * launcher. Both are opened without an activity animation.
     */
    private void handleLauncherChoice() {
        if (DeviceUtils.getDefaultHomeState(this) == DefaultHomeState.OTHER_DEFAULT) {
            DeviceUtils.openDefaultHome(this, new int[]{Intent.FLAG_ACTIVITY_NO_ANIMATION});
            preferences.edit().putString("added_time_tag", "0").apply();
            preferences.edit().putLong("kid_mode_passed_time", 0).apply();
        } else {
            DeviceUtils.openLauncher(this, new int[]{Intent.FLAG_ACTIVITY_NO_ANIMATION});
        }
    }

    /**
     * Builds the dock from the launcher model's dock shortcuts. If there are none, the dock is
     * hidden.
     */
    private void setupDock() {
        List<ShortcutInfo> shortcuts = Launcher.getLauncherModel().getDockShortcuts();
        if (shortcuts.isEmpty()) {
            findViewById(R.id.dock).setVisibility(View.GONE);
            return;
        }

        // Six fixed slots. A shortcut's dock position is used as an index into this list, so it
        // must be from 0 to 5.
        List<DockItemView> dockItems = new ArrayList<>();
        dockItems.add((DockItemView) findViewById(R.id.div_first));
        dockItems.add((DockItemView) findViewById(R.id.div_second));
        dockItems.add((DockItemView) findViewById(R.id.div_third));
        dockItems.add((DockItemView) findViewById(R.id.div_fourth));
        dockItems.add((DockItemView) findViewById(R.id.div_fifth));
        dockItems.add((DockItemView) findViewById(R.id.div_sixth));

        for (ShortcutInfo shortcutInfo : shortcuts) {
            dockItems.get(shortcutInfo.getDockPosition()).addView(Launcher.instance.createShortcutView(shortcutInfo));
        }

        // The colour comes from preferences as a colour string and defaults to "#42A5F5".
        findViewById(R.id.dock).setBackgroundColor(Color.parseColor(preferences.getString(getString(R.string.key_dock_color), "#42A5F5")));
    }

    /**
     * With a running Launcher, leaving happens only after its unlock prompt succeeds. Without one,
     * the launcher is opened at once.
     */
    private void requestUnlock() {
        if (Launcher.instance != null) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    handleLauncherChoice();
                }
            };

            Launcher.instance.runAfterUnlock(this, action);
        } else {
            DeviceUtils.openLauncher(this, new int[0]);
        }
    }

    /**
     * True from onResume until onStop, so other code can check whether the block screen is in
     * front.
     */
    public static boolean isActive;

    /**
     * Lets other parts of the app close this screen by sending the finish action.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.meldaro.kidsshell.broadcast.finish_activity".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are filtered; key-up events always reach the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_POWER:
                    return super.dispatchKeyEvent(event);
                case KeyEvent.KEYCODE_BACK:
                    // Back leaves the block screen the same way as the close button and is then
                    // handled normally.
                    handleLauncherChoice();
                    return super.dispatchKeyEvent(event);
            }
            // Every other key-down is consumed, so it never reaches the activity or its views.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        ThemeUtils.applyTheme(this);

        try {
            setContentView(R.layout.activity_error);
        } catch (OutOfMemoryError e) {
            System.gc(); // forced!
            setContentView(R.layout.activity_error);
        }

        // Not exported, so only broadcasts from inside the app can finish the activity. onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("com.meldaro.kidsshell.broadcast.finish_activity"), ContextCompat.RECEIVER_NOT_EXPORTED);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // All views must be looked up before showErrorFromIntent runs at the end of onCreate,
        // because it touches each of them.
        warningMessageView = (TextView) findViewById(R.id.error_warning_message);
        errorDetailsView = findViewById(R.id.error_details);
        appTitleView = (TextView) findViewById(R.id.error_app_title);
        appIconView = (ImageView) findViewById(R.id.error_app_icon);
        unlockView = findViewById(R.id.error_unlock);
        allowedHoursLayout = (LinearLayout) findViewById(R.id.analog_clock_with_text);
        allowedHoursTitleView = (TextView) allowedHoursLayout.findViewById(R.id.allowed_hours_title);
        allowedHoursView = (TextView) allowedHoursLayout.findViewById(R.id.allowed_hours_list);
        clockView = findViewById(R.id.error_clock);
        closeButton = findViewById(R.id.error_close);
        logoView = (ImageView) findViewById(R.id.error_logo);
        availableTimeView = (TextView) findViewById(R.id.available_time);
        addTimeLayout = (LinearLayout) findViewById(R.id.actions_add_time);
        addTimeSpinner = (Spinner) findViewById(R.id.available_add_time_variants_list);

        // Hours and the clock are stacked in portrait and placed side by side in landscape.
        allowedHoursLayout.setOrientation(getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Lets a long list of allowed hours scroll inside its text view.
        allowedHoursView.setMovementMethod(new ScrollingMovementMethod());

        View.OnClickListener hideLogoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLauncherChoice();
            }
        };

        closeButton.setOnClickListener(hideLogoListener);
        logoView.setOnClickListener(hideLogoListener);

        setupDock();

        // Whitelisting is a pro feature. After the settings unlock, the package is stored and an
        // app_allowed broadcast limited to this package is sent, and then the screen closes. If
        // Launcher.instance or the package name is missing, nothing happens.
        findViewById(R.id.error_details_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DeviceUtils.isPro(ErrorViewActivity.this)) {
                    if (Launcher.instance != null && blockedPackageName != null) {
                        Runnable action = new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHolder.getHelper().createEntity(new WhitelistApp(blockedPackageName), WhitelistApp.class);

                                Intent intent = new Intent("com.meldaro.kidsshell.broadcast.app_allowed");
                                intent.putExtra("com.meldaro.kidsshell.param.allowed_app_packacke", blockedPackageName);
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);

                                finish();
                            }
                        };

                        Launcher.instance.runAfterSettingsUnlock(ErrorViewActivity.this, action);
                    }
                } else {
                    // Non-pro devices get an offer instead. Its button, after the unlock prompt,
                    // opens the Launcher activity and starts a purchase.
                    Snackbar snackbar = Snackbar.make(warningMessageView, getString(R.string.dialogs_buy_pro), Snackbar.LENGTH_LONG);

                    snackbar.setAction(R.string.dialogs_button_buy, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Launcher.instance != null) {
                                Launcher.instance.runAfterUnlock(ErrorViewActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent newIntent = new Intent(ErrorViewActivity.this, Launcher.class);
                                        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        ErrorViewActivity.this.startActivity(newIntent);
                                        Launcher.instance.startPurchase();
                                    }
                                });
                            }
                        }
                    });

                    snackbar.show();
                }
            }
        });

        findViewById(R.id.error_details_unlock).setOnClickListener(unlockClickListener);

        // The labels shown add the "+min" string to each value, for example "15" followed by a
        // space and that string.
        String [] addTimeVariants = getResources().getStringArray(R.array.block_after_values);
        String minString = getString(R.string.plus_min);
        for (int i = 0; i < addTimeVariants.length; i++) {
            addTimeVariants[i] = addTimeVariants[i] + " " + minString;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, addTimeVariants);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        addTimeSpinner.setAdapter(adapter);

        Button addTimeButton = (Button) findViewById(R.id.add_allowed_time);
        addTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs after the settings unlock. The entry of block_after_values at the selected
                // spinner position is parsed as an integer number of minutes, so every entry must
                // be a plain integer string.
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // The minutes are only added while the service is bound, but a pending
                        // unlock still leaves the screen.
                        if (scannerService != null) {
                            scannerService.addExtraTime(Integer.valueOf(getResources().getStringArray(R.array.block_after_values)[addTimeSpinner.getSelectedItemPosition()]));
                        }
                        if (unlockPending) {
                            unlockPending = false;
                            handleLauncherChoice();
                        }
                    }
                };

                // Without a running Launcher, the button does nothing.
                if (Launcher.instance != null) {
                    Launcher.instance.runAfterSettingsUnlock(ErrorViewActivity.this, action);
                }
            }
        });

        // Applies the extras of the intent that started the activity. Later intents arrive through
        // onNewIntent.
        showErrorFromIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new block reuses this instance and redraws it for the new extras.
        showErrorFromIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound) {
            // Binding with flags 0 does not create the service. Only a bind request that succeeds
            // is remembered, so onStop unbinds only then.
            serviceBound = bindService(new Intent(ErrorViewActivity.this, AppsScannerService.class), serviceConnection, 0);
        }
    }

    @Override
    protected void onStop() {
        // Keeps the setup-complete redirect from firing after the screen is no longer visible.
        logoView.removeCallbacks(hideLogoRunnable);
        isActive = false;

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Cleared here as well, since onServiceDisconnected is not called on a normal unbind.
            scannerService = null;
        }

        super.onStop();
    }
}
