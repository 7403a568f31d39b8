/*
 * Creates and migrates the app's SQLite database "dbcoleta" at schema version 3. onCreate builds
 * the clientes, parcelas, device, usuario and config tables and seeds device, usuario and config
 * with one row each at _id 1. onUpgrade adds the tables an older install lacks. AppUtils opens a
 * new helper for each call and reads or updates the _id=1 rows, so those seed rows must exist.
 */
package br.com.torlavex.ctarec;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This has the structure definition of tables and constants defining database version
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising the version number here makes existing installs run onUpgrade with their old
     * version, so every value below it needs a branch there.
     */
    public DatabaseHelper(Context contexto) {
        //basic procedure for using the SQLite system
        super(contexto, "dbcoleta", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //structure of the table to store the clients
        db.execSQL("create table clientes (_id INTEGER primary key autoincrement, "
                + "linha1 TEXT, linha2 TEXT, linha3 TEXT, linha4 TEXT, linha5 TEXT, "
                + "linha6 TEXT, linha7 TEXT, linha8 TEXT, linha9 TEXT, linha10 TEXT, "
                + "linha11 TEXT, linha12 TEXT);");
        //structure of the table to store the installments referring to the clients
        db.execSQL("create table parcelas (_id INTEGER primary key autoincrement, "
                + "idcli INTEGER, parcela INTEGER, vencto TEXT, valor TEXT, referencia TEXT, "
                + "pago TEXT, obs TEXT);");
        //configurations and general information of the application
        db.execSQL("create table device (_id INTEGER primary key, "
                + "vibrar INTEGER, contador INTEGER, linhaspg TEXT, cores TEXT, "
                + "lbl1 TEXT, lbl2 TEXT, lbl3 TEXT, lbl4 TEXT, lbl5 TEXT, lbl6 TEXT, "
                + "lbl7 TEXT, lbl8 TEXT, lbl9 TEXT, lbl10 TEXT, lbl11 TEXT, lbl12 TEXT, "
                + "extrato1 TEXT, extrato2 TEXT, extrato3 TEXT);");
        // Seeds the device row at _id 1. AppUtils reads and updates it with "_id=1", and without
        // it getContador returns 0 and the setters change nothing. linhaspg is stored as the text
        // '50' and read back with Integer.parseInt.
        db.execSQL("insert into device (_id,vibrar,contador,linhaspg,"
                + "cores,lbl1,lbl2,lbl3,lbl4,lbl5,lbl6,lbl7,lbl8,lbl9,lbl10,lbl11,lbl12,"
                + "extrato1,extrato2,extrato3) values (1,0,0,'50','#D4D4D4','Nome:','Telefone:',"
                + "'e-mail:','Endereço:','Complemento:','CEP:','Cidade:','Estado:',"
                + "'CPF/CNPJ:','RG:','Obs1:','Obs2:','','','');");
        //user information
        Date agora = new Date();
        // The starting backup date is three days after today, in yyyyMMdd form. Calendar.add rolls
        // into the next month or year when needed, so the 30th of a 30-day month becomes the 3rd
        // of the next month.
        SimpleDateFormat dfh = new SimpleDateFormat("yyyyMMdd", AppUtils.locale);
        Calendar cal = Calendar.getInstance();
        cal.setTime(agora);
        cal.add(Calendar.DAY_OF_MONTH, 3);
        Date data = cal.getTime();
        String mvenctodtbk = dfh.format(data);
        db.execSQL("create table usuario (_id INTEGER primary key, "
                + "nome TEXT, email TEXT, databkp TEXT, qtddias INTEGER, "
                + "complemento TEXT);");
        // The computed date is concatenated into the SQL as a quoted literal. qtddias starts at 3.
        db.execSQL("insert into usuario (_id,nome,email,databkp,qtddias,"
                + "complemento) values (1,'','','" + mvenctodtbk + "',3,'');");
        db.execSQL("create table config (_id INTEGER primary key, "
                + "termo INTEGER, data TEXT, complemento TEXT);");
        db.execSQL("insert into config (_id,termo,data,complemento)"
                + " values (1,0,'','');");
    }

    /**
     * Each old version has its own independent branch. A version-1 database matches only the first
     * branch, which already creates config, so config is not created twice.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int versaoOld, int versaoNew) {
        if (versaoOld == 1) {
            Date agora = new Date();
            SimpleDateFormat dfh = new SimpleDateFormat("yyyyMMdd", AppUtils.locale);
            Calendar cal = Calendar.getInstance();
            cal.setTime(agora);
            cal.add(Calendar.DAY_OF_MONTH, 3);
            Date data = cal.getTime();
            String mvenctodtbk = dfh.format(data);
            db.execSQL("create table usuario (_id INTEGER primary key, "
                    + "nome TEXT, email TEXT, databkp TEXT, qtddias INTEGER, "
                    + "complemento TEXT);");
            db.execSQL("insert into usuario (_id,nome,email,databkp,qtddias,"
                    + "complemento) values (1,'','','" + mvenctodtbk + "',3,'');");
            db.execSQL("create table config (_id INTEGER primary key, "
                    + "termo INTEGER, data TEXT, complemento TEXT);");
            db.execSQL("insert into config (_id,termo,data,complemento)"
                    + " values (1,0,'','');");

        }
        // A version-2 database already has usuario, so only config and its seed row are added.
        if (versaoOld == 2) {
            db.execSQL("create table config (_id INTEGER primary key, "
                    + "termo INTEGER, data TEXT, complemento TEXT);");
            db.execSQL("insert into config (_id,termo,data,complemento)"
                    + " values (1,0,'','');");
        }
    }

}
