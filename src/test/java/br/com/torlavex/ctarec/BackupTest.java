/*
 * Robolectric tests for the backup export and import screens: export writes three CSV tables into
 * a zip in the files folder and can share it, and import reads a zip chosen through a stubbed
 * document provider back into the database. Helpers open each screen from the menu, build or read
 * zips in app folders, and wait on background work through Ui.waitFor. Documents.picked is static
 * state that importFile sets before delivering the picker result, so the provider serves whichever
 * file the current test chose.
 */
package br.com.torlavex.ctarec;

import static br.com.torlavex.ctarec.Ui.click;
import static br.com.torlavex.ctarec.Ui.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Jobs 17 and 18: the backup zip, exported, sent and imported back. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** The system picker's side: a document provider that serves one picked file. */
    public static class Documents extends ContentProvider {
        /**
         * Shared with the provider instance Robolectric creates; it has to be set before the
         * screen queries or opens the returned URI, since query and openFile both read it.
         */
        static File picked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every URI the same way, with one row giving the picked file's name and byte
            // length; the import screen shows that name, as importFile checks.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {picked.getName(), picked.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // A read-only descriptor on the real file, so the screen reads the zip's own bytes
            // whatever URI path it was handed.
            return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/zip";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Reads every entry into a name-to-text map, decoding each body as UTF-8; the LinkedHashMap
     * keeps archive order, which the export test compares as a list.
     */
    private static Map<String, String> entries(File zip) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                entries.put(entry.getName(), bytes.toString(StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /**
     * Writes a zip into the cache folder from alternating name and text arguments, e.g. ("a.csv",
     * "x") gives one entry a.csv holding x; with no pairs the archive has no entries, and an odd
     * count would leave the last name without its text.
     */
    private static File zip(String name, String... entryAndText) throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entryAndText.length; i += 2) {
                out.putNextEntry(new ZipEntry(entryAndText[i]));
                out.write(entryAndText[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    /**
     * Reaches the export screen the way a user does, through the menu's export button, and returns
     * the started activity.
     */
    private static Exportar exportScreen() {
        Menu menu = MenuTest.menu();
        click(menu, R.id.btn_exportar);
        return next(menu, Exportar.class).get();
    }

    private static File export(Exportar screen) throws Exception {
        // Generation runs in the background, so the test polls until the zip name appears in the
        // file label before touching the file.
        click(screen, R.id.btn_gerar);
        Ui.waitFor(() -> Ui.text(screen, R.id.datafilezip).contains("BkpCtaReceber.zip"));
        return new File(screen.getFilesDir(), "BkpCtaReceber.zip");
    }

    private static Importar importScreen() {
        Menu menu = MenuTest.menu();
        click(menu, R.id.btn_importar);
        return next(menu, Importar.class).get();
    }

    /** Attaches a file through the picker, then confirms the import and waits for its end. */
    private static void importFile(Importar screen, File zip) throws Exception {
        // The attach button must start a GET_CONTENT request for zip files; the test then answers
        // it the way the system picker would.
        click(screen, R.id.btn_anexar);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("application/zip", request.intent.getType());
        // Registered under the authority of the URI returned below, so the screen's content
        // resolver reaches Documents.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        Documents.picked = zip;
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.documents/document/1")));
        assertEquals(zip.getName(), Ui.text(screen, R.id.filename));
        click(screen, R.id.btn_importar);
        // Import first asks for confirmation with a warning; only yes starts it, and the
        // completion toast is the signal that it has finished.
        assertEquals("ATENÇÃO: Não cancelar antes da mensagem Concluído!", Ui.message());
        Ui.yes();
        Ui.waitFor(() -> "Concluido!".equals(Ui.toast()));
    }

    @Test
    public void exportZipsTheTablesAndSendsTheZip() throws Exception {
        // A quote and a newline in the client's fields check how the CSV export escapes them.
        int ana = Ui.client("Ana \"A\"", "linha\nquebrada");
        Ui.instalment(ana, 1, "20300110", "10.5", "N");
        Exportar screen = exportScreen();
        // Before any export the label reads not-generated, and the share button only repeats that
        // text as a toast.
        assertEquals(screen.getString(R.string.arquivonaogerado), Ui.text(screen, R.id.datafilezip));
        click(screen, R.id.btn_zip);
        assertEquals(screen.getString(R.string.arquivonaogerado), Ui.toast());

        File zip = export(screen);
        // A successful export moves the stored backup date to Ui.day(3).
        assertEquals(Ui.day(3), Ui.value("select databkp from usuario"));
        Map<String, String> entries = entries(zip);
        assertEquals(List.of("clientes.csv", "parcelas.csv", "rotulos.csv"), List.copyOf(entries.keySet()));
        // Every field is quoted; each embedded quote becomes }!{, the newline is dropped, and the
        // remaining columns up to thirteen are empty strings.
        assertEquals("\"" + ana + "\",\"Ana }!{A}!{\",\"linhaquebrada\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\"\n",
                entries.get("clientes.csv"));
        assertEquals("\"1\",\"" + ana + "\",\"1\",\"20300110\",\"10.5\",\"ref 1\",\"N\",\"\"\n", entries.get("parcelas.csv"));
        assertTrue(entries.get("rotulos.csv").startsWith("\"50\",\"#D4D4D4\",\"Nome:\",\"Telefone:\","));
        // The intermediate CSV files are gone from the files folder once they are zipped.
        assertFalse(new File(screen.getFilesDir(), "clientes.csv").exists());

        click(screen, R.id.btn_zip);
        // Sharing starts a chooser wrapping the send intent; the stream it carries is the
        // FileProvider URI built from the zip's path.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        assertEquals(Uri.parse("content://br.com.torlavex.ctarec.fileprovider" + zip.getPath()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without a network, sharing shows the wifi message in a dialog instead of starting the
        // chooser.
        MenuTest.noNetwork(screen);
        click(screen, R.id.btn_zip);
        assertEquals(screen.getString(R.string.wifi), Ui.message());
    }

    @Test
    public void aFailedExportSaysSoAndLeavesTheBackupDue() throws Exception {
        Exportar screen = exportScreen();
        // A known earlier backup date, so the test can see it stay unchanged after the failure.
        Ui.exec("update usuario set databkp=?", Ui.day(1));
        File blocked = new File(screen.getFilesDir(), "rotulos.csv");
        // A folder sits where one of the CSV files would be written, with a child inside, so the
        // export cannot write that file and reports the error shown below.
        assertTrue(new File(blocked, "x").mkdirs());
        click(screen, R.id.btn_gerar);
        Ui.waitFor(() -> "Erro ao gerar o backup!".equals(Ui.toast()));
        assertEquals(screen.getString(R.string.arquivonaogerado), Ui.text(screen, R.id.datafilezip));
        assertEquals(Ui.day(1), Ui.value("select databkp from usuario"));
    }

    @Test
    public void importRestoresAnExportedBackupIntoAnotherDatabase() throws Exception {
        // The data covers quotes, a newline, a paid instalment, a note and edited device labels,
        // so the round trip exercises all three tables.
        int ana = Ui.client("Ana \"A\"", "linha\nquebrada");
        Ui.client("Bia", "2222");
        Ui.instalment(ana, 1, "20300110", "10.5", "S");
        Ui.exec("update parcelas set obs='dito \"assim\"'");
        Ui.exec("update device set lbl2='Celular:', linhaspg='20', extrato1='Loja'");
        // The export is copied aside to the cache folder, where the test provider serves it from
        // after the database is replaced.
        File backup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.zip");
        Files.copy(export(exportScreen()).toPath(), backup.toPath());
        // Rows are snapshotted before the database is dropped, to compare against after the
        // import.
        List<List<String>> clients = Ui.rows("select * from clientes");
        List<List<String>> instalments = Ui.rows("select * from parcelas");
        List<List<String>> labels = Ui.rows("select linhaspg, lbl1, lbl2, lbl12, extrato1 from device");

        // A fresh database holding an unrelated client; the import must replace it, since the
        // client rows afterwards equal the snapshot exactly.
        RuntimeEnvironment.getApplication().deleteDatabase("dbcoleta");
        Ui.client("Outro", "");
        Importar screen = importScreen();
        importFile(screen, backup);
        // The export drops the newline, so the restored field reads without it and the expected
        // snapshot is adjusted to match.
        clients.get(0).set(2, "linhaquebrada");
        assertEquals(clients, Ui.rows("select * from clientes"));
        assertEquals(instalments, Ui.rows("select * from parcelas"));
        assertEquals(labels, Ui.rows("select linhaspg, lbl1, lbl2, lbl12, extrato1 from device"));
    }

    @Test
    public void importAsksForAnAttachmentAndConfirmation() throws Exception {
        Importar screen = importScreen();
        // Importing with nothing attached only toasts, and back does not leave the screen.
        click(screen, R.id.btn_importar);
        assertEquals("O arquivo não foi anexado!", Ui.toast());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        Ui.client("Ana", "");
        click(screen, R.id.btn_anexar);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        // An archive with no entries; answering no to the confirmation must leave the existing
        // client in place.
        Documents.picked = zip("vazio.zip");
        // The URI path differs from importFile's, which the provider ignores.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.documents/1")));
        click(screen, R.id.btn_importar);
        Ui.no();
        assertEquals("Operação não realizada!", Ui.toast());
        assertEquals("1", Ui.value("select count(*) from clientes"));
    }

    @Test
    public void rowsOfTheWrongColumnCountOrANonNumericIdAreSkipped() throws Exception {
        // Ten extra empty fields give thirteen columns to a row that starts with three, and twelve
        // to one that starts with two.
        String empty10 = ",\"\"".repeat(10);
        importFile(importScreen(), zip("linhas.zip",
                "clientes.csv", "\"x\",\"Caio\",\"1\"" + empty10 + "\n\"5\",\"Ana\",\"1\"" + empty10 + "\n\"6\",\"Bia\"" + empty10 + "\n",
                "parcelas.csv", "\"3\",\"y\",\"1\",\"20300110\",\"10\",\"ref\",\"N\",\"\"\n\"1\",\"5\",\"1\",\"20300110\",\"10\",\"ref\",\"N\",\"\"\n\"2\",\"5\",\"2\",\"20300210\"\n",
                "rotulos.csv", "\"30\",\"#D4D4D4\",\"Nome:\"\n"));
        // Of the three client rows, the one with id x and the one with twelve columns are skipped;
        // only id 5 is stored.
        assertEquals(List.of(List.of("5", "Ana", "1")), Ui.rows("select _id, linha1, linha2 from clientes"));
        // The first instalment row is dropped for its non-numeric client id and the third for
        // having four columns instead of eight.
        assertEquals(List.of(List.of("1", "5", "20300110")), Ui.rows("select _id, idcli, vencto from parcelas"));
        // The labels row with three columns is ignored, so lines per page stays at 50, the value
        // the export test also finds in a fresh database.
        assertEquals("50", Ui.value("select linhaspg from device"));
    }

    @Test
    public void anEntryOutsideTheFilesFolderOrAnUnreadableArchiveLeavesTheDataAsItWas() throws Exception {
        Ui.client("Ana", "");
        Importar screen = importScreen();
        // An entry named with ../ is refused with the open error; nothing is written beside the
        // files folder and the data stays as it was.
        importFile(screen, zip("fora.zip", "../fora.csv", "x"));
        assertTrue(ShadowToast.showedToast("Erro ao abrir o arquivo!"));
        assertFalse(new File(screen.getFilesDir().getParentFile(), "fora.csv").exists());
        assertEquals("Ana", Ui.value("select linha1 from clientes"));

        ShadowToast.reset();
        byte[] whole = Files.readAllBytes(zip("inteiro.zip", "clientes.csv", "\"9\",\"Bia\"" + ",\"\"".repeat(11) + "\n").toPath());
        File broken = new File(screen.getCacheDir(), "quebrado.zip");
        // The first 40 bytes of a valid zip give an archive cut short; importing it also fails
        // with the same toast and keeps the existing client.
        Files.write(broken.toPath(), java.util.Arrays.copyOf(whole, 40));
        importFile(screen, broken);
        assertTrue(ShadowToast.showedToast("Erro ao abrir o arquivo!"));
        assertEquals(List.of(List.of("Ana")), Ui.rows("select linha1 from clientes"));
    }
}
