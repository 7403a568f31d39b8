package br.com.torlavex.ctarec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * General Functions and variables that can be used in several places in the application
 */

public class AppUtils {

    public static String language = "pt";
    public static final Locale locale = new Locale("pt", "BR");
    /**
     * Keep this order, because insertCommandCode reads index 6 and would pick a different entry if
     * items were added before it or removed.
     */
    public static String[] commands = {"php", "modass", "getapk", "setass", "verass", "rettk", "caq"}; //this is the list of commands
    /**
     * Read by vibrateDevice, where only the value 1 turns vibration on. It starts at 0, so the
     * default is off.
     */
    public static int vibrate;
    /**
     * Kept as Base64 X.509 key text, the form RsaVerifier.decodePublicKey accepts.
     */
    public static String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKEAhJxem8CNNd+wATr2qFtvJKElc7mGFxeENKlPgql1LSP2wQe00Y4q8uSoxgfIgJJAxcPrst20vFnyMMQnoKiHpPjY5WtT10Df8wOs8mcTeZ0QEFgQ9kHzNjkRYXScsWMI0IJ7CvIlD2ZJT0wygezSEqz6J20smvAegvL/aBA1VO4WOJ5+ULuRNNDL+SZqYwG2GOq6GTER1M9NPDnk9ZFSZQ6WQb15iA9eaMi0gVV5GVip7iTnTh3V2WraOMmAjZiXHDkTPfumqJ1DNEMkn3ld0aeiHzZGsyKoKtEXTnyz3WRve1NQybxyz81gO0M2kN388PojrXEHQeXhuzEsbcl4MQIDAQAB";
    public static String color = "#D4D4D4";

    /**
     * Only the length is checked, so any input that is not exactly 8 characters returns "". For
     * example, "12345678" becomes "78/56/1234". Null input throws NullPointerException.
     */
    public static String formatDateBr(String pdata) {
        //YYYYMMDD to DD/MM/YYYY
        String mretorno = "";
        if (pdata.length() == 8) {
            String myear = pdata.substring(0, 4);
            String mmonth = pdata.substring(4, 6);
            String mday = pdata.substring(6, 8);
            mretorno = mday + "/" + mmonth + "/" + myear;
        }
        return mretorno;
    }

    /**
     * Each call opens and closes its own helper. The count is the number of cursor rows, so an
     * empty table gives 0.
     */
    public static int countClientes(Context contexto) {
        //returns the number of records in the clients table
        SQLiteOpenHelper openHelper = new DatabaseHelper(contexto);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor c = db.rawQuery("select _id from clientes", null);
        int mretorno = c.getCount();
        c.close();
        db.close();
        openHelper.close();
        return mretorno;
    }

    public static int countParcelas(Context contexto, int pIdCli) {
        //returns the number of installment records of the given client
        SQLiteOpenHelper openHelper = new DatabaseHelper(contexto);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor c = db.rawQuery("select _id from parcelas where idcli = " + pIdCli, null);
        int mretorno = c.getCount();
        c.close();
        db.close();
        openHelper.close();
        return mretorno;
    }

    /**
     * Only the length is checked. Positions 2 and 5 are assumed to be separators and are skipped,
     * so "12/34/5678" becomes "5678-34-12". Other lengths give "".
     */
    public static String toIsoDate(String pdata) {
        //converts the date passed as parameter to an ISO format
        //DD/MM/YYYY to YYYY-MM-DD
        String mretorno = "";
        if (pdata.length() == 10) {
            String mday = pdata.substring(0, 2);
            String mmonth = pdata.substring(3, 5);
            String myear = pdata.substring(6, 10);
            mretorno = myear + "-" + mmonth + "-" + mday;
        }
        return mretorno;
    }

    /**
     * Same slicing as toIsoDate without separators, so "12/34/5678" becomes "56783412".
     */
    public static String toCompactDate(String pdata) {
        //converts the date passed as parameter to an ISO format, discarding the separators
        //DD/MM/YYYY to YYYYMMDD
        String mretorno = "";
        if (pdata.length() == 10) {
            String mday = pdata.substring(0, 2);
            String mmonth = pdata.substring(3, 5);
            String myear = pdata.substring(6, 10);
            mretorno = myear + mmonth + mday;
        }
        return mretorno;
    }

    /**
     * Empty input returns "0", not "0.00". Text that is not numeric throws NumberFormatException
     * from Double.parseDouble.
     */
    public static String formatMoney(String pvalor) {
        //converts a string containing a number from the form 99999999.99 to 2 decimal points
        String mretorno = "";
        if (pvalor.length() > 0) {
            DecimalFormatSymbols mcaracteres = new DecimalFormatSymbols();
            // The separator is forced to '.' whatever the device locale is, because
            // formatCurrencyBr splits on '.'.
            mcaracteres.setDecimalSeparator('.');
            DecimalFormat mformato = new DecimalFormat("##0.00", mcaracteres);
            double mvalor = Double.parseDouble(pvalor);
            mretorno = mformato.format(mvalor);
        } else {
            mretorno = "0";
        }
        return mretorno;
    }

