/*
 * Runs a single-subscription purchase screen on the billing library. onCreate builds the client
 * with this activity as the purchase listener. Once connected, it looks up existing subscription
 * purchases so an earlier subscription is recognised. The subscribe button calls
 * startPurchaseFlow, reconnecting first if the client is not ready. The library then reports back
 * through onPurchasesUpdated, which passes purchases to handlePurchases. That method verifies each
 * signature and acknowledges new purchases. On success it resets the AppUtils counter to 0 and
 * disables the subscribe button, and onDestroy closes the connection.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Assinar extends Activity implements PurchasesUpdatedListener {

    /**
     * Replaced by a fresh client when the button is pressed while not ready, and the callbacks
     * read this field, so they use whichever client is current.
     */
    private BillingClient billingClient;
    Button subscribeButton;

    @Override
    public void onBackPressed() {
        finish();
    }


    /**
     * Works in two asynchronous steps: it checks that the client supports subscriptions, then asks
     * for details of the one product id and, if at least one entry comes back, launches the
     * purchase dialog with the first. The dialog's outcome arrives later in onPurchasesUpdated,
     * not here; either failure only shows a toast.
     */
    private void startPurchaseFlow() {
        final List<String> skuList = new ArrayList<>();
        skuList.add("ass_ctarec_1950");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("subs");

        // check is subscription supported then query SKU Details
        BillingResult responseCode = billingClient.isFeatureSupported("subscriptions");
        // subscription is supported, query SKU Details
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) {
                    // Response code 0 is the library's OK code; a null or empty detail list means
                    // the id was not found, and it is reported with the same message as a failed
                    // query.
                    if (responseCode.getResponseCode() == 0) {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            BillingFlowParams.Builder billingParams = BillingFlowParams.newBuilder();
                            billingParams.setSkuDetails(skuDetailsList.get(0));

                            billingClient.launchBillingFlow(Assinar.this, billingParams.build());

                        } else {
                            Toast.makeText(getApplicationContext(), "Item nao encontrado", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Item nao encontrado", Toast.LENGTH_SHORT).show();
                    }
                }
            };

            billingClient.querySkuDetailsAsync(params.build(), skuDetailsListener);
        } else {
            Toast.makeText(getApplicationContext(), "Assinatura nao suportada!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the purchase JSON against its signature using the key AppUtils prepares; an
     * IOException from the check counts as not verified, so the purchase is rejected rather than
     * the screen failing.
     */
    private boolean verifySignature(String signedData, String signature) {
        try {
            return RsaVerifier.verifyData(AppUtils.insertCommandCode(AppUtils.publicKey), signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs after a new purchase is acknowledged; only an OK result grants access by resetting the
     * counter and disabling the button, so a failed acknowledgement leaves the screen as it was.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener (){

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                AppUtils.setContador(Assinar.this, 0);
                Toast.makeText(getApplicationContext(), "Assinatura concluida!", Toast.LENGTH_SHORT).show();
                subscribeButton.setEnabled(false);
            }
        }
    };


    /**
     * Considers only purchases whose first product id matches the subscription and whose state is
     * PURCHASED, so pending ones wait for a later update. Purchases already acknowledged are
     * granted at once; new ones are granted only from acknowledgeListener.
     */
    void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Check if item was purchased
            if (String.valueOf("ass_ctarec_1950").equals(purchase.getSkus().get(0))) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Verify the signature of the purchase.

                    boolean verificado = verifySignature(purchase.getOriginalJson(), purchase.getSignature());
                    // A failed check returns from the whole method, so later purchases in the same
                    // list are not looked at.
                    if (!verificado) {
                        Toast.makeText(getApplicationContext(), "Assinatura invalida", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Acknowledging marks the purchase as delivered with the billing library; a
                    // purchase restored on a later visit is already acknowledged and takes the
                    // else branch.
                    if (!purchase.isAcknowledged()) {

                        AcknowledgePurchaseParams.Builder akt = AcknowledgePurchaseParams.newBuilder();
                        akt.setPurchaseToken(purchase.getPurchaseToken());
                        AcknowledgePurchaseParams acknowledgePurchaseParams = akt.build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);

                    } else {

                        //assinatura previamente concluída
                        AppUtils.setContador(Assinar.this, 0);
                        Toast.makeText(getApplicationContext(), "Assinatura encontrada!", Toast.LENGTH_SHORT).show();
                        subscribeButton.setEnabled(false);

                    }

                }
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // An OK result with a null list matches none of the branches below except the last, and
        // ends in the generic failure toast.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            handlePurchases(purchases);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            PurchasesResponseListener queryPurchaseListener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    if(list.size()>0) {
                        handlePurchases(list);
                    }
                }
            };

            billingClient.queryPurchasesAsync("subs", queryPurchaseListener);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(getApplicationContext(), "Assinatura nao foi efetuada!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "Assinatura não foi completada!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.assinar_layout);

        Button sair = (Button)findViewById(R.id.btn_fechar);
        sair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.vibrateDevice(Assinar.this);
                finish();
            }
        });

        subscribeButton = (Button) findViewById(R.id.btn_assinar);
        // The builder needs enablePendingPurchases before build(), and setListener routes purchase
        // results to onPurchasesUpdated.
        BillingClient.Builder netbuilder = BillingClient.newBuilder(this);
        netbuilder.enablePendingPurchases();
        netbuilder.setListener(this);
        billingClient =  netbuilder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Restores state on entry: an existing subscription purchase goes through the same
                // verify-and-acknowledge path as a new one, so a returning subscriber sees the
                // button disabled.
                PurchasesResponseListener queryPurchaseListener = new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if(list.size()>0) {
                            handlePurchases(list);
                        }
                    }
                };

                billingClient.queryPurchasesAsync("subs", queryPurchaseListener);
            }
        });

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the first connection dropped or never finished, a new client replaces the
                // field and the purchase flow starts only after its setup reports OK.
                if(billingClient.isReady()) {
                    startPurchaseFlow();
                } else {
                    //if its not
                    BillingClient.Builder netbuilder = BillingClient.newBuilder(Assinar.this);
                    netbuilder.enablePendingPurchases();
                    netbuilder.setListener(Assinar.this);
                    billingClient =  netbuilder.build();
                    billingClient.startConnection(new BillingClientStateListener() {

                        @Override
                        public void onBillingServiceDisconnected() {
                        }

                        @Override
                        public void onBillingSetupFinished(BillingResult billingResult) {

                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                startPurchaseFlow();
                                return;
                            } else {
                                Toast.makeText(getApplicationContext(), "Falha ao iniciar. Operacao cancelada!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    });
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if onCreate stopped before the client was built; ending the connection
        // releases the billing service.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

}
