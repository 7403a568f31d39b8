/*
 * Shows the same terms asset and lets the user withdraw acceptance. Close only finishes this
 * screen. Refuse writes termo = 0 to the config row with _id 1, then calls finishAffinity, which
 * finishes this activity and the ones below it in the same task, closing the app's screens.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class TermoDeUsoRecusa extends Activity {

    WebView webView;
    DatabaseHelper dbHelper;
    SQLiteDatabase database;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.termodeusorecusa);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(false);
        try {
            webView.loadUrl("file:///android_asset/termodeuso.html");
        } catch (Exception e) { }

        Button btnCloseContract = (Button) findViewById(R.id.btn_fechar);
        btnCloseContract.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(TermoDeUsoRecusa.this);
                finish();
            }
        });

        Button btnContractRefuse = (Button) findViewById(R.id.btn_recusado);
        btnContractRefuse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(TermoDeUsoRecusa.this);
                ContentValues cv = new ContentValues();
                cv.put("termo", 0);
                dbHelper = new DatabaseHelper(TermoDeUsoRecusa.this);
                database = dbHelper.getWritableDatabase();
                // The update completes and the connection is closed before finishAffinity, so the
                // value is stored before the screens close.
                database.update("config", cv, "_id=1", null);
                database.close();
                dbHelper.close();
                finishAffinity();
            }
        });

    }

}
