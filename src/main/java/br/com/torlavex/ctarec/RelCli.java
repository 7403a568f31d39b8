/*
 * Builds a client listing as a PDF named file.pdf in the app's private files directory, and lets
 * the user open it or email it. onCreate deletes any earlier file.pdf, fixes the emission date
 * once and wires the buttons. The generate button resets the page counter and starts run() on a
 * worker thread behind a progress dialog the user cannot dismiss. run() reads twelve field
 * captions from the device table, then draws one block per clientes row, four blocks to a page,
 * calling drawHeader on each new page. When run() ends, refreshFileInfo is posted to the UI thread
 * to show whether file.pdf exists and when it was written.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is itself the Runnable for the generation thread. The fields that run() writes (the
 * labels, pageNumber, dbHelper and database) are therefore shared between that thread and the UI
 * thread.
 */
public class RelCli extends Activity implements Runnable {

    /**
     * Shows the file name with its modification time, or the not-generated message.
     * refreshFileInfo looks it up again on each call.
     */
    TextView fileInfoView;
    Button generateButton;
    Button openButton;
    Button emailButton;
    /**
     * Created by the generate button on the UI thread and dismissed in the finally block of run(),
     * so it closes whether generation succeeds or fails.
     */
    private ProgressDialog progressDialog;

    LinearLayout rootLayout;
    DatabaseHelper dbHelper;
    SQLiteDatabase database;

