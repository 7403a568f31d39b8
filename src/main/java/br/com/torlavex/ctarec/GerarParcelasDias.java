/*
 * Lets the user create a client's installments spaced a fixed number of days apart, starting on a
 * date chosen in a DatePickerDialog. The start date is kept in two forms: startDateText shows it
 * to the user, and startDateStorage holds the compact form from AppUtils.toCompactDate. The
 * generate button validates five fields and turns startDateStorage back into a Date through
 * AppUtils.formatDateBr. It then inserts one parcelas row per installment, moving a Calendar
 * forward by the interval after each row.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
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

public class GerarParcelasDias extends Activity{

	int clientId;
	boolean formValid;
	TextView startDateText;
	LinearLayout rootLayout;
	SQLiteDatabase database;
	DatabaseHelper dbHelper;
	/**
	 * The generate click reads only this field, never startDateText, so the screen text and this
	 * value must be updated together.
	 */
	String startDateStorage;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.gerar_parcelas_dias);
	    
		//layout principal
		rootLayout = (LinearLayout)findViewById(R.id.ln);
		
		// muda cor de fundo
		rootLayout.setBackgroundColor(Color.parseColor(AppUtils.color));
		
		//recupera dados passados da tela
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				clientId = bundle.getInt("idcli", 0);
			}
		}
		
		//recuperra data a ser exibida
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
	    String today = df.format(date);
		// Starts as today's date and is replaced each time the user picks a date.
		startDateStorage = AppUtils.toCompactDate(today);
		Button btn;

	    btn = (Button)findViewById(R.id.btn_fechar);
	    btn.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {  
				AppUtils.vibrateDevice(GerarParcelasDias.this); 
				finish();
			}
		});
	    
	    //exibe data no formato br
		startDateText = (TextView)findViewById(R.id.txt_dataini);
		startDateText.setText(today);
		startDateText.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {  
				
				AppUtils.vibrateDevice(GerarParcelasDias.this); 
				
				Calendar cal = Calendar.getInstance();

				//inicilializa seletor de data com data atual
				cal.setTime(new Date());
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog datePicker = new DatePickerDialog(GerarParcelasDias.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int monthDay) {

						String paddedDay = String.valueOf(monthDay);
						// DatePicker months run from 0 to 11, so 1 is added to get the calendar
						// month.
						String paddedMonth = String.valueOf(month+1);

						if (paddedDay.length() == 1) {
							paddedDay = "0" + paddedDay;
						}

						if (paddedMonth.length() == 1) {
							paddedMonth = "0" + paddedMonth;
						}

						// Only the shown text depends on the language. The stored value below is
						// always built from dd/MM/yyyy.
						if (AppUtils.language.equals("pt")) {
							startDateText.setText(paddedDay + "/" + paddedMonth + "/" + year);
						}
						else {
							startDateText.setText(year + "-" + paddedMonth + "-" + paddedDay);
						}

						//guarda data selecionada em formato diferente para a escrita no banco de dados
						startDateStorage = AppUtils.toCompactDate(paddedDay + "/" + paddedMonth + "/" + year);

					}
				}
				, year, month, day);
				datePicker.show();
			}
		});
		
	    //botao gerar parcelas
	    btn = (Button)findViewById(R.id.btn_gerar);
	    btn.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {

				EditText qtdParc = (EditText)findViewById(R.id.txt_qtdparc);
			    EditText valor = (EditText)findViewById(R.id.txt_valor);
			    EditText numParc = (EditText)findViewById(R.id.txt_numparc);
			    EditText referencia = (EditText)findViewById(R.id.txt_ref);
			    EditText intervalo = (EditText)findViewById(R.id.txt_intervalo);
			    
			    formValid = true;

			    if(referencia.getText().toString().trim().equals("")) {
			    	referencia.setError(getString(R.string.preenchimento));
			    	formValid = false;
			    }
			    
			    if (qtdParc.getText().toString().trim().equals("") || (qtdParc.getText().toString().trim().equals("0"))){
			    	qtdParc.setError(getResources().getString(R.string.preenchimento));
			    	formValid = false;
			    }
			    
			    if (!AppUtils.isValidDecimal(valor.getText().toString())) {
			    	valor.setError("Número inválido");
			    	formValid = false;
			    }

			    if (numParc.getText().toString().trim().equals("")){
			    	numParc.setError(getResources().getString(R.string.preenchimento));
			    	formValid = false;
			    }
			    
			    // Only emptiness is checked, so an interval of 0 is accepted and gives every row
			    // the same due date.
			    if (intervalo.getText().toString().trim().equals("")){
			    	intervalo.setError(getResources().getString(R.string.preenchimento));
			    	formValid = false;
			    }
			    
			    //se valido guarda
			    if (formValid) {
			    	
			    	int qtd = Integer.parseInt(qtdParc.getText().toString());
			    	String val = valor.getText().toString();
					int parcela = Integer.parseInt(numParc.getText().toString());
					int inter = Integer.parseInt(intervalo.getText().toString());
					
				    // Any exception ends the loop. Rows already inserted stay, and an error message
				    // shows instead of the success one, with the screen left open.
				    try {

				    	// Due dates are written as yyyyMMdd text, the same format GerarParcela
				    	// stores.
				    	SimpleDateFormat  sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
				    	
				    	SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
						// The stored compact date is converted back to dd/MM/yyyy so that dFormat
						// can parse it.
						String date = AppUtils.formatDateBr(startDateStorage); 
						Date startDate = dFormat.parse(date);
						
						Calendar cal = Calendar.getInstance();
				    	
				    	for (int i=0;i<qtd;i++) {
			    			
			    			ContentValues values = new ContentValues();
	    			    	
			    			values.put("idcli",clientId);
				    		values.put("parcela",parcela);
				    		values.put("vencto",sdf.format(startDate));
				    		values.put("valor",val);
				    		values.put("referencia",referencia.getText().toString());
				    		values.put("pago","N");
				    		values.put("obs","");
				    		
			    			// Each row uses its own helper and connection, which are closed right
			    			// after the insert.
			    			dbHelper = new DatabaseHelper(GerarParcelasDias.this);
		        			database = dbHelper.getWritableDatabase();
		        			
		        			database.insert("parcelas", null, values);
		        			
		        			database.close();
		        			dbHelper.close();

					    	//avanca a data pelo intervalo em dias
					    	cal.setTime(startDate);
					    	cal.add(Calendar.DATE, inter);
					    	startDate = cal.getTime();
				    		
				    		// Installment numbers run on from the value typed into numParc, one
				    		// per row.
				    		parcela = parcela + 1;
						}
				    } catch (Exception e) {
				    	Toast.makeText(GerarParcelasDias.this, "Erro ao gerar as parcelas!", Toast.LENGTH_LONG).show();
				    	return;
				    }
				    
					Toast.makeText(GerarParcelasDias.this, R.string.sucesso, Toast.LENGTH_LONG).show();
					finish();

			    }
			}
		});
	}
}
