/*
 * Settings screen for three stored preferences: records per page (1 to 100), day interval (1 to
 * 30) and vibration on or off. Each plus or minus press clamps the value, saves it through
 * AppUtils at once and refreshes its label. savedDayCount keeps the interval as it was on opening.
 * When the screen is left by back or close with a different interval, a new backup date is
 * computed from today and saved. Two text links open the label editor and the terms screen.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Configuracoes extends Activity {

	LinearLayout rootLayout;
	/**
	 * These defaults are replaced in onCreate by the stored values before any button can change
	 * them.
	 */
	int regCount = 10;
	int dayCount = 1;
	/**
	 * Snapshot taken in onCreate; only a difference from it on exit writes a new backup date, so
	 * pressing plus then minus leaves the stored date untouched.
	 */
	int savedDayCount = 0;
	TextView regCountView;
	TextView dayCountView;
	
	@Override
	public void onBackPressed(){
		// Example: with dayCount 7 on exit, the calendar moves seven days past now and that date
		// is saved as an eight-digit year, month, day string; the close button repeats the same
		// calculation.
		if(dayCount != savedDayCount){
			//also register the next backup date
			Date dataHoje = new Date();
			DateFormat sdf = new SimpleDateFormat("yyyyMMdd", AppUtils.locale);
			Calendar cl = Calendar.getInstance();
			//set the calendar to a certain date.. if we want intervals of days
			cl.setTime(dataHoje);
			cl.add(Calendar.DATE, dayCount);
			String backup_date = sdf.format(cl.getTime());
			AppUtils.setBackupDate(Configuracoes.this, backup_date);
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.config_layout);

		rootLayout = (LinearLayout)findViewById(R.id.ln);
		rootLayout.setBackgroundColor(Color.parseColor(AppUtils.color));

		regCount = AppUtils.getLinesPerPage(this);
        regCountView = (TextView)findViewById(R.id.txt_reg);
        regCountView.setText(String.valueOf(regCount));

		dayCount = AppUtils.getDaysQuantity(this);
		savedDayCount = dayCount;
        dayCountView = (TextView)findViewById(R.id.txt_dia);
        dayCountView.setText(String.valueOf(dayCount));


		Button sair = (Button)findViewById(R.id.btn_fechar);
		sair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.vibrateDevice(Configuracoes.this);			 	
				if(dayCount != savedDayCount){
					//also register the next backup date
					Date dataHoje = new Date();
					DateFormat sdf = new SimpleDateFormat("yyyyMMdd", AppUtils.locale);
					Calendar cl = Calendar.getInstance();
					//set the calendar to a certain date.. if we want intervals of days
					cl.setTime(dataHoje);
					cl.add(Calendar.DATE, dayCount);
					String backup_date = sdf.format(cl.getTime());
					AppUtils.setBackupDate(Configuracoes.this, backup_date);
				}
			 	finish();
			}
		});


		TextView editarrotulos =  (TextView)findViewById(R.id.txteditarrotulos);
		editarrotulos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.vibrateDevice(Configuracoes.this);
				Intent cfg = new Intent(Configuracoes.this, EditarRotulos.class);
				startActivity(cfg);
			}
		});

        CheckBox checkBox = (CheckBox)findViewById(R.id.vibrar);

		// The checked state is seeded from the shared flag, where 1 means on.
		if(AppUtils.vibrate == 1){
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}

		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				int setvibrar;
				// Toggles from the shared flag rather than the box's checked state, so the two
				// must agree from onCreate onward. The new value is then written to the vibrar
				// column of the device row with id 1, opening and closing the database on each
				// click.
				if(AppUtils.vibrate == 1){
					AppUtils.vibrate = 0;
					setvibrar = 0;
				} else {
					AppUtils.vibrate = 1;
					setvibrar = 1;
				}

				DatabaseHelper mDBHelper = new DatabaseHelper(Configuracoes.this);
				SQLiteDatabase db = mDBHelper.getWritableDatabase();

				ContentValues contentValues = new ContentValues();
				contentValues.put("vibrar",setvibrar);
				db.update("device",
						contentValues,
						"_id=1",
						null);
				db.close();
				mDBHelper.close();

			}
		});


       final ImageButton btnreg = (ImageButton) findViewById(R.id.btn_tirareg);
          btnreg.setOnClickListener(new View.OnClickListener() {
				@Override
			  	public void onClick(View view) {
		        AppUtils.vibrateDevice(Configuracoes.this);			 	
		     	// Lower bound 1: pressing minus at 1 still saves and shows 1.
		     	if (regCount > 1){
		     			regCount --;
		         }
		         AppUtils.setLinesPerPage(Configuracoes.this, regCount);
		         regCountView.setText(String.valueOf(regCount));
			  	}
		  });
          
        final ImageButton btnreg2 = (ImageButton) findViewById(R.id.btn_somareg);
          btnreg2.setOnClickListener(new View.OnClickListener() {
				@Override
			  	public void onClick(View view) {
        	 	AppUtils.vibrateDevice(Configuracoes.this);
		     	if (regCount < 100){
		     			regCount++;
		         }
		     	AppUtils.setLinesPerPage(Configuracoes.this, regCount);
		     	regCountView.setText(String.valueOf(regCount));
			  	}
		  });

        final ImageButton btndia = (ImageButton) findViewById(R.id.btn_tiradia);
        btndia.setOnClickListener(new View.OnClickListener() {
			@Override
		  	public void onClick(View view) {
        	 AppUtils.vibrateDevice(Configuracoes.this);
		     if (dayCount > 1){
		    	 dayCount--;
		     }
		     AppUtils.setDaysQuantity(Configuracoes.this, dayCount);
		     dayCountView.setText(String.valueOf(dayCount));
			  	}
        });

        final ImageButton btndia2 = (ImageButton) findViewById(R.id.btn_somadia);
        btndia2.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View view) {
        		AppUtils.vibrateDevice(Configuracoes.this); 
        		// The interval is capped at 30 days; the backup date is not updated here but only
        		// when the screen is closed.
        		if (dayCount < 30){
		     			dayCount++;
		        }
        		AppUtils.setDaysQuantity(Configuracoes.this, dayCount);
        		dayCountView.setText(String.valueOf(dayCount));
			  	}
        });

        TextView term_uso = (TextView)findViewById(R.id.txt_politica);
        // The OR keeps the existing paint flags and adds underline, so no other text styling is
        // lost.
        term_uso.setPaintFlags(term_uso.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        term_uso.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.vibrateDevice(Configuracoes.this);			 	
				Intent cfg = new Intent(Configuracoes.this, TermoDeUsoRecusa.class);
		     	startActivity(cfg);
			}
		});      
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
