/*
 * Start screen. It loads the vibration setting and the terms status from the local database, sets
 * the shared color and language in AppUtils, and opens a billing connection whose subscription
 * query adjusts a counter kept through AppUtils. Navigation does not wait for that query: a terms
 * status of 1 or less goes straight to TermoDeUso, and any higher value opens ListaClientes after
 * delay milliseconds. onDestroy ends the billing connection.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Inicio extends Activity implements PurchasesUpdatedListener {
    DatabaseHelper dbHelper;
    SQLiteDatabase database;

    /**
     * Milliseconds before ListaClientes opens; 1500 gives a 1.5 second splash.
     */
    int delay = 1500;

    /**
     * Stays 0 when config has no row 1, and that value sends the user to the terms screen.
     */
    int termStatus = 0;

    private BillingClient billingClient;

    /**
     * Checks the purchase JSON against its signature using AppUtils.publicKey passed through
     * insertCommandCode; an IOException counts as a failed check.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            return RsaVerifier.verifyData(AppUtils.insertCommandCode(AppUtils.publicKey), signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    /**
     * Only a purchase whose getSkus() list starts with "ass_ctarec_1950" and whose
     * getPurchaseState() is 1 can reset the counter to 0. Each other purchase adds one, so two
     * non-matching purchases add 2. A failed check adds one, shows a toast and stops the loop.
     */
    void processPurchases(List<Purchase> purchasesList) {
        for (Purchase purchase : purchasesList) {

            // Only the first SKU of each purchase is compared. Counter changes apply in list
            // order, so a valid matching purchase followed by another purchase ends at 1: reset to
            // 0, then plus one.
            if ("ass_ctarec_1950".equals(purchase.getSkus().get(0)) && purchase.getPurchaseState() == 1) {
                boolean isValid = verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
                if (isValid) {
                    AppUtils.setContador(Inicio.this, 0);
                } else {
                    AppUtils.setContador(Inicio.this, AppUtils.getContador(Inicio.this) + 1);
                    Toast.makeText(getApplicationContext(), "Assinatura invalida", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                AppUtils.setContador(Inicio.this, AppUtils.getContador(Inicio.this) + 1);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.inicio);

        dbHelper = new DatabaseHelper(this);
        database = dbHelper.getWritableDatabase();

        String sql = "select vibrar, cores from device where _id=1";

        Cursor cursor = database.rawQuery(sql, null);

        // When device row 1 is missing, AppUtils.vibrate and AppUtils.color keep their earlier
        // values.
        if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
            AppUtils.vibrate = cursor.getInt(cursor.getColumnIndex("vibrar"));
            AppUtils.color = "#D4D4D4";
        }

        cursor.close();
        database.close();
        dbHelper.close();

        dbHelper = new DatabaseHelper(this);
        database = dbHelper.getWritableDatabase();

        sql = "select termo from config where _id=1";

        cursor = database.rawQuery(sql, null);

        if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
            termStatus = cursor.getInt(cursor.getColumnIndex("termo"));
        }

        cursor.close();
        database.close();
        dbHelper.close();

        AppUtils.language = Locale.getDefault().getLanguage();

        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(this);
        billingClientBuilder.enablePendingPurchases();
        billingClientBuilder.setListener(this);

        billingClient = billingClientBuilder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Queries subscriptions once setup finishes, whatever the setup result. An empty
                // list adds one to the counter; a non-empty list goes to processPurchases.
                billingClient.queryPurchasesAsync("subs",
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                                if (list.size() > 0) {
                                    processPurchases(list);
                                } else {
                                    AppUtils.setContador(Inicio.this, AppUtils.getContador(Inicio.this) + 1);
                                }

                            }
                        }
                );
            }

            public void onBillingServiceDisconnected() {
            }

        });

        // Runs right after the billing connection starts, without waiting for its answer.
        if (termStatus <= 1) {
            Intent it = new Intent(Inicio.this, TermoDeUso.class);
            startActivity(it);
            finish();
        } else {
            Handler mHandler = new Handler();
            Runnable mRunnable = new Runnable() {
                public void run() {
                    Intent it = new Intent(Inicio.this, ListaClientes.class);
                    startActivity(it);
                    finish();
                }
            };
            mHandler.postDelayed(mRunnable, delay);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingClient != null) billingClient.endConnection();
    }

}
