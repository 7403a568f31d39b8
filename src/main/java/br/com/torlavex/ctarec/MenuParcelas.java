/*
 * Chooser screen for generating installments for one client. It takes idcli from the launching
 * intent and passes it on unchanged to GerarParcela or GerarParcelasDias. Either way it then
 * finishes, so going back skips this menu. At the end of onCreate, AppUtils.getContador decides
 * whether to show a status warning and whether to close the screen right away.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

public class MenuParcelas extends Activity {

    LinearLayout layout;

    int idcli = 0;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_parcelas);

        layout = (LinearLayout) findViewById(R.id.ln);

        layout.setBackgroundColor(Color.parseColor(AppUtils.color));

        Intent intent = getIntent();

        if (intent != null) {
            Bundle params = intent.getExtras();

            if (params != null) {

                // Without the extra, idcli stays 0 and that value is forwarded.
                idcli = params.getInt("idcli", 0);
            }
        }

        Button btn_fechar = (Button) findViewById(R.id.btn_fechar);
        btn_fechar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(MenuParcelas.this);

                finish();
            }
        });

        Button rel_fixa = (Button) findViewById(R.id.rel_fixa);
        rel_fixa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(MenuParcelas.this);

                Bundle bundle = new Bundle();

                bundle.putInt("idcli", idcli);

                Intent intent = new Intent(MenuParcelas.this, GerarParcela.class);

                intent.putExtras(bundle);

                startActivity(intent);

                // Finishing here removes this menu from the back stack, so leaving the generator
                // returns to the screen that opened this one.
                finish();
            }
        });

        Button rel_dias = (Button) findViewById(R.id.rel_dias);
        rel_dias.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(MenuParcelas.this);

                Bundle bundle = new Bundle();

                bundle.putInt("idcli", idcli);

                Intent intent = new Intent(MenuParcelas.this, GerarParcelasDias.class);

                intent.putExtras(bundle);

                startActivity(intent);

                finish();
            }
        });

        // Acima de 10 avisa sobre o status; acima de 20 também fecha a tela
        if (AppUtils.getContador(this) > 10) {

            if (AppUtils.getContador(this) > 20) {

                // finish() here closes the screen right after it is created, so its buttons are
                // never usable.
                Toast.makeText(getApplicationContext(), getString(R.string.verifique_status), Toast.LENGTH_LONG).show();

                finish();

            }else{

                Toast.makeText(getApplicationContext(), getString(R.string.verifique_status), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
    }
}
