// Stand-in for the company's support SFTP server (it cannot be had here), built on Apache MINA SSHD.
package sftp;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * Serves a root folder holding "ftp" over SFTP on localhost, to the user and password that the app
 * logs in with (FTPUtil); any other login is refused.
 */
public class SupportSftpServer implements Closeable {

    public static final String USER = "suporte";
    public static final String PASSWORD = "suporte";

    private final SshServer server = SshServer.setUpDefaultServer();

    public SupportSftpServer(int port, Path root) throws IOException {
        Files.createDirectories(root.resolve("ftp"));
        server.setHost("localhost");
        server.setPort(port);
        // The host key is kept beside the root, so a restarted server shows the same key.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(
                root.toAbsolutePath().resolveSibling(root.getFileName() + "-hostkey.ser")));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.start();
    }

    /** The port it listens on: the one asked for, or a free one for port 0. */
    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }

    /** Arguments: port (default 2222, FTPUtil's default) and root folder (default sftp-root). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2222;
        Path root = Paths.get(args.length > 1 ? args[1] : "sftp-root");
        new SupportSftpServer(port, root);
        System.out.println("SFTP server on localhost:" + port + ", files in " + root.resolve("ftp").toAbsolutePath());
        Thread.currentThread().join();
    }
}