    /**
     * The input must contain '.', otherwise indexOf returns -1 and substring throws. For 1452.63
     * the digits are walked right to left, with "." added after every third one, giving "1.452"
     * and then ",63".
     */
    public static String formatCurrencyBr(String pentrada) {
        //separates value into groups of 3 using "." and ","
        //Ex.: 1452.63 to 1.452,63
        String mparteint = pentrada.substring(0, (pentrada.indexOf('.')));
        String mparterest = pentrada.substring((pentrada.indexOf('.') + 1), pentrada.length());
        String mlancado = "";
        int mtamanho = mparteint.length();
        int contador = 0;
        while (mtamanho > 0) {
            mlancado = mparteint.charAt(mtamanho - 1) + mlancado;
            contador++;
            if (contador == 3) {
                mlancado = "." + mlancado;
                contador = 0;
            }
            mtamanho--;
        }
        // When the digit count is a multiple of 3 the loop leaves a leading ".", for example "452"
        // becomes ".452", and this removes it. An input starting with '.' leaves mlancado empty,
        // and substring throws here.
        if (".".equals(mlancado.substring(0, 1))) {
            mlancado = mlancado.substring(1, mlancado.length());
        }
        return mlancado + "," + mparterest;
    }

    /**
     * The message must be at least 39 characters long or substring throws. The result is 3
     * characters longer, since "CAQ" is inserted at index 39.
     */
    public static String insertCommandCode(String pmsg) {
        //inserts the upper-cased last command code at position 39 of the message
        String minicio = pmsg.substring(0, 39);
        String mfinal = pmsg.substring(39, pmsg.length());
        return minicio + (commands[6].toUpperCase()) + mfinal;
    }

    /**
     * A missing row gives 0, and negative stored values are clamped to 0.
     */
    public static int getContador(Context pcontexto) {
        //returns the current counter from the device table
        //stored in the sql database, never negative
        int mretorno = 0;
        SQLiteOpenHelper banco = new DatabaseHelper(pcontexto);
        SQLiteDatabase db = banco.getReadableDatabase();
        Cursor c = db.rawQuery("select contador from device where _id=1",
                null);
        if (c.moveToFirst()) {
            mretorno = (c.getInt(c.getColumnIndex("contador")));
        }
        c.close();
        db.close();
        banco.close();
        return mretorno >= 0 ? mretorno : 0;
    }

    public static String getBackupDate(Context pcontexto) {
        //returns the backup date stored in the user record
        String mretorno = "";
        SQLiteOpenHelper banco = new DatabaseHelper(pcontexto);
        SQLiteDatabase db = banco.getWritableDatabase();
        Cursor c = db.rawQuery("select databkp from usuario where _id=1",
                null);
        if (c.moveToFirst()) {
            mretorno = (c.getString(c.getColumnIndex("databkp")));
        }
        c.close();
        db.close();
        banco.close();
        return mretorno;
    }

    /**
     * linhaspg is a TEXT column, so it is parsed here. Non-numeric text throws
     * NumberFormatException, and a missing row gives 0.
     */
    public static int getLinesPerPage(Context pcontexto) {
        //returns the quantity of lines per page
        int mretorno = 0;
        SQLiteOpenHelper banco = new DatabaseHelper(pcontexto);
        SQLiteDatabase db = banco.getWritableDatabase();
        Cursor c = db.rawQuery("select linhaspg from device where _id=1",
                null);
        if (c.moveToFirst()) {
            mretorno = Integer.parseInt(c.getString(c.getColumnIndex("linhaspg")));
        }
        c.close();
        db.close();
        banco.close();
        return mretorno;
    }

    /**
     * A missing row gives 0.
     */
    public static int getDaysQuantity(Context pcontexto) {
        //returns the quantity of days stored in the user record
        int mretorno = 0;
        SQLiteOpenHelper banco = new DatabaseHelper(pcontexto);
        SQLiteDatabase db = banco.getWritableDatabase();
        Cursor c = db.rawQuery("select qtddias from usuario where _id=1",
                null);
        if (c.moveToFirst()) {
            mretorno = (c.getInt(c.getColumnIndex("qtddias")));
        }
        c.close();
        db.close();
        banco.close();
        return mretorno;

    }

