package br.com.torlavex.ctarec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallOpensTermsAndAcceptedTermsOpenClientListAfterDelay() {
        Activity start = Robolectric.buildActivity(Inicio.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(TermoDeUso.class.getName(), next.getComponent().getClassName());

        ContentValues accepted = new ContentValues();
        accepted.put("termo", 2);
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().update("config", accepted, "_id=1", null);
        start = Robolectric.buildActivity(Inicio.class).setup().get();
        assertNull(shadowOf(start).getNextStartedActivity());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(ListaClientes.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
