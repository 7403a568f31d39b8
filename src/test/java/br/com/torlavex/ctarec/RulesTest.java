/*
 * Checks AppUtils and the database directly, without driving screens. It covers date and money
 * conversions, the decimal check, the overdue sum, the text-field codec, the rows a first install
 * creates, and upgrades from older schema versions. The upgrade tests write an older database by
 * hand under the app's database name. They then query it and expect the newer rows to be added
 * while the old client row stays.
 */
package br.com.torlavex.ctarec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules the client and instalment screens rest on: AppUtils and the database. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dateConversions() {
        // formatDateBr needs all eight yyyyMMdd digits, so seven give "". toCompactDate needs a
        // two-digit day and month, so "17/3/2026" gives "".
        assertEquals("17/03/2026", AppUtils.formatDateBr("20260317"));
        assertEquals("", AppUtils.formatDateBr("2026031"));
        assertEquals("2026-03-17", AppUtils.toIsoDate("17/03/2026"));
        assertEquals("20260317", AppUtils.toCompactDate("17/03/2026"));
        assertEquals("", AppUtils.toCompactDate("17/3/2026"));
    }

    @Test
    public void moneyFormats() {
        // formatMoney pads to two decimals ("1452.6" becomes "1452.60") and turns empty into "0".
        // formatCurrencyBr uses dots for thousands and a comma for decimals.
        assertEquals("1452.60", AppUtils.formatMoney("1452.6"));
        assertEquals("0", AppUtils.formatMoney(""));
        assertEquals("1234567.89", AppUtils.formatMoney("1234567.89"));
        assertEquals("1.452,63", AppUtils.formatCurrencyBr("1452.63"));
        assertEquals("452,00", AppUtils.formatCurrencyBr("452.00"));
        assertEquals("1.234.567,80", AppUtils.formatCurrencyBr("1234567.80"));
    }

    @Test
    public void validDecimalsHaveAtMostTwoPlaces() {
        // Surrounding spaces are accepted; three decimal places, a lone dot and a blank string are
        // refused.
        assertTrue(AppUtils.isValidDecimal(" 12.34 "));
        assertTrue(AppUtils.isValidDecimal("7"));
        assertFalse(AppUtils.isValidDecimal("1.234"));
        assertFalse(AppUtils.isValidDecimal("."));
        assertFalse(AppUtils.isValidDecimal("  "));
    }

    @Test
    public void overdueSumCountsOnlyUnpaidRowsDueBeforeToday() {
        // Only Ana's unpaid rows due before today count: 10.25 from 30 days ago plus 5 from
        // yesterday gives 15.25. Her paid 100, her row due today and Bia's row are all left out.
        int ana = Ui.client("Ana", "");
        int bia = Ui.client("Bia", "");
        Ui.instalment(ana, 1, Ui.day(-30), "10.25", "N");
        Ui.instalment(ana, 2, Ui.day(-1), "5", "N");
        Ui.instalment(ana, 3, Ui.day(-1), "100", "S");
        Ui.instalment(ana, 4, Ui.day(0), "100", "N");
        Ui.instalment(bia, 1, Ui.day(-1), "100", "N");
        assertEquals(15.25, AppUtils.sumOverdue(context, ana), 0.001);
    }

    @Test
    public void fieldCodecDropsLineBreaksAndHidesQuotes() {
        // Encoding drops the newline and replaces each quote with "}!{". Decoding restores the
        // quotes but not the line break, and null becomes "" both ways.
        String encoded = AppUtils.encodeField("say \"hi\"\nthere");
        assertEquals("say }!{hi}!{there", encoded);
        assertEquals("say \"hi\"there", AppUtils.decodeField(encoded));
        assertEquals("", AppUtils.encodeField(null));
        assertEquals("", AppUtils.decodeField(null));
    }

    @Test
    public void firstInstallRows() {
        // First-install defaults: vibration off, counter 0, 50 lines per page, the stock labels
        // and an empty footer. The backup date is three days from today, matching qtddias 3, and
        // termo is 0.
        assertEquals(List.of(List.of("0", "0", "50", "Nome:", "Obs2:", "")),
                Ui.rows("select vibrar, contador, linhaspg, lbl1, lbl12, extrato1 from device"));
        assertEquals(List.of(List.of(Ui.day(3), "3")), Ui.rows("select databkp, qtddias from usuario"));
        assertEquals("0", Ui.value("select termo from config"));
        assertEquals(0, AppUtils.countClientes(context));
        assertEquals(3, AppUtils.getDaysQuantity(context));
        assertEquals(50, AppUtils.getLinesPerPage(context));
    }

    /**
     * Creates the file with only a clientes table, plus a usuario row for version 2, and sets its
     * schema version. try-with-resources closes it before the app opens the same file.
     */
    private void oldDatabase(int version, boolean withUsuario) {
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dbcoleta"), null)) {
            old.execSQL("create table clientes (_id INTEGER primary key autoincrement, linha1 TEXT)");
            old.execSQL("insert into clientes (linha1) values ('Ana')");
            if (withUsuario) {
                old.execSQL("create table usuario (_id INTEGER primary key, nome TEXT, email TEXT, "
                        + "databkp TEXT, qtddias INTEGER, complemento TEXT)");
                old.execSQL("insert into usuario values (1,'','','20200101',7,'')");
            }
            old.setVersion(version);
        }
    }

    @Test
    public void upgradeFromVersionOneAddsUserAndConfigRows() {
        // The database directory may not exist yet in a fresh environment, and opening a file
        // there would fail.
        context.getDatabasePath("dbcoleta").getParentFile().mkdirs();
        oldDatabase(1, false);
        assertEquals(List.of(List.of(Ui.day(3), "3")), Ui.rows("select databkp, qtddias from usuario"));
        assertEquals("0", Ui.value("select termo from config"));
        assertEquals("Ana", Ui.value("select linha1 from clientes"));
    }

    @Test
    public void upgradeFromVersionTwoAddsOnlyConfig() {
        context.getDatabasePath("dbcoleta").getParentFile().mkdirs();
        oldDatabase(2, true);
        // Version 2 keeps its own usuario row, so the old backup date survives and only the config
        // row is added.
        assertEquals("20200101", AppUtils.getBackupDate(context));
        assertEquals("0", Ui.value("select termo from config"));
    }
}
