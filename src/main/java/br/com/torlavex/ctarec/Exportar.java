/*
 * Produces and shares a backup of the app's database as a zip in the app's files directory.
 * Pressing Generate removes old CSVs and any old zip, moves the next required-backup date forward
 * by AppUtils.getDaysQuantity days while keeping the previous date, shows a blocking progress
 * dialog and starts run on a new thread. run writes the device row, the clientes table and the
 * parcelas table into three CSV files, packs them into BkpCtaReceber.zip and deletes the CSVs; on
 * any exception it deletes the zip and restores the previous date. The Send button offers the zip
 * to a chooser through a FileProvider URI, and only when a network is available and the zip
 * exists. refreshZipDate shows the zip's name and modification time, or a "not generated" message,
 * and runs on create, on start and after each export.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The activity is its own Runnable, so each Generate click runs run on a fresh Thread while the
 * fields below are shared between that thread and the UI thread.
 */
public class Exportar extends Activity implements Runnable {

	LinearLayout rootLayout;

    Button generateButton;
    Button zipButton;
    TextView zipDateView;
    /**
     * Due date that was in force before the latest Generate click, kept so run can put it back if
     * the export fails.
     */
    String previousBackupDate;
    /**
     * Set once in onCreate, so the mail subject carries the time the screen was opened, not the
     * time the zip was written.
     */
    Date exportDate;

    /**
     * Removes the three intermediate CSVs if present; it runs before each export because run opens
     * them in append mode, and leftover files would otherwise gain duplicate rows.
     */
    public void deleteCsvFiles() {
        File file = new File(getFilesDir(), "rotulos.csv");
        if(file.exists()) {
            file.delete();
        }
        file = new File(getFilesDir(), "clientes.csv");
        if(file.exists()) {
            file.delete();
        }
        file = new File(getFilesDir(), "parcelas.csv");
        if(file.exists()) {
            file.delete();
        }
    }

    public String getZipFileName() {
        // Pattern day-month-year, then hour:minute; for example day 5, month 3 at 14:07 becomes
        // BkpCtaReceber_05-03-<year>_14:07.zip.
        SimpleDateFormat fileDateFormat = new SimpleDateFormat("dd-MM-yyyy_HH:mm", Locale.US);
        return "BkpCtaReceber_" + fileDateFormat.format(exportDate) + ".zip";
    }

