/*
 * Drives the settings screen and the label editor opened from it. settings() reuses one Menu per
 * test and opens a new Configuracoes on each call. A test can therefore change the database with
 * Ui.exec and then get a screen that reads the new values. Counters are checked both on screen and
 * in the device and usuario rows, because each press is saved at once. Leaving the screen moves
 * the backup date only when the days were changed.
 */
package br.com.torlavex.ctarec;

import static br.com.torlavex.ctarec.Ui.click;
import static br.com.torlavex.ctarec.Ui.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 19 and 20: the settings and the client labels. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit makes a new instance for each test, so each test builds its own menu on its first
     * call.
     */
    private Menu menu;

    private Configuracoes settings() {
        if (menu == null) {
            menu = MenuTest.menu();
        }
        click(menu, R.id.btn_config);
        return next(menu, Configuracoes.class).get();
    }

    @Test
    public void countersStayInTheirBoundsAndAreSavedOnEachPress() {
        Configuracoes settings = settings();
        // The defaults are 50 lines per page and 3 days.
        assertEquals("50", Ui.text(settings, R.id.txt_reg));
        assertEquals("3", Ui.text(settings, R.id.txt_dia));
        click(settings, R.id.btn_somareg);
        click(settings, R.id.btn_tiradia);
        assertEquals("51", Ui.value("select linhaspg from device"));
        assertEquals("2", Ui.value("select qtddias from usuario"));

        // The upper bounds are 100 lines and 30 days, where plus changes nothing; below, both stop
        // at 1.
        Ui.exec("update device set linhaspg='100'");
        Ui.exec("update usuario set qtddias=30");
        settings = settings();
        click(settings, R.id.btn_somareg);
        click(settings, R.id.btn_somadia);
        assertEquals("100", Ui.text(settings, R.id.txt_reg));
        assertEquals("30", Ui.value("select qtddias from usuario"));

        Ui.exec("update device set linhaspg='1'");
        Ui.exec("update usuario set qtddias=1");
        settings = settings();
        click(settings, R.id.btn_tirareg);
        click(settings, R.id.btn_tiradia);
        assertEquals("1", Ui.value("select linhaspg from device"));
        assertEquals("1", Ui.text(settings, R.id.txt_dia));
    }

    @Test
    public void leavingAfterChangingTheDaysMovesTheBackupDate() {
        Configuracoes settings = settings();
        // Leaving without changing the days keeps the stored backup date.
        String firstBackup = Ui.value("select databkp from usuario");
        click(settings, R.id.btn_fechar);
        assertEquals(firstBackup, Ui.value("select databkp from usuario"));

        settings = settings();
        // Two presses raise the days from 3 to 5, and leaving by back sets the backup date five
        // days from today; a later single minus gives four days.
        click(settings, R.id.btn_somadia);
        click(settings, R.id.btn_somadia);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(Ui.day(5), Ui.value("select databkp from usuario"));

        settings = settings();
        click(settings, R.id.btn_tiradia);
        click(settings, R.id.btn_fechar);
        assertEquals(Ui.day(4), Ui.value("select databkp from usuario"));
    }

    @Test
    public void vibrationBoxAndLinks() {
        Configuracoes settings = settings();
        CheckBox vibrate = settings.findViewById(R.id.vibrar);
        assertFalse(vibrate.isChecked());
        vibrate.performClick();
        assertEquals("1", Ui.value("select vibrar from device"));
        // The static AppUtils.vibrate follows the box as well as the device row.
        assertEquals(1, AppUtils.vibrate);
        vibrate.performClick();
        assertEquals("0", Ui.value("select vibrar from device"));

        click(settings, R.id.txteditarrotulos);
        next(settings, EditarRotulos.class);
        click(settings, R.id.txt_politica);
        next(settings, TermoDeUsoRecusa.class);
    }

    @Test
    public void labelsAreRefusedWhileOneIsEmptyThenSavedAndShown() {
        Configuracoes settings = settings();
        click(settings, R.id.txteditarrotulos);
        EditarRotulos labels = next(settings, EditarRotulos.class).get();
        assertEquals("Telefone:", Ui.text(labels, R.id.linha2));

        // One label is edited while another is emptied. The save is refused, only the empty field
        // gets the error, the screen stays open and lbl2 keeps its old value.
        Ui.type(labels, R.id.linha2, "Celular:");
        Ui.type(labels, R.id.linha12, "");
        click(labels, R.id.btn_salvar);
        assertEquals(labels.getString(R.string.preenchimento), String.valueOf(Ui.error(labels, R.id.linha12)));
        assertNull(Ui.error(labels, R.id.linha2));
        assertFalse(labels.isFinishing());
        assertEquals("Telefone:", Ui.value("select lbl2 from device"));

        Ui.type(labels, R.id.linha12, "Indicação:");
        click(labels, R.id.btn_salvar);
        assertTrue(labels.isFinishing());
        assertEquals("Celular:", Ui.value("select lbl2 from device"));

        // After a restart, the new-client form reads its labels from the saved device row.
        ListaClientes list = Ui.startAgain().get();
        click(list, R.id.Button1);
        NovoCliente form = next(list, NovoCliente.class).get();
        assertEquals("Indicação:", Ui.text(form, R.id.lbl_linha12));
    }
}
