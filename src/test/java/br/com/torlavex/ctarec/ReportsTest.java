/*
 * Exercises the client statement and the three reports from the menu. Each test seeds clients and
 * instalments, reaches a report screen and sets a period through the date pickers. It then
 * generates the file on the screen's worker and reads it back as text, with pages marked "--- page
 * N ---". The assertions pin the header, the date range, the page numbers, amounts in Brazilian
 * format, the period and paid filters, and the page breaks. openAndSend then checks that open and
 * send refuse until the file exists, and afterwards hand it to a chooser through the file provider
 * URI.
 */
package br.com.torlavex.ctarec;

import static br.com.torlavex.ctarec.Ui.click;
import static br.com.torlavex.ctarec.Ui.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

/** Jobs 11, 14, 15 and 16: the client statement and the three reports, as files. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Read once when the class loads; the default period fields start on 1 January of the current
     * year, so the tests compare against this value.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Goes menu, then reports, then the given report button, and gives the screen that last press
     * started.
     */
    private static Activity report(int button, Class<? extends Activity> screen) {
        Menu menu = MenuTest.menu();
        click(menu, R.id.btn_relatorios);
        Relatorios reports = next(menu, Relatorios.class).get();
        click(reports, button);
        return next(reports, screen).get();
    }

    /** Generates on the screen's worker thread and gives the file's text, page by page. */
    private static String generate(Activity screen, String file) throws Exception {
        // Clearing the field first means the wait below cannot pass on a file name left there by
        // an earlier generation.
        Ui.type(screen, R.id.datafile, "");
        click(screen, R.id.btn_gerar);
        Ui.waitFor(() -> Ui.text(screen, R.id.datafile).startsWith(file));
        return new String(Files.readAllBytes(new File(screen.getFilesDir(), file).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Counts page markers: splitting "--- page 1 ---…--- page 2 ---…" gives "", "1 ---…" and "2
     * ---…", so three pieces minus one is 2 pages.
     */
    private static int pages(String text) {
        return text.split("--- page ").length - 1;
    }

    /**
     * Dates come as yyyyMMdd and the month is lowered by one because Android date pickers count
     * months from zero; for example "20200301" picks 2020, 2, 1.
     */
    private static void period(Activity screen, String from, String to) {
        click(screen, R.id.data1);
        Ui.pickDate(Integer.parseInt(from.substring(0, 4)), Integer.parseInt(from.substring(4, 6)) - 1, Integer.parseInt(from.substring(6)));
        click(screen, R.id.data2);
        Ui.pickDate(Integer.parseInt(to.substring(0, 4)), Integer.parseInt(to.substring(4, 6)) - 1, Integer.parseInt(to.substring(6)));
    }

    /** Open and send both refuse without the file, then offer it through a chooser. */
    private static void openAndSend(Activity screen, String file, boolean sendChecksNetwork) throws Exception {
        // Deleting the file first makes both buttons meet the missing-file case, and each must
        // toast arquivonaogerado.
        new File(screen.getFilesDir(), file).delete();
        for (int button : new int[] {R.id.btn_abrir, R.id.btn_email}) {
            click(screen, button);
            assertEquals(screen.getString(R.string.arquivonaogerado), Ui.toast());
        }
        generate(screen, file);
        // The expected URI is the provider authority followed by the file's absolute path, which
        // starts with a slash.
        Uri uri = Uri.parse("content://br.com.torlavex.ctarec.fileprovider" + new File(screen.getFilesDir(), file).getPath());
        click(screen, R.id.btn_abrir);
        // The started intent is a chooser that wraps the real intent in EXTRA_INTENT; the
        // read-grant flag lets the receiving app open the private file.
        Intent view = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        click(screen, R.id.btn_email);
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Only the client report checks the network before sending; the statement and
        // period-report tests pass false.
        if (sendChecksNetwork) {
            MenuTest.noNetwork(screen);
            click(screen, R.id.btn_email);
            assertEquals(screen.getString(R.string.wifi), Ui.message());
        }
    }

    /**
     * The statement is opened from the instalment list, not from the reports menu.
     */
    private static Extrato statement() {
        ListaParcelas instalments = Ui.instalments();
        click(instalments, R.id.extrato);
        return next(instalments, Extrato.class).get();
    }

    @Test
    public void statementOfOneClientWithFootersAndTotalOwed() throws Exception {
        // The total owed counts only Ana's unpaid 2020 rows: 100 + 1200.5 = 1300.50, shown as
        // 1.300,50. Her paid 50, her 2021 row and Bia's 999 must all stay out.
        int ana = Ui.client("Ana", "");
        int bia = Ui.client("Bia", "");
        Ui.instalment(ana, 1, "20200110", "100", "N");
        Ui.instalment(ana, 2, "20200210", "1200.5", "N");
        Ui.instalment(ana, 3, "20200310", "50", "S");
        Ui.instalment(ana, 4, "20210110", "70", "N");
        Ui.instalment(bia, 1, "20200110", "999", "N");
        Extrato screen = statement();
        // Before any choice, the period is the current calendar year.
        assertEquals("01/01/" + YEAR, Ui.text(screen, R.id.data1));
        assertEquals("31/12/" + YEAR, Ui.text(screen, R.id.data2));

        period(screen, "20200101", "20201231");
        Ui.type(screen, R.id.txt_extrato1, "Loja da Ana");
        Ui.type(screen, R.id.txt_extrato3, "Pix 123");
        String text = generate(screen, "extrato.pdf");
        // Generating saves the three footer texts to the device row in order, keeping the empty
        // middle one.
        assertEquals(List.of(List.of("Loja da Ana", "", "Pix 123")), Ui.rows("select extrato1, extrato2, extrato3 from device"));
        assertTrue(text, text.contains("Extrato de pagamentos\n01/01/2020  31/12/2020\nPágina 1\n"));
        // Each row prints its date, its number, its amount right-aligned to 12 characters (6
        // spaces plus "100,00"), Não or Sim, and its reference.
        assertTrue(text.contains("10/01/2020\n1\n      100,00\nNão\nref 1\n"));
        assertTrue(text.contains("10/03/2020\n3\n       50,00\nSim\n"));
        assertFalse(text.contains("2021") || text.contains("999"));
        assertTrue(text.contains("    1.300,50\n(Total devido no período)\n"));
        assertTrue(text.contains("\nLoja da Ana\n\nPix 123\n"));
    }

    @Test
    public void statementPagesAndPeriodChecks() throws Exception {
        int ana = Ui.client("Ana", "");
        // Thirty-three rows of 1 each, enough to spill onto a second page.
        for (int day = 1; day <= 33; day++) {
            Ui.instalment(ana, day, String.valueOf(20200100 + day), "1", "S");
        }
        Extrato screen = statement();
        // A reversed period is refused with datafinalnaomenor, and no file is written.
        period(screen, "20201231", "20200101");
        click(screen, R.id.btn_gerar);
        assertEquals(screen.getString(R.string.datafinalnaomenor), Ui.message());
        assertFalse(new File(screen.getFilesDir(), "extrato.pdf").exists());

        period(screen, "20200101", "20201231");
        Ui.type(screen, R.id.txt_extrato2, "rodapé");
        String text = generate(screen, "extrato.pdf");
        assertEquals(2, pages(text));
        // The footer is printed once on each page, so two pages give two occurrences.
        assertEquals(2, text.split("rodapé").length - 1);
        assertTrue(text.contains("Página 2\n"));
        // Generating again restarts the page numbers, so the new text begins with page 1's header.
        text = generate(screen, "extrato.pdf");
        assertTrue(text.startsWith("--- page 1 ---\nExtrato de pagamentos\n01/01/2020  31/12/2020\nPágina 1\n"));
        // A period with no rows still gives one page and a total of 0,00.
        period(screen, "20210101", "20211231");
        text = generate(screen, "extrato.pdf");
        assertEquals(1, pages(text));
        assertTrue(text, text.contains("Extrato de pagamentos\n01/01/2021  31/12/2021\n") && text.contains("0,00\n(Total devido no período)\n"));
        openAndSend(screen, "extrato.pdf", false);
    }

    @Test
    public void clientReportHasEveryClientWithLabelsFourToAPage() throws Exception {
        // The names are inserted out of order so the alphabetical order is really tested. Five
        // clients at four per page give two pages, with Eva alone on the second.
        for (String name : new String[] {"Eva", "Ana", "Dani", "Caio", "Bia"}) {
            Ui.client(name, "fone " + name);
        }
        Activity screen = report(R.id.rel_clientes, RelCli.class);
        // Before any generation, the file field shows the not-generated text.
        assertEquals(screen.getString(R.string.arquivonaogerado), Ui.text(screen, R.id.datafile));
        String text = generate(screen, "file.pdf");
        assertEquals(2, pages(text));
        String[] pages = text.split("--- page 2 ---");
        assertTrue(pages[0].contains("Relatório de clientes\nOrdem alfabética\nPágina1\n"));
        assertTrue(pages[0].indexOf("Ana") < pages[0].indexOf("Bia") && pages[0].contains("Dani") && !pages[0].contains("Eva"));
        // Labels are right-aligned to 15 characters: 10 spaces plus "Nome:", 6 spaces plus
        // "Telefone:".
        assertTrue(pages[0].contains("          Nome:\n      Telefone:\n"));
        assertTrue(pages[1].contains("Página2\n") && pages[1].contains("Eva\nfone Eva\n"));
        openAndSend(screen, "file.pdf", true);
    }

    /**
     * Six rows around March 2020. The paid rows on 1 and 31 March test the inclusive bounds, and
     * the paid rows on 29 February and 1 April fall just outside. The unpaid rows on 15 and 16
     * March belong only to the unpaid report.
     */
    private static void periodReportRows() {
        int ana = Ui.client("Ana", "");
        int bia = Ui.client("Bia", "");
        Ui.instalment(ana, 1, "20200301", "10", "S");
        Ui.instalment(bia, 2, "20200331", "1200.5", "S");
        Ui.instalment(ana, 3, "20200229", "7", "S");
        Ui.instalment(ana, 4, "20200401", "7", "S");
        Ui.instalment(ana, 5, "20200315", "33", "N");
        Ui.instalment(bia, 6, "20200316", "2", "N");
    }

    @Test
    public void paidReportListsPaidRowsOfThePeriodWithTotal() throws Exception {
        periodReportRows();
        Activity screen = report(R.id.rel_pagas, PgPeriodo.class);
        assertEquals("01/01/" + YEAR, Ui.text(screen, R.id.data1));
        assertEquals(AppUtils.formatDateBr(Ui.day(0)), Ui.text(screen, R.id.data2));
        period(screen, "20200301", "20200331");
        String text = generate(screen, "file.pdf");
        assertTrue(text.contains("Parcelas pagas\n01/03/2020  31/03/2020\nPágina1\n"));
        assertTrue(text.contains("Cliente: Ana\nReferente a: ref 1\n"));
        assertTrue(text.contains("Vencimento: 01/03/2020\nParcela: 1\nValor: 10,00\n"));
        assertTrue(text.contains("Cliente: Bia\n") && text.contains("Vencimento: 31/03/2020\n"));
        assertFalse(text.contains("29/02/2020") || text.contains("01/04/2020") || text.contains("15/03/2020"));
        // Only the paid rows inside March count: 10 + 1200.5 = 1210.50.
        assertTrue(text.contains("Total geral: 1.210,50\n"));
        // Client id 1 is Ana, the first client inserted into a fresh table. The new total is
        // 1210.50 + 1234567.89 = 1235778.39, with millions grouped by dots and everything still on
        // one page.
        Ui.instalment(1, 7, "20200302", "1234567.89", "S");
        text = generate(screen, "file.pdf");
        assertTrue(text.contains("Página1\n") && !text.contains("Página2"));
        assertTrue(text, text.contains("Valor: 1.234.567,89\n") && text.contains("Total geral: 1.235.778,39\n"));
        openAndSend(screen, "file.pdf", false);
    }

    @Test
    public void unpaidReportListsUnpaidRowsEightToAPage() throws Exception {
        periodReportRows();
        Activity screen = report(R.id.rel_naopagas, NpgPeriodo.class);
        assertEquals("01/01/" + YEAR, Ui.text(screen, R.id.data1));
        period(screen, "20200301", "20200331");
        String text = generate(screen, "file.pdf");
        assertTrue(text.contains("Parcelas não pagas\n01/03/2020  31/03/2020\nPágina1\n"));
        assertTrue(text.contains("Vencimento: 15/03/2020\nParcela: 5\nValor: 33,00\n"));
        assertFalse(text.contains("01/03/2020\nParcela") || text.contains("31/03/2020\nParcela"));
        // Only the two unpaid March rows count, 33 + 2 = 35; the paid boundary rows are left out.
        assertTrue(text.contains("Total geral: 35,00\n"));
        assertEquals(1, pages(text));

        // Seven more unpaid rows on 21 to 27 March bring the count to nine, one past the eight
        // that fit on a page.
        for (int day = 1; day <= 7; day++) {
            Ui.instalment(1, 10 + day, String.valueOf(20200320 + day), "1", "N");
        }
        text = generate(screen, "file.pdf");
        assertEquals(2, pages(text));
        assertTrue(text.contains("Página2\n"));
        openAndSend(screen, "file.pdf", false);
    }

    @Test
    public void periodReportsRefuseAMissingPeriodOrAnEndBeforeTheStart() {
        PgPeriodo paid = (PgPeriodo) report(R.id.rel_pagas, PgPeriodo.class);
        period(paid, "20200301", "20200229");
        click(paid, R.id.btn_gerar);
        assertEquals(paid.getString(R.string.datafinalnaomenor), Ui.message());
        // Clearing startKey directly stands for a period that was never picked, which must give
        // selecioneperiodo rather than the ordering message.
        paid.startKey = "";
        click(paid, R.id.btn_gerar);
        assertEquals(paid.getString(R.string.selecioneperiodo), Ui.message());

        Ui.exec("update config set termo=0");
        NpgPeriodo unpaid = (NpgPeriodo) report(R.id.rel_naopagas, NpgPeriodo.class);
        period(unpaid, "20200301", "20200229");
        click(unpaid, R.id.btn_gerar);
        assertEquals(unpaid.getString(R.string.datafinalnaomenor), Ui.message());
        unpaid.endKey = "";
        click(unpaid, R.id.btn_gerar);
        assertEquals(unpaid.getString(R.string.selecioneperiodo), Ui.message());
        // Neither refusal may write the file.
        assertFalse(new File(unpaid.getFilesDir(), "file.pdf").exists());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void periodReportsShowIsoDefaultsOutsidePortuguese() throws Exception {
        // Under en-US the date fields and the header use yyyy-MM-dd. Today is built by converting
        // the Brazilian form of Ui.day(0) to ISO.
        String today = AppUtils.toIsoDate(AppUtils.formatDateBr(Ui.day(0)));
        Activity paid = report(R.id.rel_pagas, PgPeriodo.class);
        assertEquals(YEAR + "-01-01", Ui.text(paid, R.id.data1));
        assertEquals(today, Ui.text(paid, R.id.data2));
        assertTrue(generate(paid, "file.pdf").contains(YEAR + "-01-01  " + today));

        Ui.exec("update config set termo=0");
        Activity unpaid = report(R.id.rel_naopagas, NpgPeriodo.class);
        assertEquals(YEAR + "-01-01", Ui.text(unpaid, R.id.data1));
        assertEquals(today, Ui.text(unpaid, R.id.data2));
    }
}
