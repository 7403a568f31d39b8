/*
 * Robolectric tests for the client list screen and the forms it opens: row labels, values and
 * overdue sums, paging and search, the exit and backup-reminder dialogs, and adding, editing and
 * deleting clients. Data is seeded and read back directly through Ui helpers, while names collects
 * the first line of each row currently shown, so every list assertion sees exactly the visible
 * page.
 */
package br.com.torlavex.ctarec;

import static br.com.torlavex.ctarec.Ui.click;
import static br.com.torlavex.ctarec.Ui.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Jobs 3 to 6: the client list, a new client, editing and deleting one. */
@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    /**
     * Text of one child view of a row, looked up by id.
     */
    private static String line(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * First line of every row in the table, in display order, which the paging and search
     * assertions compare.
     */
    private static List<String> names(ListaClientes list) {
        LinearLayout table = list.findViewById(R.id.tabela_itens);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            names.add(line(table.getChildAt(i), R.id.linha1));
        }
        return names;
    }

    @Test
    public void listShowsLabelsValuesAndOverdueSum() {
        int ana = Ui.client("Ana", "1111");
        int bia = Ui.client("Bia", "2222");
        // The first client gets one unpaid and one paid instalment dated day -1, the second an
        // unpaid one dated day 0.
        Ui.instalment(ana, 1, Ui.day(-1), "10.5", "N");
        Ui.instalment(ana, 2, Ui.day(-1), "7", "S");
        Ui.instalment(bia, 1, Ui.day(0), "99", "N");
        ListaClientes list = Ui.clientList().get();

        assertEquals(List.of("Ana", "Bia"), names(list));
        View first = Ui.row(list, 0);
        assertEquals("Nome:", line(first, R.id.rt_linha1));
        assertEquals("1111", line(first, R.id.linha2));
        assertEquals("Obs2:", line(first, R.id.rt_linha12));
        assertEquals("Parcelas", line(first, R.id.rt_linha13));
        // Only the unpaid 10.5 dated day -1 is summed, shown with two decimals; the paid 7 is left
        // out, and the second client's instalment dated day 0 is not counted, so that row reads
        // OK.
        assertEquals("R$ 10.50 -", line(first, R.id.linha13));
        assertEquals(Color.parseColor("#D81B60"), ((TextView) first.findViewById(R.id.linha13)).getCurrentTextColor());
        assertEquals("OK", line(Ui.row(list, 1), R.id.linha13));
    }

    @Test
    public void searchOnSubmitAndClearing() {
        Ui.client("Ana", "1111");
        Ui.client("Bia", "2222");
        ListaClientes list = Ui.clientList().get();
        SearchView search = list.findViewById(R.id.searchView1);

        // A query that matches only the second client's second line leaves that client alone;
        // clearing it without submitting restores the full list.
        search.setQuery("222", true);
        assertEquals(List.of("Bia"), names(list));
        search.setQuery("", false);
        assertEquals(List.of("Ana", "Bia"), names(list));
    }

    @Test
    public void pagesFollowTheLinesPerPageSetting() {
        // Two rows per page; the names come back alphabetically rather than in insertion order.
        Ui.exec("update device set linhaspg='2' where _id=1");
        Ui.client("Caio", "");
        Ui.client("Ana", "");
        Ui.client("Bia", "");
        ListaClientes list = Ui.clientList().get();

        assertEquals(List.of("Ana", "Bia"), names(list));
        click(list, R.id.btn_mais);
        assertEquals(List.of("Caio"), names(list));
        ((SearchView) list.findViewById(R.id.searchView1)).setQuery("a", true);
        assertEquals(List.of("Ana", "Bia"), names(list));
        click(list, R.id.btn_mais);
        assertEquals(List.of("Caio"), names(list));
        click(list, R.id.btn_menos);
        assertEquals(List.of("Ana", "Bia"), names(list));
        // Going back from the first page stays on it.
        click(list, R.id.btn_menos);
        assertEquals(List.of("Ana", "Bia"), names(list));
    }

    @Test
    public void menuButtonAndLeavingWithConfirmation() {
        ListaClientes list = Ui.clientList().get();
        click(list, R.id.btn_menu);
        next(list, Menu.class);

        // Closing asks first; no keeps the activity, and back raises the same dialog, where yes
        // finishes it.
        click(list, R.id.btn_fechar);
        assertEquals("Deseja sair do app?", String.valueOf(org.robolectric.Shadows.shadowOf(Ui.dialog()).getTitle()));
        Ui.no();
        assertFalse(list.isFinishing());
        list.onBackPressed();
        Ui.idle();
        Ui.yes();
        assertTrue(list.isFinishing());
    }

    @Test
    public void backupReminderOnceItsDateIsReached() {
        Ui.clientList();
        // A reminder date of day 0 makes the next start of the list ask to back up; no keeps the
        // reminder active and yes opens the export screen.
        Ui.exec("update usuario set databkp=? where _id=1", Ui.day(0));

        ListaClientes list = Ui.startAgain().get();
        assertEquals("Efetuar o backup agora?", Ui.message());
        Ui.no();
        assertEquals("O lembrete continua ativo!", Ui.toast());
        list = Ui.startAgain().get();
        Ui.yes();
        next(list, Exportar.class);
    }

    @Test
    public void newClientIsSavedAndListed() {
        ActivityController<ListaClientes> list = Ui.clientList();
        click(list.get(), R.id.Button1);
        NovoCliente form = next(list.get(), NovoCliente.class).get();

        assertEquals("CPF/CNPJ:", Ui.text(form, R.id.lbl_linha9));
        Ui.type(form, R.id.txt_linha1, "Carla");
        Ui.type(form, R.id.txt_linha12, "pagadora");
        click(form, R.id.btn_salvar);
        assertTrue(form.isFinishing());
        // Fields left blank are stored as empty strings.
        assertEquals(List.of(List.of("Carla", "", "pagadora")), Ui.rows("select linha1, linha2, linha12 from clientes"));
        // Coming back to the list reloads it with the new client.
        Ui.returnTo(list);
        assertEquals(List.of("Carla"), names(list.get()));
    }

    @Test
    public void editClientSavesOnlyThatRow() {
        Ui.client("Ana", "1111");
        Ui.client("Bia", "2222");
        ListaClientes list = Ui.clientList().get();
        Ui.row(list, 1).findViewById(R.id.editar).performClick();
        EditarAssunto form = next(list, EditarAssunto.class).get();

        // The form opens on the clicked row's client, with the label text taken from the device
        // settings.
        assertEquals("Bia", Ui.text(form, R.id.txt_linha1));
        assertEquals("Telefone:", Ui.text(form, R.id.lbl_linha2));
        Ui.type(form, R.id.txt_linha2, "3333");
        click(form, R.id.btn_salvar);
        assertTrue(form.isFinishing());
        // Only the edited client's row changes.
        assertEquals(List.of(List.of("Ana", "1111"), List.of("Bia", "3333")),
                Ui.rows("select linha1, linha2 from clientes order by _id"));
    }

    @Test
    public void deleteIsRefusedWithInstalmentsAndConfirmedOtherwise() {
        int ana = Ui.client("Ana", "");
        Ui.client("Bia", "");
        Ui.instalment(ana, 1, Ui.day(5), "10", "N");
        ListaClientes list = Ui.clientList().get();

        // A client with instalments cannot be deleted; the dialog only explains why.
        Ui.row(list, 0).findViewById(R.id.deletar).performClick();
        Ui.idle();
        assertEquals("Não é possivel deletar este cliente. Motivo: parcelas relacionadas.", Ui.message());
        Ui.yes();
        // For a client without instalments, no keeps the row and yes removes it from both the list
        // and the table.
        Ui.row(list, 1).findViewById(R.id.deletar).performClick();
        Ui.idle();
        assertEquals("Confirma deletar?", Ui.message());
        Ui.no();
        assertEquals(List.of("Ana", "Bia"), names(list));
        Ui.row(list, 1).findViewById(R.id.deletar).performClick();
        Ui.idle();
        Ui.yes();
        assertEquals(List.of("Ana"), names(list));
        assertEquals("1", Ui.value("select count(*) from clientes"));
    }
}
