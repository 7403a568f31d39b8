/*
 * Builds a PDF statement of one client's instalments for a chosen date range, saves it as
 * extrato.pdf in app-private storage, and lets the user open or share it. onCreate reads three
 * footer lines from the device row with _id 1, defaults the range to the current calendar year,
 * and wires the date labels and buttons. The generate button saves the footer lines back, checks
 * the range, deletes any old file and starts run() on a new thread with the activity as its
 * Runnable. run() queries the instalments, draws rows page by page, calls cabecalho for each new
 * page, sums unpaid overdue values into a total, and writes the file. The UI thread and the worker
 * share datainicialcod, datafinalcod, datahojecod, extrato1 to extrato3, numpag and idcli.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.EditText;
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
 * Implementing Runnable lets the generate button pass the activity itself to a new Thread, so
 * run() does the PDF work off the UI thread.
 */
public class Extrato extends Activity implements Runnable {

    // ---------------------------------------------------------
    // Variaveis
    // ---------------------------------------------------------
    LinearLayout ln;
    /**
     * Each use opens a new helper and database and closes both at once: onCreate to read the
     * footer lines, the generate button to save them, and run() to query instalments.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase db;

    /**
     * Created by the generate button just before the worker thread starts; run() dismisses it in
     * its finally block, so it is closed on success and on failure.
     */
    private ProgressDialog pd;
    Button btnGerar, btnAbrir, btnEmail;
    TextView data1, data2, tvDataAtual;
    EditText edit1, edit2, edit3;
    /**
     * Current calendar year, set in onCreate and used to build the default start and end of the
     * range.
     */
    int anoAtual;
    String dataInicial, dataFinal, email = "";
    String extrato1 = "", extrato2 = "", extrato3 = "";
    /**
     * Today's date as display text, dd/MM/yyyy at first and replaced by the yyyy-MM-dd form when
     * the language is not Portuguese; cabecalho prints it at the top right.
     */
    String datahoje = "";
    /**
     * Today as an eight-digit yyyyMMdd string; run() compares each due date against it as an
     * integer to find overdue instalments.
     */
    String datahojecod = "";
    /**
     * Eight-digit yyyyMMdd start and end of the range; the SQL filter and the header text both
     * read them, and the date pickers overwrite them.
     */
    String datainicialcod = "";
    String datafinalcod = "";
    /**
     * Vertical step in PDF units: each instalment row advances two steps, 18 units, and the total
     * uses one step before and two after its rule line.
     */
    int linhaY = 9;
    /**
     * numpag is reset to 0 at the start of run() and raised by one in each cabecalho call, so it
     * numbers pages from 1. idcli stays 0 when the intent brings no extras.
     */
    int idcli, numpag;
    Date dataHoje, dataInicio, dataFim;


    // ---------------------------------------------------------
    // Cabeçalho do PDF
    // ---------------------------------------------------------
    private void cabecalho(Canvas c, String nomeCli) {
        // Counting here ties the page number to header drawing; run() draws a header exactly once
        // per page, so the count matches the page.
        numpag++;

        Typeface normal = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        Typeface bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

        Paint p = new Paint();
        p.setColor(Color.parseColor("#000000"));
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);

        float x0, x1, y0, y1;
        x0 = 10;
        x1 = 583;
        y0 = 20;
        y1 = 60;

        // Header frame spans x 10 to 583 and y 20 to 80, with a divider at x 483 that separates
        // the title and range from today's date.
        c.drawRect(x0, y0, x1, 80, p);
        c.drawLine(483, y0, 483, y1 + 20, p);

        p.setColor(Color.parseColor("#000000"));
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(1);

        p.setTextSize(16);
        p.setTypeface(bold);
        c.drawText(this.getString(R.string.extrato_de_pagamentos), x0 + 5, y1 - 15, p);

