package com.alvomex.yiscriptconf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import camara.CamaraSimulada;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test gets a fresh folder, which serves as the FTP root of the camera and is deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    /**
     * Both fields stay null until arrancar, which is why cerrar checks control before tearing
     * down.
     */
    private ActivityController<MainActivity> control;
    private MainActivity actividad;

    /** A new process: the statics that MainActivity keeps start over, as on a phone. */
    @Before
    public void procesoNuevo() {
        // Statics outlive an activity and persist across tests in one JVM, so a bar index or the
        // GrabaSharp flag from one test would leak into the next. Only these five are reset here.
        MainActivity.indexpo = 0;
        MainActivity.indiso = 0;
        MainActivity.indAKN = 0;
        MainActivity.indCoring = 0;
        MainActivity.GrabaSharp = false;
    }

    @After
    public void cerrar() {
        if (control != null) {
            // Runs the rest of the lifecycle so the activity releases what it set up, including
            // the ad view calls.
            control.pause().stop().destroy();
        }
    }

    /** Starts the app as the phone's launcher does, from the manifest's launcher activity. */
    private void arrancar() {
        Application app = RuntimeEnvironment.getApplication();
        Intent lanzar = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Asserting the resolved component tests the manifest's launcher entry and not only the
        // class.
        assertEquals(MainActivity.class.getName(), lanzar.getComponent().getClassName());
        control = Robolectric.buildActivity(MainActivity.class, lanzar).setup();
        actividad = control.get();
        // Dialogs and toasts posted during startup only exist after the looper runs.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialogo() {
        // Returns the last dialog shown, so it must be read right after the click that opened it.
        // The cast fails if that dialog is not an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pulsar(AlertDialog dialogo, int boton) {
        dialogo.getButton(boton).performClick();
        idle();
    }

    private static String mensaje(AlertDialog dialogo) {
        // android.R.id.message is the framework id of the dialog's message text.
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    private void barra(int id, int valor) {
        ((SeekBar) actividad.findViewById(id)).setProgress(valor);
    }

    private Switch interruptor(int id) {
        return actividad.findViewById(id);
    }

    private String texto(int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }

    /** btnGenera, then Si or No in its dialog. */
    private void generar(int boton) {
        actividad.findViewById(R.id.btnGenera).performClick();
        AlertDialog pregunta = dialogo();
        // The suffix check proves the latest dialog is the generate question and not the startup
        // notice, which may still be open.
        assertTrue(mensaje(pregunta).endsWith("¿Desea Generarlo?"));
        pulsar(pregunta, boton);
    }

    private static File generado(String nombre) {
        return new File(Environment.getExternalStorageDirectory(), "YiConf/" + nombre);
    }

    private static String leer(File archivo) throws Exception {
        return new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8);
    }

    private static SharedPreferences preferencias() {
        // Uses the same name and mode as ConfActivity, so the tests read exactly what it wrote.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("Confyiscript", Context.MODE_PRIVATE);
    }

    /** The settings job: menu, action_settings, the address typed and saved, back to the main screen. */
    private void guardarIp(String ip) {
        assertTrue(shadowOf(actividad).clickMenuItem(R.id.action_settings));
        Intent abierta = shadowOf(actividad).getNextStartedActivity();
        assertEquals(ConfActivity.class.getName(), abierta.getComponent().getClassName());
        // The settings screen is built before the main one pauses and stops, matching the order on
        // a device.
        ActivityController<ConfActivity> conf = Robolectric.buildActivity(ConfActivity.class, abierta).setup();
        control.pause().stop();
        ((EditText) conf.get().findViewById(R.id.editIPcamara)).setText(ip);
        conf.get().findViewById(R.id.btnGuardar).performClick();
        // isFinishing proves that btnGuardar ended with finish.
        assertTrue(conf.get().isFinishing());
        conf.pause().stop().destroy();
        // Coming back runs MainActivity's restart and resume code.
        // configuracionGuardaLaIpDeLaCamara shows that ipconexion then holds the saved address.
        control.restart().resume();
        idle();
    }

    @Test
    public void arranqueMuestraLaPantallaCompleta() {
        arrancar();
        Toolbar toolbar = actividad.findViewById(R.id.toolbar);
        assertNotNull(actividad.getSupportActionBar());
        assertEquals("Configuración", toolbar.getMenu().findItem(R.id.action_settings).getTitle().toString());
        assertEquals("Ayuda", toolbar.getMenu().findItem(R.id.action_ayuda).getTitle().toString());
        assertTrue(actividad.findViewById(R.id.ad_view) instanceof AdView);
        int[] vistas = {R.id.seekexpo, R.id.seekISO, R.id.seekAK, R.id.seekCORING, R.id.txtvalexpo,
                R.id.txtvaliso, R.id.txtvalAKN, R.id.txtvalCoring, R.id.swAWB, R.id.swAK, R.id.swSAT,
                R.id.sw4G, R.id.editNITfil, R.id.btnGenera, R.id.btnEnviar};
        for (int id : vistas) {
            assertTrue(actividad.findViewById(id).isShown());
        }
        // The NIT bar starts at index 4, labelled "Defecto", with swNIT off.
        assertEquals(4, ((SeekBar) actividad.findViewById(R.id.seekNIT)).getProgress());
        assertEquals("Defecto", texto(R.id.txtvalNITMod));
        assertFalse(interruptor(R.id.swNIT).isChecked());
    }

    @Test
    public void permisoDeEscrituraPedidoYContestado() {
        arrancar();
        ShadowActivity.PermissionsRequest pedido = shadowOf(actividad).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pedido.requestedPermissions);

        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("PERMISOS DADOS ", ShadowToast.getTextOfLatestToast());
        // An empty result array counts as denied.
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[0]);
        assertEquals("PERMISO DENEGADOS ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permisoYaConcedidoNoSePide() {
        // Granting before launch makes the permission check pass, so no request is recorded.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        arrancar();
        assertNull(shadowOf(actividad).getLastRequestedPermission());
    }

    @Test
    public void avisoInicialHastaQueSeContestaSi() {
        arrancar();
        AlertDialog aviso = dialogo();
        assertTrue(mensaje(aviso).startsWith("IMPORTANTE"));
        // No leaves MoMostrarEntrada unset, so the notice must come back on the next resume.
        pulsar(aviso, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(preferencias().contains("MoMostrarEntrada"));

        control.pause().stop().restart().resume();
        AlertDialog otraVez = dialogo();
        // A different instance proves that the resume built a new notice.
        assertNotSame(aviso, otraVez);
        assertTrue(mensaje(otraVez).startsWith("IMPORTANTE"));
        pulsar(otraVez, DialogInterface.BUTTON_POSITIVE);
        assertEquals("S", preferencias().getString("MoMostrarEntrada", null));
        assertEquals("Guardando Configuración", ShadowToast.getTextOfLatestToast());

        control.pause().stop().restart().resume();
        // After Si, the latest dialog is still the old one, so no notice was shown on this resume.
        assertSame(otraVez, dialogo());
    }

    @Test
    public void barrasMuestranSuValor() {
        arrancar();
        // Index to label: expo 6 shows "1seg", ISO 3 shows "400" and ISO 0 shows "Auto". AK and
        // coring show their raw number, and NIT 2 shows "ISO BAJO".
        barra(R.id.seekexpo, 6);
        assertEquals("1seg", texto(R.id.txtvalexpo));
        barra(R.id.seekISO, 3);
        assertEquals("400", texto(R.id.txtvaliso));
        barra(R.id.seekISO, 0);
        assertEquals("Auto", texto(R.id.txtvaliso));
        barra(R.id.seekAK, 120);
        assertEquals("120", texto(R.id.txtvalAKN));
        barra(R.id.seekNIT, 2);
        assertEquals("ISO BAJO", texto(R.id.txtvalNITMod));
        barra(R.id.seekCORING, 3);
        assertEquals("3", texto(R.id.txtvalCoring));
    }

    @Test
    public void switchesSiguenALasBarras() {
        arrancar();
        barra(R.id.seekAK, 120);
        // swAK follows the AK bar: on for 120, off for 0.
        assertTrue(interruptor(R.id.swAK).isChecked());
        barra(R.id.seekAK, 0);
        assertFalse(interruptor(R.id.swAK).isChecked());

        Switch swNIT = interruptor(R.id.swNIT);
        barra(R.id.seekCORING, 3);
        assertTrue(swNIT.isChecked());
        barra(R.id.seekCORING, 0);
        assertFalse(swNIT.isChecked());

        // swNIT goes off only when the mode is 4 and coring is 0. With mode 2, coring 0 leaves it
        // on; with coring 5, mode 4 leaves it on.
        barra(R.id.seekNIT, 2);
        assertTrue(swNIT.isChecked());
        barra(R.id.seekCORING, 5);
        barra(R.id.seekCORING, 0);
        assertTrue("coring 0 leaves it on while the mode is not 4", swNIT.isChecked());
        barra(R.id.seekCORING, 5);
        barra(R.id.seekNIT, 4);
        assertTrue("mode 4 leaves it on while coring is not 0", swNIT.isChecked());
        barra(R.id.seekCORING, 0);
        assertFalse(swNIT.isChecked());
    }

    @Test
    public void generarEscribeElScriptConSusBloques() throws Exception {
        arrancar();
        // These switches enable the awb, ev and debug_dump blocks, which the next test shows are
        // absent when the switches are off.
        interruptor(R.id.swAWB).setChecked(true);
        interruptor(R.id.swSAT).setChecked(true);
        interruptor(R.id.sw4G).setChecked(true);
        barra(R.id.seekAK, 120);
        barra(R.id.seekNIT, 2);
        barra(R.id.seekCORING, 3);
        ((EditText) actividad.findViewById(R.id.editNITfil)).setText("7");
        barra(R.id.seekexpo, 6);
        barra(R.id.seekISO, 3);

        generar(DialogInterface.BUTTON_POSITIVE);
        assertTrue(actividad.TermineGrabar);
        String script = leer(generado("autoexec.ash"));
        assertTrue(script.startsWith("#GENERADO POR YISCRIPTCONF"));
        // Worked values: AK 120 gives "autoknee 120". NIT 2, filter text 7 and coring 3 give
        // "#Sharpness: 2 7 3" plus the shp lines. ISO 3 and expo 6 give "exp 400 300 0".
        String[] enOrden = {"#COMIENZO DEL SCRIPT\n\n", "t ia2 -awb off\n\n", "t ia2 -adj autoknee 120\n\n",
                "t ia2 -adj ev 0 0 140 0 0 150 0\n", "#Sharpness: 2 7 3\n", "t is2 -shp mode 2\n",
                "t is2 -shp fir 7 0 0 0 0 0 0\n", "t is2 -shp cor d:\\sharpening.config\n",
                "t app test debug_dump 14\n\n", "t ia2 -ae exp 400 300 0\n\n", "#set buzzer volume"};
        int desde = 0;
        for (String bloque : enOrden) {
            // Each search starts after the previous match, so the blocks must appear in this
            // order. A missing block returns -1, which fails the assertion.
            int donde = script.indexOf(bloque, desde);
            assertTrue(bloque, donde >= desde);
            desde = donde + bloque.length();
        }
        assertTrue(script.endsWith("t pwm 1 disable\n\n"));

        String[] config = leer(generado("sharpening.config")).split("\n");
        assertEquals("#Sharpening Coring script", config[2]);
        assertEquals(String.join(" ", Collections.nCopies(256, "3")), config[3]);
    }

    @Test
    public void generarSinBloquesOpcionalesNiSharpness() throws Exception {
        arrancar();
        barra(R.id.seekexpo, 6);
        // With the AK bar at 0, turning swAK on alone adds no autoknee line.
        interruptor(R.id.swAK).setChecked(true);
        generar(DialogInterface.BUTTON_POSITIVE);
        String script = leer(generado("autoexec.ash"));
        // Expo 6 with ISO 0 writes 0 in the ISO slot: "exp 0 300 0".
        assertTrue(script.contains("t ia2 -ae exp 0 300 0\n\n"));
        for (String bloque : new String[] {"awb", "autoknee", "ia2 -adj ev", "shp", "debug_dump"}) {
            assertFalse(bloque, script.contains(bloque));
        }
        // Coring 0 with NIT mode 4 writes no shp lines and no sharpening.config.
        assertFalse(generado("sharpening.config").exists());

        barra(R.id.seekexpo, 0);
        barra(R.id.seekISO, 3);
        generar(DialogInterface.BUTTON_POSITIVE);
        // Each generation overwrites autoexec.ash; expo 0 with ISO 3 gives "exp 400 0 0".
        assertTrue(leer(generado("autoexec.ash")).contains("t ia2 -ae exp 400 0 0\n\n"));

        barra(R.id.seekISO, 0);
        generar(DialogInterface.BUTTON_POSITIVE);
        // With both bars at 0 the exposure block is left out entirely.
        assertFalse(leer(generado("autoexec.ash")).contains("#ASIGNANDO ISO Y EXPOSICION"));
    }

    @Test
    public void generarConNoNoEscribeNada() {
        arrancar();
        generar(DialogInterface.BUTTON_NEGATIVE);
        // Answering No leaves TermineGrabar false and writes no file.
        assertFalse(actividad.TermineGrabar);
        assertFalse(generado("autoexec.ash").exists());
    }

    /** Sends with btnEnviar and, in its warning, the given button. */
    private void enviar(int boton) {
        actividad.findViewById(R.id.btnEnviar).performClick();
        AlertDialog atencion = dialogo();
        // The warning's text is in the dialog title, read through the appcompat alertTitle id.
        assertTrue(((TextView) atencion.findViewById(android.support.v7.appcompat.R.id.alertTitle))
                .getText().toString().contains("*****ATENCION*****"));
        pulsar(atencion, boton);
    }

    @Test
    public void enviarSubeElScriptALaCamara() throws Exception {
        arrancar();
        guardarIp("127.0.0.1");
        barra(R.id.seekCORING, 3);
        generar(DialogInterface.BUTTON_POSITIVE);
        File fuse = new File(carpeta.getRoot(), "tmp/fuse_d");
        try (CamaraSimulada camara = new CamaraSimulada("127.0.0.1", carpeta.getRoot())) {
            enviar(DialogInterface.BUTTON_NEGATIVE);
            // No cancels before any connection is prepared.
            assertFalse(ShadowToast.showedToast("Preparando Conexiones para el Envio...."));

            enviar(DialogInterface.BUTTON_POSITIVE);
            assertTrue(ShadowToast.showedToast("Script Ok"));
            assertTrue(ShadowToast.showedToast("Config Ok"));
            for (String nombre : new String[] {"autoexec.ash", "sharpening.config"}) {
                assertArrayEquals(Files.readAllBytes(generado(nombre).toPath()),
                        Files.readAllBytes(new File(fuse, nombre).toPath()));
                // Deleting the uploads lets the later send show which files it actually transfers.
                new File(fuse, nombre).delete();
            }

            // Generated again with sharpness off: the older sharpening.config stays on the phone
            // but is not sent.
            barra(R.id.seekCORING, 0);
            generar(DialogInterface.BUTTON_POSITIVE);
            enviar(DialogInterface.BUTTON_POSITIVE);
            assertTrue(new File(fuse, "autoexec.ash").exists());
            assertFalse(new File(fuse, "sharpening.config").exists());
        }
    }

    @Test
    public void enviarSinCamaraOSinScriptAvisa() throws Exception {
        arrancar();
        guardarIp("127.0.0.1");
        enviar(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mensaje(dialogo()).startsWith("Le recordamos"));

        try (CamaraSimulada camara = new CamaraSimulada("127.0.0.1", carpeta.getRoot())) {
            enviar(DialogInterface.BUTTON_POSITIVE);
            // The camera is up but nothing was generated in this test, so the copy fails with an
            // error toast.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error al copiar Config"));

            // The camera refuses the store: the error is shown and nothing reports success.
            generar(DialogInterface.BUTTON_POSITIVE);
            // A directory named autoexec.ash under the FTP root makes storing the script fail.
            new File(carpeta.getRoot(), "tmp/fuse_d/autoexec.ash").mkdirs();
            enviar(DialogInterface.BUTTON_POSITIVE);
            assertFalse(ShadowToast.showedToast("Script Ok"));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error al copiar Config"));
            // EjecutadoCopia stays false when the upload fails.
            assertFalse(MainActivity.EjecutadoCopia);
        }
    }

    @Test
    public void configuracionGuardaLaIpDeLaCamara() {
        arrancar();
        // Before anything is saved, ipconexion holds the preferences default.
        assertEquals("Sin Asignar", MainActivity.ipconexion);
        guardarIp("127.0.0.1");
        assertEquals("127.0.0.1", preferencias().getString("ipcamara", null));
        assertEquals("127.0.0.1", MainActivity.ipconexion);
    }

    @Test
    public void ayudaSeConsumeSinAccion() {
        arrancar();
        // Clearing earlier intents lets the null check below prove that Ayuda starts nothing.
        shadowOf(actividad).clearNextStartedActivities();
        assertTrue(shadowOf(actividad).clickMenuItem(R.id.action_ayuda));
        assertNull(shadowOf(actividad).getNextStartedActivity());
    }

    @Test
    public void versionProAbreLaTienda() {
        arrancar();
        // The view after btnEnviar is the one whose android:onClick is openpro.
        View btnEnviar = actividad.findViewById(R.id.btnEnviar);
        ViewGroup grupo = (ViewGroup) btnEnviar.getParent();
        // The pro button is found by position, the next sibling of btnEnviar.
        grupo.getChildAt(grupo.indexOfChild(btnEnviar) + 1).performClick();
        Intent abierta = shadowOf(actividad).getNextStartedActivity();
        // Opening the store page is a VIEW intent carrying the app's store address as its data.
        assertEquals(Intent.ACTION_VIEW, abierta.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.yicontrolscript",
                abierta.getDataString());
    }
}
