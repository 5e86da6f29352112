/*
 * Talks to in-app billing through IabHelper for the single pro_version product. load sets up a
 * helper and queries the inventory quietly, storing whether the product is owned in the is-pro
 * preference. purchase sets up a new helper and launches the purchase flow. On success or an
 * already-owned result, it sets that preference to true and restarts the app. Each listener keeps
 * its own helper reference, disposes it when its work ends, and then nulls it.
 */
package com.meldaro.kidsshell.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.meldaro.kidsshell.R;
import com.meldaro.kidsshell.utilities.AppUtils;
import com.meldaro.kidsshell.utilities.Config;
import com.meldaro.library.common.utils.billing.IabHelper;
import com.meldaro.library.common.utils.billing.IabResult;
import com.meldaro.library.common.utils.billing.Inventory;
import com.meldaro.library.common.utils.billing.Purchase;

import java.util.Arrays;

public class InAppManager {

    /**
     * The one product id used both for purchasing and for inventory queries.
     */
    private static final String sku = "pro_version";

    /**
     * Replaced by each load and purchase call; handleActivityResult forwards to whichever helper
     * was created last.
     */
    private IabHelper helper;

    public synchronized void load(Context context) {
        helper = new IabHelper(context, Config.BuildHolder.BUILD.base64key);
        helper.startSetup(new QueryOnIabSetupFinished(context, helper));
    }

    public synchronized void consume(Context context) {
    }

    /**
     * Gives feedback on a setup failure. quietMode only suppresses the dialog for response 3, so
     * load still shows the no-account toast for any other failure code.
     */
    private static void accountNotAvailable(Context context, int response, boolean quietMode) {
        // response 3: billing unavailable
        if (response == 3) {
            if (!quietMode) {
                try {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.dialogs_in_app_not_available)
                            .setNegativeButton(R.string.dialogs_button_close, null)
                            .create().show();
                } catch (WindowManager.BadTokenException e) {
                    // ignore
                }
            }
        } else {
            Toast.makeText(context, R.string.error_no_google_play_account, Toast.LENGTH_LONG).show();
        }
    }

    public synchronized void purchase(Activity context) {
        helper = new IabHelper(context, Config.BuildHolder.BUILD.base64key);
        helper.startSetup(new PurchaseOnIabSetupFinished(context, helper));
    }

    /**
     * Returns false before any load or purchase has created a helper. Otherwise the helper decides
     * whether the request code belongs to it; the purchase flow uses 3.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper == null) {
            return false;
        } else {
            return helper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the purchase once setup succeeds. Its helper field is nulled when the helper is
     * disposed or handed to the inventory query, so later callbacks do not reuse it.
     */
    private static class PurchaseOnIabSetupFinished implements IabHelper.OnIabSetupFinishedListener {

        private final Activity activity;
        private IabHelper helper;

        public PurchaseOnIabSetupFinished(Activity activity, IabHelper helper) {
            this.activity = activity;
            this.helper = helper;
        }

        @Override
        public void onIabSetupFinished(IabResult result) {
            if (result.isSuccess()) {
                if (helper != null) {
                    // Request code 3 identifies this flow when the activity result comes back
                    // through handleActivityResult.
                    helper.launchPurchaseFlow(activity, InAppManager.sku, 3, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            // response 7: item already owned
                            if (result.isFailure() && result.getResponse() == 7) {
                                // For an already-owned item, the helper stays alive for an
                                // inventory query instead of being disposed. The field is nulled
                                // first, and the captured local is disposed when the query
                                // finishes. Pro is granted only if the returned inventory lists
                                // the product.
                                final IabHelper ownedHelper = helper;
                                helper = null;
                                ownedHelper.queryInventoryAsync(false, Arrays.asList(InAppManager.sku), new IabHelper.QueryInventoryFinishedListener() {
                                    @Override
                                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                        ownedHelper.dispose();
                                        if (result.isSuccess() && inv.hasPurchase(InAppManager.sku)) {
                                            grantProAndRestart();
                                        }
                                    }
                                });
                                return;
                            }

                            // Any other outcome ends the flow with the helper disposed. Only a
                            // non-failure result grants pro, so a cancelled or failed purchase
                            // leaves the preference unchanged.
                            helper.dispose();
                            helper = null;

                            if (!result.isFailure()) {
                                grantProAndRestart();
                            }
                        }
                    });
                }
            } else {
                // Purchase reports setup failures with quietMode false, so response 3 shows the
                // dialog here.
                accountNotAvailable(activity, result.getResponse(), false);
                helper = null;
            }
        }

        /**
         * The flag is committed synchronously before AppUtils.restart runs, so it is already
         * stored when the restart begins.
         */
        private void grantProAndRestart() {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.string.key_is_pro), true).commit();
            AppUtils.restart(activity);
        }
    }

    /**
     * Runs the quiet inventory check started by load and mirrors ownership into the preference,
     * which can turn pro off as well as on.
     */
    private static class QueryOnIabSetupFinished implements IabHelper.OnIabSetupFinishedListener {

        private final Context context;
        private IabHelper helper;

        public QueryOnIabSetupFinished(Context context, IabHelper helper) {
            this.context = context;
            this.helper = helper;
        }

        @Override
        public void onIabSetupFinished(IabResult result) {
            if (result.isSuccess()) {
                if (helper != null) {
                    helper.queryInventoryAsync(false, Arrays.asList(sku), new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            helper.dispose();
                            helper = null;
                            // A failed query leaves the stored flag as it was; a successful one
                            // writes true or false.
                            if (result.isSuccess()) {
                                boolean hasPurchase = inv.hasPurchase(sku);

                                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.key_is_pro), hasPurchase).commit();
                            }
                        }
                    });
                }
            } else {
                // In quiet mode, response 3 stays silent, but every other failure code still shows
                // the toast.
                accountNotAvailable(context, result.getResponse(), true);
                helper = null;
            }
        }
    }
}
