/*
 * Builds a PDF report of paid installments (parcelas rows with pago='S', joined to their clientes
 * row) whose vencto falls within a user-chosen period, and lets the user open or e-mail that
 * report. onCreate deletes any earlier file.pdf and sets the period to run from January 1 of the
 * current year through today. It also wires two date pickers that rewrite startKey and endKey. The
 * generate button checks those keys, shows a modal progress dialog and starts a worker thread on
 * run(); run() queries the database, lays records out page by page with drawHeader, and writes
 * file.pdf into app-private storage. The open and e-mail buttons share that file through a
 * FileProvider content URI, and updateFileInfo reports whether the file exists.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is also the Runnable that the generate button hands to a worker thread, so its
 * fields are read by both the UI thread and that worker.
 */
public class PgPeriodo extends Activity implements Runnable {

    Button btnGerar, btnEmail, btnAbrir;
    /**
     * startKey and endKey hold the period bounds in compact form (yyyyMMdd, as built in onCreate).
     * Validation, the SQL parameters and the header all read them, while startDateStr and
     * endDateStr only seed the two labels.
     */
    String startDateStr, endDateStr, startKey = "", endKey = "", currentDateStr = "", email = "";
    /**
     * startDate and endDate are set once in onCreate and give each picker its starting day;
     * onDateSet does not change them.
     */
    Date startDate, endDate, today;
    TextView data1Text, data2Text, fileDateText;
    int year, pageNumber;
    LinearLayout layout;
    DatabaseHelper dbHelper;
    SQLiteDatabase db;
    private ProgressDialog progressDialog;

    /**
     * Vertical unit for record layout: a record advances linha by 3+2+2+2+1 = 10 units, which is
     * 90 points.
     */
    int lineSpacing = 9;

    /**
     * Draws the framed title block, the period, the page number and today's date onto a fresh page
     * canvas. It returns the same canvas it was given.
     */
    private Canvas drawHeader(Canvas canvas) {
        // run() sets it back to 0 for each document, so the first page is 1.
        pageNumber++;
        Typeface tpNormal = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        Typeface tpBold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        Paint paint = new Paint();

        paint.setColor(Color.parseColor("#000000"));

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // The frame spans x 10 to 583 and y 20 to 80, so record text starts below y 80.
        canvas.drawRect(10, 20, 583, 80, paint);
        // The divider at x 483 separates the title and period on the left from today's date on the
        // right.
        canvas.drawLine(483, 20, 483, 80, paint);

        paint.setColor(Color.parseColor("#000000"));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);

        paint.setTextSize(18);
        paint.setTypeface(tpBold);
        canvas.drawText(getString(R.string.pagas), 15, 45, paint);

        paint.setTextSize(14);
        // The period is printed from the compact keys rather than the label texts, so it always
        // matches what the query used.
        if (AppUtils.language.equals("pt")) {
            canvas.drawText(AppUtils.formatDateBr(startKey) + "  " + AppUtils.formatDateBr(endKey), 15, 70, paint);
        } else {
            canvas.drawText(AppUtils.toIsoDate(AppUtils.formatDateBr(startKey)) + "  " + AppUtils.toIsoDate(AppUtils.formatDateBr(endKey)), 15, 70, paint);
        }

        paint.setTypeface(tpNormal);
        paint.setTextSize(8);
        // The page number sits above the frame at y 17, in the top-right corner.
        canvas.drawText(getString(R.string.pagina) + String.valueOf(pageNumber), 520, 17, paint);
        paint.setTextSize(14);
        canvas.drawText(currentDateStr, 490, 55, paint);

