/*
 * Lets the user pick a due-date range, then queries unpaid installments joined to their clients
 * within that range on a background thread and draws them into a multi-page PDF saved as file.pdf
 * in the app's private files directory. onCreate sets default period keys from January 1 of the
 * current year to today, and the two date pickers overwrite startKey and endKey. The generate
 * button checks those keys, deletes any old file, shows a progress dialog and starts run() on a
 * new Thread. run() shares the key fields, pageNumber and progressDialog with the UI thread, and
 * calls drawHeader once for each page. When it ends it dismisses the dialog and posts
 * refreshFileInfo back to the UI thread; the open and email buttons then hand the file to other
 * apps through a FileProvider URI.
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Gera relatório PDF de contas a receber não pagas dentro de um período de vencimento.
 * <p>
 * Permite selecionar data inicial e data final via
 * {@link android.app.DatePickerDialog}, query retornando apenas parcelas com
 * {@code pago='N'} dentro do intervalo, geração assíncrona do documento PDF
 * e abertura/compartilhamento via {@link androidx.core.content.FileProvider}.
 * <p>
 * Datas padrão: primeiro dia do ano corrente (01/01) até a data de hoje.
 *
 */
public class NpgPeriodo extends Activity implements Runnable {
    // dynamically show data
    SQLiteDatabase database;
    /**
     * Created and opened inside run() for each report and closed together with the database and
     * cursor once the rows are drawn.
     */
    DatabaseHelper dbHelper;

    // -- show dynamic layout
    LinearLayout rootLayout;

    // select date
    TextView startDateView;
    TextView endDateView;

    // set dates 
    String startDateText;
    /**
     * Display text for the two date fields, in dd/MM/yyyy for Portuguese or ISO otherwise; only
     * used to fill the views in onCreate.
     */
    String endDateText;
    /**
     * Calendar year of the moment the activity is created, used to build the January 1 default for
     * both the text and startKey.
     */
    int year;
    /**
     * Today's date as drawn in the right-hand cell of every page header; onCreate replaces the
     * dd/MM/yyyy value with ISO when the language is not Portuguese.
     */
    String currentDate = "";
    Date now;
    /**
     * Date objects used only to preset the day, month and year shown when a date picker opens.
     */
    Date startDate;
    Date endDate;
    /**
     * Period bounds as 8-digit yyyyMMdd strings, bound into the query against parcelas.vencto;
     * being fixed-width digits, their text order and numeric order both match date order.
     */
    String startKey = "";
    String endKey = "";
    /**
     * Sole recipient placed in EXTRA_EMAIL by the email button; it starts empty, so the mail app
     * then opens with no address filled in.
     */
    String email = ""; // user email address

    // pdf
    TextView fileInfoView;
    Button emailButton;
    Button generateButton;
    Button openButton;
    /**
     * Vertical step in PDF points; one installment block advances 3+2+2+2+1 = 10 steps, so each
     * block uses 90 points of page height.
     */
    int lineSpacing = 9;
    /**
     * Reset to 0 at the start of run() and raised by drawHeader, so the first page is numbered 1
     * and each added page counts up from there.
     */
    int pageNumber;

