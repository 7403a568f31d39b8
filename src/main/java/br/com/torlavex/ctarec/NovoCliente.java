/*
 * Form for registering a client in the "clientes" table. On creation it reads twelve captions
 * (lbl1 to lbl12) from the "device" row with _id 1. It shows each caption on the matching
 * lbl_linha view. On save, it reads twelve text fields and inserts them as linha1 to linha12 in
 * one new row, then closes. Caption number N, view lbl_linhaN, field txt_linhaN and column linhaN
 * line up by index. At the end of onCreate, AppUtils.getContador decides whether to warn and
 * whether to close the form before it can be used.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class NovoCliente extends Activity{

    LinearLayout rootLayout;

    /**
     * Captions read from the device row; they are kept only long enough to be copied to the views.
     */
    String label1, label2, label3, label4, label5, label6, label7, label8, label9, label10, label11, label12;

    TextView lineLabel1, lineLabel2, lineLabel3, lineLabel4, lineLabel5, lineLabel6, lineLabel7, lineLabel8;

    TextView lineLabel9, lineLabel10, lineLabel11, lineLabel12;

    /**
     * Shared by the caption read in onCreate and the save handler; each opens a new pair and
     * closes it when done.
     */
    DatabaseHelper dbHelper;

    SQLiteDatabase db;

    @Override
    public void onBackPressed() {

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.novo_cliente);

        rootLayout = (LinearLayout) findViewById(R.id.ln);

        rootLayout.setBackgroundColor(Color.parseColor(AppUtils.color));

        // ================================= Botão Fechar //

        Button btn_fechar = (Button) findViewById(R.id.btn_fechar);
        btn_fechar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(NovoCliente.this);

                finish();
            }
        });

        // This connection only reads the captions and is closed before the user can press save.
        dbHelper = new DatabaseHelper(this);
        db = dbHelper.getWritableDatabase();

        // When no device row with _id 1 exists, nothing is assigned and the label views keep the
        // text from the layout.
        Cursor c = db.rawQuery("select * from device where _id=1", null);

        if (c.getCount() > 0) {

            if (c.moveToFirst()) {

                label1 = c.getString(c.getColumnIndex("lbl1"));
                label2 = c.getString(c.getColumnIndex("lbl2"));
                label3 = c.getString(c.getColumnIndex("lbl3"));
                label4 = c.getString(c.getColumnIndex("lbl4"));
                label5 = c.getString(c.getColumnIndex("lbl5"));
                label6 = c.getString(c.getColumnIndex("lbl6"));
                label7 = c.getString(c.getColumnIndex("lbl7"));
                label8 = c.getString(c.getColumnIndex("lbl8"));
                label9 = c.getString(c.getColumnIndex("lbl9"));
                label10 = c.getString(c.getColumnIndex("lbl10"));
                label11 = c.getString(c.getColumnIndex("lbl11"));
                label12 = c.getString(c.getColumnIndex("lbl12"));

                lineLabel1 = (TextView) findViewById(R.id.lbl_linha1);
                lineLabel1.setText(label1);

                lineLabel2 = (TextView) findViewById(R.id.lbl_linha2);
                lineLabel2.setText(label2);

                lineLabel3 = (TextView) findViewById(R.id.lbl_linha3);
                lineLabel3.setText(label3);

                lineLabel4 = (TextView) findViewById(R.id.lbl_linha4);
                lineLabel4.setText(label4);

                lineLabel5 = (TextView) findViewById(R.id.lbl_linha5);
                lineLabel5.setText(label5);

                lineLabel6 = (TextView) findViewById(R.id.lbl_linha6);
                lineLabel6.setText(label6);

                lineLabel7 = (TextView) findViewById(R.id.lbl_linha7);
                lineLabel7.setText(label7);

                lineLabel8 = (TextView) findViewById(R.id.lbl_linha8);
                lineLabel8.setText(label8);

                lineLabel9 = (TextView) findViewById(R.id.lbl_linha9);
                lineLabel9.setText(label9);

                lineLabel10 = (TextView) findViewById(R.id.lbl_linha10);
                lineLabel10.setText(label10);

                lineLabel11 = (TextView) findViewById(R.id.lbl_linha11);
                lineLabel11.setText(label11);

                lineLabel12 = (TextView) findViewById(R.id.lbl_linha12);
                lineLabel12.setText(label12);
            }
        }

        c.close();

        db.close();

        dbHelper.close();

        // ================================= Botão Salvar //

        Button btn_salvar = (Button) findViewById(R.id.btn_salvar);
        btn_salvar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The fields are looked up when save is pressed, so the values are whatever the
                // user has typed at that moment.
                EditText txt_linha1 = (EditText) findViewById(R.id.txt_linha1);

                EditText txt_linha2 = (EditText) findViewById(R.id.txt_linha2);

                EditText txt_linha3 = (EditText) findViewById(R.id.txt_linha3);

                EditText txt_linha4 = (EditText) findViewById(R.id.txt_linha4);

                EditText txt_linha5 = (EditText) findViewById(R.id.txt_linha5);

                EditText txt_linha6 = (EditText) findViewById(R.id.txt_linha6);

                EditText txt_linha7 = (EditText) findViewById(R.id.txt_linha7);

                EditText txt_linha8 = (EditText) findViewById(R.id.txt_linha8);

                EditText txt_linha9 = (EditText) findViewById(R.id.txt_linha9);

                EditText txt_linha10 = (EditText) findViewById(R.id.txt_linha10);

                EditText txt_linha11 = (EditText) findViewById(R.id.txt_linha11);

                EditText txt_linha12 = (EditText) findViewById(R.id.txt_linha12);


                dbHelper = new DatabaseHelper(NovoCliente.this);
                db = dbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();

                // Each value is stored as typed; an empty field is saved as an empty string
                // because no field is checked first.
                values.put("linha1", txt_linha1.getText().toString());
                values.put("linha2", txt_linha2.getText().toString());
                values.put("linha3", txt_linha3.getText().toString());
                values.put("linha4", txt_linha4.getText().toString());
                values.put("linha5", txt_linha5.getText().toString());
                values.put("linha6", txt_linha6.getText().toString());
                values.put("linha7", txt_linha7.getText().toString());
                values.put("linha8", txt_linha8.getText().toString());
                values.put("linha9", txt_linha9.getText().toString());
                values.put("linha10", txt_linha10.getText().toString());
                values.put("linha11", txt_linha11.getText().toString());
                values.put("linha12", txt_linha12.getText().toString());

                // Every save adds a new row, so saving twice inserts two client rows.
                db.insert("clientes", null, values);

                db.close();

                dbHelper.close();

                // Closing returns to the screen that opened the form.
                finish();
            }
        });

        // Acima de 10 avisa sobre o status; acima de 20 também fecha a tela
        if (AppUtils.getContador(this) > 10) {

            if (AppUtils.getContador(this) > 20) {

                // Above 20 the warning is shown and the form closes immediately, so nothing can be
                // saved.
                Toast.makeText(getApplicationContext(), getString(R.string.verifique_status), Toast.LENGTH_LONG).show();

                finish();

            }else{

                Toast.makeText(getApplicationContext(), getString(R.string.verifique_status), Toast.LENGTH_LONG).show();
            }
        }
    }
}
