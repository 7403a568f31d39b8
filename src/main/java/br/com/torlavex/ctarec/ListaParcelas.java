/*
 * Shows every installment row in "parcelas" for the client id received in the launching intent,
 * and lets the user confirm or undo payment, delete a row or edit it. loadParcelas rebuilds the
 * whole list from the database each time. It runs on every onStart and again after each dialog
 * answer, so the screen always mirrors stored data. onCreate must run first because it sets idcli
 * and today, and loadParcelas needs both. Each action opens its own DatabaseHelper/SQLiteDatabase
 * pair in the shared fields and closes it before rebuilding the list.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ListaParcelas extends Activity{

    LinearLayout layout;

    /**
     * Current date as an eight-digit yyyyMMdd string, set once in onCreate and compared
     * numerically with each row's due date.
     */
    String today;

    /**
     * Client whose rows are listed; stays 0 when the intent carries no "idcli" extra.
     */
    int idcli;

    DatabaseHelper dbHelper;

    SQLiteDatabase db;

    /**
     * Builds the handler for one row's paid checkbox; bx is that row's checkbox and _idpar its row
     * id in "parcelas".
     */
    View.OnClickListener clickedPago(final CheckBox bx, final int _idpar) {

        return new View.OnClickListener() {
            public void onClick(View arg0) {

                AppUtils.vibrateDevice(ListaParcelas.this);

                // By the time onClick runs the checkbox has already toggled, so isChecked() is the
                // state the user asks for; unchecked means undoing a payment.
                String mensagem = "CANCELAR pagamento?";

                if (bx.isChecked()){
                    mensagem = "CONFIRMAR pagamento?";
                }

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ListaParcelas.this);
                alertDialog.setTitle(getResources().getString(R.string.mensagem));

                alertDialog.setMessage(mensagem);

                alertDialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Reassigns the shared fields; this connection is closed again before
                        // loadParcelas opens its own.
                        dbHelper = new DatabaseHelper(ListaParcelas.this);
                        db = dbHelper.getWritableDatabase();

                        // Stores "S" or "N" to match the checkbox's toggled state.
                        if (bx.isChecked()){

                            ContentValues up = new ContentValues();

                            up.put("pago", "S");

                            db.update("parcelas", up, "_id" + "=" + _idpar, null);

                            Toast.makeText(getApplicationContext(), "Pagamento confirmado!", Toast.LENGTH_SHORT).show();
                        }else{

                            ContentValues up = new ContentValues();

                            up.put("pago", "N");

                            db.update("parcelas", up, "_id" + "=" + _idpar, null);

                            Toast.makeText(getApplicationContext(), "Pagamento cancelado!", Toast.LENGTH_SHORT).show();
                        }

                        db.close();
                        dbHelper.close();

                        // Rebuilding from the database also recomputes the overdue color, which
                        // depends on the new paid flag.
                        loadParcelas();
                    }
                });

                alertDialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining rebuilds the list from the database, which restores the
                        // checkbox to its stored value.
                        loadParcelas();
                    }
                });

                // Back or a touch outside the dialog reverts the toggle the same way.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        loadParcelas();
                    }
                });

                alertDialog.show();
            }

        };
    }

    /**
     * Builds the delete handler for one row; the row is removed only after the user confirms.
     */
    View.OnClickListener clickedDeletar(final int _idpar) {

        return new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(ListaParcelas.this);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ListaParcelas.this);

                alertDialog.setTitle(getResources().getString(R.string.mensagem));

                alertDialog.setMessage(R.string.confirmar_deletar);

                alertDialog.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dbHelper = new DatabaseHelper(ListaParcelas.this);
                        db = dbHelper.getWritableDatabase();

                        db.delete("parcelas", "_id" + "=" + _idpar, null);

                        db.close();
                        dbHelper.close();

                        loadParcelas();
                    }
                });

                alertDialog.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loadParcelas();
                    }
                });

                alertDialog.show();
            }

        };
    }

    /**
     * pago is the paid flag read when the row was built, not re-read at click time.
     */
    View.OnClickListener clickedEditar(final int _idpar, final String pago) {

        return new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(ListaParcelas.this);

                // Paid rows cannot be edited; the user only gets an informational dialog whose OK
                // button just dismisses it.
                if (pago.equals("S")){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ListaParcelas.this);
                    alertDialog.setTitle(getResources().getString(R.string.mensagem));
                    alertDialog.setMessage("Esta parcela já está paga!");

                    alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }});

                    alertDialog.show();
                } else {

                    // EditarParcela receives only the row id; when it closes, onStart here reloads
                    // the list with any changes.
                    Bundle bundle = new Bundle();

                    bundle.putInt("idpar", _idpar);

                    Intent intent = new Intent(ListaParcelas.this, EditarParcela.class);

                    intent.putExtras(bundle);

                    startActivity(intent);
                }
            }

        };
    }

    public void loadParcelas(){

        String language = Locale.getDefault().getLanguage();

        // Rows are sorted by installment number, with _id deciding ties between equal numbers.
        String sql = "select * from parcelas where idcli = " + idcli + " order by parcela, _id";

        LinearLayout tabela = (LinearLayout) findViewById(R.id.tabela_itens);

        LayoutInflater inflater = LayoutInflater.from(this);

        // Clearing old rows first keeps repeated calls from stacking duplicate entries.
        if (tabela.getChildCount() > 0) {
            tabela.removeAllViews();
        }

        dbHelper = new DatabaseHelper(this);
        db = dbHelper.getWritableDatabase();

        Cursor c = db.rawQuery(sql, null);

        if (c.getCount() > 0) {

            if (c.moveToFirst()) {

                 do {

                    int _id = c.getInt(c.getColumnIndex("_id"));

                    String ref = c.getString(c.getColumnIndex("referencia"));

                    String par = c.getString(c.getColumnIndex("parcela"));

                    String vencto = c.getString(c.getColumnIndex("vencto"));

                    String valor = c.getString(c.getColumnIndex("valor"));

                    String obs = c.getString(c.getColumnIndex("obs"));

                    String pago = c.getString(c.getColumnIndex("pago"));

                    String cor;

                    // Both strings are yyyyMMdd digits of equal length, so integer order equals
                    // date order. A due date earlier than today on an unpaid row ("N") gets the
                    // highlight color. A due date equal to today, or any pago value other than
                    // "N", stays black.
                    if (Integer.parseInt(vencto) < Integer.parseInt(today) && pago.equals("N")) {
                        cor = "#D81B60";
                    } else {
                        cor = "#000000";
                    }

                    String venc;

                    // Reorders the stored yyyyMMdd into dd/MM/yyyy for Portuguese locales and into
                    // yyyy-MM-dd for every other language.
                    if (language.equals("pt")) {
                        venc = vencto.substring(6, 8) + "/" + vencto.substring(4, 6) + "/" + vencto.substring(0, 4);
                    } else {
                        venc = vencto.substring(0, 4) + "-" + vencto.substring(4, 6) + "-" + vencto.substring(6, 8);
                    }

                    // Inflated without attaching so the row can be filled before addView adds it
                    // to the table.
                    LinearLayout ln = (LinearLayout) inflater.inflate(R.layout.linha_lista_parcelas, tabela, false);

                    TextView txt_ref = (TextView) ln.findViewById(R.id.txt_ref);
                    TextView txt_par = (TextView) ln.findViewById(R.id.txt_parcela);
                    TextView txt_vencto = (TextView) ln.findViewById(R.id.txt_vencto);
                    TextView txt_valor = (TextView) ln.findViewById(R.id.txt_valor);
                    TextView txt_obs = (TextView) ln.findViewById(R.id.txt_obs);
                    CheckBox txt_pago = (CheckBox) ln.findViewById(R.id.txt_pago);

                    txt_ref.setText(ref);
                    txt_par.setText(par);
                    txt_vencto.setTextColor(Color.parseColor(cor));
                    txt_vencto.setText(venc);
                    txt_valor.setText(AppUtils.formatMoney(valor));
                    txt_obs.setText(obs);

                    txt_pago.setChecked(pago.equals("S"));

                    // Each row gets its own listeners bound to its _id, so an action only touches
                    // that row.
                    txt_pago.setOnClickListener(clickedPago(txt_pago, _id));

                    Button del = (Button) ln.findViewById(R.id.deletar);
                    del.setOnClickListener(clickedDeletar(_id));

                    Button ed = (Button) ln.findViewById(R.id.editar);
                    ed.setOnClickListener(clickedEditar(_id, pago));

                    tabela.addView(ln);

                }while (c.moveToNext());
            }
        }

        // The cursor is closed before the database and helper that produced it.
        c.close();
        db.close();
        dbHelper.close();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.lista_parcelas);

        layout = (LinearLayout) findViewById(R.id.ln);

        layout.setBackgroundColor(Color.parseColor(AppUtils.color));

        Intent intent = getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {

                // Missing extras leave idcli at 0.
                idcli = bundle.getInt("idcli", 0);
            }
        }

        // Locale.US keeps the output in ASCII digits so Integer.parseInt can read it in
        // loadParcelas.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        Date date = new Date();

        today = dateFormat.format(date);

        Button btn_fechar = (Button) findViewById(R.id.btn_fechar);
        btn_fechar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(ListaParcelas.this);

                finish();
            }
        });

        Button extrato = (Button) findViewById(R.id.extrato);
        extrato.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(ListaParcelas.this);

                // The statement screen opens only when the client has at least one installment;
                // otherwise a toast explains why nothing happens.
                if (AppUtils.countParcelas(ListaParcelas.this, idcli) > 0){

                    Bundle bundle = new Bundle();

                    bundle.putInt("idcli", idcli);

                    Intent intent = new Intent(ListaParcelas.this, Extrato.class);

                    intent.putExtras(bundle);

                    startActivity(intent);
                } else {

                    Toast.makeText(ListaParcelas.this, "Nenhuma parcela inserida!", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button addpar = (Button) findViewById(R.id.addpar);
        addpar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AppUtils.vibrateDevice(ListaParcelas.this);

                Bundle bundle = new Bundle();

                bundle.putInt("idcli", idcli);

                // The client id is forwarded so the generation screens create rows for this
                // client.
                Intent intent = new Intent(ListaParcelas.this, MenuParcelas.class);

                intent.putExtras(bundle);

                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {

        // Runs on the first display and on every return from EditarParcela, MenuParcelas or
        // Extrato, so changes made there appear here.
        loadParcelas();

        super.onStart();
    }
}
