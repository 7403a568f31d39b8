/*
 * Each test starts the app from Inicio under Robolectric and reaches the terms screen through
 * Ui.next. Buttons are pressed with Ui.click, which idles the main looper so that posted work has
 * run before the asserts. The stored choice is read back from the termo column of the config
 * table: "2" after accepting, and "0" after declining or withdrawing.
 */
package br.com.torlavex.ctarec;

import static br.com.torlavex.ctarec.Ui.click;
import static br.com.torlavex.ctarec.Ui.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 and 21: accepting the terms, and withdrawing them in the settings. */
@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    /**
     * Builds and sets up the start screen, then returns the screen it launched. Ui.next fails the
     * test unless that screen is the terms screen, so each call also asserts that the terms are
     * shown.
     */
    private static TermoDeUso terms() {
        Activity start = Robolectric.buildActivity(Inicio.class).setup().get();
        return next(start, TermoDeUso.class).get();
    }

    @Test
    public void acceptStoresTermoTwoAndOpensTheClientList() {
        TermoDeUso terms = terms();
        // The terms text must be loaded from the app's assets, as the WebView shadow's last loaded
        // URL shows.
        assertEquals("file:///android_asset/termodeuso.html",
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        click(terms, R.id.btn_aceito);
        assertEquals("2", Ui.value("select termo from config"));
        // Ui.next reads only the most recently started screen, so the client list must be the last
        // launch made after accepting.
        next(terms, ListaClientes.class);
        assertTrue(terms.isFinishing());
    }

    @Test
    public void exportOpensExportarAndDeclineOnlyCloses() {
        TermoDeUso terms = terms();
        click(terms, R.id.btn_exportar);
        next(terms, Exportar.class);
        click(terms, R.id.btn_recusado);
        assertTrue(terms.isFinishing());
        // Declining leaves termo at "0", the same value that withdrawing stores.
        assertEquals("0", Ui.value("select termo from config"));
    }

    @Test
    public void withdrawingStoresZeroAndTheNextStartShowsTheTerms() {
        // Ui.clientList accepts the terms on a fresh start, so the withdrawal below starts from
        // termo "2".
        ListaClientes list = Ui.clientList().get();
        click(list, R.id.btn_menu);
        Menu menu = next(list, Menu.class).get();
        click(menu, R.id.btn_config);
        Configuracoes settings = next(menu, Configuracoes.class).get();
        click(settings, R.id.txt_politica);
        TermoDeUsoRecusa withdraw = next(settings, TermoDeUsoRecusa.class).get();

        click(withdraw, R.id.btn_recusado);
        assertEquals("0", Ui.value("select termo from config"));
        assertTrue(withdraw.isFinishing());
        // No assert is needed here: terms() fails through Ui.next unless the next start shows the
        // terms again.
        terms();
    }
}
