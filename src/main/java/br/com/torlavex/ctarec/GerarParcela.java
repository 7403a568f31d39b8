/*
 * Lets the user create a client's installments one calendar month apart, each due on the same day
 * of the month. The day, month and year fields hold the first due date. Six stepper buttons change
 * them within fixed ranges and echo them to three TextViews. The generate button validates the
 * form and writes one row to the parcelas table per installment, with its due date as yyyyMMdd
 * text. It advances month and year in the same fields as it goes, then reports success and closes.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GerarParcela extends Activity{

	/**
	 * clientId is read once from the launching intent and tagged on every row. day, month and year
	 * are shared by the stepper listeners and the generate loop, which rewrites month and year
	 * while it runs.
	 */
	int clientId, day, month, year;
	/**
	 * Set again by each generate click, so an earlier failed attempt never blocks a later valid
	 * one.
	 */
	boolean formValid;
	TextView dayText, monthText, yearText;
	LinearLayout rootLayout;
	SQLiteDatabase database;
	DatabaseHelper dbHelper;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.gerar_parcela);
	    
		//layout principal
		rootLayout = (LinearLayout)findViewById(R.id.ln);
		
		// muda cor de fundo
		rootLayout.setBackgroundColor(Color.parseColor(AppUtils.color));
		
		//recupera dados passados da tela
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// When the extra is absent, rows are saved with client id 0.
				clientId = bundle.getInt("idcli", 0);
			}
		}
		
		//inicializa dia, mes e ano
		Date date = new Date();
		// The pattern always yields ten characters, so the substrings below can cut day, month and
		// year at fixed offsets. Locale.US keeps the digits ASCII so parseInt accepts them.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
	    String today = df.format(date);
	    
	    //formata data recuperada
	    String dayPart = today.substring(0,2);
	    String monthPart = today.substring(3,5);
	    String yearPart = today.substring(6,10);
	    
	    //guarda dados
	    // Capped at 28 like the up button, so a form opened on the 29th to 31st still gives real dates.
	    this.day = Math.min(Integer.parseInt(dayPart), 28);
	    this.month = Integer.parseInt(monthPart);
	    this.year = Integer.parseInt(yearPart);
		
		//dia, mes e ano
	    dayText = (TextView)findViewById(R.id.txt_dia);
	    dayText.setText(String.valueOf(this.day));
	    
	    monthText = (TextView)findViewById(R.id.txt_mes);
	    monthText.setText(String.valueOf(this.month));

	    yearText = (TextView)findViewById(R.id.txt_ano);
	    yearText.setText(String.valueOf(this.year));

		//botao abaixo dia
		ImageButton downDia = (ImageButton)findViewById(R.id.btn_downdia);
		downDia.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {  
				AppUtils.vibrateDevice(GerarParcela.this); 
				// Day never goes below 1.
				if (day > 1) {
					day = day - 1;
				}
				dayText.setText(String.valueOf(day));
			}
		});
		
		//botao acima dia
		ImageButton upDia = (ImageButton)findViewById(R.id.btn_updia);
		upDia.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) { 
				AppUtils.vibrateDevice(GerarParcela.this); 
				// The ceiling of 28 exists in every month, February included, so each generated
				// month gets a real date.
				if (day < 28) {
					day = day + 1;
				}
				dayText.setText(String.valueOf(day));
			}
		});

		//botao abaixo mes
		ImageButton downMes = (ImageButton)findViewById(R.id.btn_downmes);
		downMes.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {  
				AppUtils.vibrateDevice(GerarParcela.this); 
				if (month > 1) {
					month = month - 1;
				}
				monthText.setText(String.valueOf(month));
			}
		});
		
		//botao acima mes
		ImageButton upMes = (ImageButton)findViewById(R.id.btn_upmes);
		upMes.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) { 
				AppUtils.vibrateDevice(GerarParcela.this); 
				if (month < 12) {
					month = month + 1;
				}
				monthText.setText(String.valueOf(month));
			}
		});

		//botao abaixo ano
		ImageButton downAno = (ImageButton)findViewById(R.id.btn_downano);
		downAno.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {  
				AppUtils.vibrateDevice(GerarParcela.this); 
				// Years stay between 1000 and 9999, so the year part of vencto always has four
				// digits.
				if (year > 1000) {
					year = year - 1;
				}
				yearText.setText(String.valueOf(year));
			}
		});
		
		//botao acima ano
		ImageButton upAno = (ImageButton)findViewById(R.id.btn_upano);
		upAno.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) { 
				AppUtils.vibrateDevice(GerarParcela.this); 
				// The same four-digit ceiling as the down button.
				if (year < 9999) {
					year = year + 1;
				}
				yearText.setText(String.valueOf(year));
			}
		});
		
		//botao fechar
	    Button btn = (Button)findViewById(R.id.btn_fechar);
	    btn.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {  
				AppUtils.vibrateDevice(GerarParcela.this); 
				finish();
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
			    
			    formValid = true;

			    if(referencia.getText().toString().trim().equals("")) {
			    	referencia.setError(getString(R.string.preenchimento));
			    	formValid = false;
			    }
			    
			    // Only an empty value or exactly "0" is rejected here.
			    if (qtdParc.getText().toString().trim().equals("") || (qtdParc.getText().toString().trim().equals("0"))){
			    	qtdParc.setError(getResources().getString(R.string.preenchimento));
			    	formValid = false;
			    }
			    
			    // The value is checked by AppUtils.isValidDecimal and then stored exactly as
			    // typed, as text.
			    if (!AppUtils.isValidDecimal(valor.getText().toString())) {
			    	valor.setError("Número inválido");
			    	formValid = false;
			    }

			    if (numParc.getText().toString().trim().equals("")){
			    	numParc.setError(getResources().getString(R.string.preenchimento));
			    	formValid = false;
			    }
			    
			    //se valido guarda
			    if (formValid) {
			    	
			    	int qtd = Integer.parseInt(qtdParc.getText().toString());
			    	String val = valor.getText().toString();
					int parcela = Integer.parseInt(numParc.getText().toString());
			    	
					//prepara dia
					String paddedDay = String.valueOf(day);
					// The day is padded once before the loop, because it stays the same for every
					// installment.
					if (paddedDay.length() == 1) {
						paddedDay = "0" + paddedDay;
					}

				    for (int i=0;i<qtd;i++) {
				    	
				    	String venctocompleto;
						// This builds yyyyMMdd by hand with a zero-padded month. For example,
						// month 3 and day 5 give year + "03" + "05", eight characters that sort in
						// date order as text.
						if (month < 10) {
							venctocompleto = year + "0" + month + paddedDay;
						}
						else {
							venctocompleto = String.valueOf(year) + String.valueOf(month) + paddedDay;
						}
						
						// The next month is computed only after this row's date is built, so the
						// first row uses the month shown on screen. December wraps to January of
						// the following year.
						if (month == 12) {
							month = 1;
							year = year + 1;
						}
						else {
							month = month + 1;
						}
						
				    	//escreve no banco de dados
			    		ContentValues values = new ContentValues();

			    		values.put("idcli",clientId);
		        		values.put("parcela",parcela);
		        		values.put("vencto",venctocompleto);
		        		values.put("valor",val);
		        		values.put("referencia",referencia.getText().toString());
		        		values.put("pago","N");
		        		values.put("obs","");

		        		// A helper is opened and closed around each insert, so every row is
		        		// committed on its own.
		        		dbHelper = new DatabaseHelper(GerarParcela.this);
		        		database = dbHelper.getWritableDatabase();
		        		database.insert("parcelas", null, values);
		        		database.close();
		        		dbHelper.close();

		        		//incrementa
		        		parcela = parcela + 1;
					}

					// The screen closes only after all qtd inserts have run.
					Toast.makeText(GerarParcela.this, R.string.sucesso, Toast.LENGTH_LONG).show();
					finish();

			    }
			}
		});
	}
}
