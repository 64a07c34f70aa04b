/*
 * Gathers support data from an installed product folder: it reads the revision file, the first
 * login in the log and the company name from lib or the key file, then builds a timestamped name,
 * zips chosen files, appends a DADOS.txt summary, uploads over SFTP and prunes or deletes local
 * files. Every member is static, so calls share state: zipFolder resets listFilesEmpty and
 * firstFile before the helper methods use them. knownHosts must be set before sendFile or
 * servidorOn, because hostKeyChecking reads its path.
 */
package com.dorrotec.sim3g.suportdats.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.dorrotec.sim3g.suportdats.R;
import com.dorrotec.sim3g.suportdats.model.Login;
import com.dorrotec.sim3g.suportdats.model.PathFileEmpty;
import com.dorrotec.sim3g.suportdats.util.Encrypt;
import com.dorrotec.sim3g.suportdats.util.SupportUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DatsController {

    /**
     * Name of the key file that getEmpresaNameKey and getChatKey look for directly inside the
     * given client directory.
     */
    private static final String keyFileName = "tanius.spt";
    /**
     * Empty files held back until a file with content has been written. zipFolder creates a new
     * list for each zip, and addFileEmptyToZip clears it.
     */
    private static List<PathFileEmpty> listFilesEmpty;
    /**
     * True until the first file with content has gone into the current zip; zipFolder sets it back
     * to true for each new zip.
     */
    private static boolean firstFile;
    /**
     * known_hosts file of the SFTP servers, set by MainActivity: the first key a server shows is
     * kept there, and a later connection that shows another key is refused.
     */
    public static File knownHosts;

    /**
     * Returns null when revision.txt is missing, cannot be read or does not parse. Otherwise
     * returns the product message followed by the parsed revision. All lines are joined with no
     * separator before parsing.
     */
    public static String getVersionDATS(String DatsPath, Context context) {
        File revisionFile = new File(DatsPath + "/revision.txt");
        StringBuilder text = new StringBuilder();
        String version = null;
        if (revisionFile.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(revisionFile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                try {
                    // Keeps the text up to four characters before the first '-'. For example, a
                    // '-' at index 10 keeps characters 0 to 5. With no '-', the end index is -5,
                    // substring throws and the method returns null.
                    version = "Revision: " + text.substring(0, text.indexOf("-") - 4);
                    // Appends a second line with everything after the last '/'. With no '/',
                    // lastIndexOf is -1, so the whole text is appended.
                    version += "\n" + text.substring(text.lastIndexOf("/") + 1, text.length());
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return SupportUtil.getMsg(R.string.ws_produto, context) + "  " + version;
        }
        return null;
    }

    /**
     * Deletes depth-first, so each directory is emptied before its own delete; File.delete does
     * not remove a non-empty directory.
     */
    public static void deleteDATS(File directory) {
        if (directory.isDirectory()) {
            for (File file2 : directory.listFiles()) {
                DatsController.deleteDATS(file2);
            }
        }
        directory.delete();
    }


    /**
     * Recursively deletes everything except Sim.ini, anything named lib, and names containing
     * either database name. It never descends into a lib directory. A directory that still holds a
     * kept entry survives, because its delete fails while it is non-empty.
     */
    public static void limparSistema(File directory, String nomeDoBancoLocal,
                                     String nomeDoBancoServidor) {
        if (directory.isDirectory() && !directory.getName().equals("lib")) {
            for (File file2 : directory.listFiles()) {
                DatsController.limparSistema(file2, nomeDoBancoLocal, nomeDoBancoServidor);
            }
        }
        if (!directory.getName().equalsIgnoreCase("Sim.ini") &&
                !directory.getName().equalsIgnoreCase("lib") &&
                !directory.getName().contains(nomeDoBancoLocal) && !directory.getName().contains(nomeDoBancoServidor)) {
            directory.delete();
        }
    }

    public static void deleteDATSZip(File zipFile) {
        if (zipFile != null) {
            zipFile.delete();
        }
    }


    /**
     * url must be "host:port"; for example "example.org:2222" gives host example.org and port
     * 2222. Without a ':', the [1] index throws before any connection is made. The file is
     * uploaded into the remote "ftp" directory under its local name.
     */
    public static void sendFile(String url, Login login, String path) throws Exception {
        String server = url.split(":")[0];
        int port = Integer.valueOf(url.split(":")[1]);
        String username = login.getLogin();
        String password = login.getSenha();
        Session session = null;
        ChannelSftp channel = null;
        Channel channelConn = null;
        try {
            JSch ssh = new JSch();
            session = ssh.getSession(username, server, port);
            session.setPassword(password);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", hostKeyChecking(ssh, server, port));
            session.setConfig(config);
            session.connect();
            channelConn = session.openChannel("sftp");
            channelConn.connect();
            channel = (ChannelSftp) channelConn;
            channel.cd("ftp");
            File f = new File(path);
            try (FileInputStream in = new FileInputStream(f)) {
                channel.put(in, f.getName());
            }
        } catch (Exception ex) {
            // The exception is rethrown unchanged; the finally block still closes the channel,
            // then the channel connection, then the session.
            throw ex;
        } finally {
            if (channel != null) {
                channel.exit();
            }
            if (channelConn != null) {
                channelConn.disconnect();
            }
            if (session != null) {
                session.disconnect();
            }
        }
    }

    /**
     * Counts a connecting network as online. A missing active network or any exception returns
     * false.
     */
    public static boolean isOnline(Context mContext) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only checks that an SSH login succeeds: it connects, records isConnected, then disconnects.
     * JSch failures return false, but a malformed urlPorta or a null knownHosts throws out of the
     * method.
     */
    public static boolean servidorOn(String urlPorta, Login login) {
        boolean on = false;
        try {
            int port = Integer.valueOf(urlPorta.split(":")[1]);
            String url = urlPorta.split(":")[0];
            JSch ssh = new JSch();
            Session session = ssh.getSession(login.getLogin(), url, port);
            session.setPassword(login.getSenha());
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", hostKeyChecking(ssh, url, port));
            session.setConfig(config);
            session.connect();
            on = session.isConnected();
            session.disconnect();
        } catch (JSchException e) {
            e.printStackTrace();
            return false;
        }
        return on;
    }

    /**
     * "yes" once knownHosts holds a key for the server, so that only that key is accepted; else
     * "no", which accepts the key the server shows and stores it in knownHosts.
     */
    private static String hostKeyChecking(JSch ssh, String server, int port) throws JSchException {
        // Loads the known_hosts file on every call, so keys stored by earlier connections are
        // taken into account.
        ssh.setKnownHosts(knownHosts.getPath());
        // known_hosts stores non-default ports as "[host]:port"; for example port 2222 on
        // example.org is looked up as "[example.org]:2222", while port 22 uses the plain host.
        String host = port == 22 ? server : "[" + server + "]:" + port;
        return ssh.getHostKeyRepository().getHostKey(host, null).length > 0 ? "yes" : "no";
    }

    /**
     * Uses the same keep rules as limparSistema but looks only at the direct children, without
     * recursion. Returns an empty list when directory is not a directory.
     */
    public static List<File> getArrayFilesToDelete(File directory, String nomeDoBancoLocal,
                                                   String nomeDoBancoServidor) {

        List<File> files = new ArrayList<File>(0);

        if (directory.isDirectory()) {
            for (File file2 : directory.listFiles()) {
                if (!file2.getName().equalsIgnoreCase("Sim.ini") &&
                        !file2.getName().equalsIgnoreCase("lib")
                        && !file2.getName().contains(nomeDoBancoLocal) &&
                        !file2.getName().contains(nomeDoBancoServidor)) {
                    files.add(file2);
                }
            }
        }
        return files;
    }

    /**
     * Builds company_login_timestamp, drops the login part when no login is found, and adds
     * _caminho when it is given. For example, company ACME, an empty login and caminho "logs" give
     * ACME_<timestamp>_logs. A null company name becomes the text "null" through string
     * concatenation.
     */
    public static String getNewNameFile(String path, String caminho) {
        String empresaName = DatsController.getEmpresaName(new File(path));
        String loginName = DatsController.getLoginLogs(new File(path));
        String nome = empresaName + (loginName.isEmpty() ? "_" + simpleDate() :
                "_" + loginName + "_" + simpleDate());
        if (caminho != null) {
            nome += "_" + caminho;
        }
        return nome;

    }

    private static String simpleDate() {
        // The pattern uses no ':' or spaces, so the result can go in a file name. Names built this
        // way with the same prefix also sort in time order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return dateFormat.format(new Date());
    }

    /**
     * Does nothing, and creates no zip file, when files is null or empty. Directories are added
     * with their own name as the top entry folder, and plain files go at the zip root.
     */
    public static void zipFolder(String destZipFile, List<File> files) throws Exception {
        if (files != null && !files.isEmpty()) {
            listFilesEmpty = new ArrayList<>();
            FileOutputStream fos = new FileOutputStream(destZipFile);
            try (ZipOutputStream zos = new ZipOutputStream(fos)) {
                firstFile = true;

                for (File file : files) {
                    if (file.isDirectory()) {
                        addFolderToZip("", file.toString(), zos);
                    } else {
                        addFileToZip("", file.toString(), zos);
                    }
                }
                // Empty files still waiting when no file had content.
                addFileEmptyToZip(zos);
                zos.flush();
            }
        }
    }

    /**
     * Adds each child under an entry prefix extended by this folder's name. For example, /x/logs
     * holding a/b.txt goes through addFolderToZip("", /x/logs), then addFileToZip("logs",
     * /x/logs/a), then addFolderToZip("logs", /x/logs/a), and ends with the entry "logs/a/b.txt".
     */
    private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zos) throws Exception {
        File folder = new File(srcFolder);

        for (String fileName : folder.list()) {
            if (path.equals("")) {
                addFileToZip(folder.getName(), srcFolder + "/" + fileName, zos);
            } else {
                addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zos);
            }
        }
    }

    /**
     * Writes one file, or recurses for a directory. Empty files met before the first file with
     * content are deferred, so the zip always starts with a file that has content.
     */
    private static void addFileToZip(String path, String srcFile, ZipOutputStream zos) throws Exception {
        File folder = new File(srcFile);
        if (folder.isDirectory()) {
            addFolderToZip(path, srcFile, zos);
        } else {
            byte[] buf = new byte[4096];
            int len;
            FileInputStream in = new FileInputStream(srcFile);

            //Somente se firstfile for false ou o arquivo não for vazio.
            if (!firstFile || in.available() != 0) {
                String name;
                if (path != null && !path.isEmpty()) {
                    name = path + "/" + folder.getName();
                } else {
                    name = folder.getName();
                }

                zos.putNextEntry(new ZipEntry(name));
                while ((len = in.read(buf)) > 0) {
                    zos.write(buf, 0, len);
                }
                // The deferred empty files are written right after the first file with content.
                // For example, the order [e1 empty, e2 empty, d with content] produces the entries
                // d, e1, e2.
                if (firstFile) {
                    addFileEmptyToZip(zos);
                }
                firstFile = false;
            } else {
                // Records the entry prefix together with the source path, so the deferred entry
                // later gets the same name it would have had.
                listFilesEmpty.add(new PathFileEmpty(path, srcFile));
            }
            in.close();
        }
    }

    /**
     * Writes the deferred empty files in the order they were recorded, using the same entry-name
     * rule as addFileToZip. It then clears the list, so the final call in zipFolder adds only
     * files that are still waiting.
     */
    private static void addFileEmptyToZip(ZipOutputStream zos) throws Exception {
        for (PathFileEmpty pathFileEmpty : listFilesEmpty) {
            String srcFile = pathFileEmpty.getSrcFile();
            String path = pathFileEmpty.getPath();
            File folder = new File(srcFile);
            byte[] buf = new byte[4096];
            int len;
            FileInputStream in = new FileInputStream(srcFile);
            zos.putNextEntry(new ZipEntry(path.isEmpty() ? folder.getName() : path + "/" + folder.getName()));
            while ((len = in.read(buf)) > 0) {
                zos.write(buf, 0, len);
            }
            in.close();
        }
        listFilesEmpty.clear();
    }

    /**
     * Returns the text of the first log line containing "LOGIN::", from after the seven-character
     * marker up to the last ';'. For example, "x LOGIN::maria;" gives "maria". It returns "" when
     * the log file is missing, no line matches, the line has no ';' after the marker, or reading
     * fails.
     */
    public static String getLoginLogs(File DatsPath) {
        File logFile = new File(DatsPath.getAbsolutePath() + "/logs/sim3g.log");
        String line = "";
        if (logFile.exists()) {
            try {
                boolean hasLogin = false;
                BufferedReader br = new BufferedReader(new FileReader(logFile));
                while ((line = br.readLine()) != null) {
                    if (line.contains("LOGIN::")) {
                        hasLogin = true;
                        break;
                    }
                }
                br.close();
                if (hasLogin) {
                    try {
                        line = line.substring(line.indexOf("LOGIN::") + 7, line.lastIndexOf(";"));
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                        return "";
                    }
                } else {
                    return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            return line;
        }
        return "";
    }

    /**
     * Returns the last path segment of each subdirectory whose absolute path contains "sim3g",
     * compared case-insensitively.
     */
    public static List getVersoesSim3gInstalado(String path) {
        List<String> versoes = new ArrayList<String>();
        File documentsDir = new File(path);
        File[] files = documentsDir.listFiles();
        for (File f : files) {
            if (f.isDirectory() && f.getAbsolutePath().toLowerCase().contains("sim3g".toLowerCase())) {
                String v = f.getPath();
                versoes.add(v.substring(v.lastIndexOf("/") + 1, v.length()));
            }
        }
        return versoes;
    }

    /**
     * Looks in the lib folder next to DatsPath, not inside it, for a file whose path contains
     * "sim3g.cliente.". It takes the third dot-separated part of the name, cut at its first '-'.
     * For example, "sim3g.cliente.acme-1.2.jar" gives "acme". Returns null when there is no match.
     */
    public static String getEmpresaName(File DatsPath) {
        File dirLib = new File(DatsPath.getParent() + "/lib");
        if (dirLib.exists()) {
            for (File f : dirLib.listFiles()) {
                if (f.getAbsoluteFile().toString().contains("sim3g.cliente.")) {
                    String[] nameArray = f.getName().split("\\.");
                    if (nameArray.length > 2) {
                        String nome = nameArray[2];
                        return nome.contains("-") ? nome.split("-")[0] : nome;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Appends to DADOS.txt next to logFile, so repeated calls add more blocks to the same file.
     * Each label goes on its own CRLF line, followed by its value and a blank line. A null
     * argument throws, and the exception is rethrown after its stack trace is printed.
     */
    public static File gravarTxt(String empresa, String login, String versao, String revision, String observacao,
                                 File logFile) throws Exception {
        File dadosFile = new File(logFile.getParent() + "/DADOS.txt");
        try (FileOutputStream fos = new FileOutputStream(dadosFile, true)) {

            byte[] endLineBytes = "\r\n".getBytes();
            fos.write("Empresa: ".getBytes());
            fos.write(endLineBytes);
            fos.write(empresa.getBytes());
            fos.write(endLineBytes);
            fos.write(endLineBytes);
            fos.write("Login: ".getBytes());
            fos.write(endLineBytes);
            fos.write(login.getBytes());
            fos.write(endLineBytes);
            fos.write(endLineBytes);
            fos.write("Versao: ".getBytes());
            fos.write(endLineBytes);
            fos.write(versao.getBytes());
            fos.write(endLineBytes);
            fos.write(endLineBytes);
            fos.write("Revision: ".getBytes());
            fos.write(endLineBytes);
            fos.write(revision.getBytes());
            fos.write(endLineBytes);
            fos.write(endLineBytes);
            fos.write("Observação: ".getBytes());
            fos.write(endLineBytes);
            // The observation is written last, with no line break after it, so the next appended
            // block starts on the same line.
            fos.write(observacao.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return dadosFile;
    }


    /**
     * Copies a file or a whole tree recursively, creating missing target directories. It throws
     * IOException when a directory cannot be created.
     */
    private static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {

            // make sure the parent directory of the target file exists
            File directory = targetLocation.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }

            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            // Copy the bits from instream to outstream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Sorts the files whose names contain nomePasta by path and deletes from the front until four
     * remain. For example, six matches lose the first two. When names differ only by the
     * simpleDate timestamp, this removes the oldest first.
     */
    public static void verificaLimiteBackup(String path, String nomePasta) {
        List<File> listFileBackup = new ArrayList<File>(0);
        File dir = new File(path);
        for (File file : dir.listFiles()) {
            if (file != null && file.isFile() && file.getName().contains(nomePasta)) {
                listFileBackup.add(file);
            }
        }

        Collections.sort(listFileBackup);
        while (listFileBackup.size() >= 5) {
            if (listFileBackup.get(0) != null) {
                listFileBackup.get(0).delete();
                listFileBackup.remove(0);
            }
        }
        return;
    }

    /**
     * Método para recuperar o nome do cliente do arquivo Key tanius.spt
     */
    public static String getEmpresaNameKey(File clienteDirectory) {
        try {
            File dirKeyFile = new File(clienteDirectory.getPath() + File.separator + keyFileName);
            if (!dirKeyFile.exists()) {
                return null;
            }

            FileInputStream fIn = new FileInputStream(dirKeyFile);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            String aDataRow;
            String aBuffer = "";
            String empresa = null;
            if ((aDataRow = myReader.readLine()) != null) {
                aBuffer = aDataRow;
            }
            if (aBuffer != null && !aBuffer.trim().isEmpty()) {
                String decrypt = Encrypt.dencrypt(aBuffer.trim());
                if (decrypt.contains("#")) {
                    empresa = decrypt.split("#")[0];
                } else {
                    empresa = decrypt.split("-")[0];
                }
            }
            return empresa;
        } catch (Exception e) {
            Log.e("support", e.getMessage(), e);
            return null;
        }
    }

    public static String getChatKey(File clienteDirectory) {
        try {
            File dirKeyFile = new File(clienteDirectory.getPath() + File.separator + keyFileName);
            if (!dirKeyFile.exists()) {
                return null;
            }

            FileInputStream fIn = new FileInputStream(dirKeyFile);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
            String aDataRow;
            String aBuffer = "";
            String chatKey = null;
            if ((aDataRow = myReader.readLine()) != null) {
                aBuffer = aDataRow;
            }
            if (aBuffer != null && !aBuffer.trim().isEmpty()) {
                String decrypt = Encrypt.dencrypt(aBuffer.trim());
                if (decrypt.contains("#")) {
                    // Takes the third '#'-separated field. With fewer fields the index throws, and
                    // the method returns null.
                    chatKey = decrypt.split("#")[2];
                } else {
                    // Takes the text after the first '-'. With no '-', indexOf gives -1, so the
                    // whole decrypted text is returned.
                    chatKey = decrypt.substring(decrypt.indexOf('-') + 1);
                }
            }
            return chatKey;
        } catch (Exception e) {
            Log.e("support", e.getMessage(), e);
            return null;
        }
    }
}
