/*
 * Shows one client's twelve editable lines under twelve captions and writes any changes back to
 * the database. onCreate first reads captions lbl1 to lbl12 from the device row with _id 1. It
 * then reads linha1 to linha12 from the clientes row whose _id arrived in the "idcli" extra,
 * copying each value into the matching label or input of the novo_cliente layout. Each read opens
 * its own DatabaseHelper and closes it before the next, and the save handler opens another one
 * when tapped. Save overwrites all twelve columns of that same row with the current input texts,
 * while the close button and the back key leave without writing.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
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

public class EditarAssunto
        extends Activity {
    /**
     * Root view of the layout; it gets the background colour string held in AppUtils.color.
     */
    LinearLayout rootLayout;
    /**
     * Key of the clientes row being edited, taken from the "idcli" extra; it is used both to load
     * the row and as the update condition on save.
     */
    int clientId;

    /**
     * Captions for the twelve lines, read from columns lbl1 to lbl12 of device row 1; index N here
     * matches lbl_linhaN and txt_linhaN in the layout and column linhaN in clientes.
     */
    String deviceLabel1;
    String deviceLabel2;
    String deviceLabel3;
    String deviceLabel4;
    String deviceLabel5;
    String deviceLabel6;
    String deviceLabel7;
    String deviceLabel8;
    String deviceLabel9;
    String deviceLabel10;
    String deviceLabel11;
    String deviceLabel12;
    /**
     * Caption views, bound and filled only when the device row is found.
     */
    TextView labelLine1;
    TextView labelLine2;
    TextView labelLine3;
    TextView labelLine4;
    TextView labelLine5;
    TextView labelLine6;
    TextView labelLine7;
    TextView labelLine8;
    TextView labelLine9;
    TextView labelLine10;
    TextView labelLine11;
    TextView labelLine12;
    /**
     * Input views, bound only inside the branch that finds the clientes row; the save handler
     * reads their text.
     */
    EditText inputLine1;
    EditText inputLine2;
    EditText inputLine3;
    EditText inputLine4;
    EditText inputLine5;
    EditText inputLine6;
    EditText inputLine7;
    EditText inputLine8;
    EditText inputLine9;
    EditText inputLine10;
    EditText inputLine11;
    EditText inputLine12;

    /**
     * Column values linha1 to linha12 as loaded; save does not use them and reads the inputs
     * directly.
     */
    String clientLine1;
    String clientLine2;
    String clientLine3;
    String clientLine4;
    String clientLine5;
    String clientLine6;
    String clientLine7;
    String clientLine8;
    String clientLine9;
    String clientLine10;
    String clientLine11;
    String clientLine12;

    DatabaseHelper dbHelper;
    SQLiteDatabase database;

    /**
     * The back key closes the screen like the close button does, but without the vibration, and
     * nothing is saved.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The novo_cliente layout supplies the twelve label/input pairs and both buttons that are
        // looked up below.
        setContentView(R.layout.novo_cliente);

        rootLayout = findViewById(R.id.ln);
        rootLayout.setBackgroundColor(Color.parseColor(AppUtils.color));

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // getInt gives 0 when "idcli" is not among the extras.
            clientId = bundle.getInt("idcli");

            // Recuperação dos campos do cliente
            dbHelper = new DatabaseHelper(this);
            database = dbHelper.getWritableDatabase();

            // Recuperação dos rótulos dos campos do cliente
            Cursor cursor = database.rawQuery("select * from device where _id=1", null);
            // Both checks must pass before any column is read; if device row 1 is absent, the
            // captions keep their layout text.
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    deviceLabel1 = cursor.getString(cursor.getColumnIndex("lbl1"));
                    deviceLabel2 = cursor.getString(cursor.getColumnIndex("lbl2"));
                    deviceLabel3 = cursor.getString(cursor.getColumnIndex("lbl3"));
                    deviceLabel4 = cursor.getString(cursor.getColumnIndex("lbl4"));
                    deviceLabel5 = cursor.getString(cursor.getColumnIndex("lbl5"));
                    deviceLabel6 = cursor.getString(cursor.getColumnIndex("lbl6"));
                    deviceLabel7 = cursor.getString(cursor.getColumnIndex("lbl7"));
                    deviceLabel8 = cursor.getString(cursor.getColumnIndex("lbl8"));
                    deviceLabel9 = cursor.getString(cursor.getColumnIndex("lbl9"));
                    deviceLabel10 = cursor.getString(cursor.getColumnIndex("lbl10"));
                    deviceLabel11 = cursor.getString(cursor.getColumnIndex("lbl11"));
                    deviceLabel12 = cursor.getString(cursor.getColumnIndex("lbl12"));

                    labelLine1 = findViewById(R.id.lbl_linha1);
                    labelLine1.setText(deviceLabel1);
                    labelLine2 = findViewById(R.id.lbl_linha2);
                    labelLine2.setText(deviceLabel2);
                    labelLine3 = findViewById(R.id.lbl_linha3);
                    labelLine3.setText(deviceLabel3);
                    labelLine4 = findViewById(R.id.lbl_linha4);
                    labelLine4.setText(deviceLabel4);
                    labelLine5 = findViewById(R.id.lbl_linha5);
                    labelLine5.setText(deviceLabel5);
                    labelLine6 = findViewById(R.id.lbl_linha6);
                    labelLine6.setText(deviceLabel6);
                    labelLine7 = findViewById(R.id.lbl_linha7);
                    labelLine7.setText(deviceLabel7);
                    labelLine8 = findViewById(R.id.lbl_linha8);
                    labelLine8.setText(deviceLabel8);
                    labelLine9 = findViewById(R.id.lbl_linha9);
                    labelLine9.setText(deviceLabel9);
                    labelLine10 = findViewById(R.id.lbl_linha10);
                    labelLine10.setText(deviceLabel10);
                    labelLine11 = findViewById(R.id.lbl_linha11);
                    labelLine11.setText(deviceLabel11);
                    labelLine12 = findViewById(R.id.lbl_linha12);
                    labelLine12.setText(deviceLabel12);
                }
            }
            // Cursor, database and helper are released here, so the clientes query below starts
            // with a fresh helper.
            cursor.close();
            database.close();
            dbHelper.close();

            // Recuperação das linhas editáveis do cliente
            dbHelper = new DatabaseHelper(this);
            database = dbHelper.getWritableDatabase();
            // Only the first matching row is used, and columns are looked up by name, so their
            // order in the table does not matter.
            cursor = database.rawQuery("select * from clientes where _id=" + clientId, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    clientLine1 = cursor.getString(cursor.getColumnIndex("linha1"));
                    clientLine2 = cursor.getString(cursor.getColumnIndex("linha2"));
                    clientLine3 = cursor.getString(cursor.getColumnIndex("linha3"));
                    clientLine4 = cursor.getString(cursor.getColumnIndex("linha4"));
                    clientLine5 = cursor.getString(cursor.getColumnIndex("linha5"));
                    clientLine6 = cursor.getString(cursor.getColumnIndex("linha6"));
                    clientLine7 = cursor.getString(cursor.getColumnIndex("linha7"));
                    clientLine8 = cursor.getString(cursor.getColumnIndex("linha8"));
                    clientLine9 = cursor.getString(cursor.getColumnIndex("linha9"));
                    clientLine10 = cursor.getString(cursor.getColumnIndex("linha10"));
                    clientLine11 = cursor.getString(cursor.getColumnIndex("linha11"));
                    clientLine12 = cursor.getString(cursor.getColumnIndex("linha12"));

                    // Colocar os dados do cliente nos campos respectivos
                    inputLine1 = findViewById(R.id.txt_linha1);
                    inputLine2 = findViewById(R.id.txt_linha2);
                    inputLine3 = findViewById(R.id.txt_linha3);
                    inputLine4 = findViewById(R.id.txt_linha4);
                    inputLine5 = findViewById(R.id.txt_linha5);
                    inputLine6 = findViewById(R.id.txt_linha6);
                    inputLine7 = findViewById(R.id.txt_linha7);
                    inputLine8 = findViewById(R.id.txt_linha8);
                    inputLine9 = findViewById(R.id.txt_linha9);
                    inputLine10 = findViewById(R.id.txt_linha10);
                    inputLine11 = findViewById(R.id.txt_linha11);
                    inputLine12 = findViewById(R.id.txt_linha12);
                    // A null column shows as an empty field.
                    inputLine1.setText(clientLine1);
                    inputLine2.setText(clientLine2);
                    inputLine3.setText(clientLine3);
                    inputLine4.setText(clientLine4);
                    inputLine5.setText(clientLine5);
                    inputLine6.setText(clientLine6);
                    inputLine7.setText(clientLine7);
                    inputLine8.setText(clientLine8);
                    inputLine9.setText(clientLine9);
                    inputLine10.setText(clientLine10);
                    inputLine11.setText(clientLine11);
                    inputLine12.setText(clientLine12);
                }
            }
            // Closed before the listeners are set up, so no handle stays open while the user
            // edits.
            cursor.close();
            database.close();
            dbHelper.close();
        }

        // Fechar o formulário - sem editar o assunto
        Button close = findViewById(R.id.btn_fechar);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Vibrates as tap feedback, then closes without touching the database.
                AppUtils.vibrateDevice(EditarAssunto.this);
                finish();
            }
        });

        // Fechar o formulário - salvar o cliente
        Button save = findViewById(R.id.btn_salvar);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Persistir as alterações do cliente
                dbHelper = new DatabaseHelper(EditarAssunto.this);
                // Save opens a new helper and handle because the ones from onCreate were already
                // closed.
                database = dbHelper.getWritableDatabase();
                ContentValues valores = new ContentValues();
                // Every column is rewritten, even unchanged ones; a cleared input gives "" from
                // getText().toString(), so it stores an empty string rather than null.
                valores.put("linha1", inputLine1.getText().toString());
                valores.put("linha2", inputLine2.getText().toString());
                valores.put("linha3", inputLine3.getText().toString());
                valores.put("linha4", inputLine4.getText().toString());
                valores.put("linha5", inputLine5.getText().toString());
                valores.put("linha6", inputLine6.getText().toString());
                valores.put("linha7", inputLine7.getText().toString());
                valores.put("linha8", inputLine8.getText().toString());
                valores.put("linha9", inputLine9.getText().toString());
                valores.put("linha10", inputLine10.getText().toString());
                valores.put("linha11", inputLine11.getText().toString());
                valores.put("linha12", inputLine12.getText().toString());
                // The where clause limits the update to the row loaded in onCreate; if no row has
                // that _id, nothing changes and the screen still closes.
                database.update("clientes", valores, "_id=" + clientId, null);
                database.close();
                dbHelper.close();
                // No setResult is called, so the previous screen gets no result from this one.
                finish();
            }
        });

        // Verificação de status: aviso acima de 10, encerramento acima de 20
        if (AppUtils.getContador(this) > 10) {
            if (AppUtils.getContador(this) > 20) {
                Toast.makeText(getApplicationContext(), getString(R.string.verifique_status),
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.verifique_status),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