    public void refreshZipDate() {
        // Preparando os dados da data da exportação na tela.
        zipDateView = findViewById(R.id.datafilezip);
        // Reads the zip's existence and modification time from disk, so the display always
        // reflects the file actually there.
        File file = new File(getFilesDir(), "BkpCtaReceber.zip");
        if(file.exists()) {
            Date zipDate = new Date(file.lastModified());
            DateFormat zipDateFormatPT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            DateFormat zipDateFormatIN = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String showZipDate;
            // Language "pt" shows day/month/year; any other value shows year-month-day, both with
            // seconds.
            if (AppUtils.language.equals("pt")) {
                showZipDate = zipDateFormatPT.format(zipDate);
            } else {
                showZipDate = zipDateFormatIN.format(zipDate);
            }
            // Shown text is a leading space, the file name, a "\n\r" break, then the formatted
            // time.
            showZipDate = " " + file.getName() + "\n\r" + showZipDate;
            zipDateView.setText(showZipDate);
        } else {
            // With no zip present, the "file not generated" resource string is shown instead.
            zipDateView.setText(getResources().getString(R.string.arquivonaogerado));
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves without waiting for an export; the background thread is not stopped here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exportar);

        rootLayout = findViewById(R.id.ln);
        // Color.parseColor throws if AppUtils.color is not a recognised colour string.
        rootLayout.setBackgroundColor(Color.parseColor(AppUtils.color));

        /*Deletando o arquivo zip existente*/
        File file = new File(getFilesDir(), "BkpCtaReceber.zip");
        // Because of this deletion, every visit starts with no zip, and the refresh that follows
        // shows the "not generated" text until Generate succeeds.
        if(file.exists()) {
            file.delete();
        }

        // Preparando os dados da data da exportação na tela.
        refreshZipDate();

        exportDate = new Date();

        // Configuração do botão 'Sair'
        Button btnFechar = findViewById(R.id.btn_fechar);
        // Close gives haptic feedback and finishes; it does not affect a running export.
        btnFechar.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Exportar.this);
                finish();
            }
        });

        // Configuração do botão 'Gerar Bkp'
        generateButton = findViewById(R.id.btn_gerar);
        // All steps before the thread starts run on the UI thread, so the due date is already
        // moved forward when the export begins.
        generateButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Exportar.this);

                // Deletando os arquivos antes de seguir em frente
                deleteCsvFiles();

                // Definindo uma data para o próximo backup obrigatório
                Date dataAtual = new Date();
                SimpleDateFormat formatoData = new SimpleDateFormat("yyyyMMdd", Locale.US);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dataAtual);
                // Calendar.add rolls over month and year ends; if getDaysQuantity returns 7, the
                // stored string is today plus seven days in yyyyMMdd form.
                calendar.add(Calendar.DAY_OF_MONTH, AppUtils.getDaysQuantity(Exportar.this));
                String dataNovoBkp = formatoData.format(calendar.getTime());
                // Stored when the button is pressed, before the export thread runs. A failed
                // export puts the previous due date back.
                previousBackupDate = AppUtils.getBackupDate(Exportar.this);
                AppUtils.setBackupDate(Exportar.this, dataNovoBkp);

                // Deletando o arquivo zip existente ao apertar o botão gerar Bkp
                File file = new File(getFilesDir(), "BkpCtaReceber.zip");
                // Removing the zip before the thread starts means Send finds no file while the new
                // export is still running.
                if(file.exists()) {
                    file.delete();
                }

                // Iniciando a thread de exportação
                progressDialog = ProgressDialog.show(Exportar.this, getString(R.string.executando), getString(R.string.aguarde), false, false);
                Thread thread = new Thread(Exportar.this);
                thread.start();
            }
        });

        // Configuração do botão 'Enviar Bkp' que executa a funcionalidade de envio de e-mail
        zipButton = findViewById(R.id.btn_zip);
        zipButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Exportar.this);

                File exportedFile = new File(getFilesDir(), "BkpCtaReceber.zip");
                // The URI is built before the existence check; the authority string has to match
                // the FileProvider declared for this app or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(Exportar.this, "br.com.torlavex.ctarec.fileprovider", exportedFile);

                // Verificando se há conexão com internet, se não houver conexão ele não deve seguir.
                if(AppUtils.isNetworkAvailable(Exportar.this)) {
					
					// An empty recipient entry leaves the address for the user to fill in the
					// chosen app.
					String[] destination = {""};
					if(exportedFile.exists()) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_EMAIL, destination);
						intent.putExtra(Intent.EXTRA_TEXT, "");
						// The subject comes from getZipFileName and so uses exportDate, while the
						// attached file itself is always named BkpCtaReceber.zip.
						intent.putExtra(Intent.EXTRA_SUBJECT, getZipFileName());
						intent.setType("application/zip");
						intent.putExtra(Intent.EXTRA_STREAM, uri);

						try {
							String sendTitle = Exportar.this.getResources().getString(R.string.selecioneapp);
							// A chooser is shown so the user picks any app that accepts
							// application/zip; startActivity throws ActivityNotFoundException when
							// none exists.
							Intent sendIntent = Intent.createChooser(intent, sendTitle);
							Exportar.this.startActivity(sendIntent);
						}
						catch (ActivityNotFoundException e) {
							String toastMessage = Exportar.this.getResources().getString(R.string.semappdisponivel);
							Toast toastDone = Toast.makeText(Exportar.this, toastMessage, Toast.LENGTH_SHORT);
							toastDone.show();
						}
					} else {
						String toastMessage = Exportar.this.getString(R.string.arquivonaogerado);
						Toast toastDone = Toast.makeText(Exportar.this, toastMessage, Toast.LENGTH_SHORT);
						toastDone.show();
					}
					
                } else {
                    // Informando que a conexão com a internet não está disponível.
                    AlertDialog.Builder alert = new AlertDialog.Builder(Exportar.this);

                    alert.setTitle(getResources().getString(R.string.mensagem));
                    alert.setMessage(getResources().getString(R.string.wifi));

                    String positiveText = "Ok";
                    // The Ok handler is empty; pressing it just dismisses the dialog.
                    alert.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                }
            }
        });
    }

    @Override
    protected void onStart() {

        // Preparando os dados da data da exportação na tela.
        refreshZipDate();

        super.onStart();
    }

    // Exportando o banco
    private ProgressDialog progressDialog;

    @Override
    public void run() {
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // rotulos.csv receives one line per matching row: 17 quoted fields, namely linhaspg,
            // cores, lbl1 to lbl12 and extrato1 to extrato3, separated by commas. Only the labels
            // and extrato values pass through AppUtils.encodeField.
            Cursor cursorRotulos = db.rawQuery("select * from device where _id=1", null);
            // When the query returns no row, no rotulos.csv is created and the zip step below
            // leaves out that entry.
            if(cursorRotulos.getCount() > 0) {
                File file = new File(getFilesDir(), "rotulos.csv");
                // Append mode (true) depends on deleteCsvFiles having run first.
                FileWriter fw = new FileWriter(file, true);
                PrintWriter pw = new PrintWriter(fw);

                if(cursorRotulos.moveToFirst()) {

                    do {
                        pw.write("\"" + cursorRotulos.getString(cursorRotulos.getColumnIndex("linhaspg")) + "\",");
                        pw.write("\"" + cursorRotulos.getString(cursorRotulos.getColumnIndex("cores")) + "\",");

                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("lbl1"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("lbl2"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("lbl3"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("lbl4"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("lbl5"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("lbl6"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("lbl7"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("lbl8"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("lbl9"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("lbl10"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("lbl11"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("lbl12"))) + "\",");

                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("extrato1"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("extrato2"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorRotulos.getString(cursorRotulos.getColumnIndex("extrato3"))) + "\"");

                        pw.write("\n");
                    } while(cursorRotulos.moveToNext());
                }

                pw.close();
                fw.close();
            }
            cursorRotulos.close();

            // clientes.csv gets one line per client in _id order, with 13 quoted fields: _id, then
            // linha1 to linha12, each passed through encodeField.
            Cursor cursorClientes = db.rawQuery("select * from clientes order by _id", null);
            if(cursorClientes.getCount() > 0) {
                File file = new File(getFilesDir(), "clientes.csv");
                FileWriter fw = new FileWriter(file, true);
                PrintWriter pw = new PrintWriter(fw);

                if(cursorClientes.moveToFirst()) {

                    do {
                        pw.write("\"" + cursorClientes.getString(cursorClientes.getColumnIndex("_id")) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorClientes.getString(cursorClientes.getColumnIndex("linha1"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorClientes.getString(cursorClientes.getColumnIndex("linha2"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorClientes.getString(cursorClientes.getColumnIndex("linha3"))) + "\",");
						pw.write("\"" + AppUtils.encodeField(cursorClientes.getString(cursorClientes.getColumnIndex("linha4"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorClientes.getString(cursorClientes.getColumnIndex("linha5"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorClientes.getString(cursorClientes.getColumnIndex("linha6"))) + "\",");
                        
						pw.write("\"" + AppUtils.encodeField(cursorClientes.getString(cursorClientes.getColumnIndex("linha7"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorClientes.getString(cursorClientes.getColumnIndex("linha8"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorClientes.getString(cursorClientes.getColumnIndex("linha9"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorClientes.getString(cursorClientes.getColumnIndex("linha10"))) + "\",");
						
						pw.write("\"" + AppUtils.encodeField(cursorClientes.getString(cursorClientes.getColumnIndex("linha11"))) + "\",");
                        pw.write("\"" + AppUtils.encodeField(cursorClientes.getString(cursorClientes.getColumnIndex("linha12"))) + "\"");
                        pw.write("\n");
                    } while(cursorClientes.moveToNext());
                }

                pw.close();
                fw.close();
            }
            cursorClientes.close();

            // parcelas.csv gets one line per row in _id order, with 8 quoted fields; only
            // referencia and obs are encoded, and _id, idcli, parcela, vencto, valor and pago are
            // written as read.
            Cursor cursorParcelas = db.rawQuery("select * from parcelas order by _id", null);
            if(cursorParcelas.getCount() > 0) {
                File file = new File(getFilesDir(), "parcelas.csv");
                FileWriter fw = new FileWriter(file, true);
                PrintWriter pw = new PrintWriter(fw);

                if(cursorParcelas.moveToFirst()) {

                    do {
                        pw.write("\"" + cursorParcelas.getString(cursorParcelas.getColumnIndex("_id")) + "\"" + ",");
                        pw.write("\"" + cursorParcelas.getString(cursorParcelas.getColumnIndex("idcli")) + "\"" + ",");
                        pw.write("\"" + cursorParcelas.getString(cursorParcelas.getColumnIndex("parcela")) + "\"" + ",");
                        pw.write("\"" + cursorParcelas.getString(cursorParcelas.getColumnIndex("vencto")) + "\"" + ",");
                        pw.write("\"" + cursorParcelas.getString(cursorParcelas.getColumnIndex("valor")) + "\"" + ",");
                        pw.write("\"" + AppUtils.encodeField(cursorParcelas.getString(cursorParcelas.getColumnIndex("referencia"))) + "\"" + ",");
                        pw.write("\"" + cursorParcelas.getString(cursorParcelas.getColumnIndex("pago")) + "\"" + ",");
                        pw.write("\"" + AppUtils.encodeField(cursorParcelas.getString(cursorParcelas.getColumnIndex("obs"))) + "\"");
                        pw.write("\n");
                    } while(cursorParcelas.moveToNext());
                }

                pw.close();
                fw.close();
            }
            cursorParcelas.close();
            db.close();
            // The database is closed before zipping, since the rest of the method works only with
            // files.
            dbHelper.close();

            // FileOutputStream truncates any existing zip, and entries are added in the order
            // clientes, parcelas, rotulos, each only if its CSV was written.
            File zipfile = new File(getFilesDir(), "BkpCtaReceber.zip");
            FileOutputStream fos = new FileOutputStream(zipfile);/*An output stream of bytes to a file. To write chars, use FileWriter.*/
            ZipOutputStream zos = new ZipOutputStream(fos);/*A DeflaterOutputStream that writes the compressed output to a zip file*/
                        
            File zippingClientes = new File(getFilesDir(), "clientes.csv");
            if(zippingClientes.exists()){
                byte[] buffer = new byte[1024];
                ZipEntry entry = new ZipEntry("clientes.csv");
                /*Represents a single entry within a ZIP archive.*/
                zos.putNextEntry(entry);/*Writes a new ZIP entry with the specified ZipEntry.*/
                FileInputStream fis = new FileInputStream(zippingClientes.getAbsolutePath());
                /*InputStream of bytes from a file. To read chars, use FileReader.*/
                int len;
                // read returns -1 at end of file, so the loop copies the CSV in chunks of up to
                // 1024 bytes until it is used up.
                while((len = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);/*Writes out a range of bytes from the specified byte array to the ZIP file entry.*/
                }
                fis.close();
                zos.closeEntry();/*Closes the current ZIP entry and positions the stream for writing the next entry.*/
            }

            File zippingParcelas = new File(getFilesDir(), "parcelas.csv");
            if(zippingParcelas.exists()){
                byte[] buffer = new byte[1024];
                ZipEntry entry = new ZipEntry("parcelas.csv");
                zos.putNextEntry(entry);
                FileInputStream fis = new FileInputStream(zippingParcelas.getAbsolutePath());
                int len;
                while((len = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                fis.close();
                zos.closeEntry();
            }

            File zippingRotulos = new File(getFilesDir(), "rotulos.csv");
            if(zippingRotulos.exists()){
                byte[] buffer = new byte[1024];
                ZipEntry entry = new ZipEntry("rotulos.csv");
                zos.putNextEntry(entry);
                FileInputStream fis = new FileInputStream(zippingRotulos.getAbsolutePath());
                int len;
                while((len = fis.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                fis.close();
                zos.closeEntry();
            }

            // Closing the stream writes the zip's central directory and closes the file stream
            // underneath; a zip left unclosed here would not be readable.
            zos.close();/*Closes the ZIP output stream*/

            // The CSVs are removed only on success; after a failure they stay until the next
            // Generate click deletes them.
            deleteCsvFiles();

        } catch (Exception e) {
            // A failed export leaves no zip, keeps the previous due date and tells the user; the
            // finally block closes the dialog and refreshes the screen.
            new File(getFilesDir(), "BkpCtaReceber.zip").delete();
            // This puts back the date captured on the UI thread just before this thread started,
            // undoing the move made by the Generate click.
            AppUtils.setBackupDate(this, previousBackupDate);
            // Toasts must be shown from the UI thread, hence the post from this worker thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(Exportar.this, "Erro ao gerar o backup!", Toast.LENGTH_LONG).show();
                }
            });
        } finally {
            // Runs after both success and failure, so the dialog never stays stuck on screen.
            progressDialog.dismiss();
            Runnable updateTask = new Runnable () {
                public void run () {
                    refreshZipDate();
                }
            };
            // refreshZipDate touches views, so it is posted to the UI thread instead of being
            // called directly from here.
            runOnUiThread(updateTask);
        }
    }
}
