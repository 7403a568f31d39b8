/*
 * Lets the user pick a zip backup and, on a worker thread, replaces the client and installment
 * tables and the settings row with the contents of CSV files unpacked from it. The attach button
 * opens a document picker, and onActivityResult stores the chosen Uri in fileUri and sets
 * attached. The import button deletes old CSV files, asks for confirmation, shows a progress
 * dialog and starts a thread on this instance. run() then calls copyBackupFile, unzipBackup,
 * clearTables, importClientes, importParcelas and importRotulos in that order. Each step catches
 * its own exceptions, and only the copy and unzip steps report whether they succeeded.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implements Runnable so that the confirm dialog can start a thread on this same instance; run()
 * reads fileUri, which was set earlier on the UI thread.
 */
public class Importar extends Activity implements Runnable {
    LinearLayout layout;
    /**
     * Every table method reassigns dbHelper and database, opening a fresh helper and closing it
     * before it returns.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase database;

    /**
     * Set by onActivityResult from the picker result and read by copyBackupFile; it stays null
     * until a file is picked.
     */
    Uri fileUri;
    private ProgressDialog progressDialog;

    /**
     * Cleared each time the attach button is pressed and set again only when a picked file yields
     * a non-empty name; the import button will not start while it is false.
     */
    boolean attached = false;

    /**
     * Asks the content resolver for the picked document's display name and reads it from the first
     * row of the cursor. A missing column keeps the default name. Any exception, such as a null or
     * empty cursor, is swallowed, so the default is returned then as well.
     */
    private String getFileName(ContentResolver resolver, Uri uri) {
        String filename = "semnome.zip";

        try (Cursor meta = resolver.query(uri, null, null, null, null)) {
            if (meta.getColumnIndex(OpenableColumns.DISPLAY_NAME) != -1) {
                int inx = meta.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                meta.moveToFirst();
                filename = meta.getString(inx);
            }
        } catch (Exception e) {
        }

        return filename;
    }

