/*
 * Start screen shown before the monkey screen, with buttons to launch it, pick a live wallpaper,
 * buy ad removal, open the cross-promotion wall or an offer wall, and close. On the first run,
 * tracked by the "FIRSTRUN" preference, it runs a ScaleAndCropTask behind a non-cancelable
 * progress dialog. The task reports progress, errors and its result back through
 * ScaleAndCropTaskInterface. The flag is cleared only when the task reports success, so a failed
 * run repeats at the next launch. Billing is set up as on the monkey screen, and an interstitial
 * is requested after the purchase history is restored unless "full_version" is owned.
 */
package pl.oblevia.angrytalkingmonkey.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.camocode.android.ads.ActionAdListener;
import com.camocode.android.ads.AdsWrapper;
import com.camocode.android.ads.offerwall.OfferWall;
import com.camocode.android.common.gtm.analytics.EventTrackingWrapper;

import pl.oblevia.angrytalkingmonkey.R;
import pl.oblevia.angrytalkingmonkey.conf.AdHelper;
import pl.oblevia.angrytalkingmonkey.conf.Consts;
import pl.oblevia.angrytalkingmonkey.crosspromo.CrossPromoActivity;
import pl.oblevia.angrytalkingmonkey.crosspromo.CrossPromoConsts;
import pl.oblevia.angrytalkingmonkey.scaleandcrop.ScaleAndCropTask;
import pl.oblevia.angrytalkingmonkey.scaleandcrop.ScaleAndCropTaskInterface;

public class LauncherActivity extends Activity implements View.OnClickListener, ScaleAndCropTaskInterface{

    /*
     * Data variables
     */
    Boolean isFirstRun = true;

    /*
     * Progress dialog
     */
    ProgressDialog mProgressDialog;

    /*
     * Button images
     */
    ImageButton moreFreeAppsButton;

    /*
     * Tasks
     */
    ScaleAndCropTask scaleAndCropTask;

    private static final String LOG_TAG = "AngryMonkey";

    private boolean readyToPurchase = false;

    private BillingProcessor bp;