    /**
     * Null input makes replace throw, and the catch turns that into "". Line breaks are dropped
     * and are not restored by decodeField. A literal "}!{" already in the text will come back as a
     * quote after decoding.
     */
    public static String encodeField(String pvalor) {
        //removes line breaks and replaces double quotes with }!{
        String mretorno = "";
        try {

            mretorno = pvalor.replace("\n", "");
            mretorno = mretorno.replace("\"", "}!{");
        } catch (Exception e5) {
        }
        return mretorno;
    }

    /**
     * Null input returns "".
     */
    public static String decodeField(String pvalor) {
        //turns }!{ back into double quotes
        String mretorno = "";
        try {

            mretorno = pvalor.replace("}!{", "\"");
        } catch (Exception e5) {
        }
        return mretorno;
    }

    /**
     * vencto is compared as text. This follows date order only because values are fixed-width
     * yyyyMMdd. The comparison is strict, so installments due today are not counted as overdue.
     */
    public static double sumOverdue(Context contexto, int pIdCli) {
        //returns the total of unpaid values that are overdue for the given client
        double mretorno = 0;
        Date data = new Date();
        // Locale.US keeps the digits ASCII so they match the stored values.
        SimpleDateFormat dfh = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String mnow = dfh.format(data);
        SQLiteOpenHelper openHelper = new DatabaseHelper(contexto);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor c = db.rawQuery("select valor from parcelas where idcli = "
                + pIdCli + " and pago='N' and vencto < '" + mnow + "'", null);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    // valor is a TEXT column. Text that is not numeric throws
                    // NumberFormatException.
                    double mtmp = Double.parseDouble(c.getString(c
                            .getColumnIndex("valor")));
                    mretorno = mretorno + mtmp;
                } while (c.moveToNext());
            }
        }
        c.close();
        db.close();
        openHelper.close();
        return mretorno;
    }

    /**
     * Any non-empty text other than "." passes, as long as the part after the first '.' has at
     * most 2 characters. For example, "1.5" and "12.34" pass, while "1.234" fails. Null throws
     * from trim, which is outside the try.
     */
    public static boolean isValidDecimal(String pentrada) {
        //verifies if the value passed as parameter is not empty and has at most 2 decimal places
        String mentrada = pentrada.trim();
        boolean mretorno = false;
        try {
            if (!mentrada.equals("")) {
                if (!mentrada.equals(".")) {
                    if (mentrada.contains(".")) {
                        if (mentrada.substring(mentrada.indexOf(".") + 1)
                                .length() <= 2) {
                            mretorno = true;
                        }
                    } else {
                        mretorno = true;
                    }
                }
            }
        } catch (Exception e) {
            mretorno = false;
        }
        return mretorno;
    }

    /**
     * Only row _id=1 is updated, so if that row is missing nothing is written. The same applies to
     * the other setters.
     */
    public static void setContador(Context contexto, int livrochecks) {
        //updates the counter in the device table
        SQLiteOpenHelper openHelper = new DatabaseHelper(contexto);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        ContentValues mltmtu = new ContentValues();
        mltmtu.put("contador", livrochecks);
        db.update("device", mltmtu, "_id=1", null);
        db.close();
        openHelper.close();
    }

    public static void setBackupDate(Context contexto, String pdata) {
        //updates the backup date in the user record
        SQLiteOpenHelper openHelper = new DatabaseHelper(contexto);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        ContentValues mltmtu = new ContentValues();
        mltmtu.put("databkp", pdata);
        db.update("usuario", mltmtu, "_id=1", null);
        db.close();
        openHelper.close();
    }

    public static void setLinesPerPage(Context contexto, int pqtd) {
        //updates the number of lines per page
        SQLiteOpenHelper openHelper = new DatabaseHelper(contexto);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        ContentValues mltmtu = new ContentValues();
        mltmtu.put("linhaspg", pqtd);
        db.update("device", mltmtu, "_id=1", null);
        db.close();
        openHelper.close();
    }

    public static void setDaysQuantity(Context contexto, int pqtd) {
        //updates the quantity of days in the user record
        SQLiteOpenHelper openHelper = new DatabaseHelper(contexto);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        ContentValues mltmtu = new ContentValues();
        mltmtu.put("qtddias", pqtd);
        db.update("usuario", mltmtu, "_id=1", null);
        db.close();
        openHelper.close();
    }

    /**
     * A 30 ms pulse. The null check covers devices without a vibrator service.
     */
    public static void vibrateDevice(Context pcontext) {
        //vibrates the device briefly when the option is active
        if (vibrate == 1) {
            Vibrator v = (Vibrator) pcontext.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(30);
            }
        }
    }

    /**
     * Only Wi-Fi and mobile networks count. Any other active network type returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && (info.getType() == ConnectivityManager.TYPE_WIFI
                    || info.getType() == ConnectivityManager.TYPE_MOBILE);
        }
        return false;
    }

}
