// Stand-in for the camera that the send job reaches on its Wi-Fi: the device is not rebuilt here.
// It does what the camera does for that job and nothing more: a Telnet shell on port 23 that reads
// the login line (root) and then each command line, and on the command that starts ftpd, an FTP
// server on port 21 of the same address (the served Apache FtpServer), user root with an empty
// password, writable, rooted at a folder of its own that holds tmp/fuse_d. It keeps serving FTP
// after the Telnet session closes. The tests start it; it is not shipped in the app.
package camara;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class CamaraSimulada implements Closeable {
    private final ServerSocket telnet;
    private final FtpServer ftpd;

    public CamaraSimulada(String direccion, File raiz) throws Exception {
        new File(raiz, "tmp/fuse_d").mkdirs();

        PropertiesUserManagerFactory usuarios = new PropertiesUserManagerFactory();
        usuarios.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager gestor = usuarios.createUserManager();
        BaseUser root = new BaseUser();
        root.setName("root");
        root.setPassword("");
        root.setHomeDirectory(raiz.getAbsolutePath());
        root.setAuthorities(Collections.singletonList(new WritePermission()));
        gestor.save(root);

        ListenerFactory escucha = new ListenerFactory();
        escucha.setServerAddress(direccion);
        escucha.setPort(21);
        FtpServerFactory fabrica = new FtpServerFactory();
        fabrica.setUserManager(gestor);
        fabrica.addListener("default", escucha.createListener());
        ftpd = fabrica.createServer();

        telnet = new ServerSocket(23, 5, InetAddress.getByName(direccion));
        Thread hilo = new Thread(this::atender);
        hilo.setDaemon(true);
        hilo.start();
    }

    private void atender() {
        while (!telnet.isClosed()) {
            try (Socket sesion = telnet.accept()) {
                BufferedReader lector = new BufferedReader(new InputStreamReader(sesion.getInputStream(), "ISO-8859-1"));
                if (!"root".equals(lector.readLine())) {
                    continue;
                }
                String comando;
                while ((comando = lector.readLine()) != null) {
                    if (comando.contains("tcpsvd") && comando.contains("ftpd") && ftpd.isStopped()) {
                        ftpd.start();
                    }
                }
            } catch (Exception e) {
                // The session or the listening socket closed; the loop ends once the latter has.
            }
        }
    }

    @Override
    public void close() {
        try {
            telnet.close();
        } catch (Exception e) {
            // Already closed.
        }
        ftpd.stop();
    }
}
