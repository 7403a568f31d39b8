/*
 * Covers the subscription screen, the start screen's purchase check and the trial counter kept in
 * the device row's contador. The billing client here finds no product, so the tests feed purchases
 * straight into processPurchases and onPurchasesUpdated. Their signature does not verify, so each
 * one is refused. Each app start adds one to the counter, and the screens that read it warn above
 * ten and finish above twenty. RsaVerifier is also checked with a key pair made inside the test.
 */
package br.com.torlavex.ctarec;

import static br.com.torlavex.ctarec.Ui.click;
import static br.com.torlavex.ctarec.Ui.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

/** Job 22: the subscription and the trial counter, through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /** A purchase as a test builds it; the stand-in itself has none. */
    private static Purchase purchase(String product) throws Exception {
        // A purchased item with one product id and a token; the tests expect the
        // invalid-subscription toast for it, so its signature must not verify.
        return new Purchase("{\"productIds\":[\"" + product + "\"],\"purchaseState\":1,\"purchaseToken\":\"t\"}", "bm90IHNpZ25lZA==");
    }

    private static int counter() {
        return Integer.parseInt(Ui.value("select contador from device"));
    }

    @Test
    public void subscribingAgainstTheStandInEndsUnpaid() {
        Menu menu = MenuTest.menu();
        // Reaching the menu through the client list counted one start.
        assertEquals(1, counter());
        click(menu, R.id.assinar);
        Assinar screen = next(menu, Assinar.class).get();
        assertTrue(screen.subscribeButton.isEnabled());

        // With no product found, the press only toasts, and the button must be enabled again so
        // the user can retry.
        click(screen, R.id.btn_assinar);
        assertEquals("Item nao encontrado", Ui.toast());
        assertTrue(screen.subscribeButton.isEnabled());
        assertEquals(1, counter());
        click(screen, R.id.btn_fechar);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void everyStartWithoutAValidPurchaseAddsOne() throws Exception {
        // clientList and startAgain each count one start, and building Inicio again makes three.
        Ui.clientList();
        Ui.startAgain();
        assertEquals(2, counter());

        Inicio start = Robolectric.buildActivity(Inicio.class).setup().get();
        assertEquals(3, counter());
        // Any call without a valid purchase adds one. A foreign product gives 4, and the app's
        // product with a bad signature gives 5 plus the invalid toast. Resetting the toasts first
        // makes sure that toast comes from this call.
        start.processPurchases(List.of(purchase("outro_produto")));
        assertEquals(4, counter());
        ShadowToast.reset();
        start.processPurchases(List.of(purchase("ass_ctarec_1950"), purchase("outro_produto")));
        assertEquals(5, counter());
        assertEquals("Assinatura invalida", Ui.toast());
    }

    @Test
    public void subscriptionScreenRefusesABadSignatureAndReportsOtherAnswers() throws Exception {
        Menu menu = MenuTest.menu();
        click(menu, R.id.assinar);
        Assinar screen = next(menu, Assinar.class).get();
        // An OK answer with a bad signature is refused with the button still enabled, while cancel
        // and unavailable give their own toasts; none of them touches the counter.
        screen.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), List.of(purchase("ass_ctarec_1950")));
        assertEquals("Assinatura invalida", Ui.toast());
        assertTrue(screen.subscribeButton.isEnabled());
        screen.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("Assinatura nao foi efetuada!", Ui.toast());
        screen.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE), null);
        assertEquals("Assinatura não foi completada!", Ui.toast());
        assertEquals(1, counter());
    }

    /** Opens the four screens that check the counter, from the client list. */
    private static List<Activity> checkingScreens() {
        // Needs a first client that has an instalment, since both edit buttons are pressed on row
        // 0.
        ListaClientes list = Ui.startAgain().get();
        click(list, R.id.Button1);
        Activity newClient = next(list, NovoCliente.class).get();
        View row = Ui.row(list, 0);
        row.findViewById(R.id.editar).performClick();
        Activity editClient = next(list, EditarAssunto.class).get();
        row.findViewById(R.id.linha_botao_conteudo).performClick();
        ListaParcelas instalments = next(list, ListaParcelas.class).get();
        click(instalments, R.id.addpar);
        Activity menu = next(instalments, MenuParcelas.class).get();
        Ui.row(instalments, 0).findViewById(R.id.editar).performClick();
        Activity editInstalment = next(instalments, EditarParcela.class).get();
        return List.of(newClient, editClient, menu, editInstalment);
    }

    private static void trialAt(int count, boolean warned, boolean closed) {
        ShadowToast.reset();
        // Set one below the target because startAgain in checkingScreens adds one, so every screen
        // sees exactly count.
        Ui.exec("update device set contador=?", count - 1);
        for (Activity screen : checkingScreens()) {
            String name = screen.getClass().getSimpleName() + " at " + count;
            assertEquals(name, warned, ShadowToast.showedToast(screen.getString(R.string.verifique_status)));
            assertEquals(name, closed, screen.isFinishing());
        }
    }

    @Test
    public void trialWarnsAboveTenAndClosesAboveTwenty() {
        Ui.instalment(Ui.client("Ana", ""), 1, Ui.day(5), "10", "N");
        Ui.clientList();
        // At the boundaries, 10 is silent, 11 warns, 20 still only warns, and 21 both warns and
        // closes.
        trialAt(10, false, false);
        trialAt(11, true, false);
        trialAt(20, true, false);
        trialAt(21, true, true);
    }

    @Test
    public void rsaVerifierRefusesEmptyInputBadSignaturesAndMalformedKeys() throws Exception {
        // A fresh 1024-bit pair signs the data with SHA1withRSA, and the key and signature are
        // Base64-encoded. Only the matching data verifies. Bad Base64, empty data, an empty key or
        // a null signature give false, while a three-byte key throws IOException.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"a\":1}".getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(RsaVerifier.verifyData(key, "{\"a\":1}", signature));
        assertFalse(RsaVerifier.verifyData(key, "{\"a\":2}", signature));
        assertFalse(RsaVerifier.verifyData(key, "{\"a\":1}", "not base64 !"));
        assertFalse(RsaVerifier.verifyData(key, "", signature));
        assertFalse(RsaVerifier.verifyData("", "{\"a\":1}", signature));
        assertFalse(RsaVerifier.verifyData(key, "{\"a\":1}", null));
        try {
            RsaVerifier.verifyData(Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT), "{\"a\":1}", signature);
            throw new AssertionError("a malformed key must be refused");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Invalid key specification"));
        }
    }
}