        return canvas;
    }

    /**
     * Refreshes the label under the buttons with file.pdf's last-modified time, or with a
     * not-generated message when the file is missing. Because it touches views, the worker calls
     * it through runOnUiThread.
     */
    public void updateFileInfo() {
        fileDateText = (TextView) findViewById(R.id.datafile);
        // This is the same path that openFileOutput("file.pdf") writes to in run(), since both
        // resolve inside getFilesDir().
        File file = new File(getFilesDir(), "file.pdf");
        if (file.exists()) {
            Date lastModified = new Date(file.lastModified());
            // Locale.US keeps the digits and separators fixed whatever the device locale is; only
            // the field order follows AppUtils.language.
            DateFormat formatter1 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            DateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String strFileDate;
            if (AppUtils.language.equals("pt")) {
                strFileDate = formatter1.format(lastModified);
            } else {
                strFileDate = formatter2.format(lastModified);
            }
            strFileDate = file.getName() + " " + getString(R.string.geradoem) + " " + strFileDate;
            fileDateText.setText(strFileDate);
        } else {
            fileDateText.setText(getResources().getString(R.string.arquivonaogerado));
        }
    }

    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The background colour comes from AppUtils.color, so an unparsable value makes
        // Color.parseColor throw here.
        setContentView(R.layout.pgperiodo);
        layout = (LinearLayout) findViewById(R.id.ln);
        layout.setBackgroundColor(Color.parseColor(AppUtils.color));

        // Each visit starts with no report, so Open and E-mail have nothing to act on until
        // Generate succeeds.
        File file = new File(getFilesDir(), "file.pdf");
        if (file.exists()) {
            file.delete();
        }

        updateFileInfo();

        Button btnFechar = (Button) findViewById(R.id.btn_fechar);
        btnFechar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.vibrateDevice(PgPeriodo.this);
                finish();
            }
        });

        try {
            today = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(today);
            year = calendar.get(Calendar.YEAR);
            DateFormat formatter1 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            DateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            DateFormat formatter3 = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // dd/MM/yyyy is the default, and the non-pt branch replaces it with yyyy-MM-dd before
            // the header uses it.
            currentDateStr = formatter1.format(today);
            if (AppUtils.language.equals("pt")) {
                startDateStr = "01/01/" + String.valueOf(year);
                endDateStr = currentDateStr;

                startDate = formatter1.parse("01/01/" + String.valueOf(year));
                endDate = formatter1.parse(currentDateStr); // current date
            } else {
                currentDateStr = formatter2.format(today);
                startDateStr = String.valueOf(year) + "-01-01";
                endDateStr = currentDateStr;

                startDate = formatter2.parse(startDateStr);
                endDate = formatter2.parse(endDateStr);
            }
            // The keys are assigned only after both parses succeed. If parsing throws, they stay
            // empty and the activity finishes.
            startKey = String.valueOf(year) + "0101";
            endKey = formatter3.format(today);
        } catch (Exception ex) {
            finish();
        }

        updateFileInfo();

        data1Text = (TextView) findViewById(R.id.data1);
        data1Text.setText(startDateStr);

        data1Text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.vibrateDevice(PgPeriodo.this);
                Calendar calendar = Calendar.getInstance();
                // The picker month from Calendar.MONTH is zero-based, matching what
                // DatePickerDialog expects.
                calendar.setTime(startDate);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(PgPeriodo.this, new DatePickerDialog.OnDateSetListener() {
                    /**
                     * Called when the user is done setting a new date and the dialog has
                     * closed.
                     *
                     * @param view       the picker associated with the dialog
                     * @param year       the year set
                     * @param month      the month set where January is 0 and December is 11
                     * @param dayOfMonth the day of month that was set
                     */
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The day and month are zero-padded to two digits. For example, day 5 and
                        // month index 2 become "05" and "03", giving "05/03/…" or "…-03-05".
                        String sdayOfMonth = String.valueOf(dayOfMonth);
                        String smonth = String.valueOf(month + 1);
                        if (sdayOfMonth.length() == 1) {
                            sdayOfMonth = "0" + sdayOfMonth;
                        }
                        if (smonth.length() == 1) {
                            smonth = "0" + smonth;
                        }
                        String dateStr1 = sdayOfMonth + "/" + smonth + "/" + year;
                        String dateStr2 = year + "-" + smonth + "-" + sdayOfMonth;
                        if (AppUtils.language.equals("pt")) {
                            data1Text.setText(dateStr1);
                        } else {
                            data1Text.setText(dateStr2);
                        }
                        // The key is built from the dd/MM/yyyy form in either language, so the
                        // label format and the key format are independent.
                        startKey = AppUtils.toCompactDate(sdayOfMonth + "/" + smonth + "/" + year);
                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });

        data2Text = (TextView) findViewById(R.id.data2);
        data2Text.setText(endDateStr);

        data2Text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.vibrateDevice(PgPeriodo.this);
                Calendar calendar = Calendar.getInstance();
                // The picker opens at the end date set in onCreate, not at the last day picked.
                calendar.setTime(endDate);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(PgPeriodo.this, new DatePickerDialog.OnDateSetListener() {
                    /**
                     * Called when the user is done setting a new date and the dialog has
                     * closed.
                     *
                     * @param view       the picker associated with the dialog
                     * @param year       the year set
                     * @param month      the month set where January is 0 and December is 11
                     * @param dayOfMonth the day of month that was set
                     */
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String sdayOfMonth = String.valueOf(dayOfMonth);
                        String smonth = String.valueOf(month + 1);
                        if (sdayOfMonth.length() == 1) {
                            sdayOfMonth = "0" + sdayOfMonth;
                        }
                        if (smonth.length() == 1) {
                            smonth = "0" + smonth;
                        }
                        String dateStr1 = sdayOfMonth + "/" + smonth + "/" + year;
                        String dateStr2 = year + "-" + smonth + "-" + sdayOfMonth;
                        if (AppUtils.language.equals("pt")) {
                            data2Text.setText(dateStr1);
                        } else {
                            data2Text.setText(dateStr2);
                        }
                        // Only the label and endKey change; endDate keeps its original value.
                        endKey = AppUtils.toCompactDate(sdayOfMonth + "/" + smonth + "/" + year);
                    }
                }, year, month, day);
                datePickerDialog.show();
            }
        });

        btnGerar = (Button) findViewById(R.id.btn_gerar);
        btnGerar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.vibrateDevice(PgPeriodo.this);
                AlertDialog.Builder alertDialog = null;
                // The keys are empty only when onCreate's date setup failed, so this guards
                // against starting a query with no bounds.
                if (startKey.equals("") || endKey.equals("")) {
                    alertDialog = new AlertDialog.Builder(PgPeriodo.this);
                    alertDialog.setTitle(getResources().getString(R.string.mensagem));
                    alertDialog.setMessage(R.string.selecioneperiodo);
                    alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                } else {
                    // Both keys are yyyyMMdd digit strings, so comparing them as numbers orders
                    // them by date. For example, an end of 20230101 is less than a start of
                    // 20231231 and is rejected.
                    double dstart = Double.parseDouble(startKey);
                    double dend = Double.parseDouble(endKey);
                    if (dend < dstart) {
                        alertDialog = new AlertDialog.Builder(PgPeriodo.this);
                        alertDialog.setTitle(getResources().getString(R.string.mensagem));
                        alertDialog.setMessage(R.string.datafinalnaomenor);
                        alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    } else {
                        // Deleting first means a run that fails before writing leaves no file, and
                        // the label then reports none.
                        File file = new File(getFilesDir(), "file.pdf");
                        if (file.exists()) {
                            file.delete();
                        }
                        // The dialog is not cancelable, so generate can't be pressed again while
                        // the worker runs.
                        progressDialog = ProgressDialog.show(PgPeriodo.this, getString(R.string.executando), getString(R.string.aguarde), false, false);
                        // The activity itself is the Runnable, so the worker executes run() and
                        // works on the same keys that were just validated.
                        Thread thread = new Thread(PgPeriodo.this);
                        thread.start();
                    }
                }
            }
        });

        btnAbrir = (Button) findViewById(R.id.btn_abrir);
        btnAbrir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.vibrateDevice(PgPeriodo.this);
                File file = new File(getFilesDir(), "file.pdf");
                // The URI is built even when the file is missing; the exists check below decides
                // whether it is used.
                Uri contentUri = FileProvider.getUriForFile(PgPeriodo.this, "br.com.torlavex.ctarec.fileprovider", file);
                if (file.exists()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // NO_HISTORY keeps the viewer out of the back stack, and the read-grant flag
                    // lets the chosen app open the private file through the content URI.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(contentUri, "application/pdf");
                    try {
                        Intent intent1 = Intent.createChooser(intent, getResources().getString(R.string.selecioneapp));
                        startActivity(intent1);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(PgPeriodo.this, getResources().getString(R.string.semappdisponivel),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PgPeriodo.this, getResources().getString(R.string.arquivonaogerado),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnEmail = (Button) findViewById(R.id.btn_email);
        btnEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AppUtils.vibrateDevice(PgPeriodo.this);
                File file = new File(getFilesDir(), "file.pdf");
                Uri contentUri = FileProvider.getUriForFile(PgPeriodo.this, "br.com.torlavex.ctarec.fileprovider", file);
                if (file.exists()) {
                    // The recipient array holds the single email field.
                    String[] to = {email};
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    emailIntent.setType("application/pdf");
                    // The PDF is attached as a content URI stream, so the sending app reads it
                    // through the FileProvider.
                    emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    try {
                        Intent intent1 = Intent.createChooser(emailIntent, getResources().getString(R.string.selecioneapp));
                        startActivity(intent1);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(PgPeriodo.this, getResources().getString(R.string.semappdisponivel),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PgPeriodo.this, getResources().getString(R.string.arquivonaogerado),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void run() {
        // will be executed from a separate thread (worker)
        try {
            // Each run builds a new document, so pages from a previous run never carry over.
            PdfDocument printDocument = new PdfDocument();

            // create a page description
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(593, 840, 1).create();

            // start a page
            PdfDocument.Page page = printDocument.startPage(pageInfo);

            Canvas canvas = page.getCanvas();
            // The counter is reset before the first header so the first page is numbered 1.
            pageNumber = 0;
            drawHeader(canvas);

            Typeface tpNormal = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
            Typeface tpBold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#000000"));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            paint.setTextSize(11);
            paint.setTypeface(tpNormal);

            // The database is opened on the worker thread and closed again before the PDF is
            // written.
            dbHelper = new DatabaseHelper(this);
            db = dbHelper.getWritableDatabase();
            // The query selects paid installments with their client name, vencto inclusive at both
            // ends, ordered by due date. Because vencto and the keys are fixed-width yyyyMMdd
            // strings, the text comparison orders them by date.
            String sql =
                    "select parcelas.*, clientes._id as idcli, clientes.linha1 as nomecli from parcelas, clientes " +
                            "where parcelas.idcli = clientes._id and parcelas.pago='S' and " +
                            "parcelas.vencto >= ? and parcelas.vencto <= ? " +
                            "order by parcelas.vencto";
            Cursor cursor = db.rawQuery(sql, new String[]{startKey, endKey});
            // Each record first moves down 27 points, so the first client line lands at y 102,
            // below the frame that ends at 80.
            int linha = 75;
            // With no matching rows, the document still gets its header page but shows no records
            // and no total.
            if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
                double valorTotal = 0;
                do {
                    String nomecli = cursor.getString(cursor.getColumnIndex("nomecli"));
                    String vencto = cursor.getString(cursor.getColumnIndex("vencto"));
                    String parcela = cursor.getString(cursor.getColumnIndex("parcela"));
                    String valor = cursor.getString(cursor.getColumnIndex("valor"));
                    String referencia = cursor.getString(cursor.getColumnIndex("referencia"));
                    String obs = cursor.getString(cursor.getColumnIndex("obs"));
                    // A null or non-numeric valor throws and abandons the whole report. The
                    // running total is summed in double, so large totals keep their cents.
                    double fvalor = Double.parseDouble(valor);
                    valorTotal = valorTotal + fvalor;
                    if (Locale.getDefault().getLanguage().equals("pt")) {
                        // vencto is sliced as yyyyMMdd. For example, "20240315" becomes
                        // "15/03/2024" in pt and "2024-03-15" otherwise. This choice uses the
                        // device locale, while the header uses AppUtils.language.
                        vencto = vencto.substring(6, 8) + "/" + vencto.substring(4, 6) + "/" + vencto.substring(0, 4);
                        valor = AppUtils.formatCurrencyBr(AppUtils.formatMoney(String.valueOf(fvalor)));
                    } else {
                        vencto = vencto.substring(0, 4) + "-" + vencto.substring(4, 6) + "-" + vencto.substring(6, 8);
                        valor = AppUtils.formatMoney(String.valueOf(fvalor));
                    }
                    // The page break is checked before a record is drawn. Starting at 75 and
                    // adding 90 per record, the starts run 75, 165, …, 705, 795, so eight records
                    // fit on each page and the ninth opens a new one.
                    if (linha > 750) {
                        // PdfDocument requires the open page to be finished before another is
                        // started.
                        printDocument.finishPage(page);
                        page = printDocument.startPage(pageInfo);
                        canvas = page.getCanvas();
                        drawHeader(canvas);
                        linha = 75;
                    }
                    linha = linha + lineSpacing*3;
                    paint.setTypeface(tpBold);
                    paint.setTextSize(14);
                    paint.setColor(Color.BLUE);
                    canvas.drawText(getString(R.string.cliente) + ": " + nomecli, 10, linha, paint);

                    paint.setTypeface(tpNormal);
                    paint.setTextSize(11);
                    paint.setColor(Color.BLACK);

                    linha = linha + lineSpacing*2;
                    String referenciaStr = getString(R.string.referente_a) + ": " + referencia;
                    float x = 10;
                    float y = linha;
                    // The whole line is drawn in normal weight, and then only the label is redrawn
                    // in bold at the same spot. The monospace font keeps the bold label the same
                    // width as the normal text it covers.
                    canvas.drawText(referenciaStr, x, y, paint);
                    paint.setTypeface(tpBold);
                    String referenciaStrB = getString(R.string.referente_a) + ": ";
                    canvas.drawText(referenciaStrB, x, y, paint);
                    paint.setTypeface(tpNormal);

                    linha = linha + lineSpacing*2;
                    String vencimentoStr = getString(R.string.vencimento) + ": " + vencto;
                    float venc_x = 10;
                    float venc_y = linha;
                    canvas.drawText(vencimentoStr, venc_x, venc_y, paint);

                    String parcelaStr = getString(R.string.parcela) + ": " + parcela;
                    float parcela_x = 210;
                    canvas.drawText(parcelaStr, parcela_x, venc_y, paint);

                    String valorStr = getString(R.string.valor) + ": " + valor;
                    float valor_x = 360;
                    canvas.drawText(valorStr, valor_x, venc_y, paint);

                    paint.setTypeface(tpBold);
                    String vencimentoStrB = getString(R.string.vencimento) + ": ";
                    canvas.drawText(vencimentoStrB, venc_x, venc_y, paint);

                    String parcelaStrB = getString(R.string.parcela) + ": ";
                    canvas.drawText(parcelaStrB, parcela_x, venc_y, paint);

                    String valorStrB = getString(R.string.valor) + ": ";
                    canvas.drawText(valorStrB, valor_x, venc_y, paint);
                    paint.setTypeface(tpNormal);

                    linha = linha + lineSpacing*2;
                    // The observation is drawn in red bold, and its label is then redrawn in
                    // black, so only the value stays red.
                    paint.setColor(Color.RED);
                    paint.setTypeface(tpBold);
                    String obsStr = getString(R.string.obs) + ": " + obs;
                    float obs_x = 10;
                    float obs_y = linha;
                    canvas.drawText(obsStr, obs_x, obs_y, paint);

                    paint.setColor(Color.BLACK);
                    String obsStrB = getString(R.string.obs) + ": ";
                    canvas.drawText(obsStrB, obs_x, obs_y, paint);
                    paint.setTypeface(tpNormal);

                    linha = linha + lineSpacing;
                    // A rule 9 points below the observation closes the record and uses the full
                    // width of the frame.
                    canvas.drawLine(10, linha, 583, linha, paint);
                } while (cursor.moveToNext());

                // The total sits 27 points below the last rule with no page-break check. After an
                // eighth record, whose rule is at 795, it lands at 822, still inside the 840-point
                // page.
                linha = linha + lineSpacing*3;
                String totalStr;
                if (Locale.getDefault().getLanguage().equals("pt")) {
                    totalStr = AppUtils.formatCurrencyBr(AppUtils.formatMoney(String.valueOf(valorTotal)));
                } else {
                    totalStr = AppUtils.formatMoney(String.valueOf(valorTotal));
                }
                paint.setTypeface(tpBold);
                paint.setTextSize(18);
                String valorTotalStr = getString(R.string.totalgeral) + ": " + totalStr;
                canvas.drawText(valorTotalStr, 180, linha, paint);
            }
            // The cursor and database are closed before writing, so the file output does not hold
            // the database open.
            cursor.close();
            db.close();
            dbHelper.close();

            // finish the page
            printDocument.finishPage(page);

            // A write failure deletes the partly written file. Because the old file was deleted
            // before the thread started, the label then reports the file as not generated.
            try {
                // get a FileOutputStream
                FileOutputStream os = openFileOutput("file.pdf", MODE_PRIVATE);
                // writeTo serialises every finished page into the private file.
                printDocument.writeTo(os);
                printDocument.close();
                os.close();
            } catch (Exception e) {
                deleteFile("file.pdf");
            }
        } catch (Exception ex) {
            // Any failure in querying or layout closes the activity; the finally block still
            // dismisses the dialog.
            finish();
        } finally {
            // Dismissing here runs on success and on failure alike, so the non-cancelable dialog
            // never stays on screen.
            progressDialog.dismiss();
            // The label update is posted to the UI thread because the worker may not touch views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFileInfo();
                }
            });
        }
    }
}