        p.setTextSize(14);
        // The range is stored as yyyyMMdd, so it is first turned into dd/MM/yyyy; for any language
        // other than Portuguese that text is converted again to ISO form.
        if (AppUtils.language.equals("pt")) {
            c.drawText(AppUtils.formatDateBr(datainicialcod) + "  " + AppUtils.formatDateBr(datafinalcod), x0 + 5, y1 + 10, p);
        } else {
            c.drawText(AppUtils.toIsoDate(AppUtils.formatDateBr(datainicialcod)) + "  " + AppUtils.toIsoDate(AppUtils.formatDateBr(datafinalcod)), x0 + 5, y1 + 10, p);
        }
        p.setTypeface(normal);

        p.setTextSize(8);
        c.drawText(this.getString(R.string.pagina) + " " + numpag, 520, y0 - 3, p);

        p.setTextSize(14);
        c.drawText(datahoje, x0 + 480, y1 - 5, p);

        p.setTypeface(bold);
        p.setTextSize(14);
        p.setColor(Color.BLUE);
        c.drawText(nomeCli, x0, y1 + 40, p);

        p.setTypeface(normal);
        p.setTextSize(11);
        p.setColor(Color.parseColor("#000000"));

        // Column headings sit at y 120, just above ytab (130) in run(), so the first row of each
        // page, at 148, falls below them.
        p.setTypeface(bold);
        c.drawText(this.getString(R.string.vencimento), 10, y1 + 60, p);
        c.drawText(this.getString(R.string.parcela), 90, y1 + 60, p);
        c.drawText(this.getString(R.string.valor), 180, y1 + 60, p);
        c.drawText(this.getString(R.string.pago), 235, y1 + 60, p);
        c.drawText(this.getString(R.string.referente_a), 280, y1 + 60, p);