    /**
     * Reads clientes.csv one client per line, with each field wrapped in double quotes. Splitting
     * on quote-comma-quote leaves quotes only on the outer ends: for a line starting "7","Ana",
     * piece 0 is "7 with its quote and piece 1 is Ana. Any exception ends the method quietly, and
     * rows already inserted stay.
     */
    public void importClientes() {
        try {
            File csvFile = new File(this.getFilesDir(), "clientes.csv");
            // When the file is missing there is nothing to import, and the table stays as
            // clearTables left it.
            if (csvFile.exists()) {
                dbHelper = new DatabaseHelper(this);
                database = dbHelper.getWritableDatabase();

                FileReader file = new FileReader(csvFile);
                BufferedReader buffer = new BufferedReader(file);
                while (true) {
                    String line = buffer.readLine();
                    if (line == null) {
                        break;
                    }
                    // If a raw line contains quote-comma-quote inside a field, it splits into more
                    // than 13 pieces and fails the count check below.
                    String[] colunas = line.split("\",\"");
                    // A row whose id is not a number is skipped the same way.
                    if (colunas.length == 13 && colunas[0].matches("\"\\d+")) {

                        // strip the leading quote of the first column
                        String s = colunas[0].substring(1, colunas[0].length());
                        // The pattern lets only digits through, so this parse can fail only for an
                        // id too large for an int, and the outer catch then ends the whole file.
                        int id = Integer.parseInt(s);

                        ContentValues mValue = new ContentValues();
                        mValue.put("_id", id);
                        mValue.put("linha1", AppUtils.decodeField(colunas[1]));
                        mValue.put("linha2", AppUtils.decodeField(colunas[2]));
                        mValue.put("linha3", AppUtils.decodeField(colunas[3]));
                        mValue.put("linha4", AppUtils.decodeField(colunas[4]));
                        mValue.put("linha5", AppUtils.decodeField(colunas[5]));
                        mValue.put("linha6", AppUtils.decodeField(colunas[6]));
                        mValue.put("linha7", AppUtils.decodeField(colunas[7]));
                        mValue.put("linha8", AppUtils.decodeField(colunas[8]));
                        mValue.put("linha9", AppUtils.decodeField(colunas[9]));
                        mValue.put("linha10", AppUtils.decodeField(colunas[10]));
                        mValue.put("linha11", AppUtils.decodeField(colunas[11]));
                        // split drops trailing empty strings, so when there are 13 pieces the last
                        // one is non-empty, and cutting off its final character, the closing
                        // quote, cannot throw.
                        String linha12 = colunas[12].substring(0, colunas[12].length() - 1);
                        mValue.put("linha12", AppUtils.decodeField(linha12));

                        // insert signals a failed row, such as one repeating an _id read earlier,
                        // by returning -1 rather than throwing, so that row is dropped and reading
                        // goes on.
                        database.insert("clientes", null, mValue);
                    }
                }
                buffer.close();
                file.close();

                database.close();
                dbHelper.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same quoted-line format as importClientes, with eight fields per installment. Here
     * the _id is stored as the text left after removing its opening quote. parcela, vencto, valor
     * and pago are stored exactly as read; only referencia and obs go through decodeField.
     */
    public void importParcelas() {
        try {
            File csvFile = new File(this.getFilesDir(), "parcelas.csv");
            if (csvFile.exists()) {
                dbHelper = new DatabaseHelper(this);
                database = dbHelper.getWritableDatabase();

                FileReader file = new FileReader(csvFile);
                BufferedReader buffer = new BufferedReader(file);
                while (true) {
                    String line = buffer.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] colunas = line.split("\",\"");
                    // The digit test is applied to the second field; the first field is not
                    // checked.
                    if (colunas.length == 8 && colunas[1].matches("\\d+")) {
                        ContentValues mValue = new ContentValues();
                        String s = colunas[0].substring(1, colunas[0].length());
                        mValue.put("_id", s);
                        // idcli is a plain integer; a row with any other idcli was skipped above.
                        mValue.put("idcli", Integer.parseInt(colunas[1]));
                        mValue.put("parcela", colunas[2]);
                        mValue.put("vencto", colunas[3]);
                        mValue.put("valor", colunas[4]);
                        mValue.put("referencia", AppUtils.decodeField(colunas[5]));
                        mValue.put("pago", colunas[6]);
                        // As in importClientes, split never leaves an empty last piece, so cutting
                        // off the closing quote cannot throw.
                        String obs = colunas[7].substring(0, colunas[7].length() - 1);
                        mValue.put("obs", AppUtils.decodeField(obs));
                        database.insert("parcelas", null, mValue);
                    }
                }
                buffer.close();
                file.close();

                database.close();
                dbHelper.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads 17-field lines from rotulos.csv and writes each one over the existing device row with
     * _id 1 instead of inserting. Only the field count is checked. With several valid lines, each
     * update overwrites the previous one, so the last line wins. If device row 1 does not exist,
     * update changes nothing.
     */
    public void importRotulos() {
        try {
            File csvFile = new File(this.getFilesDir(), "rotulos.csv");
            if (csvFile.exists()) {
                dbHelper = new DatabaseHelper(this);
                database = dbHelper.getWritableDatabase();

                FileReader file = new FileReader(csvFile);
                BufferedReader buffer = new BufferedReader(file);
                while (true) {
                    String line = buffer.readLine();
                    if (line == null) {
                        break;
                    }
                    String[] colunas = line.split("\",\"");
                    if (colunas.length == 17) {
                        ContentValues mValue = new ContentValues();
                        String s = colunas[0].substring(1, colunas[0].length());
                        // linhaspg and cores are stored as read, without decodeField.
                        mValue.put("linhaspg", s);
                        mValue.put("cores", colunas[1]);
                        mValue.put("lbl1", AppUtils.decodeField(colunas[2]));
                        mValue.put("lbl2", AppUtils.decodeField(colunas[3]));
                        mValue.put("lbl3", AppUtils.decodeField(colunas[4]));
                        mValue.put("lbl4", AppUtils.decodeField(colunas[5]));
                        mValue.put("lbl5", AppUtils.decodeField(colunas[6]));
                        mValue.put("lbl6", AppUtils.decodeField(colunas[7]));
                        mValue.put("lbl7", AppUtils.decodeField(colunas[8]));
                        mValue.put("lbl8", AppUtils.decodeField(colunas[9]));
                        mValue.put("lbl9", AppUtils.decodeField(colunas[10]));
                        mValue.put("lbl10", AppUtils.decodeField(colunas[11]));
                        mValue.put("lbl11", AppUtils.decodeField(colunas[12]));
                        mValue.put("lbl12", AppUtils.decodeField(colunas[13]));
                        mValue.put("extrato1", AppUtils.decodeField(colunas[14]));
                        mValue.put("extrato2", AppUtils.decodeField(colunas[15]));
                        String extrato3 = colunas[16].substring(0, colunas[16].length() - 1);
                        mValue.put("extrato3", AppUtils.decodeField(extrato3));

                        database.update("device", mValue, "_id=1", null);
                    }
                }
                buffer.close();
                file.close();

                database.close();
                dbHelper.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Streams the picked document into bkpdest.zip in the files directory, 4096 bytes at a time,
     * replacing any earlier copy. It returns true only after the whole stream has been read; if
     * the stream cannot be opened or any read or write throws, it returns false.
     */
    public boolean copyBackupFile() {
        boolean success = false;
        // Both streams are closed on every path, a failed copy included.
        try (InputStream in = getContentResolver().openInputStream(fileUri);
             FileOutputStream out = new FileOutputStream(new File(this.getFilesDir(), "bkpdest.zip"))) {
            byte buf[] = new byte[4096];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Removes CSV files left by an earlier run, because each import method acts on whatever file
     * of its name exists.
     */
    public void deleteCsvFiles() {
        File csvFile = new File(this.getFilesDir(), "rotulos.csv");
        if (csvFile.exists()) csvFile.delete();

        csvFile = new File(this.getFilesDir(), "clientes.csv");
        if (csvFile.exists()) csvFile.delete();

        csvFile = new File(this.getFilesDir(), "parcelas.csv");
        if (csvFile.exists()) csvFile.delete();
    }

    /**
     * Extracts each entry of bkpdest.zip into the files directory under the entry's own name,
     * overwriting files of the same name, and then deletes the archive. The flag starts true, so a
     * missing archive reports success. Any exception, including the path check below, an entry
     * whose parent folder does not exist, or a damaged archive, sets it to false and leaves the
     * archive in place.
     */
    public boolean unzipBackup() {
        boolean success = true;
        try {
            File srcFile = new File(this.getFilesDir(), "bkpdest.zip");
            if (srcFile.exists()) {
                byte[] buffer = new byte[4096];

                ZipInputStream zis = new ZipInputStream(new FileInputStream(srcFile));
                ZipEntry zipEntry;

                while ((zipEntry = zis.getNextEntry()) != null) {
                    File destinationDir = this.getFilesDir();

                    String zipEntryName = zipEntry.getName();
                    File newFile = new File(this.getFilesDir(), zipEntryName);

                    // The canonical path collapses .. segments, so an entry named ../x resolves
                    // outside the files directory and fails the check below.
                    String canonicalPath = newFile.getCanonicalPath();

                    // reject entries that would land outside the files directory
                    if (!canonicalPath.startsWith(destinationDir.getCanonicalPath())) {
                        throw new Exception(String.format("Err %s", canonicalPath));
                    }

                    FileOutputStream fos = new FileOutputStream(newFile);

                    int len;
                    // After getNextEntry, read returns only the current entry's bytes and then -1
                    // at its end, so each file gets just its own data.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                }

                zis.closeEntry();
                zis.close();

                // Reached only after every entry was written. A failed archive is instead removed
                // by onCreate on the next visit or overwritten by the next copy.
                srcFile.delete();
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Empties clientes and parcelas before the new rows go in, so imported ids cannot collide with
     * old ones. The device table is left alone because importRotulos updates its row in place.
     * Failures are swallowed, and the imports still run afterwards.
     */
    public void clearTables() {
        try {
            dbHelper = new DatabaseHelper(this);
            database = dbHelper.getWritableDatabase();

            database.delete("clientes", "_id >= 0", null);
            database.delete("parcelas", "_id >= 0", null);

            database.close();
            dbHelper.close();

        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.getData() != null) {
                    try {
                        fileUri = data.getData();

                        TextView fname = (TextView) findViewById(R.id.filename);

                        fname.setText(getFileName(getContentResolver(), fileUri));
                        if (fname.length() > 0) attached = true;

                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.importar);

        layout = (LinearLayout) findViewById(R.id.ln);
        layout.setBackgroundColor(Color.parseColor(AppUtils.color));

        // Removes an archive left by an earlier visit before anything new is attached.
        File srcFile = new File(this.getFilesDir(), "bkpdest.zip");
        if (srcFile.exists()) srcFile.delete();

        Button btn_cancelar = (Button) findViewById(R.id.btn_fechar);
        btn_cancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Importar.this);
                finish();
            }
        });

        Button btn_importar = (Button) findViewById(R.id.btn_importar);
        btn_importar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Importar.this);

                // Runs before the attached check and before confirmation, so the old CSV files are
                // gone even when the import is declined.
                deleteCsvFiles();

                if (attached) {
                    new AlertDialog.Builder(Importar.this)
                            .setTitle("Confirma a importação?")
                            .setMessage("ATENÇÃO: Não cancelar antes da mensagem Concluído!")
                            .setPositiveButton(getString(R.string.sim), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // The last argument keeps the dialog from being cancelled, so
                                    // no second import can start while the thread runs.
                                    progressDialog = ProgressDialog.show(Importar.this, getString(R.string.executando), getString(R.string.aguarde), false, false);
                                    Thread thread = new Thread(Importar.this);
                                    thread.start();

                                }
                            })
                            .setNegativeButton(getString(R.string.nao), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(Importar.this, "Operação não realizada!", Toast.LENGTH_LONG).show();
                                }
                            })
                            .show();
                } else {
                    Toast.makeText(Importar.this, "O arquivo não foi anexado!", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button btn_anexar = (Button) findViewById(R.id.btn_anexar);
        btn_anexar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Importar.this);
                // Reset before the picker opens, so cancelling the picker leaves nothing attached.
                attached = false;
                TextView fname = (TextView) findViewById(R.id.filename);

                fname.setText("");

                Intent mIntent = new Intent(Intent.ACTION_GET_CONTENT);
                mIntent.addCategory(Intent.CATEGORY_OPENABLE);
                // Requests openable zip documents; the result comes back to onActivityResult with
                // request code 1.
                mIntent.setType("application/zip");

                Importar.this.startActivityForResult(mIntent, 1);
            }
        });
    }

    /**
     * Body of the worker thread. The tables are cleared only when both the copy and the unzip
     * succeeded, so an archive that cannot be read leaves existing data as it was. After clearing,
     * clients, installments and labels are loaded in that order from the unpacked files.
     */
    public void run() {
        boolean unzipped;

        try {
            boolean copied = copyBackupFile();

            // unzipBackup is called whatever copyBackupFile returned; the combined test below
            // decides what happens next.
            unzipped = unzipBackup();

            if (!copied || !unzipped) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(Importar.this, "Erro ao abrir o arquivo!", Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                clearTables();

                importClientes();

                importParcelas();

                importRotulos();
            }

        } catch (Exception e) {
            // Reached only by an exception thrown outside the step methods, which catch their own;
            // the finally block still runs afterwards.
            finish();
        } finally {
            // The finally block dismisses the progress dialog and shows the completion toast on
            // every path, including after the error toast.
            progressDialog.dismiss();
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(Importar.this, "Concluido!", Toast.LENGTH_LONG).show();
                }
            });

        }
    }

}
