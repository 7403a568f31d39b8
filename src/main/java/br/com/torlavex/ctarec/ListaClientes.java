/*
 * Shows the client records stored in the local SQLite "clientes" table, either a page at a time or
 * filtered by a search, and lets the user open, edit or delete each one. onStart reads the page
 * size and twelve field captions from the "device" row, resets paging and calls loadClientes.
 * loadClientes rebuilds every row view from a fresh query, and the search box, paging buttons and
 * delete dialog all call it again. Each row's buttons get listeners from the make…Listener
 * factories, which capture the row's _id and pass it on as "idcli". onCreate also wires the
 * navigation buttons and shows a backup reminder once the stored date is reached.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ListaClientes extends Activity {

	/**
	 * Reassigned in loadClientes and the delete handler, and opened and closed around each use;
	 * onStart uses its own local helper instead.
	 */
	DatabaseHelper dbHelper;
	SQLiteDatabase database;
	/**
	 * Captions read from columns lbl1..lbl12 of the device row and shown beside the matching field
	 * of every row; they stay null until onStart has read them.
	 */
	String label1, label2, label3, label4, label5, label6, label7, label8,
			label9, label10, label11, label12;
	SearchView searchView;
	LinearLayout mainLayout;
	/**
	 * Row offset of the current page in the unfiltered list; onStart puts it back to 0.
	 */
	int offset = 0;
	/**
	 * Client count that stops the "more" button from paging past the last page.
	 */
	int totalCount = 0;
	/**
	 * Default page size, replaced by the device row's linhaspg value in onStart.
	 */
	int linesPerPage = 50;

	/**
	 * The id is captured as a final parameter, so every row's button keeps its own client rather
	 * than the last one built.
	 */
	View.OnClickListener makeOpenParcelasListener(final int clienteId) {
		return new View.OnClickListener() {

			public void onClick(View v) {
				AppUtils.vibrateDevice(ListaClientes.this);
				Bundle b = new Bundle();
				b.putInt("idcli", clienteId);
				Intent it = new Intent(ListaClientes.this, ListaParcelas.class);
				it.putExtras(b);
				startActivity(it);
			}
		};
	}

	View.OnClickListener makeDeleteListener(final int clienteId) {
		return new View.OnClickListener() {

			public void onClick(View v) {
				AppUtils.vibrateDevice(ListaClientes.this);
				AlertDialog.Builder dialog;
				// A client with any related parcelas cannot be removed, so this branch only shows
				// a message whose OK button does nothing.
				if (AppUtils.countParcelas(ListaClientes.this, clienteId) > 0) {
					dialog = new AlertDialog.Builder(ListaClientes.this);
					dialog.setTitle(R.string.mensagem);
					dialog.setMessage("Não é possivel deletar este cliente. Motivo: parcelas relacionadas.");
					dialog.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							});
				} else {
					dialog = new AlertDialog.Builder(ListaClientes.this);
					dialog.setTitle(getResources().getString(R.string.mensagem));
					dialog.setMessage("Confirma deletar?");
					dialog.setPositiveButton("Sim",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0,
										int arg1) {
									dbHelper = new DatabaseHelper(
											ListaClientes.this);
									database = dbHelper.getWritableDatabase();
									// Removes the single row with this _id, then reloads the
									// unfiltered list so the row disappears; any search that was
									// showing is dropped, and offset is left as it was.
									database.delete("clientes", "_id="
											+ clienteId, null);
									database.close();
									dbHelper.close();
									loadClientes("");
								}
							});
					dialog.setNegativeButton("Não",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0,
										int arg1) {
									// Cancelling also reloads the unfiltered list, so the current
									// search results are replaced.
									loadClientes("");
								}
							});
				}
				dialog.show();
			}
		};
	}

	/**
	 * Opens the edit screen with the same "idcli" extra that the parcelas screen receives.
	 */
	View.OnClickListener makeEditListener(final int clienteId) {
		return new View.OnClickListener() {

			public void onClick(View v) {
				AppUtils.vibrateDevice(ListaClientes.this);
				Bundle b = new Bundle();
				b.putInt("idcli", clienteId);
				Intent it = new Intent(ListaClientes.this, EditarAssunto.class);
				it.putExtras(b);
				startActivity(it);
			}
		};
	}

	/**
	 * An empty searchText means the full list paged by offset; for example offset 100 and
	 * linesPerPage 50 give "limit 100,50", which skips 100 rows and shows rows 101 to 150.
	 */
	public void loadClientes(String searchText) {

		String sql = "select * from clientes order by lower(clientes.linha1) limit "
				+ offset + "," + linesPerPage;
		String[] args = null;
		if (!"".equals(searchText)) {
			// search text is bound as a parameter, one per column
			String pattern = "%" + searchText + "%";
			// There are twelve copies because the query below has twelve ? placeholders filled in
			// order; the two counts must stay equal or rawQuery fails. For "ana", "%ana%" matches
			// a client when any one column contains that text.
			args = new String[] { pattern, pattern, pattern, pattern, pattern,
					pattern, pattern, pattern, pattern, pattern, pattern,
					pattern };
			sql = "select * from clientes where (clientes.linha1 like ?"
					+ " or clientes.linha2 like ?"
					+ " or clientes.linha3 like ?"
					+ " or clientes.linha4 like ?"
					+ " or clientes.linha5 like ? ";
			sql += "or clientes.linha6 like ?"
					+ " or clientes.linha7 like ?"
					+ " or clientes.linha8 like ?"
					+ " or clientes.linha9 like ?"
					+ " or clientes.linha10 like ?"
					+ " or clientes.linha11 like ?"
					+ " or clientes.linha12 like ?) ";
			// A search always shows its first page of matches, whatever page the full list is on.
			sql += "order by lower(clientes.linha1) limit "
					+ linesPerPage;
		}

		// Container that receives one inflated row per client.
		LinearLayout table = (LinearLayout) this.findViewById(R.id.tabela_itens);
		LayoutInflater inflater = LayoutInflater.from(this);

		// Old rows are cleared so that a reload replaces the list instead of appending to it.
		if (table.getChildCount() > 0) {
			table.removeAllViews();
		}

		dbHelper = new DatabaseHelper(ListaClientes.this);
		database = dbHelper.getWritableDatabase();
		// args stays null for the plain list because that query has no placeholders.
		Cursor c = database.rawQuery(sql, args);
		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				do {
					int id = c.getInt(c.getColumnIndex("_id"));
					// A NULL column becomes an empty string, so the field shows blank.
					String linha1 = c.isNull(c.getColumnIndex("linha1")) ? ""
							: c.getString(c.getColumnIndex("linha1"));
					String linha2 = c.isNull(c.getColumnIndex("linha2")) ? ""
							: c.getString(c.getColumnIndex("linha2"));
					String linha3 = c.isNull(c.getColumnIndex("linha3")) ? ""
							: c.getString(c.getColumnIndex("linha3"));
					String linha4 = c.isNull(c.getColumnIndex("linha4")) ? ""
							: c.getString(c.getColumnIndex("linha4"));
					String linha5 = c.isNull(c.getColumnIndex("linha5")) ? ""
							: c.getString(c.getColumnIndex("linha5"));
					String linha6 = c.isNull(c.getColumnIndex("linha6")) ? ""
							: c.getString(c.getColumnIndex("linha6"));
					String linha7 = c.isNull(c.getColumnIndex("linha7")) ? ""
							: c.getString(c.getColumnIndex("linha7"));
					String linha8 = c.isNull(c.getColumnIndex("linha8")) ? ""
							: c.getString(c.getColumnIndex("linha8"));
					String linha9 = c.isNull(c.getColumnIndex("linha9")) ? ""
							: c.getString(c.getColumnIndex("linha9"));
					String linha10 = c.isNull(c.getColumnIndex("linha10")) ? ""
							: c.getString(c.getColumnIndex("linha10"));
					String linha11 = c.isNull(c.getColumnIndex("linha11")) ? ""
							: c.getString(c.getColumnIndex("linha11"));
					String linha12 = c.isNull(c.getColumnIndex("linha12")) ? ""
							: c.getString(c.getColumnIndex("linha12"));

					// Inflated against the table so it takes the table's layout params, but
					// attachToRoot is false because the row is added by hand once it is filled.
					LinearLayout row = (LinearLayout) inflater.inflate(
							R.layout.linha_lista_clientes, table,
							false);

					TextView t1 = (TextView) row.findViewById(R.id.linha1);
					TextView t1r = (TextView) row.findViewById(R.id.rt_linha1);
					t1r.setText(this.label1);
					t1.setText(linha1);

					TextView t2 = (TextView) row.findViewById(R.id.linha2);
					TextView t2r = (TextView) row.findViewById(R.id.rt_linha2);
					t2r.setText(this.label2);
					t2.setText(linha2);

					TextView t3 = (TextView) row.findViewById(R.id.linha3);
					TextView t3r = (TextView) row.findViewById(R.id.rt_linha3);
					t3r.setText(this.label3);
					t3.setText(linha3);

					TextView t4 = (TextView) row.findViewById(R.id.linha4);
					TextView t4r = (TextView) row.findViewById(R.id.rt_linha4);
					t4r.setText(this.label4);
					t4.setText(linha4);

					TextView t5 = (TextView) row.findViewById(R.id.linha5);
					TextView t5r = (TextView) row.findViewById(R.id.rt_linha5);
					t5r.setText(this.label5);
					t5.setText(linha5);

					TextView t6 = (TextView) row.findViewById(R.id.linha6);
					TextView t6r = (TextView) row.findViewById(R.id.rt_linha6);
					t6r.setText(this.label6);
					t6.setText(linha6);

					TextView t7 = (TextView) row.findViewById(R.id.linha7);
					TextView t7r = (TextView) row.findViewById(R.id.rt_linha7);
					t7r.setText(this.label7);
					t7.setText(linha7);

					TextView t8 = (TextView) row.findViewById(R.id.linha8);
					TextView t8r = (TextView) row.findViewById(R.id.rt_linha8);
					t8r.setText(this.label8);
					t8.setText(linha8);

					TextView t9 = (TextView) row.findViewById(R.id.linha9);
					TextView t9r = (TextView) row.findViewById(R.id.rt_linha9);
					t9r.setText(this.label9);
					t9.setText(linha9);

					TextView t10 = (TextView) row.findViewById(R.id.linha10);
					TextView t10r = (TextView) row.findViewById(R.id.rt_linha10);
					t10r.setText(this.label10);
					t10.setText(linha10);

					TextView t11 = (TextView) row.findViewById(R.id.linha11);
					TextView t11r = (TextView) row.findViewById(R.id.rt_linha11);
					t11r.setText(this.label11);
					t11.setText(linha11);

					TextView t12 = (TextView) row.findViewById(R.id.linha12);
					TextView t12r = (TextView) row.findViewById(R.id.rt_linha12);
					t12r.setText(this.label12);
					t12.setText(linha12);

					// The thirteenth line shows the parcelas status: "OK" by default, replaced
					// further down by the overdue total when there is one.
					TextView t13 = (TextView) row.findViewById(R.id.linha13);
					TextView t13r = (TextView) row.findViewById(R.id.rt_linha13);
					t13r.setText("Parcelas");
					t13.setText("OK");

					// Called once for every displayed client. For amount 150.0, the string "150.0"
					// goes to formatMoney and the result is wrapped as "R$ … -".
					double amount = AppUtils.sumOverdue(this, id);
					String money = "R$ " + AppUtils.formatMoney(String.valueOf(amount)) + " -";

					// Only a positive overdue sum replaces "OK", and it is shown in pink.
					if (amount > 0) {
						t13.setTextColor(Color.parseColor("#D81B60"));
						t13.setText(money);
					}

					((Button) row.findViewById(R.id.deletar))
							.setOnClickListener(makeDeleteListener(id));
					((Button) row.findViewById(R.id.editar))
							.setOnClickListener(makeEditListener(id));
					((Button) row.findViewById(R.id.linha_botao_conteudo))
							.setOnClickListener(makeOpenParcelasListener(id));

					table.addView(row);

				} while (c.moveToNext());
			}
		}

		// Everything is closed once the rows are built; the listeners keep only the int id, not
		// the cursor.
		c.close();
		database.close();
		dbHelper.close();
	}

	/**
	 * Back asks for confirmation instead of finishing at once; "Não" only dismisses the dialog.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(ListaClientes.this);
		dialog.setTitle("Deseja sair do app?");
		dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
		dialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_clientes);

		mainLayout = (LinearLayout) findViewById(R.id.ln);
		// onStart applies the same color again, so a color changed elsewhere shows when the user
		// returns.
		mainLayout.setBackgroundColor(Color.parseColor(AppUtils.color));

		totalCount = AppUtils.countClientes(this);

		searchView = (SearchView) findViewById(R.id.searchView1);
		searchView.setQueryHint(this.getString(R.string.localizar));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			public boolean onQueryTextChange(String newText) {
				// Clearing the text restores the full list; typing alone never searches, because
				// only a submit calls loadClientes with the query.
				if (newText.equals("")) {
					loadClientes("");
				}
				return false;
			}

			public boolean onQueryTextSubmit(String query) {
				if (!query.equals("")) {
					loadClientes(query);
				}
				return false;
			}
		});

		// Closing the search view restores the unfiltered list.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			public boolean onClose() {
				loadClientes("");
				return false;
			}
		});

		((Button) findViewById(R.id.Button1))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						AppUtils.vibrateDevice(ListaClientes.this);
						Intent it = new Intent(ListaClientes.this, NovoCliente.class);
						startActivity(it);
					}
				});

		((Button) findViewById(R.id.btn_menu))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						AppUtils.vibrateDevice(ListaClientes.this);
						Intent it = new Intent(ListaClientes.this, Menu.class);
						startActivity(it);
					}
				});

		((Button) findViewById(R.id.btn_fechar))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						AppUtils.vibrateDevice(ListaClientes.this);
						AlertDialog.Builder dialog = new AlertDialog.Builder(ListaClientes.this);
						dialog.setTitle("Deseja sair do app?");
						dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface arg0, int arg1) {
								finish();
							}
						});
						dialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
						dialog.show();
					}
				});

		((Button) findViewById(R.id.btn_mais))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						AppUtils.vibrateDevice(ListaClientes.this);
						// Moves forward only while the next page would still start before
						// totalCount. With 120 clients and 50 per page, offset goes 0, 50, 100 and
						// then stays at 100 because 150 < 120 is false.
						if ((offset + linesPerPage) < totalCount) {
							offset = offset + linesPerPage;
						}
						// The list is reloaded even when offset did not change, and always
						// unfiltered, which ends any search.
						loadClientes("");
					}
				});

		((Button) findViewById(R.id.btn_menos))
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						AppUtils.vibrateDevice(ListaClientes.this);
						// Moves back one page only when a full page lies before the current one,
						// so offset never goes negative.
						if (offset >= linesPerPage) {
							offset = offset - linesPerPage;
						}
						loadClientes("");
					}
				});

		// remind to back up once the stored reminder date has been reached
		Date d = new Date();
		// yyyyMMdd gives a number that grows with the date, so the two dates can be compared as
		// plain ints.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", AppUtils.locale);
		String today = sdf.format(d);

		String backupDate = AppUtils.getBackupDate(this);
		int iToday = Integer.parseInt(today);
		// Integer.parseInt throws if the stored backup date is not all digits, so getBackupDate
		// must return the same eight-digit form.
		int iBackup = Integer.parseInt(backupDate);

		// The reminder appears on or after the stored day. "Não" leaves the stored date unchanged,
		// so the prompt comes back the next time onCreate runs.
		if (iToday >= iBackup) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Lembrete");
			dialog.setMessage("Efetuar o backup agora?");
			dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					Intent i = new Intent(ListaClientes.this, Exportar.class);
					startActivity(i);
				}
			});
			dialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface arg0, int arg1) {
					Toast.makeText(ListaClientes.this.getApplicationContext(),
							"O lembrete continua ativo!", Toast.LENGTH_SHORT).show();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Runs after onCreate and again each time the screen returns to view, so the settings are read
	 * again and the list restarts at the first page.
	 */
	@Override
	protected void onStart() {
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.ln);
		mainLayout.setBackgroundColor(Color.parseColor(AppUtils.color));
		totalCount = AppUtils.countClientes(this);
		offset = 0;

		SQLiteOpenHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// Reads the single settings row with _id 1; when it is missing, the page size and captions
		// keep their earlier values.
		Cursor c = database.rawQuery("select * from device where _id=1", null);
		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				// linhaspg is stored as text and must parse as an integer, or onStart throws.
				linesPerPage = Integer.parseInt(c.getString(c.getColumnIndex("linhaspg")));
				this.label1 = c.getString(c.getColumnIndex("lbl1"));
				this.label2 = c.getString(c.getColumnIndex("lbl2"));
				this.label3 = c.getString(c.getColumnIndex("lbl3"));
				this.label4 = c.getString(c.getColumnIndex("lbl4"));
				this.label5 = c.getString(c.getColumnIndex("lbl5"));
				this.label6 = c.getString(c.getColumnIndex("lbl6"));
				this.label7 = c.getString(c.getColumnIndex("lbl7"));
				this.label8 = c.getString(c.getColumnIndex("lbl8"));
				this.label9 = c.getString(c.getColumnIndex("lbl9"));
				this.label10 = c.getString(c.getColumnIndex("lbl10"));
				this.label11 = c.getString(c.getColumnIndex("lbl11"));
				this.label12 = c.getString(c.getColumnIndex("lbl12"));
			}
		}
		c.close();
		database.close();
		dbHelper.close();
		// Loads the list only after the captions and page size are set, so the rows show the
		// current values.
		loadClientes("");
		super.onStart();
	}
}
