/*
 * A report menu screen: it paints its root layout in the colour from AppUtils.color and opens one
 * of three report screens from its buttons, vibrating first each time. RelCli produces the client
 * listing, and the other two buttons open PgPeriodo and NpgPeriodo. Each report is started on top
 * of this screen, so leaving a report returns here; only the close button and Back finish this
 * screen.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class Relatorios extends Activity {

    LinearLayout rootLayout;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.relat_layout);

        this.rootLayout = (LinearLayout) this.findViewById(R.id.ln);
        // Color.parseColor throws on a string it cannot read, which would stop onCreate before any
        // button is wired.
        this.rootLayout.setBackgroundColor(Color.parseColor(AppUtils.color));

        final Button btnEncerrar = (Button) findViewById(R.id.btn_fechar);
        btnEncerrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Relatorios.this);
                finish();
            }
        });

        Button btnClientes = (Button) findViewById(R.id.rel_clientes);
        btnClientes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Relatorios.this);
                // No extras are passed; RelCli builds its report from the database by itself.
                Intent it = new Intent(Relatorios.this, RelCli.class);
                startActivity(it);
            }
        });

        Button btnPagas = (Button) findViewById(R.id.rel_pagas);
        btnPagas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Relatorios.this);
                Intent it = new Intent(Relatorios.this, PgPeriodo.class);
                startActivity(it);
            }
        });

        Button btnNaoPagas = (Button) findViewById(R.id.rel_naopagas);
        btnNaoPagas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Relatorios.this);
                Intent it = new Intent(Relatorios.this, NpgPeriodo.class);
                startActivity(it);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
