/*
 * Robolectric tests for a client's instalment list and the screens behind it: marking paid,
 * deleting, generating monthly or every-N-days instalments, and editing with a part payment. Each
 * test seeds a client through Ui, opens the list with Ui.instalments and follows started
 * activities with next. Assertions read both the views and the parcelas table, so each one checks
 * what the screen shows as well as what was stored.
 */
package br.com.torlavex.ctarec;

import static br.com.torlavex.ctarec.Ui.click;
import static br.com.torlavex.ctarec.Ui.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Jobs 7 to 10: a client's instalments, generating them, editing and part-paying one. */
@RunWith(RobolectricTestRunner.class)
public class InstalmentsTest {

    private static TextView field(View row, int id) {
        return row.findViewById(id);
    }

    /**
     * Converts a compact yyyyMMdd date into the dd/MM/yyyy text the screens show, e.g. 20300110
     * becomes 10/01/2030.
     */
    private static String ddMMyyyy(String compact) {
        return AppUtils.formatDateBr(compact);
    }

    @Test
    public void listShowsRowsInNumberOrderWithOverdueDatesHighlighted() {
        int ana = Ui.client("Ana", "");
        // Inserted out of order so the assertions check that the list sorts by instalment number.
        Ui.instalment(ana, 2, Ui.day(1), "20", "N");
        Ui.instalment(ana, 1, Ui.day(-1), "10.5", "N");
        Ui.instalment(ana, 3, Ui.day(-1), "30", "S");
        ListaParcelas screen = Ui.instalments();

        assertEquals(3, ((LinearLayout) screen.findViewById(R.id.tabela_itens)).getChildCount());
        View first = Ui.row(screen, 0);
        assertEquals("1", field(first, R.id.txt_parcela).getText().toString());
        assertEquals("ref 1", field(first, R.id.txt_ref).getText().toString());
        assertEquals(ddMMyyyy(Ui.day(-1)), field(first, R.id.txt_vencto).getText().toString());
        assertEquals("10.50", field(first, R.id.txt_valor).getText().toString());
        // Only the unpaid instalment dated day -1 is highlighted; the one dated day 1 and the paid
        // one dated day -1 stay black.
        assertEquals(Color.parseColor("#D81B60"), field(first, R.id.txt_vencto).getCurrentTextColor());
        assertEquals(Color.BLACK, field(Ui.row(screen, 1), R.id.txt_vencto).getCurrentTextColor());
        assertEquals(Color.BLACK, field(Ui.row(screen, 2), R.id.txt_vencto).getCurrentTextColor());
        assertTrue(((CheckBox) Ui.row(screen, 2).findViewById(R.id.txt_pago)).isChecked());
    }

    @Test
    public void paidBoxAsksThenStoresOrRestores() {
        int ana = Ui.client("Ana", "");
        Ui.instalment(ana, 1, Ui.day(5), "10", "N");
        ListaParcelas screen = Ui.instalments();

        // The check box asks before changing anything, and the stored flag follows the answer.
        Ui.row(screen, 0).findViewById(R.id.txt_pago).performClick();
        Ui.idle();
        assertEquals("CONFIRMAR pagamento?", Ui.message());
        Ui.yes();
        assertEquals("S", Ui.value("select pago from parcelas"));
        assertEquals("Pagamento confirmado!", Ui.toast());

        Ui.row(screen, 0).findViewById(R.id.txt_pago).performClick();
        Ui.idle();
        assertEquals("CANCELAR pagamento?", Ui.message());
        // Declining the cancel leaves S stored and the box checked again.
        Ui.no();
        assertEquals("S", Ui.value("select pago from parcelas"));
        assertTrue(((CheckBox) Ui.row(screen, 0).findViewById(R.id.txt_pago)).isChecked());
        Ui.row(screen, 0).findViewById(R.id.txt_pago).performClick();
        Ui.idle();
        Ui.yes();
        assertEquals("N", Ui.value("select pago from parcelas"));
    }

