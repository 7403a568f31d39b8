/*
 * Checks the start screen's choice of where to go. While termo in the config row is 0 or 1, it
 * goes straight to the terms screen; at 2 it waits before opening the client list. Idling the main
 * looper for 1000 ms starts nothing, and another 500 ms does, so the delay lies above one second
 * and at most one and a half.
 */
package br.com.torlavex.ctarec;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 1: the start screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void termsWhileNotAcceptedThenClientListAfterTheDelay() {
        Activity start = Robolectric.buildActivity(Inicio.class).setup().get();
        Ui.next(start, TermoDeUso.class);
        Ui.exec("update config set termo=1 where _id=1");
        start = Robolectric.buildActivity(Inicio.class).setup().get();
        Ui.next(start, TermoDeUso.class);

        Ui.exec("update config set termo=2 where _id=1");
        start = Robolectric.buildActivity(Inicio.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(shadowOf(start).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Ui.next(start, ListaClientes.class);
    }
}