    /**
     * Incrementa o número da página e desenha o cabeçalho do relatório de parcelas
     * não pagas, com o período selecionado ("data1  data2") e a data atual.
     *
     * @param canvas Canvas onde o cabeçalho será desenhado
     * @return       O mesmo canvas com o cabeçalho aplicado
     */
    private Canvas drawHeader(Canvas canvas) {
        // Incremented before anything is drawn so the label printed on this page already carries
        // its own number.
        pageNumber++;
        int y;
        int dateY;
        int currentDateY;
        Typeface default_font = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        Typeface bold_font = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#000000"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // Outer header box spans x 10 to 583 on the 593-point-wide page and is 60 points tall; the
        // vertical line at x 483 splits off a right cell for today's date.
        y = 20;
        // rect 0
        canvas.drawRect(10, y, 583, y + 60, paint);
        // line v0
        canvas.drawLine(483, y, 483, y + 60, paint);

        paint.setColor(Color.parseColor("#000000"));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextSize(16);
        paint.setTypeface(bold_font);
        // Title baseline at 45 sits inside the box, with the period line below it at 70.
        y = 45;
        canvas.drawText(getString(R.string.naopagas), 15, y, paint);
        paint.setTextSize(14);
        currentDateY = 50;
        dateY = 70;
        // Both keys go through formatDateBr to get dd/MM/yyyy; for other languages that result is
        // converted again to ISO, so the period follows the app language.
        if (AppUtils.language.equals("pt"))
            canvas.drawText(AppUtils.formatDateBr(startKey) + "  " + AppUtils.formatDateBr(endKey), 15, dateY, paint);
        else
            canvas.drawText(AppUtils.toIsoDate(AppUtils.formatDateBr(startKey)) + "  " + AppUtils.toIsoDate(AppUtils.formatDateBr(endKey)), 15, dateY, paint);
        paint.setTypeface(default_font);
        paint.setTextSize(8);
        // Page label at y 17 sits above the box, which starts at y 20, in the top-right corner.
        canvas.drawText(getString(R.string.pagina) + String.valueOf(pageNumber), 520, 17, paint);
        paint.setTextSize(14);
        // Today's date is drawn at y 55 inside the right cell, to the right of the divider at x
        // 483.
        canvas.drawText(currentDate, 490, currentDateY + 5, paint);
        return canvas;
    }  // drawHeader

    /**
     * Exibe o nome, data e hora de modificação do arquivo PDF em {@link #fileInfoView}.
     * Exibe "Arquivo não gerado" quando o arquivo não existe.
     * Formato da data varia conforme o idioma do app: dd/MM/yyyy para português
     * e ISO para os demais idiomas.
     */
    public void refreshFileInfo() {

        // The view is looked up again on every call, so this works whether it is called from
        // onCreate or from the Runnable posted at the end of run().
        fileInfoView = findViewById(R.id.datafile);
        // Same path that run() writes through openFileOutput, since both resolve to the app's
        // private files directory.
        File file = new File(getFilesDir(), "file.pdf");

        if (file.exists()) {
            Date lastModDate = new Date(file.lastModified());
            // Locale.US keeps the digits and separators fixed; only the field order changes with
            // the app language.
            SimpleDateFormat sdf_br = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            SimpleDateFormat sdf_iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String d;

            // check language
            if (AppUtils.language.equals("pt"))
                d = sdf_br.format(lastModDate);
            else
                d = sdf_iso.format(lastModDate);

            String datainfo = file.getName() + " " + getString(R.string.geradoem) + " " + d;
            fileInfoView.setText(datainfo);
        } else {
            fileInfoView.setText(getResources().getString(R.string.arquivonaogerado));

        }
    }

