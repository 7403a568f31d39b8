/*
 * Shows the terms of use from a bundled HTML asset and records whether they are accepted.
 * Accepting sets termo to 2 in the config row with _id 1, then opens ListaClientes and finishes
 * this screen, so Back does not return to the terms. Declining only finishes the screen and leaves
 * termo unchanged. Export opens Exportar on top of this screen and keeps it in place.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class TermoDeUso extends Activity {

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

        setContentView(R.layout.termodeuso);

        webView = (WebView) findViewById(R.id.webView);
        // The asset is shown as static content, so any scripts in it do not run.
        webView.getSettings().setJavaScriptEnabled(false);
        try {
            webView.loadUrl("file:///android_asset/termodeuso.html");
        } catch (Exception e) { }

        Button btnAccept = (Button) findViewById(R.id.btn_aceito);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(TermoDeUso.this);
                ContentValues cv = new ContentValues();
                cv.put("termo", 2);
                dbHelper = new DatabaseHelper(TermoDeUso.this);
                database = dbHelper.getWritableDatabase();
                // Only the existing row with _id 1 is updated. If that row is absent, nothing is
                // stored, and the client list opens anyway.
                database.update("config", cv, "_id=1", null);
                database.close();
                dbHelper.close();
                Intent it = new Intent(TermoDeUso.this, ListaClientes.class);
                startActivity(it);
                finish();
            }
        });

        Button btnDecline = (Button) findViewById(R.id.btn_recusado);
        btnDecline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(TermoDeUso.this);
                // There is no database write here, so whatever termo held before is kept.
                finish();
            }
        });

        Button btnExportar = (Button) findViewById(R.id.btn_exportar);
        btnExportar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(TermoDeUso.this);
                Intent it = new Intent(TermoDeUso.this, Exportar.class);
                startActivity(it);
            }
        });

    }

}
