/*
 * Hosts the animated monkey view and eight image buttons, passing taps to the view and reacting to
 * the view's callbacks. Buttons 1 to 5 and button 7 pass their number to
 * AngryMonkeyView.onButtonPressed, button 6 opens an instruction dialog and button 8 opens the
 * cross-promotion wall. The view reports animation changes, which swap between the menu buttons
 * and the lone button 7, and it asks for ads or a purchase. Every ad path is skipped once the
 * "full_version" product is purchased. The BillingProcessor built in onCreate must report that it
 * is initialized before a purchase can start, and readyToPurchase records that.
 */
package pl.oblevia.angrytalkingmonkey.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.camocode.android.ads.ActionAdListener;
import com.camocode.android.ads.AdsWrapper;
import com.camocode.android.ads.EndAdListener;

import pl.oblevia.angrytalkingmonkey.R;
import pl.oblevia.angrytalkingmonkey.crosspromo.CrossPromoActivity;
import pl.oblevia.angrytalkingmonkey.crosspromo.CrossPromoConsts;

public class AngryMonkeyActivity extends Activity implements View.OnClickListener, AngryMonkeyView.OnAnimationChangedListener, AngryMonkeyView.OnShowAdvListener, AngryMonkeyView.OnBuyRequestListener{

    /**
     * The view whose public currentAnimation field is read directly to decide what the back key
     * does and whether an end ad is shown.
     */
    AngryMonkeyView AngryMonkey;

    ImageButton button1;
    ImageButton button2;
    ImageButton button3;
    ImageButton button4;
    ImageButton button5;
    ImageButton button6;
    ImageButton button7;
    ImageButton button8;

    private static final String LOG_TAG = "AngryMonkey";

    /**
     * Set to true only in onBillingInitialized. Until then a purchase request shows the "not
     * initialized" toast instead of starting the billing flow.
     */
    private boolean readyToPurchase = false;

