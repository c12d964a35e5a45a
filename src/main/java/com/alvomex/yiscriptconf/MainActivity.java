/*
 * Builds a camera start-up script from on-screen controls and sends it to the camera over Wi-Fi.
 * The seek bars store their choices in static fields through onProgressChanged and also set the
 * sharpening and auto-knee switches. The Generate button's confirmation calls grabar, which writes
 * autoexec.ash under YiConf on external storage and, when the sharpening switch is on,
 * sharpening.config through grabarsharp. The Send button's confirmation runs ejecutaCliente, which
 * logs in over Telnet, starts an FTP server on the camera and then calls CopiaScript to upload
 * those files, so a script must be generated before it can be sent. The camera host is ipconexion,
 * replaced from shared preferences in every onStart, and GrabaSharp tells CopiaScript whether the
 * last generation also produced the config file.
 */
package com.alvomex.yiscriptconf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.telnet.TelnetClient;

/**
 * Registers itself as the listener of all five seek bars, so one onProgressChanged handles them
 * all by switching on the bar's view id.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    public static String ruta;
    /**
     * Set by CopiaScript to the external storage root path before it reads the generated files.
     */
    public static String rutaTarjeta;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only reacts when this
     * same value comes back.
     */
    private static final int CHECK_PERMISSION_REQUEST_WRITE_STORAGE = 51;
    private AdView mAdView;
    String[] info;
    public boolean TermineGrabar=false;
    /**
     * Camera address read from preferences in cargarPreferencias, then copied into ipconexion.
     */
    public static String ipcamara;
    public boolean preferenciasGuardadas;
    /**
     * Set by grabar from the sharpening switch and read by CopiaScript, so sharpening.config is
     * uploaded only when the last generated script used it. It starts false, so sending before any
     * generation uploads only autoexec.ash.
     */
    public static boolean GrabaSharp=false;
    /**
     * Reset at the start of ejecutaCliente and set after the FTP start command is flushed;
     * CopiaScript runs only when it is true.
     */
    public static boolean EjecutadoFTP=false;
    /**
     * Cleared when CopiaScript starts and set only after every upload step finishes.
     */
    public static boolean EjecutadoCopia=false;

    /**
     * Host used both for the Telnet login on port 23 and for the FTP connection;
     * cargarPreferencias replaces it on each onStart.
     */
    public static String ipconexion ="192.168.42.1";
    /**
     * Holds "S" once the user confirms the start notice, and "N" otherwise; cargarPreferencias
     * shows the notice again while it reads back as "N".
     */
    public static String Entrada="N";
    public static String valNITfil;
    /**
     * Index shared by valexpo and valexpotex; 0 means automatic exposure and leaves the exposure
     * field of the script at 0.
     */
    public static int indexpo;
    /**
     * Index into valiso; 0 is shown as "Auto" and writes 0 into the ISO field of the exposure
     * command.
     */
    public static int indiso;

    /**
     * Auto-knee level taken straight from its seek bar; grabar writes the auto-knee block only
     * when this is non-zero and the switch is on.
     */
    public static int indAKN;
    /**
     * Coring level from its seek bar, written into the sharpening comment line and repeated 256
     * times by grabarsharp.
     */
    public static int indCoring;
    /**
     * Index into valNITModo; 4 is "Defecto", and the sharpening switch is turned off only when
     * this is 4 and coring is 0.
     */
    public static int indNITmod;

    /**
     * Parallel to valexpotex, with 26 entries each: the label at an index is shown on screen, and
     * the number at the same index goes into the script. For example, index 5 shows "2,7seg" and
     * writes 200.
     */
    public static int[] valexpo = {0,1,8,50,100,200,300,590,700,800,900,1000,1100,1145,1200,1275,1300,1405,1450,1531,1607,1700,1800,1900,2000,2047};
    public static String[] valexpotex = {"Auto","7,9seg", "7,7seg", "6,1seg", "4,6seg", "2,7seg","1seg", "1/3seg", "1/5seg", "1/10seg", "1/15seg","1/30seg", "1/30seg", "1/60seg","1/80seg","1/125seg", "1/140seg","1/250seg", "1/320seg", "1/500seg", "1/752seg", "1/1244seg", "1/2138seg", "1/3675seg","1/6316seg","1/8147seg"};
    /**
     * Labels for the sharpening mode bar, indexed by indNITmod.
     */
    public static String[] valNITModo = {"Video","Rapido","ISO BAJO","ISO ALTO","Defecto"};


    /**
     * ISO values indexed by indiso; index 0 holds 0, which the generated exposure command treats
     * as automatic.
     */
    public static int[] valiso = {0,100,200,400,800,1600,3200,6400,12800,25600};
    /**
     * Two script lines written by grabar when the sw4G switch is checked.
     */
    public static String[] valraw ={"#create RAW files\n","t app test debug_dump 14\n\n"};

    public static String[] val4g ={"#set 4GB file weight l,imit\n","writew 0xC03A8520 0x2004\n\n"};
    public static String[] valAWB = {"#desactivar Auto Balance Blancos\n","t ia2 -awb off\n\n"};
    /**
     * Eight complete script lines, written in this order when the saturation switch is checked.
     */
    public static String[] valSAT = {"#Vibrance/Saturacion Ajustes\n","t ia2 -adj ev 0 0 140 0 0 150 0\n","#enable portrait scene mode\n","# [1/13/14]: auto/landscape/portrait\n","# [34/38]: through_glass/car_DV\n","t cal -sc 14\n","#setear JPEG calidada al 100%\n","writeb 0xC0BC205B 0x64\n\n"};
    /**
     * The last fragment has no line break because grabar appends indAKN and a blank line to it.
     */
    public static String[] valAKN ={"#shadow/highlight clipping adjustments\n","#this makes blacks not crushed\n","#set long exposure level [0~255]\n","t ia2 -adj l_expo 163\n","##this gets back the highlights\n","#set Auto Knee level [0~255]\n","t ia2 -adj autoknee "};
    /**
     * Entries 0, 2 and 3 are prefixes that grabar completes with mode, filter and coring values;
     * the other entries are complete lines.
     */
    public static String[] valNIT = {"#Sharpness: ","#set sharpness\n","t is2 -shp mode ","t is2 -shp fir ","t is2 -shp max_change 5 5\n","t is2 -shp cor d:\\sharpening.config\n","sleep 1\n\n"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //inicio la Publi
        mAdView = findViewById(R.id.ad_view);
        // Built with the emulator test-device id, so emulators receive test ads instead of live
        // ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        mAdView.loadAd(adRequest);

        //defino los seeks
        SeekBar seekbar = findViewById(R.id.seekexpo);
        seekbar.setOnSeekBarChangeListener(this);
        SeekBar seeki = findViewById(R.id.seekISO);
        seeki.setOnSeekBarChangeListener(this);
        SeekBar seeka = findViewById(R.id.seekAK);
        seeka.setOnSeekBarChangeListener(this);
        SeekBar seektNIT = findViewById(R.id.seekNIT);
        seektNIT.setOnSeekBarChangeListener(this);
        SeekBar seektCoring = findViewById(R.id.seekCORING);
        seektCoring.setOnSeekBarChangeListener(this);

        // The listener is already attached, so this start value reaches onProgressChanged whenever
        // it differs from the bar's current progress, which sets indNITmod to 4 ("Defecto").
        seektNIT.setProgress(4);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // The boolean result is ignored here; on older systems, or when the permission is already
        // granted, no request is made.
        checkPermissionWriteExtStorage(CHECK_PERMISSION_REQUEST_WRITE_STORAGE);

        final Button btnGenera = findViewById(R.id.btnGenera);

        final Button btnEnviarInicia = findViewById(R.id.btnEnviar);

        btnEnviarInicia.setOnClickListener(new View.OnClickListener() {
                                               public void onClick(View v) {
                                                   // Only opens the warning dialog; the Telnet and FTP
                                                   // work starts from its Continuar button.
                                                   eleccioneEnvio();
                                               }
                                           }

        );

        // Must run before the menu is inflated so the toolbar can act as the action bar that
        // receives onCreateOptionsMenu.
        setSupportActionBar(toolbar);
        btnGenera.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Cleared here and set true only after grabar succeeds from the Si button.
                TermineGrabar=false;
                // The script is written only if the user picks Si in this dialog.
                eleccioneGenera("Se va a Generar el Script con sus parametros.\n¿Desea Generarlo?");

            }

        });
    } //onCreate

    /**
     * Returns false only when a runtime request was just issued. Before Android M the permission
     * is granted at install time, so the method returns true without checking.
     */
    private boolean checkPermissionWriteExtStorage(int REQUEST_CODE) {
        boolean res = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                res = false;
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE);
            }
        }
        return res;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CHECK_PERMISSION_REQUEST_WRITE_STORAGE: {

                // An interrupted request arrives with an empty grantResults array, so the length
                // check sends that case to the denial toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "PERMISOS DADOS ", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "PERMISO DENEGADOS ", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }



    /**
     * Opens the hard-coded store link with ACTION_VIEW, so whichever installed app handles that
     * URI receives it.
     */
    public void openpro(View view) throws Exception {
        String link = "https://play.google.com/store/apps/details?id=com.example.yicontrolscript";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);


    }



    /**
     * Cancelar does nothing; only Continuar calls ejecutaCliente.
     */
    public void eleccioneEnvio(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("      El   Dispositivo   debe  estar\n" +
                "conectado via wifi a la camara\n" +
                "y en la raiz de la  SDCard  de la\n" +
                "Xiaomi  Yi  debe  estar  creado\n" +
                "un archivo con el nombre.\n\n" +
                "   'enable_info_display.script'\n\n" +
                "     En  caso   contrario  el  envio\n" +
                "podria    producir    un    retardo\n" +
                "esperando por la comunicación con\n" +
                "la camara.")
                .setTitle("    *****ATENCION*****")
                .setCancelable(false)
                .setNegativeButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setPositiveButton("Continuar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ejecutaCliente();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void eleccioneGenera(String cadena){

        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(cadena);
        alertbox.setPositiveButton("Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // A false result already showed its own error toast inside grabar, so only
                        // success is reported here.
                        if (grabar()) {
                            Toast.makeText(getBaseContext(), "EL Script y sus parametros se generaron en el dispositivo con exito.", Toast.LENGTH_SHORT).show();
                            TermineGrabar=true;
                        }
                    }
                });

        alertbox.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    //funcion del Botón Cancel
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        alertbox.show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        Switch swAK = findViewById(R.id.swAK);
        Switch swNIT = findViewById(R.id.swNIT);

        switch (seekBar.getId()) {
            case R.id.seekexpo:

                indexpo=progress;
                String expo= valexpotex[indexpo];
                TextView txtvalexpo = findViewById(R.id.txtvalexpo);
                txtvalexpo.setText(expo);
                break;
            case R.id.seekISO:

                indiso=progress;
                // The index, not the value, decides the "Auto" label, so bar position 0 never
                // shows a number.
                String iso= "" + valiso[progress];
                if (progress == 0)
                    iso= "Auto";
                TextView txtviso = findViewById(R.id.txtvaliso);
                txtviso.setText(iso);
                break;
            case R.id.seekCORING:
                indCoring=progress;
                // A non-zero coring forces the sharpening switch on, whatever the mode.
                if (indCoring!=0){
                    swNIT.setChecked(true);
                }
                else if(indNITmod==4)
                {swNIT.setChecked(false);}
                String Coring= "" + progress;
                TextView txtviseCoring = findViewById(R.id.txtvalCoring);
                txtviseCoring.setText(Coring);
            break;
            case R.id.seekNIT:
                indNITmod=progress;
                // Any mode other than "Defecto" (index 4) forces the switch on; switching back to
                // 4 clears it only if coring is also 0.
                if (indNITmod!=4)
                {swNIT.setChecked(true);}
                else if(indCoring==0){swNIT.setChecked(false);}
                String Modo= valNITModo[progress];
                TextView txtviNITmod = findViewById(R.id.txtvalNITMod);
                txtviNITmod.setText(Modo);
                break;
            case R.id.seekAK:
                indAKN=progress;
                // The auto-knee switch simply mirrors whether the level is non-zero.
                if (indAKN!=0) { swAK.setChecked(true); }
                else {swAK.setChecked(false); }
                String AKN= "" + progress;
                TextView txtviAKN = findViewById(R.id.txtvalAKN);
                txtviAKN.setText(AKN);
                break;


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public void onPause() {
        // The ad view is paused before the superclass so it stops work while the activity is in
        // the background; onResume and onDestroy forward the other lifecycle steps in the same
        // way.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean ret=true;
        // Settings opens ConfActivity, the help item is consumed without any action, and any other
        // item falls through to the superclass.
        if (id == R.id.action_settings) {
            Intent act = new Intent (MainActivity.this, ConfActivity.class);
            startActivity(act);
        }
        else if (id == R.id.action_ayuda) {
            ret =true;
        } else {
            ret=super.onOptionsItemSelected(item);
        }
        return ret;

    }

    /**
     * The path is resolved under the external storage root. The method returns true when the
     * folder already exists or mkdirs creates it, and false only when creation fails.
     */
    public boolean createDirIfNotExists(String path) {
        boolean ret = true;

        File dire = new File(Environment.getExternalStorageDirectory(), path);
        if (!dire.exists()) {
            Toast.makeText(getBaseContext(), "Creando carpeta Temporal...", Toast.LENGTH_SHORT).show();
            if (!dire.mkdirs()) {
                Toast.makeText(getBaseContext(), "Error al crear carpeta temporal", Toast.LENGTH_SHORT).show();
                ret = false;
            }
        }

        return ret;
    }


    private void ejecutaCliente() {


        //cLIENTE
        TelnetClient tc = new TelnetClient();


        try {


            Toast.makeText(getBaseContext(), "Preparando Conexiones para el Envio....", Toast.LENGTH_SHORT).show();
            EjecutadoFTP=false;

                // Lifting the thread policy lets the blocking Telnet socket calls run on the UI
                // thread without the platform's network-on-main-thread check throwing.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);


            // If this connect fails, the catch shows a reminder dialog and returns, so neither the
            // FTP start command nor the upload is attempted.
            tc.connect(ipconexion, 23);

        }   catch (Exception e) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Le recordamos que para poder\n" +
                    "enviar el Script debe existir en\n" +
                    " la raiz de la SDCard de la\n" +
                    "Xiaomi Yi el archivo\n\n" +
                    "'enable_info_display.script'\n\n" +
                    " y estar conectado via WIFI a la\n" +
                    "camara")
                    .setTitle("     ****ATENCION****")
                    .setCancelable(false)

                    .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

            // The sleeps below block the UI thread for about 1.5 seconds in total, giving the
            // camera shell time to take the login and then the command.
            PrintStream output = new PrintStream(tc.getOutputStream());


            try {
                Thread.sleep(500);
                Toast.makeText(getBaseContext(), "Enviando usuario...", Toast.LENGTH_SHORT).show();
                // Sends the login name; no password is sent before the command.
                output.println("root");
                output.flush();
                Thread.sleep(500);


                Toast.makeText(getBaseContext(), "Enviado comando", Toast.LENGTH_SHORT).show();
                // Starts an FTP daemon in the background on port 21 with root of the filesystem as
                // its directory, which CopiaScript connects to next.
                output.println("nohup tcpsvd -u root -vE 0.0.0.0 21 ftpd -w / >> /dev/null 2>&1 &");
                output.flush();
                Thread.sleep(500);
                Toast.makeText(getBaseContext(), "Comando ejecutado con Exito...", Toast.LENGTH_SHORT).show();
                // Reached only after both lines are flushed and the last pause ends; any exception
                // in between leaves the flag false.
                EjecutadoFTP=true;
            }
            catch (Exception ex) {
                Toast.makeText(getBaseContext(), "Error en FTP..."+ex.toString(), Toast.LENGTH_SHORT).show();
            }

            try {
                // Close errors are ignored so a teardown failure cannot stop the decision below.
                tc.disconnect();
                output.close();
            } catch (Exception e) {
            }

        // The upload runs only after the start command went out; otherwise the user is asked to
        // check the Wi-Fi link.
        if (EjecutadoFTP)
        {CopiaScript();}
        else
        {
            Toast.makeText(getBaseContext(), "El comando para activar FTP no se ha ejecutado correctamente. Compruebe conexion WIFI y reintente", Toast.LENGTH_SHORT).show();
        }
    }


