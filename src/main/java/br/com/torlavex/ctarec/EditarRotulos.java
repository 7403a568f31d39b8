/*
 * Lets the user edit the text labels stored in columns lbl1 to lbl12 of row _id=1 of the device
 * table. onCreate opens the database once, copies the twelve stored values into twelve EditText
 * fields, and closes it straight away. The Save handler then opens it again, checks that fields 2
 * to 12 are not empty, and writes them back to the same row before closing the screen. Field 1 is
 * filled from the database but is never checked or written back, so lbl1 keeps its stored value.
 * Leaving by Back or Close discards any edits.
 */
package br.com.torlavex.ctarec;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Screen for editing the stored labels; it holds no state between visits, since every value is
 * reloaded from the database in onCreate.
 */
public class EditarRotulos extends Activity {

    /**
     * Root view whose background is tinted with the colour held in AppUtils.color.
     */
    LinearLayout rootLayout;

    /**
     * Helper and connection are opened and closed twice: once for the read in onCreate and again
     * inside the Save handler, which reassigns both fields.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase database;
    /**
     * Field N is bound to view linhaN and maps to column lblN, so editLine2 to editLine12 line up
     * with the keys written in the Save handler.
     */
    EditText editLine1, editLine2, editLine3, editLine4, editLine5, editLine6, editLine7, editLine8, editLine9, editLine10, editLine11, editLine12;
    /**
     * Values read from the database; they are used only to fill the fields and are not read again
     * when saving.
     */
    String label1, label2, label3, label4, label5, label6, label7, label8, label9, label10, label11, label12;
    /**
     * Cleared by any empty field during validation; the Save handler sets it back to true before
     * each check so an earlier failed attempt does not block a later one.
     */
    boolean allFieldsFilled = true;