    private BillingProcessor bp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_angrymonkey);

        AngryMonkey = (AngryMonkeyView) findViewById(R.id.monkeyDrawableView);
        button1 = (ImageButton) findViewById(R.id.button1);
        button2 = (ImageButton) findViewById(R.id.button2);
        button3 = (ImageButton) findViewById(R.id.button3);
        button4 = (ImageButton) findViewById(R.id.button4);
        button5 = (ImageButton) findViewById(R.id.button5);
        button6 = (ImageButton) findViewById(R.id.button6);
        button7 = (ImageButton) findViewById(R.id.button7);
        button8 = (ImageButton) findViewById(R.id.button8);

        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        // Button 7 starts hidden because it belongs to animations 6 to 13, when the menu buttons
        // are hidden; OnAnimationChanged shows it then.
        button7.setVisibility(View.INVISIBLE);
        button8.setOnClickListener(this);

        AngryMonkey.setOnAnimationChangedListener(this);
        AngryMonkey.setOnShowAdvListener(this);
        AngryMonkey.setOnBuyRequestListener(this);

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
                // Logs every product id the processor lists as owned once the purchase history has
                // been restored.
                for (String sku : bp.listOwnedProducts())
                    Log.d(LOG_TAG, "Owned Managed Product: " + sku);
            }
        });
    }

    public void onClick(View v) {
        switch(v.getId())
        {
            case (R.id.button7):
                // Free users get an interstitial request first. onButtonPressed(7) is called right
                // after that request, not from startAction, so the view is told of the press
                // whether or not the product is purchased.
                if(!bp.isPurchased("full_version")) {
                    AdsWrapper.loadInterstitialWithAction(this, new ActionAdListener() {
                        @Override
                        public void startAction() {

                        }

                    });
                }
                AngryMonkey.onButtonPressed(7);
                break;
            case (R.id.button8):
                redirectToAppWall();
                break;
            case (R.id.button6):
                showAplicationInstructions();
                break;
            case (R.id.button1):
                AngryMonkey.onButtonPressed(1);
                break;
            case (R.id.button2):
                AngryMonkey.onButtonPressed(2);
                break;
            case (R.id.button3):
                AngryMonkey.onButtonPressed(3);
                break;
            case (R.id.button4):
                AngryMonkey.onButtonPressed(4);
                break;
            case (R.id.button5):
                AngryMonkey.onButtonPressed(5);
                break;
        }
    }

    /*
     * Redirect
     */
    private void redirectToAppWall() {
        Intent crossPromoIntent = new Intent(this, CrossPromoActivity.class);
        // attachTo marks the intent with the WALL_APPLICATION wall before CrossPromoActivity is
        // started.
        CrossPromoConsts.APPLICATION_WALLS.WALL_APPLICATION.attachTo(crossPromoIntent);
        startActivity(crossPromoIntent);
    }

    /*
     * Show message about application instructions.
     */
    private void showAplicationInstructions(){

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The instructions string is parsed as HTML so its markup renders. Because
        // setCancelable(false) is set, only the "Understood" button closes the dialog.
        builder.setMessage(Html.fromHtml(getString(R.string.getInstructions)))
                .setCancelable(false)
                .setNeutralButton("Understood", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /*
     * Show/hide buttons
     */
    @Override
    public void OnAnimationChanged(int animationNumber) {

        // For example, animation 3 or 16 shows buttons 1 to 6 and 8 and hides button 7. Animations
        // 6 to 13 reverse this. Any other number, such as 19, leaves every button as it was.
        if (animationNumber==0 || animationNumber==1 || animationNumber==2 || animationNumber==3 || animationNumber==4 || animationNumber==5 || animationNumber==14 || animationNumber==15 || animationNumber==16 || animationNumber==17 || animationNumber==18)
        {
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            button4.setVisibility(View.VISIBLE);
            button5.setVisibility(View.VISIBLE);
            button6.setVisibility(View.VISIBLE);
            button7.setVisibility(View.VISIBLE);
            button7.setVisibility(View.INVISIBLE);
            button8.setVisibility(View.VISIBLE);
        } else {
            if (animationNumber==6 || animationNumber==7 || animationNumber==8 || animationNumber==9 || animationNumber==10 || animationNumber==11 || animationNumber==12 || animationNumber==13){
                button1.setVisibility(View.INVISIBLE);
                button2.setVisibility(View.INVISIBLE);
                button3.setVisibility(View.INVISIBLE);
                button4.setVisibility(View.INVISIBLE);
                button5.setVisibility(View.INVISIBLE);
                button6.setVisibility(View.INVISIBLE);
                button7.setVisibility(View.INVISIBLE);
                button7.setVisibility(View.VISIBLE);
                button8.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onBackPressed() {
        // During animations 6 to 13, when only button 7 is on screen, the back key acts like a
        // press of button 7, with the same ad for free users, instead of leaving the activity.
        if(AngryMonkey.currentAnimation==6 || AngryMonkey.currentAnimation==7 || AngryMonkey.currentAnimation==8 || AngryMonkey.currentAnimation==9 || AngryMonkey.currentAnimation==10 || AngryMonkey.currentAnimation==11 || AngryMonkey.currentAnimation==12 || AngryMonkey.currentAnimation==13) {
            AngryMonkey.onButtonPressed(7);
            if(!bp.isPurchased("full_version")) {
                AdsWrapper.loadInterstitialWithAction(this, new ActionAdListener() {
                    @Override
                    public void startAction() {

                    }

                });
            }
        } else {

            // Po wciśnięciu przycisku cofnij
            super.onBackPressed();

            // Wywołanie zmiany statusu bez animacji
            AngryMonkey.onVisibilityChanged(1);
            this.finish();
        }
    }

    /**
     * onPause, onStop and onDestroy each pass 1 to onVisibilityChanged, while onResume passes
     * View.VISIBLE. So the view gets a different value whenever the activity leaves the foreground
     * than when it returns.
     */
    protected void onPause() {
        super.onPause();

        // Wywołanie zmiany statusu bez animacji
        AngryMonkey.onVisibilityChanged(1);
    }

    protected void onResume() {
        super.onResume();

        // The ads wrapper is told of every resume so it can follow the activity lifecycle.
        AdsWrapper.onResume(this);

        AngryMonkey.onVisibilityChanged(View.VISIBLE);
    }



    protected void onStop() {
        // Here, and in onDestroy, the ads wrapper is notified before the superclass call.
        AdsWrapper.onStop(this);

        super.onStop();

        // Wywołanie zmiany statusu bez animacji
        AngryMonkey.onVisibilityChanged(1);
    }

    protected void onDestroy() {

        AdsWrapper.onDestroy(this);
        super.onDestroy();

        // Wywołanie zmiany statusu bez animacji
        AngryMonkey.onVisibilityChanged(1);
    }

    @Override
    public void OnShowAdv(int animationNumber) {
        if (!bp.isPurchased("full_version")) {
            if(AngryMonkey.currentAnimation==8 || AngryMonkey.currentAnimation==9 || AngryMonkey.currentAnimation==10 || AngryMonkey.currentAnimation==11 || AngryMonkey.currentAnimation==13) {
                AdsWrapper.loadInterstitialEnd(this, new EndAdListener() {
                    @Override
                    public void onClick() {
                    }
                });
            }
        }
    }

    @Override
    public void OnBuyRequest() {
        // A buy request from the view takes the same path as a remove-ads request.
        removeAds();
    }

    /**
     * An owner gets an "already owned" toast. Anyone else goes into the purchase flow, which may
     * still stop if billing is not initialized.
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
        // handleActivityResult returns true when the result belongs to the billing flow. Only
        // results it does not consume go on to the superclass.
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
        // Stores the flag in default shared preferences under the same "full_version" string that
        // serves as the product id. commit writes synchronously.
        prefs.edit().putBoolean("full_version", isPremium).commit();
        Log.d(LOG_TAG, "Saved data: isPremium = " + (isPremium));
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showAds() {


    }
}
