package br.com.torlavex.ctarec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Drives the app's screens and database as a user and the system would, for the tests. */
final class Ui {

    private Ui() {
    }

    /** Today plus the given days, as the app stores dates: yyyyMMdd. */
    static String day(int plusDays) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, plusDays);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(cal.getTime());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until a screen's worker thread has posted its result back. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("worker did not finish", done.getAsBoolean());
    }

    /** The screen that `from` started last, asserted to be `screen`, brought up. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Back on a screen after the one above it closed: onStart runs again. */
    static void returnTo(ActivityController<?> screen) {
        screen.pause().stop().restart().resume();
    }

    /** The app's start on a fresh install: terms accepted, then the client list. */
    static ActivityController<ListaClientes> clientList() {
        Activity start = Robolectric.buildActivity(Inicio.class).setup().get();
        TermoDeUso terms = next(start, TermoDeUso.class).get();
        click(terms, R.id.btn_aceito);
        return next(terms, ListaClientes.class);
    }

    /** A later start, once the terms were accepted: the client list after the 1.5 s delay. */
    static ActivityController<ListaClientes> startAgain() {
        Activity start = Robolectric.buildActivity(Inicio.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return next(start, ListaClientes.class);
    }

    /** The index-th row of a list screen's table (clients or instalments). */
    static View row(Activity screen, int index) {
        return ((LinearLayout) screen.findViewById(R.id.tabela_itens)).getChildAt(index);
    }

    /** The first client's instalments, opened from the client list of a fresh start. */
    static ListaParcelas instalments() {
        ListaClientes list = clientList().get();
        row(list, 0).findViewById(R.id.linha_botao_conteudo).performClick();
        return next(list, ListaParcelas.class).get();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static CharSequence error(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getError();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Presses Sim (DialogInterface.BUTTON_POSITIVE) or Não (BUTTON_NEGATIVE) on the last dialog. */
    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    static void no() {
        answer(DialogInterface.BUTTON_NEGATIVE);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks a date (month from 0) in the date picker the screen opened last. */
    static void pickDate(int year, int month, int dayOfMonth) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, dayOfMonth);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static SQLiteDatabase db() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** Every row of a query, each as its columns' text. */
    static List<List<String>> rows(String sql, String... args) {
        List<List<String>> rows = new ArrayList<>();
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.add(c.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    static String value(String sql, String... args) {
        return rows(sql, args).get(0).get(0);
    }

    static void exec(String sql, Object... args) {
        try (SQLiteDatabase db = db()) {
            db.execSQL(sql, args);
        }
    }

    static int client(String name, String phone) {
        ContentValues values = new ContentValues();
        for (int i = 3; i <= 12; i++) {
            values.put("linha" + i, "");
        }
        values.put("linha1", name);
        values.put("linha2", phone);
        try (SQLiteDatabase db = db()) {
            return (int) db.insert("clientes", null, values);
        }
    }

    static void instalment(int idcli, int number, String due, String value, String paid) {
        exec("insert into parcelas (idcli,parcela,vencto,valor,referencia,pago,obs) values (?,?,?,?,?,?,?)",
                idcli, number, due, value, "ref " + number, paid, "");
    }
}
