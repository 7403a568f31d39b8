/*
 * Edits one row of the parcelas table, chosen by the "idpar" extra, and can split it into a paid
 * part and a new unpaid part. onCreate loads referencia, parcela, vencto, valor and obs into the
 * form. It keeps vencto in dueDate as a yyyymmdd string and displays it as dd/mm/yyyy for
 * Portuguese and yyyy-mm-dd otherwise. Tapping the date opens a picker that rewrites both dueDate
 * and the shown text. Save validates the inputs; when an amount paid is given it asks whether to
 * insert a new row for the remainder, and otherwise it updates the row in place. Each database
 * step opens and closes its own helper.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditarParcela
extends Activity {
    /**
     * Reopened and closed around every query, insert and update, so no handle stays open between
     * steps.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase database;
    LinearLayout rootLayout;
	
	/**
	 * Row key from "idpar", or 0 when the bundle or the key is missing; it is used in the load
	 * query and in every update condition.
	 */
	int parcelaId;
	/**
	 * idcli of the loaded row, copied into the remainder row so that row belongs to the same
	 * client.
	 */
	int clientId;
	String day, month, year;
	/**
	 * Due date in yyyymmdd form, shared by the loader, the date picker and every save path; it is
	 * the value stored in vencto.
	 */
	String dueDate;
	/**
	 * Parsed valor and paid amount from the latest save tap; the dialog buttons read these fields
	 * at the moment they are pressed.
	 */
	double amount;
	double amountPaid;
	/**
	 * Unpaid rest, computed only when amountPaid is above zero.
	 */
	double remainingAmount;

	EditText referenceInput;
	EditText parcelaInput;
	EditText valueInput;
    EditText paidInput;
    EditText obsInput;
    /**
     * Displays dueDate formatted; tapping it opens the date picker.
     */
    TextView dueDateView;
	
	/**
	 * Reset to true on each save tap and cleared by any failed check below.
	 */
	boolean valid;
	
    @Override
	public void onBackPressed() {
    	finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editar_parcela);
        rootLayout = findViewById(R.id.ln);
        rootLayout.setBackgroundColor(Color.parseColor(AppUtils.color));
		
		// Capturar a data do sistema
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Day and month come back unpadded, so single digits get a leading zero below;
		// Calendar.MONTH is zero-based, hence the +1, so month index 2 becomes "03".
		day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		year = String.valueOf(calendar.get(Calendar.YEAR));
		month = String.valueOf((calendar.get(Calendar.MONTH)+1));
		if (day.length() == 1) day = "0" + day;
		if (month.length() == 1) month = "0" + month;
		String currentDate = year+month+day; // formato aaaammdd

		// Manipular os dados recebidos da activity mãe
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				parcelaId = bundle.getInt("idpar", 0);
			}
		}

		// Recuperação dos campos
		dbHelper = new DatabaseHelper(EditarParcela.this);
		database = dbHelper.getWritableDatabase();
		Cursor cursor = database.rawQuery("select * from parcelas where _id=" + parcelaId, null);
		if (cursor.getCount() > 0) {
			// dueDate is set only here, and the slicing below needs it to hold at least eight
			// characters.
			if (cursor.moveToFirst()) {
				clientId = cursor.getInt(cursor.getColumnIndex("idcli"));
				String referencia = cursor.getString(cursor.getColumnIndex("referencia"));
				String parcela = cursor.getString(cursor.getColumnIndex("parcela"));
				dueDate = cursor.getString(cursor.getColumnIndex("vencto"));
				String valor = cursor.getString(cursor.getColumnIndex("valor"));
				String obs = cursor.getString(cursor.getColumnIndex("obs"));
				referenceInput = findViewById(R.id.txt_referencia);
				parcelaInput   = findViewById(R.id.txt_parcela);
				dueDateView    = findViewById(R.id.txt_vencto);
				valueInput     = findViewById(R.id.txt_valor);
                obsInput       = findViewById(R.id.txt_obs);
				referenceInput.setText(referencia);
				parcelaInput.setText(parcela);
				// The raw yyyymmdd text is set first and replaced a few lines down by the
				// formatted form.
				dueDateView.setText(dueDate);
				valueInput.setText(valor);
                obsInput.setText(obs);
			}
		}
		cursor.close();
		database.close();
		dbHelper.close();

		// Formatar a data para apresentação no campo respectivo
		String year  = dueDate.substring(0, 4);
		String month = dueDate.substring(4, 6);
		String day   = dueDate.substring(6, 8);
		String formatedDate = (Locale.getDefault().getLanguage().equals("pt"))?day+"/"+month+"/"+year:year+"-"+month+"-"+day;
		dueDateView.setText(formatedDate);
		
		// Fechar o formulário de edição da parcela
		Button close = findViewById(R.id.btn_fechar);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.vibrateDevice(EditarParcela.this);
				finish();
			}
		});

		// Seleção da data usando picker
		dueDateView.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Convertendo formato brasileiro
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
					// The picker's start date comes from parsing formatDateBr(dueDate) as
					// dd/MM/yyyy; a parse failure is caught below and closes the screen.
					Date strDate = sdf.parse(AppUtils.formatDateBr(dueDate));
					Calendar calendar1 = Calendar.getInstance();
					calendar1.setTime(strDate);
					int year = calendar1.get(Calendar.YEAR);
					// Calendar.MONTH is zero-based, which is what DatePickerDialog takes, so no
					// adjustment is made.
					int month = calendar1.get(Calendar.MONTH);
					int day = calendar1.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog picker = new DatePickerDialog(EditarParcela.this, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							String day = String.valueOf(dayOfMonth);
							// monthOfYear is zero-based, so 2 becomes "03" after the +1 and the
							// padding; dueDate is rebuilt as yyyymmdd to keep its stored form.
							String month = String.valueOf(monthOfYear+1);
							if (day.length() == 1) day = "0" + day;
							if (month.length() == 1) month = "0" + month;
							dueDate = year+month+day; // formato aaaammdd
							String language = Locale.getDefault().getLanguage();
							dueDateView = findViewById(R.id.txt_vencto);
							// Same locale rule as in onCreate, so the field looks the same after a
							// pick.
							String formatedDate = (language.equals("pt"))?day+"/"+month+"/"+year:year+"-"+month+"-"+day;
							dueDateView.setText(formatedDate);
							try {
								// Convertendo formato brasileiro
								SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
								// The new dueDate is parsed back the same way; if that throws, the
								// activity closes.
								Date strDate = sdf.parse(AppUtils.formatDateBr(dueDate));
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(strDate);
							} catch (Exception e) {
								finish();
							}
						}
					}, year, month, day);
					picker.show();
				} catch (Exception e) {
					finish();
				}
			}
		});

		// Persistência do registro alterado
		Button save = findViewById(R.id.btn_salvar);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // paidInput is bound only here because it is not filled on load; the other inputs
                // are looked up again.
                referenceInput = findViewById(R.id.txt_referencia);
                parcelaInput   = findViewById(R.id.txt_parcela);
                valueInput     = findViewById(R.id.txt_valor);
                paidInput      = findViewById(R.id.txt_valorpago);
                obsInput       = findViewById(R.id.txt_obs);
                // Validação dos campos antes de salvar as alterações
				valid = true;
				// trim makes text of only spaces count as empty.
				if (referenceInput.getText().toString().trim().equals("")) {
					referenceInput.setError(getResources().getString(R.string.preenchimento));
					valid = false;
				}
				if (parcelaInput.getText().toString().trim().equals("")) {
					parcelaInput.setError(getResources().getString(R.string.preenchimento));
					valid = false;
				}
                // amount stays 0 when valor is not a valid decimal, and valid is then false.
                amount = 0;
                if (!AppUtils.isValidDecimal(valueInput.getText().toString())) {
                    valueInput.setError("Número inválido");
                    valid = false;
                } else {
                    amount = Double.parseDouble(valueInput.getText().toString());
                }
                amountPaid = 0;
                // The paid field is optional: if it fails isValidDecimal, amountPaid stays 0 and
                // no error is set. A paid value must be strictly below amount; with valor 100, a
                // paid 100 is rejected and a paid 40 passes.
                if (AppUtils.isValidDecimal(paidInput.getText().toString())) {
                    amountPaid = Double.parseDouble(paidInput.getText().toString());
                    if (amountPaid >= amount) {
                        paidInput.setError("Somente um valor menor");
                        valid = false;
                    }
                }
				if (valid) {
					// Persistência das alterações na tabela do aplicativo
				    if (amountPaid > 0) {
				        // Rounded to cents. For example, 100 - 40 leaves 60, which String.valueOf
				        // later stores as "60.0".
				        remainingAmount = Math.round((amount - amountPaid) * 100) / 100.0;
                        // Diálogo para inclusão do novo registro de parcela paga parcialmente
                        AlertDialog.Builder builderD = new AlertDialog.Builder(EditarParcela.this);
                        builderD.setTitle("Pagamento parcial!");
                        builderD.setMessage("Gerar uma nova parcela com o valor restante?");
                        builderD.setPositiveButton(getResources().getString(R.string.sim), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Incluir os dados na tabela parcelas (parte não paga)
                                ContentValues valoresParc = new ContentValues();
                                // The remainder row copies the client, reference, parcela and due
                                // date, stores remainingAmount as text, clears obs and is marked
                                // unpaid with "N".
                                valoresParc.put("idcli", clientId);
                                valoresParc.put("referencia", referenceInput.getText().toString());
                                valoresParc.put("parcela", parcelaInput.getText().toString());
                                valoresParc.put("vencto", dueDate);
                                valoresParc.put("valor", String.valueOf(remainingAmount));
                                valoresParc.put("obs", "");
                                valoresParc.put("pago", "N");
                                dbHelper = new DatabaseHelper(EditarParcela.this);
                                database = dbHelper.getWritableDatabase();
                                // The insert runs before the original row is updated, each with
                                // its own helper; with valor 100 and paid 40, the edited row ends
                                // up holding "40.0" with pago "S".
                                database.insert("parcelas", null, valoresParc);
                                database.close();
                                dbHelper.close();
                                // Atualizar os dados editados da parcela (parte paga)
                                ContentValues valores = new ContentValues();
                                valores.put("referencia", referenceInput.getText().toString());
                                valores.put("parcela", parcelaInput.getText().toString());
                                valores.put("vencto", dueDate);
                                valores.put("valor", String.valueOf(amountPaid));
                                valores.put("obs", obsInput.getText().toString());
                                valores.put("pago", "S");
                                dbHelper = new DatabaseHelper(EditarParcela.this);
                                database = dbHelper.getWritableDatabase();
                                database.update("parcelas", valores, "_id=" + parcelaId, null);
                                database.close();

                                dbHelper.close();
                                finish();
                            }
                        });
                        builderD.setNegativeButton(getResources().getString(R.string.nao), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Editar o registro original (sem incluir um novo com o valor restante)
                                ContentValues valores = new ContentValues();
                                valores.put("referencia", referenceInput.getText().toString());
                                valores.put("parcela", parcelaInput.getText().toString());
                                valores.put("vencto", dueDate);
                                valores.put("valor", valueInput.getText().toString());
                                valores.put("obs", obsInput.getText().toString());
                                dbHelper = new DatabaseHelper(EditarParcela.this);
                                database = dbHelper.getWritableDatabase();
                                database.update("parcelas", valores, "_id=" + parcelaId, null);
                                database.close();
                                dbHelper.close();
                                finish();
                            }
                        });
                        // show returns at once; nothing is written and the screen stays open until
                        // one of the two buttons is tapped.
                        builderD.show();
				    } else {
                        // With no paid amount, the row is updated in place; like the No button, it
                        // writes valor as typed and leaves pago untouched.
                        ContentValues valores = new ContentValues();
                        valores.put("referencia", referenceInput.getText().toString());
                        valores.put("parcela", parcelaInput.getText().toString());
                        valores.put("vencto", dueDate);
                        valores.put("valor", valueInput.getText().toString());
                        valores.put("obs", obsInput.getText().toString());
                        dbHelper = new DatabaseHelper(EditarParcela.this);
                        database = dbHelper.getWritableDatabase();
                        database.update("parcelas", valores, "_id=" + parcelaId, null);
                        database.close();
                        dbHelper.close();
                        finish();
                    }
				}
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