    /**
     * Encerra a activity ao pressionar o botão voltar.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Inicializa a interface: fundo dinâmico, campos de data, listeners dos botões.
     * Define datas padrão: 01/01 do ano atual (inclusive) até hoje (inclusive).
     *
     * @param savedInstanceState Estado salvo da activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.npgperiodo);

        // change bg color
        rootLayout = findViewById(R.id.ln);
        // Background color comes from the app-wide color string held in AppUtils.
        rootLayout.setBackgroundColor(Color.parseColor(AppUtils.color));

        // remove previous pdf
        File file = new File(getFilesDir(), "file.pdf");
        if (file.exists()) {
            // Deleting any report left from an earlier session means refreshFileInfo shows the
            // not-generated message and the open/email buttons refuse until a new report is built.
            file.delete();
        }

        refreshFileInfo();

        Button btnFechar;
        btnFechar = findViewById(R.id.btn_fechar);
        btnFechar.setOnClickListener(new View.OnClickListener() {

            /**
             * Fecha a activity ao clicar no botão.
             *
             * @param responsible view clicada
             */
            public void onClick(View responsible) {
                AppUtils.vibrateDevice(NpgPeriodo.this);
                finish();
            }
        });


        // Any parse or format failure while building the defaults finishes the activity instead of
        // leaving it with unset dates.
        try {
            // start and end dates
            Date dateObj = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateObj);
            year = cal.get(Calendar.YEAR);

            // The display formats use AppUtils.locale, while the key format is always digits only,
            // yyyyMMdd.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", AppUtils.locale);
            SimpleDateFormat sdfIso = new SimpleDateFormat("yyyy-MM-dd", AppUtils.locale);

            SimpleDateFormat sdfKey = new SimpleDateFormat("yyyyMMdd", AppUtils.locale);

            now = new Date();
            currentDate = sdf.format(now);

            // year 01/01/yyyy ~ format sdf
            // localized date
            if (AppUtils.language.equals("pt")) {
                startDateText = "01/01/" + year;
                endDateText = currentDate;
                startDate = sdf.parse(startDateText);
                endDate = sdf.parse(endDateText);
            } else {
                // Overwrites the dd/MM/yyyy value set above, so the header's current date is ISO
                // in non-Portuguese languages.
                currentDate = sdfIso.format(now);
                startDateText = year + "-01-01";
                endDateText = currentDate;
                startDate = sdfIso.parse(startDateText);
                endDate = sdfIso.parse(endDateText);
            }

            // Keys are built without regard to language: "0101" appended to the year, and today
            // formatted as yyyyMMdd.
            startKey = String.valueOf(year) + "0101";
            endKey = sdfKey.format(now);

        } catch (Exception e) {
            finish();
        }

        // -------- show current year dates as default period key dd/MM/yyy or sdfKey yyyMMdd
        startDateView = findViewById(R.id.data1);
        startDateView.setText(startDateText);
        startDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View responsible) {
                AppUtils.vibrateDevice(NpgPeriodo.this);
                // current selected date
                Calendar cal = Calendar.getInstance();
                // The picker opens on the stored start date; the listener below updates only the
                // text and startKey.
                cal.setTime(startDate);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                // open date picket selector
                new DatePickerDialog(NpgPeriodo.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        String dia = String.valueOf(day);
                        // DatePicker months are zero-based, so January arrives as 0 and is shifted
                        // to 1.
                        String mes = String.valueOf(month + 1);
                        // Zero-padding keeps the key at 8 digits; day 5 and month 3 become "05"
                        // and "03", so order comparisons stay correct.
                        if (dia.length() == 1) dia = "0" + dia;
                        if (mes.length() == 1) mes = "0" + mes;

                        String displayDateBr = dia + "/" + mes + "/" + (year);
                        String displayDateIso = (year) + "-" + mes + "-" + dia;

                        // check language
                        if (AppUtils.language.equals("pt"))
                            startDateView.setText(displayDateBr);
                        else
                            startDateView.setText(displayDateIso);

                        // key date
                        startKey = AppUtils.toCompactDate(dia + "/" + mes + "/" + year);
                    }

                }, year, month, day).show();
            }

        });

        // show current date dd/MM/yyy   or ysdfKey yyyMMdd
        endDateView = findViewById(R.id.data2);
        endDateView.setText(endDateText);
        endDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View responsible) {
                AppUtils.vibrateDevice(NpgPeriodo.this);
                // current selected date
                Calendar cal = Calendar.getInstance();
                // Same flow as the start picker, but it fills the end view and endKey.
                cal.setTime(endDate);
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                // open date picket selector
                new DatePickerDialog(NpgPeriodo.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        String dia = String.valueOf(day);
                        String mes = String.valueOf(month + 1);
                        if (dia.length() == 1) dia = "0" + dia;
                        if (mes.length() == 1) mes = "0" + mes;

                        String displayDateBr = dia + "/" + mes + "/" + (year);
                        String displayDateIso = (year) + "-" + mes + "-" + dia;

                        // check language
                        if (AppUtils.language.equals("pt"))
                            endDateView.setText(displayDateBr);
                        else
                            endDateView.setText(displayDateIso);

                        // key date
                        endKey = AppUtils.toCompactDate(dia + "/" + mes + "/" + year);
                    }

                }, year, month, day).show();
            }

        });

        // option generate pdf
        generateButton = findViewById(R.id.btn_gerar);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View responsible) {
                AppUtils.vibrateDevice(NpgPeriodo.this);

                AlertDialog.Builder builder;
                DialogInterface.OnClickListener listener;

                // check start key
                if (startKey.equals("") || endKey.equals("")) {
                    builder = new AlertDialog.Builder(NpgPeriodo.this);
                    builder.setTitle(getResources().getString(R.string.mensagem));
                    builder.setMessage(R.string.selecioneperiodo);
                    listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    builder.setPositiveButton("ok", listener);
                    builder.show();
                    return;
                }

                // check dates
                double dstart = Double.parseDouble(startKey);
                double dend = Double.parseDouble(endKey);

                // An end before the start is rejected; equal keys are allowed and select a single
                // day, because the query bounds are inclusive.
                if (dend < dstart) {
                    builder = new AlertDialog.Builder(NpgPeriodo.this);
                    builder.setTitle(getResources().getString(R.string.mensagem));
                    builder.setMessage(R.string.datafinalnaomenor);
                    listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    builder.setPositiveButton("ok", listener);
                    builder.show();
                    return;
                }

                // Removing the old file first means a failed run leaves no stale report behind for
                // refreshFileInfo or the open/email buttons.
                File pdfFile = new File(getFilesDir(), "file.pdf");
                if (pdfFile.exists())
                    pdfFile.delete();

                // The dialog is not cancelable and is dismissed in the finally block of run(), so
                // it stays up until generation ends on either path.
                progressDialog = ProgressDialog.show(NpgPeriodo.this, getString(R.string.executando), getString(R.string.aguarde), false, false);

                // The activity itself is the Runnable, so run() reads startKey and endKey exactly
                // as they were when the button was pressed.
                Thread thread = new Thread(NpgPeriodo.this);
                thread.start();

            } // onClick
        });

        // option open pdf
        openButton = findViewById(R.id.btn_abrir);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View responsible) {
                AppUtils.vibrateDevice(NpgPeriodo.this);
                File file = new File(getFilesDir(), "file.pdf");
                // The authority string must match the FileProvider declared for this app, or
                // getUriForFile throws.
                Uri fileUri = FileProvider.getUriForFile(NpgPeriodo.this, "br.com.torlavex.ctarec.fileprovider", file);

                if (file.exists()) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets
                    // the chosen app open this private file through the URI.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(fileUri, "application/pdf");

                    try {
                        // Wrapping the intent in a chooser lets the user pick a PDF viewer; if no
                        // app can handle it, a toast is shown instead.
                        Intent app = Intent.createChooser(intent, getResources().getString(R.string.selecioneapp));
                        startActivity(app);
                    } catch (ActivityNotFoundException ane) {
                        Toast.makeText(NpgPeriodo.this, getResources().getString(R.string.semappdisponivel), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(NpgPeriodo.this, getResources().getString(R.string.arquivonaogerado), Toast.LENGTH_SHORT).show();
                }

            } // onClick
        });


        // option email pdf
        emailButton = findViewById(R.id.btn_email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View responsible) {
                AppUtils.vibrateDevice(NpgPeriodo.this);
                File file = new File(getFilesDir(), "file.pdf");
                Uri fileUri = FileProvider.getUriForFile(NpgPeriodo.this, "br.com.torlavex.ctarec.fileprovider", file);

                if (file.exists()) {
                    // ACTION_SEND with the PDF as EXTRA_STREAM and the app name as subject; the
                    // chooser lists every app that accepts a PDF share.
                    final String[] TO = {email};
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    emailIntent.setType("application/pdf");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

                    try {
                        Intent app = Intent.createChooser(emailIntent, getResources().getString(R.string.selecioneapp));
                        startActivity(app);
                    } catch (ActivityNotFoundException ane) {
                        Toast.makeText(NpgPeriodo.this, getResources().getString(R.string.semappdisponivel), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(NpgPeriodo.this, getResources().getString(R.string.arquivonaogerado), Toast.LENGTH_SHORT).show();
                }

            } // onClick
        });
    } // onCreate

    /**
     * Chamado pelo sistema antes da activity ser destruída.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

// ---------------- run thread to generate pdf

    /**
     * Gera o relatório de parcelas não pagas dentro do período selecionado.
     * <p>
     * Consulta parcelas com {@code pago='N'} e {@code vencto} entre
     * {@link #startKey} e {@link #endKey}, associa cada parcela ao cliente via JOIN
     * com {@code clientes}, e desenha cada parcela em bloco de texto formatado.
     * O PDF é salvo em {@code file.pdf} no diretório interno.
     */
    @Override
    public void run() {

        try {
            // -----------
            PdfDocument document = new PdfDocument();
            // A single PageInfo of 593x840 points is reused for every page that run() starts.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(593, 840, 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();

            // page numbering starts again for each generated document
            pageNumber = 0;
            drawHeader(canvas);

            // -------- write data list

            Typeface default_font = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
            Typeface bold_font = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#000000"));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            paint.setTextSize(11);
            paint.setTypeface(default_font);

            dbHelper = new DatabaseHelper(NpgPeriodo.this);
            // Opened here, on the worker thread, and closed after the cursor is read.
            database = dbHelper.getWritableDatabase();

            // The implicit join keeps only installments with a matching client row, unpaid
            // (pago='N'), with vencto between the keys inclusive, sorted by due date ascending.
            String searchData01 = "select " +
                    "parcelas.*, clientes._id as idcli, clientes.linha1 as nomecli " +
                    "from parcelas, clientes where parcelas.idcli = clientes._id " +
                    "and parcelas.pago='N' and parcelas.vencto >= ? " +
                    "and parcelas.vencto <= ? " +
                    "order by parcelas.vencto";

            // Keys are passed as bound arguments, not joined into the SQL text.
            Cursor cursor01 = database.rawQuery(searchData01, new String[]{startKey, endKey});

            // With no matching rows, only the first page with its header is finished and saved,
            // and no total is printed.
            if (cursor01.getCount() > 0) {
                if (cursor01.moveToFirst()) {
                    double total = 0;
                    int x;
                    // Starts below the header box, which ends at y 80; the first block adds 27
                    // points, so the client name lands at y 102.
                    int y = 75; // start position y axis
                    do { // while
                        // data
                        String nomecli = cursor01.getString(cursor01.getColumnIndex("nomecli"));
                        String vencto = cursor01.getString(cursor01.getColumnIndex("vencto"));
                        String parc = cursor01.getString(cursor01.getColumnIndex("parcela"));
                        String valor = cursor01.getString(cursor01.getColumnIndex("valor"));
                        String ref = cursor01.getString(cursor01.getColumnIndex("referencia"));
                        String obs = cursor01.getString(cursor01.getColumnIndex("obs"));

                        // A valor that cannot be parsed throws, which skips to the outer catch and
                        // finishes the activity without saving a file.
                        double vl = Double.parseDouble(valor);
                        total = total + vl;

                        // format
                        String dt = vencto;
                        // Dates and amounts are formatted using the device's default language, not
                        // AppUtils.language.
                        if (Locale.getDefault().getLanguage().equals("pt")) {
                            // vencto is read as yyyyMMdd: characters 6-8 are the day, 4-6 the
                            // month and 0-4 the year, rearranged to dd/MM/yyyy or yyyy-MM-dd.
                            dt = dt.substring(6, 8) + "/" + dt.substring(4, 6) + "/" + dt.substring(0, 4);
                            valor = AppUtils.formatCurrencyBr(AppUtils.formatMoney(String.valueOf(vl)));
                        } else {
                            dt = dt.substring(0, 4) + "-" + dt.substring(4, 6) + "-" + dt.substring(6, 8);
                            valor = AppUtils.formatMoney(String.valueOf(vl));
                        }
                        // =========================================================
                        // check row end >
                        if (y > (840 - 90)) {
                            y = 75;
                            // pdf new page
                            document.finishPage(page);
                            page = document.startPage(pageInfo);
                            canvas = page.getCanvas();
                            drawHeader(canvas);
                        }

                        // client block -------------------------------------------------------------------------
                        y = y + (lineSpacing * 3);
                        // --- cliente
                        x = 10;
                        paint.setTypeface(bold_font);
                        paint.setTextSize(14);
                        paint.setColor(Color.BLUE);
                        canvas.drawText(getString(R.string.cliente) + ": " + nomecli, x, y, paint);
                        // --
                        paint.setTypeface(default_font);
                        paint.setTextSize(11);
                        paint.setColor(Color.BLACK);
                        // ref
                        y = y + (lineSpacing * 2);
                        // The full "label: value" text is drawn in regular weight, then the label
                        // alone is drawn again in bold over it, so only the label looks bold.
                        canvas.drawText(getString(R.string.referente_a) + ": " + ref, x, y, paint);
                        paint.setTypeface(bold_font);
                        canvas.drawText(getString(R.string.referente_a) + ": ", x, y, paint);
                        paint.setTypeface(default_font);
                        // --
                        y = y + (lineSpacing * 2);
                        // vencto
                        canvas.drawText(getString(R.string.vencimento) + ": " + dt, x, y, paint);
                        // --- parcela
                        x = 210;
                        canvas.drawText(getString(R.string.parcela) + ": " + parc, x, y, paint);
                        // --- valor
                        x = 360;
                        canvas.drawText(getString(R.string.valor) + ": " + valor, x, y, paint);
                        // --
                        paint.setTypeface(bold_font);
                        // vencto
                        x = 10;
                        canvas.drawText(getString(R.string.vencimento) + ": ", x, y, paint);
                        // --- parcela
                        x = 210;
                        canvas.drawText(getString(R.string.parcela) + ": ", x, y, paint);
                        // --- valor
                        x = 360;
                        canvas.drawText(getString(R.string.valor) + ": ", x, y, paint);
                        paint.setTypeface(default_font);
                        // obs
                        y = y + (lineSpacing * 2);
                        x = 10;
                        // The notes line is drawn in red, then its label is redrawn in black bold,
                        // so the label is black and the note text stays red.
                        paint.setColor(Color.RED);
                        paint.setTypeface(bold_font);
                        canvas.drawText(getString(R.string.obs) + ": " + obs, x, y, paint);
                        paint.setColor(Color.BLACK);
                        canvas.drawText(getString(R.string.obs) + ": ", x, y, paint);
                        paint.setTypeface(default_font);

                        y = y + lineSpacing;
                        // Separator across the full box width, 10 to 583, closing the block.
                        canvas.drawLine(10, y, 583, y, paint);
                        // =========================================================
                    } while (cursor01.moveToNext());

                    // print total value
                    // ----------------------------
                    y = y + (lineSpacing * 3);
                    String txtTotal = "";
                    if (Locale.getDefault().getLanguage().equals("pt"))
                        txtTotal = AppUtils.formatCurrencyBr(AppUtils.formatMoney(String.valueOf(total)));
                    else
                        txtTotal = AppUtils.formatMoney(String.valueOf(total));

                    paint.setTypeface(bold_font);
                    paint.setTextSize(18);
                    canvas.drawText(getString(R.string.totalgeral) + ": " + txtTotal, 180, y, paint);

                } // move to first
            } // rows > 0

            // The cursor and database are closed before the file is written, since nothing more is
            // read.
            cursor01.close();
            database.close();
            dbHelper.close();

            // ---------------pdf end page
            document.finishPage(page);

            // save pdf doc
            FileOutputStream fos = null;
            try {
                // MODE_PRIVATE writes into getFilesDir, the same file.pdf that refreshFileInfo and
                // the buttons look for.
                fos = openFileOutput("file.pdf", MODE_PRIVATE);
                document.writeTo(fos);

                // Close the document
                document.close();
                fos.close();
            } catch (Exception e) {
                // If writing fails, the partly written file is deleted so it is never offered as a
                // report.
                deleteFile("file.pdf");
            }
            // - pdf end
        } catch (Exception ex) {
            // Any failure outside the write step, such as a query or parse error, ends the
            // activity.
            finish();
        } finally {
            // The finally block runs on both the success and failure paths, so the progress dialog
            // is always dismissed.
            progressDialog.dismiss();

            // end.
            runOnUiThread(new Runnable() {
                public void run() {
                    refreshFileInfo();
                }
            });
        }

    } // run

    /**
     * Assigned on the UI thread by the generate button before the worker thread starts, then
     * dismissed by run().
     */
    private ProgressDialog progressDialog;
} // class
