/*
 * Drives the main menu reached from the client list. Each menu button must start its own screen,
 * and close must finish the menu. Share must build a chooser around a send intent that carries the
 * store link, unless no network is active. Help must load its local page. menu() and noNetwork()
 * are also used by the other test classes, which reach the menu and cut the network the same way.
 */
package br.com.torlavex.ctarec;

import static br.com.torlavex.ctarec.Ui.click;
import static br.com.torlavex.ctarec.Ui.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Jobs 12 and 13: the main menu and the help page. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Opens the client list, presses its menu button and gives the Menu activity that press
     * started; the report, settings and subscription tests all begin here.
     */
    static Menu menu() {
        ListaClientes list = Ui.clientList().get();
        click(list, R.id.btn_menu);
        return next(list, Menu.class).get();
    }

    /**
     * Setting the active network info to null makes the shadowed connectivity manager report no
     * network, which the share and send buttons check before offering a chooser.
     */
    static void noNetwork(Context context) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void eachButtonOpensItsScreen() {
        Menu menu = menu();
        Map<Integer, Class<? extends Activity>> screens = Map.of(R.id.btn_ajuda, Ajuda.class,
                R.id.btn_relatorios, Relatorios.class, R.id.btn_exportar, Exportar.class,
                R.id.btn_importar, Importar.class, R.id.btn_config, Configuracoes.class, R.id.assinar, Assinar.class);
        // Map.of gives no fixed order, so each click is matched only against the very next started
        // activity; one menu instance serves all six buttons.
        for (Map.Entry<Integer, Class<? extends Activity>> screen : screens.entrySet()) {
            click(menu, screen.getKey());
            next(menu, screen.getValue());
        }
        click(menu, R.id.btn_fechar);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void shareOffersTheLinkOrTheNetworkMessage() {
        Menu menu = menu();
        click(menu, R.id.btn_share);
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=br.com.torlavex.ctarec",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Without a network the same press must show the wifi message instead of a chooser.
        noNetwork(menu);
        click(menu, R.id.btn_share);
        assertEquals(menu.getString(R.string.wifi), Ui.message());
    }

    @Test
    public void helpShowsItsPage() {
        Menu menu = menu();
        click(menu, R.id.btn_ajuda);
        Ajuda help = next(menu, Ajuda.class).get();
        // The Portuguese help page is expected because the test runs in the default locale, with
        // no qualifiers set.
        assertEquals("file:///android_asset/ajuda_pt.html",
                shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        click(help, R.id.btn_fechar);
        assertTrue(help.isFinishing());
    }
}