    /**
     * Captions for the twelve lines of each client block, read from columns lbl1 to lbl12 of the
     * device row with _id 1. If that row is absent, they keep their previous values.
     */
    String label1, label2, label3, label4, label5, label6, label7, label8, label9, label10, label11, label12;
    /**
     * Page counter printed in the header. It is reset to 0 before each generation and incremented
     * by drawHeader, so the first page shows 1.
     */
    int pageNumber;
    Date generatedDate;
    /**
     * Formatted once in onCreate and printed in every page header. It stays empty if formatting
     * fails.
     */
    String emissionDate = "";

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.relcli);

        this.rootLayout = (LinearLayout) this.findViewById(R.id.ln);
        // Color.parseColor throws on a string it cannot read, so AppUtils.color must hold a value
        // such as #RRGGBB.
        this.rootLayout.setBackgroundColor(Color.parseColor(AppUtils.color));

        // Each visit starts with no report: a file left from an earlier visit is removed before
        // refreshFileInfo runs, so the label shows the not-generated message.
        File file = new File(getFilesDir(), "file.pdf");
        if(file.exists()) {
            file.delete();
        }

        refreshFileInfo();

        final Button btnGoBack = (Button) findViewById(R.id.btn_fechar);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(RelCli.this);
                finish();
            }
        });

        try {
            // Captured once, so every report generated during this visit carries the same emission
            // date.
            this.generatedDate = new Date();

            // Portuguese uses day/month/year and any other language uses year-month-day; Locale.US
            // keeps the digits in ASCII.
            if(AppUtils.language.equals("pt")) {
                DateFormat dma = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                this.emissionDate = dma.format(this.generatedDate);
            } else {
                DateFormat dma = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                this.emissionDate = dma.format(this.generatedDate);
            }

        } catch (Exception e) { }

        generateButton = (Button) findViewById(R.id.btn_gerar);
        generateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(RelCli.this);
                // Reset here rather than inside run(), because drawHeader counts upward from this
                // value, once per page.
                RelCli.this.pageNumber = 0;

                // Removing the old file first means a failed generation leaves no file behind, not
                // the previous report.
                File file = new File(getFilesDir(), "file.pdf");
                if(file.exists()) {
                    file.delete();
                }

                // The last argument makes the dialog non-cancelable, so only run() closes it.
                RelCli.this.progressDialog = ProgressDialog.show(RelCli.this, getString(R.string.executando), getString(R.string.aguarde), false, false);
                // run() executes on this new thread, not on the UI thread, so querying, drawing
                // and writing do not block the screen.
                Thread thread = new Thread(RelCli.this);
                thread.start();
            }
        });

        openButton = (Button) findViewById(R.id.btn_abrir);
        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(RelCli.this);
                File pdffile = new File(getFilesDir(), "file.pdf");
                // The authority must match a FileProvider declared for the app, and file.pdf must
                // lie in a path that provider exposes, or getUriForFile throws.
                Uri path = FileProvider.getUriForFile(RelCli.this, "br.com.torlavex.ctarec.fileprovider", pdffile);
                Intent intent = new Intent();
                if(pdffile.exists()) {
                    intent.setAction(Intent.ACTION_VIEW);
                    // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets
                    // the chosen app open the content URI of this private file.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(path, "application/pdf");
                    try {
                        // The chooser lists the apps that handle PDFs; when none can be started,
                        // ActivityNotFoundException is shown as a toast.
                        Intent chooserIntent = Intent.createChooser(intent, getResources().getString(R.string.selecioneapp));
                        startActivity(chooserIntent);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast toast = Toast.makeText(RelCli.this, getResources().getString(R.string.semappdisponivel), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(RelCli.this, getResources().getString(R.string.arquivonaogerado), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        emailButton = (Button) findViewById(R.id.btn_email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(RelCli.this);
                File pdffile = new File(getFilesDir(), "file.pdf");
                Uri path = FileProvider.getUriForFile(RelCli.this, "br.com.torlavex.ctarec.fileprovider", pdffile);
                if(pdffile.exists()) {
                    // When offline, no intent is sent; the dialog's OK button only closes the
                    // dialog.
                    if(!AppUtils.isNetworkAvailable(RelCli.this)) {
                        AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(RelCli.this);
                        alertDialogBuilder2.setTitle(RelCli.this.getResources().getString(R.string.mensagem));
                        alertDialogBuilder2.setMessage(RelCli.this.getResources().getString(R.string.wifi));
                        alertDialogBuilder2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        alertDialogBuilder2.show();
                    } else {
                        // Recipient, subject and body are left empty for the user to fill in the
                        // chosen app; the PDF itself travels as EXTRA_STREAM.
                        String[] defaultEmail = {""};
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, defaultEmail);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        emailIntent.setType("application/pdf");
                        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                        try {
                            Intent chooserIntent = Intent.createChooser(emailIntent, getResources().getString(R.string.selecioneapp));
                            startActivity(chooserIntent);
                        }
                        catch (ActivityNotFoundException e) {
                            Toast toast = Toast.makeText(RelCli.this, getResources().getString(R.string.semappdisponivel), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(RelCli.this, getResources().getString(R.string.arquivonaogerado), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void run() {
        try {
            // Declared outside the inner try so the write step below can use it. It is assigned
            // only if the query and drawing reach that point.
            PdfDocument document;
            try {
                this.dbHelper = new DatabaseHelper(this);
                database = dbHelper.getWritableDatabase();

                // Only the row with _id 1 is read, and its captions are reused for every client
                // block.
                Cursor cursor = database.rawQuery("select * from device where _id=1", null);

                if(cursor.getCount() > 0) {
                    if(cursor.moveToFirst()) {
                        this.label1 = cursor.getString(cursor.getColumnIndex("lbl1"));
                        this.label2 = cursor.getString(cursor.getColumnIndex("lbl2"));
                        this.label3 = cursor.getString(cursor.getColumnIndex("lbl3"));
                        this.label4 = cursor.getString(cursor.getColumnIndex("lbl4"));
                        this.label5 = cursor.getString(cursor.getColumnIndex("lbl5"));
                        this.label6 = cursor.getString(cursor.getColumnIndex("lbl6"));
                        this.label7 = cursor.getString(cursor.getColumnIndex("lbl7"));
                        this.label8 = cursor.getString(cursor.getColumnIndex("lbl8"));
                        this.label9 = cursor.getString(cursor.getColumnIndex("lbl9"));
                        this.label10 = cursor.getString(cursor.getColumnIndex("lbl10"));
                        this.label11 = cursor.getString(cursor.getColumnIndex("lbl11"));
                        this.label12 = cursor.getString(cursor.getColumnIndex("lbl12"));
                    }
                }
                // The cursor and connection are closed here, and a new helper and connection are
                // opened for the clientes query.
                cursor.close();

                database.close();
                dbHelper.close();

                this.dbHelper = new DatabaseHelper(this);
                database = dbHelper.getWritableDatabase();

                // lower() makes the ordering ignore capital letters, so clients are listed
                // alphabetically by linha1.
                cursor = database.rawQuery("select * from clientes order by lower(linha1)", null);

                document = new PdfDocument();
                // Each page is 593 by 840 points, and the same PageInfo is reused for every page.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(593, 840, 1).create();
                PdfDocument.Page page = document.startPage(pageInfo);

                // call to create the header of the report, imprime o cabecalho do relatorio
                drawHeader(page.getCanvas());

                // Monospace faces keep the padded captions aligned, since a space is as wide as
                // any letter.
                Typeface tf_regular = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
                Typeface tf_bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#000000"));
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(1.0f);
                paint.setTextSize(11.0f);
                paint.setTypeface(tf_regular);

                // The next block starts below the header box, which ends at y=102.
                int blocksOnPage = 0;
                int blockTop = 120;

                // With no clients the loop is skipped, and the document holds one page with only
                // its header.
                if (cursor.moveToFirst()) {

                    while (true) {
                        String linha1 = cursor.getString(cursor.getColumnIndex("linha1"));
                        String linha2 = cursor.getString(cursor.getColumnIndex("linha2"));
                        String linha3 = cursor.getString(cursor.getColumnIndex("linha3"));
                        String linha4 = cursor.getString(cursor.getColumnIndex("linha4"));
                        String linha5 = cursor.getString(cursor.getColumnIndex("linha5"));
                        String linha6 = cursor.getString(cursor.getColumnIndex("linha6"));
                        String linha7 = cursor.getString(cursor.getColumnIndex("linha7"));
                        String linha8 = cursor.getString(cursor.getColumnIndex("linha8"));
                        String linha9 = cursor.getString(cursor.getColumnIndex("linha9"));
                        String linha10 = cursor.getString(cursor.getColumnIndex("linha10"));
                        String linha11 = cursor.getString(cursor.getColumnIndex("linha11"));
                        String linha12 = cursor.getString(cursor.getColumnIndex("linha12"));

                        // check if it will be necessary to start a new page
                        if(blocksOnPage > 3) {
                            document.finishPage(page);
                            page = document.startPage(pageInfo);
                            drawHeader(page.getCanvas());
                            blockTop = 120;
                            blocksOnPage = 0;
                        }

                        // Reset on every block because the separator below switches the colour to
                        // grey; without it, the next block's text would be drawn in grey.
                        paint.setColor(Color.parseColor("#000000"));
                        paint.setStyle(Paint.Style.FILL);
                        paint.setStrokeWidth(1.0f);
                        paint.setTextSize(8.0f);
                        paint.setTypeface(tf_bold);
                        // Labels are bold, padded to 15 characters in a monospace font so they
                        // line up on the right, and the values follow at x=90. Baseline k (1..12)
                        // is blockTop + 17 + 12*(k-1); for blockTop=120 that is 137, 149, ... 269.
                        page.getCanvas().drawText(padLeft(label1, 15), 10, blockTop + 17, paint);
                        page.getCanvas().drawText(padLeft(label2, 15), 10, blockTop + (12 + 17), paint);
                        page.getCanvas().drawText(padLeft(label3, 15), 10, blockTop + (12 + 12 + 17), paint);
                        page.getCanvas().drawText(padLeft(label4, 15), 10, blockTop + (12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(padLeft(label5, 15), 10, blockTop + (12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(padLeft(label6, 15), 10, blockTop + (12 + 12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(padLeft(label7, 15), 10, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(padLeft(label8, 15), 10, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(padLeft(label9, 15), 10, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(padLeft(label10, 15), 10, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(padLeft(label11, 15), 10, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(padLeft(label12, 15), 10, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 17), paint);
                        // Values use the regular face on the same baselines as their captions.
                        paint.setTypeface(tf_regular);
                        page.getCanvas().drawText(linha1, 90, blockTop + 17, paint);
                        page.getCanvas().drawText(linha2, 90, blockTop + (12 + 17), paint);
                        page.getCanvas().drawText(linha3, 90, blockTop + (12 + 12 + 17), paint);
                        page.getCanvas().drawText(linha4, 90, blockTop + (12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(linha5, 90, blockTop + (12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(linha6, 90, blockTop + (12 + 12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(linha7, 90, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(linha8, 90, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(linha9, 90, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(linha10, 90, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(linha11, 90, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 17), paint);
                        page.getCanvas().drawText(linha12, 90, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 17), paint);

                        // The grey separator sits at blockTop + 161, 12 points below the last
                        // baseline at blockTop + 149.
                        paint.setColor(Color.parseColor("#606060"));
                        page.getCanvas().drawLine(10, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 17), 583, blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 17), paint);
                        // The next block starts 12 below the separator: blockTop grows by 173, for
                        // example from 120 to 293.
                        blockTop = (blockTop + (12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 12 + 17)) + 12;
                        blocksOnPage++;

                        // moveToNext returns false after the last row, which ends the loop.
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }

                cursor.close();
                database.close();
                dbHelper.close();

                // The last page is finished here, whether it holds one block or four.
                document.finishPage(page);
            } catch (Exception e) {
                // Any failure while reading or drawing closes the screen. The finally block still
                // runs, dismissing the dialog and refreshing the file label.
                this.finish();
                return;
            }

            // A write error deletes the partly written file, so refreshFileInfo reports it as not
            // generated.
            try {
                // openFileOutput writes into getFilesDir(), the same file.pdf that the open and
                // email buttons check. MODE_PRIVATE replaces any existing content.
                FileOutputStream fos = openFileOutput("file.pdf", Context.MODE_PRIVATE);
                document.writeTo(fos);
                document.close();
                fos.close();
            } catch (Exception e) {
                deleteFile("file.pdf");
            }
        } finally {
            // Runs on every exit from run(), including the early return in the catch above.
            this.progressDialog.dismiss();
            // refreshFileInfo touches views, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshFileInfo();
                }
            });
        }
    }

    /**
     * Prefixes spaces until s has n characters; for example, a 4-character caption with n = 15
     * gets 11 spaces. A string already n or longer is returned unchanged, and s must not be null
     * because its length is read.
     */
    public String padLeft(String s, int n) {
        int count = n - s.length();
        for(int i=0; i<count; i++) {
            s = " " + s;
        }
        return s;
    }

    /**
     * Prefixes half of the missing width as spaces and adds nothing on the right. For example, n =
     * 9 with a 5-character string gives (9 - 5) / 2 = 2 spaces; odd gaps round down, and longer
     * strings are unchanged.
     */
    public String padCenter(String s, int n) {
        int count = (n - s.length()) / 2;
        for(int i=0; i<count; i++) {
            s = " " + s;
        }
        return s;
    }

    /**
     * Draws the frame, the two title lines, the page number and the emission date onto canvas, and
     * advances pageNumber. It must therefore be called once per page, before that page is
     * finished.
     */
    private Canvas drawHeader(Canvas canvas) {

        this.pageNumber = this.pageNumber + 1;

        Typeface tf_regular = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        Typeface tf_bold = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#000000"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        // rectangle around the header, desenhando o quadro ao redor do cabecalho
        canvas.drawRect(10, 20, 583, 102, paint);

        // vertical line separating the date box, linha que separa a caixa da data
        canvas.drawLine((400+83), 20, (400+83), 102, paint);

        paint.setColor(Color.parseColor("#000000"));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.0f);
        paint.setTextSize(18.0f);
        paint.setTypeface(tf_bold);

        // texts on the header, textos no cabecalho
        canvas.drawText(getString(R.string.relatorio_de_clientes), 20.0f, 20.0f + 35.0f, paint);
        paint.setTextSize(18.0f);
        canvas.drawText(getString(R.string.ordem_alfabetica), 20.0f, 65.0f + 20.0f, paint);

        paint.setTypeface(tf_regular);
        paint.setTextSize(8.0f);
        // Printed at y = 17, just above the frame's top edge at y = 20.
        canvas.drawText(getString(R.string.pagina) + this.pageNumber, 520.0f, 17.0f, paint);
        paint.setTextSize(14.0f);
        // The caption and the date sit in the right-hand box, between the divider at x = 483 and
        // the frame edge at x = 583.
        canvas.drawText(padCenter(getString(R.string.emitidoem), 9), (400.0f + 87.0f), 50.0f, paint);
        canvas.drawText(this.emissionDate, (400.0f + 90.0f), 65.0f + 15.0f, paint);

        return canvas;
    }

    /**
     * Finds the view on every call and depends only on whether file.pdf exists and on its
     * last-modified time. This lets it run from onCreate and after each generation.
     */
    public void refreshFileInfo() {
        this.fileInfoView = (TextView) findViewById(R.id.datafile);
        File file = new File(this.getFilesDir(), "file.pdf");
        if(file.exists()) {
            // Uses the same language rule as the emission date, with the time of day added.
            Date slastModDate = new Date(file.lastModified());
            DateFormat dmysbarra = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            DateFormat dmysposto = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String sdataf;
            if(AppUtils.language.equals("pt")) {
                sdataf = dmysbarra.format(slastModDate);
            } else {
                sdataf = dmysposto.format(slastModDate);
            }
            String datainfo = file.getName() + " - " + sdataf;
            this.fileInfoView.setText(datainfo);
        } else {
            this.fileInfoView.setText(this.getResources().getString(R.string.arquivonaogerado));
        }
    }

}