    @Test
    public void deleteAsksFirst() {
        int ana = Ui.client("Ana", "");
        Ui.instalment(ana, 1, Ui.day(5), "10", "N");
        ListaParcelas screen = Ui.instalments();

        Ui.row(screen, 0).findViewById(R.id.deletar).performClick();
        Ui.idle();
        assertEquals(screen.getString(R.string.confirmar_deletar), Ui.message());
        Ui.no();
        assertEquals("1", Ui.value("select count(*) from parcelas"));
        Ui.row(screen, 0).findViewById(R.id.deletar).performClick();
        Ui.idle();
        Ui.yes();
        assertEquals("0", Ui.value("select count(*) from parcelas"));
        // Confirming removes both the stored row and its view.
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.tabela_itens)).getChildCount());
    }

    @Test
    public void editOpensOnlyUnpaidRowsAndStatementNeedsAnInstalment() {
        int ana = Ui.client("Ana", "");
        ListaParcelas screen = Ui.instalments();
        // With no instalments the statement button only toasts; adding opens the instalment menu
        // carrying the client's id.
        click(screen, R.id.extrato);
        assertEquals("Nenhuma parcela inserida!", Ui.toast());
        click(screen, R.id.addpar);
        assertEquals(ana, next(screen, MenuParcelas.class).get().idcli);

        Ui.instalment(ana, 1, Ui.day(5), "10", "S");
        Ui.instalment(ana, 2, Ui.day(5), "10", "N");
        // Reloads so the rows inserted after the screen opened appear.
        screen.loadParcelas();
        // Editing a paid instalment is refused with a dialog, while the unpaid one opens the
        // editor with parcelaId 2.
        Ui.row(screen, 0).findViewById(R.id.editar).performClick();
        Ui.idle();
        assertEquals("Esta parcela já está paga!", Ui.message());
        Ui.row(screen, 1).findViewById(R.id.editar).performClick();
        assertEquals(2, next(screen, EditarParcela.class).get().parcelaId);
        click(screen, R.id.extrato);
        next(screen, Extrato.class);
    }

    /**
     * Reaches the monthly generator through the instalment menu, which finishes itself once an
     * option is chosen.
     */
    private static GerarParcela monthly(ListaParcelas screen) {
        click(screen, R.id.addpar);
        MenuParcelas menu = next(screen, MenuParcelas.class).get();
        click(menu, R.id.rel_fixa);
        assertTrue(menu.isFinishing());
        return next(menu, GerarParcela.class).get();
    }

    /**
     * Clicks the button with the given id the given number of times.
     */
    private static void press(GerarParcela form, int id, int times) {
        for (int i = 0; i < times; i++) {
            form.findViewById(id).performClick();
        }
    }

    @Test
    public void monthlyInstalmentsOnOneDayRollingIntoTheNextYear() {
        int ana = Ui.client("Ana", "");
        GerarParcela form = monthly(Ui.instalments());
        // Thirty-one downs pin the day at 1, so four ups give 5; twelve downs pin the month at 1,
        // so ten ups give 11.
        press(form, R.id.btn_downdia, 31);
        press(form, R.id.btn_updia, 4);
        press(form, R.id.btn_downmes, 12);
        press(form, R.id.btn_upmes, 10);
        assertEquals("5", Ui.text(form, R.id.txt_dia));
        assertEquals("11", Ui.text(form, R.id.txt_mes));
        // Setting the year field directly keeps the expected dates independent of today.
        form.year = 2030;

        Ui.type(form, R.id.txt_ref, "Geladeira");
        Ui.type(form, R.id.txt_qtdparc, "3");
        Ui.type(form, R.id.txt_numparc, "4");
        Ui.type(form, R.id.txt_valor, "150.5");
        click(form, R.id.btn_gerar);
        // Three instalments numbered from 4, on day 5 of November and December 2030 and then
        // January 2031, each unpaid with the same reference and value.
        assertEquals(List.of(List.of("4", "20301105", "150.5", "Geladeira", "N"), List.of("5", "20301205", "150.5", "Geladeira", "N"),
                List.of("6", "20310105", "150.5", "Geladeira", "N")),
                Ui.rows("select parcela, vencto, valor, referencia, pago from parcelas where idcli=? order by parcela", String.valueOf(ana)));
        assertEquals(form.getString(R.string.sucesso), Ui.toast());
        assertTrue(form.isFinishing());
    }

    @Test
    public void dayMonthAndYearButtonsKeepTheirBounds() {
        Ui.client("Ana", "");
        GerarParcela form = monthly(Ui.instalments());
        // The form opens on a day of 28 or less, matching the bound the day buttons enforce.
        assertTrue("opened on a day no month lacks", Integer.parseInt(Ui.text(form, R.id.txt_dia)) <= 28);
        // Ups stop at day 28 and month 12, and downs stop at 1.
        press(form, R.id.btn_updia, 31);
        press(form, R.id.btn_upmes, 12);
        assertEquals("28", Ui.text(form, R.id.txt_dia));
        assertEquals("12", Ui.text(form, R.id.txt_mes));
        press(form, R.id.btn_downdia, 31);
        press(form, R.id.btn_downmes, 12);
        assertEquals("1", Ui.text(form, R.id.txt_dia));
        assertEquals("1", Ui.text(form, R.id.txt_mes));
        // The year buttons stop at 9999 going up and 1000 going down.
        form.year = 9999;
        press(form, R.id.btn_upano, 1);
        assertEquals("9999", Ui.text(form, R.id.txt_ano));
        form.year = 1000;
        press(form, R.id.btn_downano, 1);
        assertEquals("1000", Ui.text(form, R.id.txt_ano));
    }

    @Test
    public void monthlyFormRefusesEachBadField() {
        Ui.client("Ana", "");
        GerarParcela form = monthly(Ui.instalments());
        // Zero instalments counts as missing and a value with three decimals is not a valid
        // number; every error is shown at once and nothing is stored.
        Ui.type(form, R.id.txt_qtdparc, "0");
        Ui.type(form, R.id.txt_valor, "1.234");
        click(form, R.id.btn_gerar);
        String required = form.getString(R.string.preenchimento);
        assertEquals(required, String.valueOf(Ui.error(form, R.id.txt_ref)));
        assertEquals(required, String.valueOf(Ui.error(form, R.id.txt_qtdparc)));
        assertEquals(required, String.valueOf(Ui.error(form, R.id.txt_numparc)));
        assertEquals("Número inválido", String.valueOf(Ui.error(form, R.id.txt_valor)));
        assertFalse(form.isFinishing());
        assertEquals("0", Ui.value("select count(*) from parcelas"));
    }

    @Test
    public void instalmentsEveryNDaysFromAPickedDate() {
        int ana = Ui.client("Ana", "");
        ListaParcelas screen = Ui.instalments();
        click(screen, R.id.addpar);
        MenuParcelas menu = next(screen, MenuParcelas.class).get();
        click(menu, R.id.rel_dias);
        GerarParcelasDias form = next(menu, GerarParcelasDias.class).get();
        assertEquals(ddMMyyyy(Ui.day(0)), Ui.text(form, R.id.txt_dataini));

        Ui.type(form, R.id.txt_ref, "Sofá");
        Ui.type(form, R.id.txt_qtdparc, "3");
        Ui.type(form, R.id.txt_numparc, "1");
        Ui.type(form, R.id.txt_valor, "99.90");
        click(form, R.id.btn_gerar);
        // Only the missing interval is flagged; 99.90 passes as a value.
        assertEquals(form.getString(R.string.preenchimento), String.valueOf(Ui.error(form, R.id.txt_intervalo)));
        assertNull(Ui.error(form, R.id.txt_valor));

        // The date field opens a picker; month 0 is January, so the text reads 25/01/2030.
        click(form, R.id.txt_dataini);
        Ui.pickDate(2030, 0, 25);
        assertEquals("25/01/2030", Ui.text(form, R.id.txt_dataini));
        Ui.type(form, R.id.txt_intervalo, "10");
        // A seven-digit stored start date makes generation fail with a toast and keeps the form
        // open; picking the date again rewrites it.
        form.startDateStorage = "2030012";
        click(form, R.id.btn_gerar);
        assertEquals("Erro ao gerar as parcelas!", Ui.toast());
        assertFalse(form.isFinishing());
        click(form, R.id.txt_dataini);
        Ui.pickDate(2030, 0, 25);
        click(form, R.id.btn_gerar);
        // The first instalment falls on the picked date and each next one 10 days later: 25
        // January, then 4 and 14 February 2030.
        assertEquals(List.of(List.of("1", "20300125"), List.of("2", "20300204"), List.of("3", "20300214")),
                Ui.rows("select parcela, vencto from parcelas order by parcela"));
        assertTrue(form.isFinishing());
    }

    /**
     * Opens the editor on the first listed instalment.
     */
    private static EditarParcela edit() {
        ListaParcelas screen = Ui.instalments();
        Ui.row(screen, 0).findViewById(R.id.editar).performClick();
        return next(screen, EditarParcela.class).get();
    }

    @Test
    public void partPaymentSplitsTheRowOnSim() {
        int ana = Ui.client("Ana", "");
        Ui.instalment(ana, 1, "20300110", "100", "N");
        EditarParcela form = edit();
        assertEquals("10/01/2030", Ui.text(form, R.id.txt_vencto));
        assertEquals("100", Ui.text(form, R.id.txt_valor));

        // Picks a new due date, where month 1 is February.
        click(form, R.id.txt_vencto);
        Ui.pickDate(2030, 1, 3);
        assertEquals("03/02/2030", Ui.text(form, R.id.txt_vencto));
        // A payment equal to the value is refused; it has to be smaller.
        Ui.type(form, R.id.txt_valorpago, "100");
        click(form, R.id.btn_salvar);
        assertEquals("Somente um valor menor", String.valueOf(Ui.error(form, R.id.txt_valorpago)));

        Ui.type(form, R.id.txt_valorpago, "40");
        Ui.type(form, R.id.txt_obs, "parcial");
        // Paying 40 of 100 and accepting splits the row: the edited one becomes paid at 40 with
        // the note, and a new unpaid row holds the remaining 60 with the same number and date and
        // an empty note.
        click(form, R.id.btn_salvar);
        assertEquals("Gerar uma nova parcela com o valor restante?", Ui.message());
        Ui.yes();
        assertTrue(form.isFinishing());
        assertEquals(List.of(List.of("1", "20300203", "40.0", "S", "parcial"), List.of("1", "20300203", "60.0", "N", "")),
                Ui.rows("select parcela, vencto, valor, pago, obs from parcelas order by _id"));
    }

    @Test
    public void partPaymentOnlySavesTheEditsOnNao() {
        int ana = Ui.client("Ana", "");
        Ui.instalment(ana, 1, "20300110", "100", "N");
        EditarParcela form = edit();
        // An empty reference and a three-decimal value are both flagged, and the form stays open.
        Ui.type(form, R.id.txt_referencia, "");
        Ui.type(form, R.id.txt_valor, "1.234");
        click(form, R.id.btn_salvar);
        assertEquals(form.getString(R.string.preenchimento), String.valueOf(Ui.error(form, R.id.txt_referencia)));
        assertEquals("Número inválido", String.valueOf(Ui.error(form, R.id.txt_valor)));
        assertFalse(form.isFinishing());

        Ui.type(form, R.id.txt_referencia, "TV");
        Ui.type(form, R.id.txt_valor, "120");
        Ui.type(form, R.id.txt_valorpago, "50");
        // Answering no to the split saves the edits but records no payment: the value 120 stays
        // unpaid and no second row is made.
        click(form, R.id.btn_salvar);
        Ui.no();
        assertTrue(form.isFinishing());
        assertEquals(List.of(List.of("TV", "20300110", "120", "N")),
                Ui.rows("select referencia, vencto, valor, pago from parcelas"));
    }
}