        p.setTypeface(normal);
        p.setTextSize(15);
        // Footer rule at y 750 with the three user-edited lines under it; because it is drawn from
        // the header routine, every page carries the same footer.
        c.drawLine(10, 750, 583, 750, p);
        c.drawText(extrato1, 10, 770, p);
        c.drawText(extrato2, 10, 790, p);
        c.drawText(extrato3, 10, 810, p);
    }


    // ---------------------------------------------------------
    // Preencher String à esquerda
    // ---------------------------------------------------------
    public String preencheStringEsquerda(String str, int tamanhoString) {
        // Pads on the left with spaces up to tamanhoString. When str is already that long or
        // longer, the count is zero or negative, the loop does not run, and str comes back
        // unchanged. With the monospace typeface this right-aligns values: an eight-character
        // amount at width 12 gets four spaces.
        int tamanho = tamanhoString - str.length();
        for (int i = 0; i < tamanho; i++) {
            str = " " + str;
        }
        return str;
    }


    // ---------------------------------------------------------
    // Atualizar data do arquivo
    // ---------------------------------------------------------
    public void atualizaDataArquivo() {
        // Shows the name and last-modified time of extrato.pdf, or the not-generated text when the
        // file is absent. It touches a TextView, so run() has to post it to the UI thread.
        tvDataAtual = (TextView) findViewById(R.id.datafile);
        File file = new File(getFilesDir(), "extrato.pdf");
        if (file.exists()) {
            Date lastModDate = new Date(file.lastModified());
            DateFormat dfBr = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            DateFormat dfIso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The timestamp follows the app language: day-first for Portuguese, ISO order
            // otherwise.
            String dataformatada = AppUtils.language.equals("pt")
                    ? dfBr.format(lastModDate) : dfIso.format(lastModDate);
            tvDataAtual.setText(file.getName() + " " + this.getString(R.string.geradoem) + " " + dataformatada);
        } else {
            tvDataAtual.setText(this.getResources().getString(R.string.arquivonaogerado));
        }
    }

    @Override
    public void onBackPressed() {
        Extrato.this.finish();
    }


    // ---------------------------------------------------------
    // OnCreate
    // ---------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extrato);

        // Cor de fundo
        ln = (LinearLayout) findViewById(R.id.ln);
        ln.setBackgroundColor(Color.parseColor(AppUtils.color));

        // Apagar extrato anterior
        File filex = new File(getFilesDir(), "extrato.pdf");
        if (filex.exists()) {
            filex.delete();
        }

        atualizaDataArquivo();

        // Receber parâmetros
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Id of the client whose instalments run() selects; without extras the field keeps
                // its default of 0.
                idcli = extras.getInt("idcli");
            }
        }

        // Abrir banco de dados
        dbHelper = new DatabaseHelper(this);
        db = dbHelper.getWritableDatabase();

        // Recuperar textos do extrato
        Cursor cursor = db.rawQuery("select * from device where _id=1", null);
        // A NULL column becomes an empty string so the edit fields and the PDF footer never
        // receive null.
        if ((cursor.getCount() > 0) && (cursor.moveToFirst())) {
            if (cursor.isNull(cursor.getColumnIndex("extrato1"))) {
                this.extrato1 = "";
            } else {
                this.extrato1 = cursor.getString(cursor.getColumnIndex("extrato1"));
            }
            if (cursor.isNull(cursor.getColumnIndex("extrato2"))) {
                this.extrato2 = "";
            } else {
                this.extrato2 = cursor.getString(cursor.getColumnIndex("extrato2"));
            }
            if (cursor.isNull(cursor.getColumnIndex("extrato3"))) {
                this.extrato3 = "";
            } else {
                this.extrato3 = cursor.getString(cursor.getColumnIndex("extrato3"));
            }
        }
        cursor.close();
        // The connection is closed right away; the generate button and run() each open their own.
        db.close();
        dbHelper.close();

        // Montar tela
        edit1 = (EditText) findViewById(R.id.txt_extrato1);
        edit2 = (EditText) findViewById(R.id.txt_extrato2);
        edit3 = (EditText) findViewById(R.id.txt_extrato3);
        edit1.setText(this.extrato1);
        edit2.setText(this.extrato2);
        edit3.setText(this.extrato3);

        // Pegar data atual
        try {
            Date data = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(data);
            anoAtual = cal.get(Calendar.YEAR);
            DateFormat dateFormatBr = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            DateFormat dateFormatIso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // The assignment inside the call also stores today in dataHoje, which the
            // non-Portuguese branch formats again.
            datahoje = dateFormatBr.format(dataHoje = new Date());
            // The compact form is taken while datahoje still holds dd/MM/yyyy, before the
            // non-Portuguese branch replaces it with ISO text, so toCompactDate always gets the
            // day-first form.
            datahojecod = AppUtils.toCompactDate(datahoje);

            if (AppUtils.language.equals("pt")) {
                dataInicial = "01/01/" + anoAtual;
                dataFinal = "31/12/" + anoAtual;
                // dataInicio and dataFim only seed the date pickers; picking a date updates the
                // label and the compact code but not these Date fields.
                dataInicio = dateFormatBr.parse("01/01/" + anoAtual);
                dataFim = dateFormatBr.parse("31/12/" + anoAtual);
            } else {
                datahoje = dateFormatIso.format(dataHoje);
                dataInicial = anoAtual + "-01-01";
                dataFinal = anoAtual + "-12-31";
                dataInicio = dateFormatIso.parse(anoAtual + "-01-01");
                dataFim = dateFormatIso.parse(anoAtual + "-12-31");
            }
            // The compact range defaults to the whole current year, 0101 to 1231 after the year
            // digits, in the same yyyyMMdd form the database due dates use.
            datainicialcod = anoAtual + "0101";
            datafinalcod = anoAtual + "1231";

        } catch (Exception e) {
            // A parse failure closes the screen instead of leaving the range unset.
            Extrato.this.finish();
        }
        atualizaDataArquivo();

        // ---------------------------------------------------------
        // Fechar
        // ---------------------------------------------------------
        final Button botaoFechar = (Button) findViewById(R.id.btn_fechar);
        botaoFechar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Extrato.this);
                Extrato.this.finish();
            }
        });

        // ---------------------------------------------------------
        // Data Inicial
        // ---------------------------------------------------------
        data1 = findViewById(R.id.data1);
        data1.setText(dataInicial);
        data1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Extrato.this);
                Calendar c = Calendar.getInstance();
                // The picker always opens at the default start of the year, not at a date picked
                // earlier.
                c.setTime(dataInicio);
                int year = c.get(Calendar.YEAR);
                int monthOfYear = c.get(Calendar.MONTH);
                int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dateDialog = new DatePickerDialog(Extrato.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        String sday = String.valueOf(day);
                        // DatePicker months are zero-based, so one is added; day and month are
                        // then padded to two digits, turning day 5 and month index 2 into 05 and
                        // 03.
                        String smonth = String.valueOf(month + 1);
                        if (sday.length() == 1) sday = "0" + sday;
                        if (smonth.length() == 1) smonth = "0" + smonth;
                        String datePickerTextBr = sday + "/" + smonth + "/" + year;
                        String datePickerTextIso = year + "-" + smonth + "-" + sday;
                        if (AppUtils.language.equals("pt")) {
                            data1.setText(datePickerTextBr);
                        } else {
                            data1.setText(datePickerTextIso);
                        }
                        // The code is always built from the dd/MM/yyyy form, whatever the display
                        // language, so the range codes keep a single format.
                        datainicialcod = AppUtils.toCompactDate(sday + "/" + smonth + "/" + year);
                    }
                }, year, monthOfYear, dayOfMonth);
                dateDialog.show();
            }
        });

        // ---------------------------------------------------------
        // Data Final
        // ---------------------------------------------------------
        data2 = findViewById(R.id.data2);
        data2.setText(dataFinal);
        data2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Extrato.this);
                Calendar c = Calendar.getInstance();
                // As with the start date, the picker opens at the default end of the year, not at
                // the last choice.
                c.setTime(dataFim);
                int year = c.get(Calendar.YEAR);
                int monthOfYear = c.get(Calendar.MONTH);
                int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dateDialog = new DatePickerDialog(Extrato.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        String sday = String.valueOf(day);
                        String smonth = String.valueOf(month + 1);
                        if (sday.length() == 1) sday = "0" + sday;
                        if (smonth.length() == 1) smonth = "0" + smonth;
                        String datePickerTextBr = sday + "/" + smonth + "/" + year;
                        String datePickerTextIso = year + "-" + smonth + "-" + sday;
                        if (AppUtils.language.equals("pt")) {
                            data2.setText(datePickerTextBr);
                        } else {
                            data2.setText(datePickerTextIso);
                        }
                        // Same conversion as the start date: zero-based month plus one, two-digit
                        // padding, then yyyyMMdd from the day-first text.
                        datafinalcod = AppUtils.toCompactDate(sday + "/" + smonth + "/" + year);
                    }
                }, year, monthOfYear, dayOfMonth);
                dateDialog.show();
            }
        });

        // ---------------------------------------------------------
        // Gerar extrato
        // ---------------------------------------------------------
        btnGerar = (Button) this.findViewById(R.id.btn_gerar);
        btnGerar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Extrato.this);

                // Footer lines are read from the edit fields and saved to the device row before
                // the range is checked, so edits persist even when no PDF is generated.
                extrato1 = edit1.getText().toString();
                extrato2 = edit2.getText().toString();
                extrato3 = edit3.getText().toString();

                ContentValues values = new ContentValues();
                values.put("extrato1", extrato1);
                values.put("extrato2", extrato2);
                values.put("extrato3", extrato3);
                dbHelper = new DatabaseHelper(Extrato.this);
                db = dbHelper.getWritableDatabase();
                db.update("device", values, "_id=1", null);
                db.close();
                dbHelper.close();

                // Guards against empty range codes before the numeric comparison below.
                if ((datainicialcod.equals("")) || (datafinalcod.equals(""))) {
                    AlertDialog.Builder bld = new AlertDialog.Builder(Extrato.this);
                    bld.setTitle(Extrato.this.getResources().getString(R.string.mensagem));
                    bld.setMessage(R.string.selecioneperiodo);
                    bld.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    bld.show();
                } else {
                    // yyyyMMdd strings of fixed width sort in calendar order when read as numbers,
                    // so a smaller end code means the end date comes before the start date.
                    if (Double.parseDouble(datafinalcod) < Double.parseDouble(datainicialcod)) {
                        AlertDialog.Builder bld = new AlertDialog.Builder(Extrato.this);
                        bld.setTitle(Extrato.this.getResources().getString(R.string.mensagem));
                        bld.setMessage(R.string.datafinalnaomenor);
                        bld.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        bld.show();
                    } else {
                        // The old file is removed before the worker starts, so after a failed run
                        // the open and e-mail buttons find no file.
                        File filex = new File(getFilesDir(), "extrato.pdf");
                        if (filex.exists()) {
                            filex.delete();
                        }

                        // The dialog is indeterminate-style off and not cancelable; it is dismissed
                        // by run() when generation ends.
                        pd = ProgressDialog.show(Extrato.this, Extrato.this.getString(R.string.executando), Extrato.this.getString(R.string.aguarde), false, false);
                        Thread thread = new Thread(Extrato.this);
                        thread.start();
                    }
                }
            }
        });


        // ---------------------------------------------------------
        // Abrir arquivo
        // ---------------------------------------------------------
        btnAbrir = (Button) this.findViewById(R.id.btn_abrir);
        btnAbrir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Extrato.this);

                File file = new File(getFilesDir(), "extrato.pdf");
                // The content URI is built before the existence check; the intent grants the
                // viewer temporary read access to it, and NO_HISTORY keeps the viewer out of the
                // back stack.
                Uri path = FileProvider.getUriForFile(Extrato.this, "br.com.torlavex.ctarec.fileprovider", file);
                if (file.exists()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(path, "application/pdf");
                    Intent vChooser;
                    try {
                        vChooser = Intent.createChooser(intent, Extrato.this.getString(R.string.selecioneapp));
                        startActivity(vChooser);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(Extrato.this, R.string.semappdisponivel, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Extrato.this, R.string.arquivonaogerado, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // ---------------------------------------------------------
        // Enviar e-mail
        // ---------------------------------------------------------
        btnEmail = (Button) this.findViewById(R.id.btn_email);
        btnEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(Extrato.this);

                Intent vChooser;
                File file = new File(getFilesDir(), "extrato.pdf");
                Uri path = FileProvider.getUriForFile(Extrato.this, "br.com.torlavex.ctarec.fileprovider", file);
                if (file.exists()) {
                    // The recipient list holds the single value of email; the PDF goes as
                    // EXTRA_STREAM with the app name as subject.
                    String[] sendto = {email};
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, sendto);
                    i.putExtra(Intent.EXTRA_TEXT, "");
                    i.putExtra(Intent.EXTRA_SUBJECT, Extrato.this.getResources().getString(R.string.app_name));
                    i.setType("application/pdf");
                    i.putExtra(Intent.EXTRA_STREAM, path);
                    try {
                        vChooser = Intent.createChooser(i, Extrato.this.getResources().getString(R.string.selecioneapp));
                        startActivity(vChooser);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Extrato.this, Extrato.this.getResources().getString(R.string.semappdisponivel), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Extrato.this, Extrato.this.getResources().getString(R.string.arquivonaogerado), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    // ---------------------------------------------------------
    // Destroy
    // ---------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    // ---------------------------------------------------------
    // Gerar extrato em PDF
    // ---------------------------------------------------------
    @Override
    public void run() {
        try {
            // Layout state: rows start at x 10, ytab is the y just below the column headings, and
            // phR is the current row y, with 999 meaning no header has been drawn yet.
            int xPos = 10;
            int ytab = 130;
            int phR = 999;
            numpag = 0;

            PdfDocument myPdfDocument = new PdfDocument();
            PdfDocument.PageInfo myPageInfo1 = new PdfDocument.PageInfo.Builder(593, 840, 1).create();
            PdfDocument.Page myPage1 = myPdfDocument.startPage(myPageInfo1);
            Canvas canvas1 = myPage1.getCanvas();

            Typeface littleThin = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
            Typeface littleThinBold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

            Paint p = new Paint();
            p.setColor(Color.parseColor("#000000"));
            p.setStyle(Paint.Style.FILL);
            p.setStrokeWidth(1);
            p.setTextSize(11);
            p.setTypeface(littleThin);

            dbHelper = new DatabaseHelper(this);
            db = dbHelper.getWritableDatabase();

            // Inner join with clientes supplies the client name. vencto is compared as text;
            // fixed-width yyyyMMdd makes that match date order, and both bounds are inclusive.
            // Rows come back sorted by due date.
            String sqlSelect = "select parcelas.*, clientes.linha1 as nomecli from parcelas, clientes" +
                    " where parcelas.idcli = clientes._id" +
                    " and parcelas.idcli=" + idcli +
                    " and parcelas.vencto >= '" + datainicialcod + "'" +
                    " and parcelas.vencto <= '" + datafinalcod + "'" +
                    " order by parcelas.vencto";
            Cursor cursor1 = db.rawQuery(sqlSelect, null);

            double vldeb = 0;
            String nomecli = "";

            if (cursor1.moveToFirst()) {
                do {
                    // The client name is taken from each row, so the header always shows the name
                    // of the row that triggered it.
                    nomecli = cursor1.getString(cursor1.getColumnIndex("nomecli"));
                    String vxvencto = cursor1.getString(cursor1.getColumnIndex("vencto"));
                    String vtvencto = cursor1.getString(cursor1.getColumnIndex("vencto"));
                    String vxparcela = cursor1.getString(cursor1.getColumnIndex("parcela"));
                    String vxvlparcela = cursor1.getString(cursor1.getColumnIndex("valor"));
                    String vxpago = cursor1.getString(cursor1.getColumnIndex("pago"));
                    String vxreferencia = cursor1.getString(cursor1.getColumnIndex("referencia"));
                    double vxvlvl = Double.parseDouble(vxvlparcela);

                    // An instalment counts toward the total only when its due date is before today
                    // and it is still marked N; one due today is not yet overdue.
                    if (Integer.parseInt(vtvencto) < Integer.parseInt(datahojecod)) {
                        if (vxpago.equals("N")) {
                            vldeb = vldeb + vxvlvl;
                        }
                    }

                    String vxvlrlf = "";
                    // Row formatting follows the device locale language, while cabecalho and
                    // atualizaDataArquivo follow AppUtils.language.
                    String localNome = Locale.getDefault().getLanguage();
                    if (localNome.equals("pt")) {
                        // Slices the yyyyMMdd string into day, month and year at offsets 6, 4 and
                        // 0; vtvencto keeps the raw digits for the comparisons.
                        vxvencto = vxvencto.substring(6, 8) + "/" + vxvencto.substring(4, 6) + "/" + vxvencto.substring(0, 4);
                        vxvlrlf = AppUtils.formatCurrencyBr(AppUtils.formatMoney(String.valueOf(vxvlvl)));
                    } else {
                        vxvencto = vxvencto.substring(0, 4) + "-" + vxvencto.substring(4, 6) + "-" + vxvencto.substring(6, 8);
                        vxvlrlf = AppUtils.formatMoney(String.valueOf(vxvlvl));
                    }

                    // The 999 start value exceeds 690, so the first row draws a header without
                    // finishing a page. After that, rows step 18 units from 130, so row 32 lands
                    // at 706 and the 33rd row starts a new page; each page holds 32 rows above the
                    // footer rule at 750.
                    if (phR > 690) {
                        if (phR != 999) {
                            myPdfDocument.finishPage(myPage1);
                            myPage1 = myPdfDocument.startPage(myPageInfo1);
                            canvas1 = myPage1.getCanvas();
                        }
                        cabecalho(canvas1, nomecli);
                        phR = ytab;
                    }
                    // Advancing before drawing places the first row at 148, below the headings at
                    // 120.
                    phR = phR + linhaY * 2;

                    p.setTypeface(littleThin);
                    if (Integer.parseInt(vtvencto) < Integer.parseInt(datahojecod)) {
                        if (vxpago.equals("N")) {
                            // Only the due-date text of an overdue unpaid row turns red; the
                            // colour returns to black at once so the other columns and later rows
                            // stay black.
                            p.setColor(Color.RED);
                        }
                    }
                    canvas1.drawText(vxvencto, xPos, phR, p);
                    p.setColor(Color.parseColor("#000000"));
                    canvas1.drawText(vxparcela, xPos + 100, phR, p);
                    // Amounts are padded to 12 characters so the monospace digits line up at the
                    // right edge of the value column.
                    canvas1.drawText(preencheStringEsquerda(vxvlrlf, 12), xPos + 120, phR, p);
                    // The stored N flag becomes the localized no text; any other value prints as
                    // yes.
                    if (vxpago.equals("N")) {
                        vxpago = this.getString(R.string.nao);
                    } else {
                        vxpago = this.getString(R.string.sim);
                    }
                    canvas1.drawText(vxpago, xPos + 225, phR, p);
                    canvas1.drawText(vxreferencia, xPos + 270, phR, p);

                } while (cursor1.moveToNext());
            }

            cursor1.close();
            db.close();
            dbHelper.close();

            // A period without instalments still gets its header, so the total lands on the page.
            if (phR == 999) {
                cabecalho(canvas1, nomecli);
                phR = ytab;
            }

            // A short rule under the value column, x 170 to 215, separates the rows from the total
            // printed two steps lower.
            phR = phR + linhaY;
            canvas1.drawLine(xPos + 160, phR, xPos + 205, phR, p);
            phR = phR + linhaY * 2;

            // The total follows the rows' format: Brazilian currency only in Portuguese.
            String vxvlrlf = AppUtils.formatMoney(String.valueOf(vldeb));
            if (Locale.getDefault().getLanguage().equals("pt")) {
                vxvlrlf = AppUtils.formatCurrencyBr(vxvlrlf);
            }
            p.setTypeface(littleThinBold);
            canvas1.drawText(preencheStringEsquerda(vxvlrlf, 12), xPos + 120, phR, p);
            // This label is fixed text rather than a string resource, so it prints the same in
            // every language.
            canvas1.drawText("(Total devido no período)", xPos + 225, phR, p);

            myPdfDocument.finishPage(myPage1);

            // A failed write leaves no extrato.pdf: any earlier file was deleted before the thread
            // started and a partly written one is deleted here; the label then shows the
            // not-generated text.
            try {
                // MODE_PRIVATE keeps the file in the app's files directory, the same place the
                // open, e-mail and label code look.
                FileOutputStream mFileOutStream = openFileOutput("extrato.pdf", Context.MODE_PRIVATE);
                myPdfDocument.writeTo(mFileOutStream);
                myPdfDocument.close();
                mFileOutStream.close();
            } catch (Exception e) {
                deleteFile("extrato.pdf");
            }

        } catch (Exception e) {
            // Any failure during querying or drawing closes the screen.
            Extrato.this.finish();
        } finally {
            // Runs on success and on failure, so the progress dialog always closes and the file
            // label is refreshed on the UI thread to show the new time or the not-generated text.
            pd.dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    atualizaDataArquivo();
                }
            });
        }
    }
}