    /**
     * On Create Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdHelper.initTagManager(this, Consts.TAG_CONTAINER_ID, R.raw.gtm_default_container);
        setContentView(R.layout.launcher_activity);
        AdHelper.initAds(this);

        final ImageButton launchApplicationButton = (ImageButton) findViewById(R.id.launch_application);
        final ImageButton setWallpaper = (ImageButton) findViewById(R.id.set_wallpaper);
        final ImageButton removeAdsButton = (ImageButton) findViewById(R.id.remove_ads);
        final ImageButton funnyAppsButton = (ImageButton) findViewById(R.id.funnyapps);
        // Kept as a field because onResume may replace its click listener with one that opens the
        // offer wall.
        moreFreeAppsButton = (ImageButton) findViewById(R.id.morefreeapps);
        final ImageButton closeButton = (ImageButton) findViewById(R.id.close);

        launchApplicationButton.setOnClickListener(this);
        setWallpaper.setOnClickListener(this);
        removeAdsButton.setOnClickListener(this);
        funnyAppsButton.setOnClickListener(this);
        moreFreeAppsButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        /*
         * First run
         */
        isFirstRun = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("FIRSTRUN", true);
        if(isFirstRun){

            // Progress dialog
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.app_files_scaleandcrop_pending));
            mProgressDialog.setIndeterminate(true);
            // Starts indeterminate; the first progress report switches it to a determinate bar
            // with a maximum of 100.
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            // Execute task
            scaleAndCropTask = new ScaleAndCropTask();
            // connect registers this activity as the task's callback target before execute starts
            // it, so the finished, error and progress callbacks reach this screen.
            scaleAndCropTask.connect(this);
            scaleAndCropTask.execute();

            // Cancel task when user cancel progress dialog
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    scaleAndCropTask.cancel(true);
                }
            });
        }

        //Init In-App Billing
        bp = new BillingProcessor(this,
                "YOUR_LICENSE_KEY_PLACEHOLDER", new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                Log.d(LOG_TAG, "onProductPurchased: " + productId);
            }
            @Override
            public void onBillingError(int errorCode, Throwable error) {
                Log.d(LOG_TAG, "onBillingError: " + Integer.toString(errorCode));
            }
            @Override
            public void onBillingInitialized() {
                readyToPurchase = true;

            }
            @Override
            public void onPurchaseHistoryRestored() {
                Log.d(LOG_TAG, "onPurchaseHistoryRestored");
                for (String sku : bp.listOwnedProducts())
                    Log.d(LOG_TAG, "Owned Managed Product: " + sku);

                // The interstitial is requested only after the history restore, so a user who owns
                // "full_version" never gets it from here.
                if(!bp.isPurchased("full_version")) {
                    showAds();
                }
            }
        });
    }

    /*
     * On click for launcher buttons
     */
    public void onClick(View v) {
        // Dispatches by view id. Every button except morefreeapps is bound once in onCreate, and
        // onResume may rebind that one.
        switch(v.getId())
        {
            case (R.id.launch_application):
                launchApplication();
                break;
            case (R.id.set_wallpaper):
                showLiveWallpapers();
                break;
            case (R.id.remove_ads):
                removeAds();
                break;
            case (R.id.funnyapps):
                redirectToAppWall();
                break;
            case (R.id.morefreeapps):
                moreFreeApps();
                break;
            case (R.id.close):
                this.finish();
                break;
        }
    }

    /*
     * Launch application
     */
    private void launchApplication() {
        final Intent launchAppIntent = new Intent(this, AngryMonkeyActivity.class);
        // The monkey screen is started with FLAG_ACTIVITY_NEW_TASK added to its intent.
        launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchAppIntent);
    }

    /*
     * More free apps
     */
    public void moreFreeApps(){
    }

    /*
     * Redirect to application wall
     */
    private void redirectToAppWall() {
        Intent crossPromoIntent = new Intent(this, CrossPromoActivity.class);
        CrossPromoConsts.APPLICATION_WALLS.WALL_APPLICATION.attachTo(crossPromoIntent);
        startActivity(crossPromoIntent);
    }

    /*
     * Open Live Wallpaper
     */
    private void showLiveWallpapers() {
        Intent intent = new Intent();
        // The intent has only the live-wallpaper chooser action and no target component, so the
        // system picks the chooser screen.
        intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        startActivity(intent);
    }

    /*
     * On Resume
     */
    public void onResume() {
        bp.isPurchased("full_version");
        AdsWrapper.onResume(this);
        super.onResume();

        // prepareOfferWall is given the button. When it returns null, the button keeps this
        // activity's listener, which calls the empty moreFreeApps.
        final OfferWall offerWall = AdsWrapper.prepareOfferWall(this, moreFreeAppsButton);

        if (offerWall != null) {
            moreFreeAppsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap sends an analytics event before the offer wall is shown.
                    EventTrackingWrapper.sendEventFunctionality("buttonOfferWall", "");
                    offerWall.showOfferWall();
                }
            });
        }

   }

    @Override
    protected void onDestroy() {
        if(scaleAndCropTask != null){
            // The task is cancelled only if it is still running and not already cancelled. The
            // field is then cleared either way.
            if(!scaleAndCropTask.isCancelled() && scaleAndCropTask.isRunning()){
                scaleAndCropTask.cancel(true);
            }
        }
        scaleAndCropTask = null;
        // Dismissing the progress dialog before the activity is destroyed keeps its window from
        // outliving the activity.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();

        if (bp != null)
            bp.release();

        AdsWrapper.onDestroy(this);

        super.onDestroy();
    }

    /*
     * Scale And Crop: finished
     */
    @Override
    public void scaleAndCropFinished(final Boolean result) {
        // On failure a message is shown and "FIRSTRUN" stays true, so the task runs again at the
        // next launch. On success the flag is committed as false.
        mProgressDialog.dismiss();
        if(!result){
            Toast.makeText(this, getString(R.string.app_files_scaleandcrop_problem), Toast.LENGTH_LONG).show();
        } else {
            final SharedPreferences wmbPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final SharedPreferences.Editor editor = wmbPreference.edit();
            editor.putBoolean("FIRSTRUN", false);
            editor.commit();
            Toast.makeText(this, getString(R.string.app_files_scaleandcrop_finished), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Scale And Crop: some error
     */
    @Override
    public void scaleAndCropError(final String message) {
        // Built on the application context rather than the activity, unlike the other toasts here.
        Toast t = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        t.show();
    }

    /*
     * Scale And Crop: progress
     */
    @Override
    public void scaleAndCropProgress(final Integer integer) {
        // Each report sets a maximum of 100, so the value is treated as a percentage. For example,
        // 45 fills 45 of 100 units.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(integer);
    }

    /**
     * Same logic as the monkey screen: an owner gets an "already owned" toast, anyone else starts
     * the purchase if billing is ready.
     */
    public void removeAds() {
        if(!bp.isPurchased("full_version")) {
            startInAppPurchaseProcess();
        } else {
            Toast.makeText(this, this.getString(R.string.arleady_owned),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void startInAppPurchaseProcess() {
        if (readyToPurchase) {
            bp.purchase(this, "full_version");
        } else {
            showToast(this.getString(R.string.billing_not_initialized));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results consumed by the billing flow stop here; all others go on to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    void saveData(boolean isPremium) {
        /*
         * Note: This way of saving persistent data may not be the most
         * secure way. Purchase states are better protected by server-side
         * verification.
         */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Writes the premium flag under the "full_version" key in default shared preferences with
        // a synchronous commit.
        prefs.edit().putBoolean("full_version", isPremium).commit();
        Log.d(LOG_TAG, "Saved data: isPremium = " + (isPremium));
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showAds() {
        // startAction is empty, so the interstitial request has no follow-up action.
        AdsWrapper.loadInterstitialWithAction(this, new ActionAdListener() {
            @Override
            public void startAction() {
            }
        });
    }

    @Override
    protected void onPause() {
        // The ads wrapper is notified before the superclass in onPause and onStop, and after it in
        // onStart.
        AdsWrapper.onPause(this);

        super.onPause();
    }

    @Override
    protected void onStop() {
        AdsWrapper.onStop(this);

        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdsWrapper.onStart(this);
    }


}