    @Override
    public void onBackPressed() {
        // Leaves without writing anything, so unsaved edits are lost.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editar_rotulos);

        rootLayout = findViewById(R.id.ln);
        // Color.parseColor throws IllegalArgumentException if AppUtils.color is not a colour
        // string it recognises, so that value must be valid before this screen opens.
        rootLayout.setBackgroundColor(Color.parseColor(AppUtils.color));

        // The fields are looked up before the query so they exist even when row _id=1 is missing,
        // because the Save handler reads them in either case.
        editLine1 = findViewById(R.id.linha1);
        editLine2 = findViewById(R.id.linha2);
        editLine3 = findViewById(R.id.linha3);
        editLine4 = findViewById(R.id.linha4);
        editLine5 = findViewById(R.id.linha5);
        editLine6 = findViewById(R.id.linha6);
        editLine7 = findViewById(R.id.linha7);
        editLine8 = findViewById(R.id.linha8);
        editLine9 = findViewById(R.id.linha9);
        editLine10 = findViewById(R.id.linha10);
        editLine11 = findViewById(R.id.linha11);
        editLine12 = findViewById(R.id.linha12);

        dbHelper = new DatabaseHelper(this);
        database = dbHelper.getWritableDatabase();
        // Only the single row with _id=1 is read; if it is absent the fields keep whatever the
        // layout puts in them.
        Cursor cursor = database.rawQuery("select * from device where _id=1",null);

        // With zero rows this block is skipped and no label is loaded.
        if(cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {
                label1 = cursor.getString(cursor.getColumnIndex("lbl1"));
                label2 = cursor.getString(cursor.getColumnIndex("lbl2"));
                label3 = cursor.getString(cursor.getColumnIndex("lbl3"));
                label4 = cursor.getString(cursor.getColumnIndex("lbl4"));
                label5 = cursor.getString(cursor.getColumnIndex("lbl5"));
                label6 = cursor.getString(cursor.getColumnIndex("lbl6"));
                label7 = cursor.getString(cursor.getColumnIndex("lbl7"));
                label8 = cursor.getString(cursor.getColumnIndex("lbl8"));
                label9 = cursor.getString(cursor.getColumnIndex("lbl9"));
                label10 = cursor.getString(cursor.getColumnIndex("lbl10"));
                label11 = cursor.getString(cursor.getColumnIndex("lbl11"));
                label12 = cursor.getString(cursor.getColumnIndex("lbl12"));

                // These lookups return the same views found above; each pair then shows one stored
                // value in its field.
                editLine1 = findViewById(R.id.linha1);
                editLine1.setText(label1);
                editLine2 = findViewById(R.id.linha2);
                editLine2.setText(label2);
                editLine3 = findViewById(R.id.linha3);
                editLine3.setText(label3);
                editLine4 = findViewById(R.id.linha4);
                editLine4.setText(label4);
                editLine5 = findViewById(R.id.linha5);
                editLine5.setText(label5);
                editLine6 = findViewById(R.id.linha6);
                editLine6.setText(label6);
                editLine7 = findViewById(R.id.linha7);
                editLine7.setText(label7);
                editLine8 = findViewById(R.id.linha8);
                editLine8.setText(label8);
                editLine9 = findViewById(R.id.linha9);
                editLine9.setText(label9);
                editLine10 = findViewById(R.id.linha10);
                editLine10.setText(label10);
                editLine11 = findViewById(R.id.linha11);
                editLine11.setText(label11);
                editLine12 = findViewById(R.id.linha12);
                editLine12.setText(label12);
            }
        }

        /*Close Cursor & Database*/
        cursor.close();
        // The connection is closed once loading ends, which is why the Save handler has to create
        // a new helper before writing.
        database.close();
        dbHelper.close();

        Button btnFechar = findViewById(R.id.btn_fechar);
        btnFechar.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Close gives haptic feedback and leaves without saving.
                AppUtils.vibrateDevice(EditarRotulos.this);
                finish();
            }
        });

        Button btnSalvar = findViewById(R.id.btn_salvar);
        btnSalvar.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                AppUtils.vibrateDevice(EditarRotulos.this);

                // Reset first; otherwise a failure on an earlier click would block saving even
                // after the user fills the field.
                allFieldsFilled = true;

                // Each check runs on its own rather than stopping at the first failure, so every
                // empty field shows its error together; for example, with fields 3 and 7 empty
                // both get the message, the flag ends false and nothing is written.
                if (editLine2.getText().toString().equals("")) {
                    editLine2.setError(getResources().getString(R.string.preenchimento));
                    allFieldsFilled = false;
                }

                if (editLine3.getText().toString().equals("")) {
                    editLine3.setError(getResources().getString(R.string.preenchimento));
                    allFieldsFilled = false;
                }

                if (editLine4.getText().toString().equals("")) {
                    editLine4.setError(getResources().getString(R.string.preenchimento));
                    allFieldsFilled = false;
                }

                if (editLine5.getText().toString().equals("")) {
                    editLine5.setError(getResources().getString(R.string.preenchimento));
                    allFieldsFilled = false;
                }

                if (editLine6.getText().toString().equals("")) {
                    editLine6.setError(getResources().getString(R.string.preenchimento));
                    allFieldsFilled = false;
                }

                if (editLine7.getText().toString().equals("")) {
                    editLine7.setError(getResources().getString(R.string.preenchimento));
                    allFieldsFilled = false;
                }

                if (editLine8.getText().toString().equals("")) {
                    editLine8.setError(getResources().getString(R.string.preenchimento));
                    allFieldsFilled = false;
                }

                if (editLine9.getText().toString().equals("")) {
                    editLine9.setError(getResources().getString(R.string.preenchimento));
                    allFieldsFilled = false;
                }

                if (editLine10.getText().toString().equals("")) {
                    editLine10.setError(getResources().getString(R.string.preenchimento));
                    allFieldsFilled = false;
                }

                if (editLine11.getText().toString().equals("")) {
                    editLine11.setError(getResources().getString(R.string.preenchimento));
                    allFieldsFilled = false;
                }

                if (editLine12.getText().toString().equals("")) {
                    editLine12.setError(getResources().getString(R.string.preenchimento));
                    allFieldsFilled = false;
                }

                // The write happens only when fields 2 to 12 all passed; otherwise the screen
                // stays open with the error markers shown.
                if (allFieldsFilled) {
                    dbHelper = new DatabaseHelper(EditarRotulos.this);
                    database = dbHelper.getWritableDatabase();
                    // Only lbl2 to lbl12 are put here, so the update leaves the lbl1 column as it
                    // was.
                    ContentValues cv = new ContentValues();
                    cv.put("lbl2", editLine2.getText().toString());
                    cv.put("lbl3", editLine3.getText().toString());
                    cv.put("lbl4", editLine4.getText().toString());
                    cv.put("lbl5", editLine5.getText().toString());
                    cv.put("lbl6", editLine6.getText().toString());
                    cv.put("lbl7", editLine7.getText().toString());
                    cv.put("lbl8", editLine8.getText().toString());
                    cv.put("lbl9", editLine9.getText().toString());
                    cv.put("lbl10", editLine10.getText().toString());
                    cv.put("lbl11", editLine11.getText().toString());
                    cv.put("lbl12", editLine12.getText().toString());

                    // The update targets _id=1 only; if that row does not exist, no row changes
                    // and nothing is inserted.
                    database.update("device", cv, "_id=1", null);

                    /*Closing Database*/
                    database.close();
                    dbHelper.close();

                    // The screen closes only after a successful write, so a failed validation
                    // keeps the user here to correct the fields.
                    finish();
                }
            }
        });

    }

}