//--- metodo para copiar nuestro archivo con el FTP

    public void CopiaScript() {


        // Uses the client's default control port, which matches the port 21 the daemon was started
        // on in ejecutaCliente.
        FTPClient ftp = new FTPClient();
        BufferedInputStream buffin = null;
        try {

            EjecutadoCopia=false;

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);



            Toast.makeText(getBaseContext(), "Conectando FTP", Toast.LENGTH_SHORT).show();

            ftp.connect(ipconexion);
            // Each failing FTP step is turned into an IOException that carries the server reply,
            // so a single catch reports which step was refused.
            if (!ftp.login("root", "")) { throw new IOException(ftp.getReplyString()); }

            // Uploads are stored relative to this directory on the camera.
            if (!ftp.changeWorkingDirectory("/tmp/fuse_d")) { throw new IOException(ftp.getReplyString()); }

            ftp.setFileType(FTP.BINARY_FILE_TYPE);

            //Copia EL autoexec
            File rutatarjetainterna = Environment.getExternalStorageDirectory();
            rutaTarjeta = rutatarjetainterna.toString();
            // Reads the file grabar wrote. If no script has been generated yet, this throws
            // FileNotFoundException, which the IOException catch reports.
            buffin = new BufferedInputStream(new FileInputStream(rutatarjetainterna + "/YiConf/autoexec.ash"));

            // Passive mode makes the phone open the data connection to the camera for the
            // transfer.
            ftp.enterLocalPassiveMode();
            if (!ftp.storeFile("autoexec.ash", buffin)) { throw new IOException(ftp.getReplyString()); }

            Toast.makeText(getBaseContext(), "Script Ok", Toast.LENGTH_SHORT).show();
            //Cierra el buffin
            buffin.close();

            //amnda config
            if (GrabaSharp){
                 // Uploaded only when GrabaSharp shows that the last grabar call wrote
                 // sharpening.config.
                 buffin = new BufferedInputStream(new FileInputStream(rutatarjetainterna + "/YiConf/sharpening.config"));
                ftp.enterLocalPassiveMode();
                if (!ftp.storeFile("sharpening.config", buffin)) { throw new IOException(ftp.getReplyString()); }

                Toast.makeText(getBaseContext(), "Config Ok", Toast.LENGTH_SHORT).show();
                //Cierra el buffin
                buffin.close();
            }


            //Cierro la conexion FTP
            ftp.logout();
            // EjecutadoCopia stays false if logout or disconnect throws, even when both uploads
            // succeeded.
            ftp.disconnect();
            // True only when the camera accepted the login and the uploads, and logout and
            // disconnect finished without an IOException.
            EjecutadoCopia=true;

        } catch (IOException ioe) {
            Toast.makeText(this, "Error al copiar Config "+ioe.toString(), Toast.LENGTH_LONG).show();
        } finally {
            //Cierra el buffin y la conexion aunque falle la copia
            try { if (buffin != null) buffin.close(); if (ftp.isConnected()) ftp.disconnect(); } catch (IOException e) { }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the notice dialog and the address reload happen each time the
        // activity becomes visible, not only on creation.
        cargarPreferencias();

    }

    public void cargarPreferencias()
    {
        SharedPreferences prefs =
                getSharedPreferences("Confyiscript", Context.MODE_PRIVATE);
        // "Sin Asignar" is the fallback when no address is stored.
        ipcamara = prefs.getString("ipcamara", "Sin Asignar");
        Entrada = prefs.getString("MoMostrarEntrada", "N");
        preferenciasGuardadas = prefs.getBoolean("preferenciasGuardadas", false);
        // The address read from preferences becomes the host used by both Telnet and FTP.
        if (ipcamara!=ipconexion)
        {ipconexion=ipcamara;}
        // With nothing stored, the default literal "N" is returned and the notice is shown. Once
        // Si stores "S", it is no longer shown.
        if (Entrada == "N")
        {
            String mensaje ="IMPORTANTE:\n" +
                    "===========\n\n" +
                    "     En la raiz, de la  SDCard de la\n" +
                    "Xiaomi,    se     debe    crear   un\n" +
                    "archivo con el nombre.\n\n" +
                    "'enable_info_display.script'\n\n" +
                    "      En  caso   contrario el  envio\n"+
                    "dará problemas.";

            NoMostrar(mensaje);

        }
    }

    public void guardarpreferencias()
    {
        SharedPreferences prefs =
                getSharedPreferences("Confyiscript", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("preferenciasGuardadas", true);
        editor.putString("MoMostrarEntrada", Entrada);
        // Writes synchronously and stores Entrada as it is at that moment; it is only called after
        // Si has set it to "S".
        editor.commit();

        Toast.makeText(this, "Guardando Configuración", Toast.LENGTH_SHORT).show();
    }


    private void NoMostrar(String cadena){

        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(cadena);
        alertbox.setPositiveButton("Si",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Confirming hides the start notice on later starts; No keeps "N" in
                        // memory and stores nothing.
                        Entrada= "S";
                        guardarpreferencias();
                    }
                    });

        alertbox.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    //funcion del Botón Cancel
                    public void onClick(DialogInterface arg0, int arg1) {
                        Entrada= "N";
                    }
                });
        alertbox.show();
    }


    /**
     * Writes autoexec.ash in a fixed section order: header, white balance, auto-knee, saturation,
     * sharpening, the sw4G lines, exposure, then the fixed GPIO and PWM block. Every section
     * except the header and final block depends on a switch or a non-zero index. It returns false
     * only when an IOException occurs while writing this file.
     */
    public boolean grabar(){
        Switch swAWB = findViewById(R.id.swAWB);
        Switch swAK = findViewById(R.id.swAK);
        Switch swSAT = findViewById(R.id.swSAT);
        Switch swNIT = findViewById(R.id.swNIT);
        Switch sw4G = findViewById(R.id.sw4G);
        try
        {
            Toast.makeText(getBaseContext(), "Generando Script y parametros espere........", Toast.LENGTH_SHORT).show();
            // The result is ignored; if the folder cannot be made, opening the file below throws
            // and the catch returns false.
            createDirIfNotExists("/YiConf");
            File filautoexec = new File(Environment.getExternalStorageDirectory() + "/YiConf/autoexec.ash");

            // FileOutputStream truncates any existing script, so each generation replaces the
            // previous file rather than adding to it.
            OutputStreamWriter osw = new OutputStreamWriter( new FileOutputStream(filautoexec) );
            Date fecha = new Date();
            // imprimimos la fecha
            System.out.println(fecha);
            // The header stamps the current date using Date.toString format.
            String contenido = "#GENERADO POR YISCRIPTCONF BY EXAMPLEDEV 0.0.1 " + fecha + "\n";
            osw.write(contenido);
            contenido = "#COMIENZO DEL SCRIPT\n\n";
            osw.write(contenido);


            if (swAWB.isChecked()) {

                contenido = valAWB[0];
                osw.write(contenido);
                contenido = valAWB[1];
                osw.write(contenido);
            }

            // Both must hold: a checked switch with level 0 writes nothing. For example, level 120
            // ends the block with "t ia2 -adj autoknee 120".
            if ((swAK.isChecked())&&(indAKN !=0)) {

                contenido = valAKN[0];
                osw.write(contenido);
                contenido = valAKN[1];
                osw.write(contenido);
                contenido = valAKN[2];
                osw.write(contenido);
                contenido = valAKN[3];
                osw.write(contenido);
                contenido = valAKN[4];
                osw.write(contenido);
                contenido = valAKN[5];
                osw.write(contenido);
                contenido = valAKN[6];
                osw.write(contenido+indAKN+"\n\n");

            }

            if (swSAT.isChecked()) {
                contenido = valSAT[0];
                osw.write(contenido);
                contenido = valSAT[1];
                osw.write(contenido);
                contenido = valSAT[2];
                osw.write(contenido);
                contenido = valSAT[3];
                osw.write(contenido);
                contenido = valSAT[4];
                osw.write(contenido);
                contenido = valSAT[5];
                osw.write(contenido);
                contenido = valSAT[6];
                osw.write(contenido);
                contenido = valSAT[7];
                osw.write(contenido);
            }


            // Reset before the check so a previous generation's true value does not carry over
            // when the switch is now off.
            GrabaSharp=false;
            if (swNIT.isChecked()) {

                GrabaSharp=true;

                // The filter value is copied as typed, without parsing, into two lines below.
                valNITfil= ((EditText) findViewById(R.id.editNITfil)).getText().toString();

                //Sharpness segun modo (video, rapido, iso bajo, iso alto, por defecto)
                contenido = valNIT[0]+indNITmod+" "+valNITfil+" "+indCoring+"\n";
                osw.write(contenido);
                contenido = valNIT[1];
                osw.write(contenido);
                contenido = valNIT[2]+indNITmod+"\n";
                osw.write(contenido);
                contenido = valNIT[3]+valNITfil+" 0 0 0 0 0 0\n";
                osw.write(contenido);
                contenido = valNIT[4];
                osw.write(contenido);
                contenido = valNIT[5];
                osw.write(contenido);
                contenido = valNIT[6];
                osw.write(contenido);

            }
            if (sw4G.isChecked()) {
                contenido = valraw[0];
                osw.write(contenido);
                contenido = valraw[1];
                osw.write(contenido);
            }


            // With both indices at 0, the whole exposure block is skipped and the camera keeps
            // automatic exposure.
            if ((indexpo != 0)||( indiso != 0 ))
            {
                contenido = "#ASIGNANDO ISO Y EXPOSICION";
                osw.write(contenido+"\n");
                contenido = "# exp: [iso_idx][exp_idx][gain_idx], 0 auto";
                osw.write(contenido+"\n");
                    // Fields are ordered ISO, exposure, gain, and any field left at 0 is
                    // automatic. For example, indiso 3 and indexpo 5 give "t ia2 -ae exp 400 200
                    // 0", and indexpo 0 with indiso 2 gives "t ia2 -ae exp 200 0 0".
                    if ((indexpo != 0)&&( indiso != 0 ))
                    {
                        contenido = "t ia2 -ae exp "+ valiso[indiso]+ " "+ valexpo[indexpo]+ " 0";
                    }
                    else {
                        if (indexpo != 0)
                        {
                            contenido = "t ia2 -ae exp 0 "+  valexpo[indexpo]+" 0";
                        }
                        else
                        {
                         contenido = "t ia2 -ae exp " + valiso[indiso]+" 0 0";
                        }
                }
                osw.write(contenido+"\n\n");
            }

            // Everything from here to the close is written into every script, whatever the
            // switches are set to.
            contenido = "#set buzzer volume 1-150";
            osw.write(contenido+"\n");
            contenido = "#front led blink";
            osw.write(contenido+"\n\n");

            contenido = "t gpio 6 sw out1 ";
            osw.write(contenido+"\n");
            contenido = "sleep 1";
            osw.write(contenido+"\n");
            contenido = "t gpio 6 sw out0";
            osw.write(contenido+"\n");
            contenido = "t gpio 54 sw out1";
            osw.write(contenido+"\n");
            contenido = "sleep 1";
            osw.write(contenido+"\n");
            contenido = "t gpio 54 sw out0";
            osw.write(contenido+"\n");

            contenido = "#short beep & front leds";
            osw.write(contenido+"\n");
            contenido = "t gpio 6 sw out1";
            osw.write(contenido+"\n");
            contenido = "t pwm 1 enable";
            osw.write(contenido+"\n");
            contenido = "sleep 1";
            osw.write(contenido+"\n");
            contenido = "t gpio 6 sw out0";
            osw.write(contenido+"\n");
            contenido = "t gpio 54 sw out0";
            osw.write(contenido+"\n");
            contenido = "t pwm 1 disable";
            osw.write(contenido+"\n\n");
            // The writer must be closed before grabarsharp runs and before CopiaScript reads the
            // file, or buffered lines could be missing.
            osw.flush();
            osw.close();

            GrabaSharp=false;
            //Arma sharpening.config
            if (swNIT.isChecked()) {
                GrabaSharp=true;
                grabarsharp();
            }
            return true;
        }
        catch (IOException ioe)
        {
            Toast.makeText(getBaseContext(), "Error en la creación del Script Autoexec.ash...."+ioe.toString(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Writes sharpening.config next to autoexec.ash. It holds three header lines and then one line
     * of coring values, with no final line break.
     */
    public void grabarsharp() {
        try {
            File fileSharp = new File(Environment.getExternalStorageDirectory() + "/YiConf/" + "sharpening.config");

            OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(fileSharp));
            Date fecha = new Date();
            // imprimimos la fecha
            System.out.println(fecha);
            String contenido = "#GENERADO POR YISCRIPTCONF BY EXAMPLEDEV 0.0.1 " + fecha + "\n";
            osw.write(contenido);
            contenido = "#COMIENZO DEL SCRIPT\n";
            osw.write(contenido);
            contenido = "#Sharpening Coring script\n";
            osw.write(contenido);

            // 256 coring values separated by spaces
            contenido = "";
            // Puts a space between values but not after the last one. For example, with indCoring
            // 3 the line is "3 3 … 3": 256 threes and 255 spaces.
            for (int n = 1; n <= 256; n++) {
                contenido = contenido + indCoring;
                if (n != 256) {
                    contenido= contenido +" ";
                }
            }


            osw.write(contenido);

            osw.flush();
            osw.close();

            Toast.makeText(this, "Fichero Config generado ", Toast.LENGTH_SHORT).show();

        } catch (IOException ioe) {
            Toast.makeText(this, "Error generando Config "+ioe.toString(), Toast.LENGTH_LONG).show();
        }

    }

    public enum LogLevel {
        INFO,
        DEBUG,
        WARNING,
        ERROR
    }

}
