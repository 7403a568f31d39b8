/*
 * Main menu screen where each button vibrates the device and then opens another screen. Fechar
 * instead closes the menu. Share first checks network availability through AppUtils. If it is
 * available, share offers the app's store page as plain text through a chooser; if not, it shows
 * an informational dialog. The background color comes from AppUtils.color and is applied twice:
 * once when the menu is created and again on every onStart. That way the color current at that
 * moment is shown when the user comes back from another screen.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Menu extends Activity {

    LinearLayout layout;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu);

        layout = (LinearLayout) findViewById(R.id.ln);

        // Color.parseColor throws IllegalArgumentException if AppUtils.color is not a parseable
        // color string.
        layout.setBackgroundColor(Color.parseColor(AppUtils.color));

        Button btn_fechar = (Button) findViewById(R.id.btn_fechar);
        btn_fechar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(Menu.this);

                finish();
            }
        });

        Button btn_ajuda = (Button) findViewById(R.id.btn_ajuda);
        btn_ajuda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(Menu.this);

                Intent intent = new Intent(Menu.this, Ajuda.class);

                startActivity(intent);
            }
        });

        Button btn_relatorios = (Button) findViewById(R.id.btn_relatorios);
        btn_relatorios.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(Menu.this);

                Intent intent = new Intent(Menu.this, Relatorios.class);

                startActivity(intent);
            }
        });

        Button btn_exportar = (Button) findViewById(R.id.btn_exportar);
        btn_exportar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(Menu.this);

                Intent intent = new Intent(Menu.this, Exportar.class);

                startActivity(intent);
            }
        });

        Button btn_importar = (Button) findViewById(R.id.btn_importar);
        btn_importar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(Menu.this);

                Intent intent = new Intent(Menu.this, Importar.class);

                startActivity(intent);
            }
        });

        Button btn_config = (Button) findViewById(R.id.btn_config);
        btn_config.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(Menu.this);

                Intent intent = new Intent(Menu.this, Configuracoes.class);

                startActivity(intent);
            }
        });

        Button btn_share = (Button) findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(Menu.this);

                // Sharing is offered only when AppUtils reports a network; otherwise the user gets
                // the dialog in the else branch.
                if (AppUtils.isNetworkAvailable(Menu.this)) {

                    // The recipient array holds only an empty string, so the user picks or types
                    // the destination in the chosen app.
                    String[] dest = {""};

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);

                    emailIntent.setType("text/plain");

                    emailIntent.putExtra(Intent.EXTRA_EMAIL, dest);

                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");

                    // The shared text is the app's store page address, sent as the message body of
                    // a text/plain intent.
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=br.com.torlavex.ctarec");

                    try {

                        // The chooser lists every installed app that accepts text/plain and shows
                        // the title from R.string.selecioneapp.
                        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.selecioneapp)));

                    } catch (ActivityNotFoundException ex) {

                        // If no activity can take the intent, a short toast replaces the chooser
                        // instead of crashing.
                        Toast.makeText(Menu.this, getResources().getString(R.string.semappdisponivel), Toast.LENGTH_SHORT).show();
                    }

                } else {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Menu.this);

                    alertDialog.setTitle(getResources().getString(R.string.mensagem));

                    alertDialog.setMessage(R.string.wifi);

                    // The OK button has no action of its own; pressing it only dismisses the
                    // dialog.
                    alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.show();
                }
            }
        });

        Button assinar = (Button) findViewById(R.id.assinar);
        assinar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(Menu.this);

                Intent intent = new Intent(Menu.this, Assinar.class);

                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {

        // Re-reading AppUtils.color here, not only in onCreate, lets a color changed while the
        // menu was in the background show up when it becomes visible again.
        LinearLayout mainlayout = (LinearLayout) findViewById(R.id.ln);

        mainlayout.setBackgroundColor(Color.parseColor(AppUtils.color));

        super.onStart();
    }
}
