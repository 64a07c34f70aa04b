/*
 * Collects support material in app-specific external storage: it copies a content URI into a
 * scratch TEMP/FILES folder, appends account details to a text file, and packs files and folders
 * into a zip. zipFolder walks its inputs through a mutual recursion of addFolderToZip and
 * addFileToZip. Those two share the static fields listFilesEmpty and firstFile, so one zip must be
 * finished before another is started. Empty files met before the first file with content are held
 * back and written right after that file, or at the end by zipFolder when no file has content.
 */
package com.dorrotec.sim3g.suportdats.util;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.dorrotec.sim3g.suportdats.R;
import com.dorrotec.sim3g.suportdats.model.PathFileEmpty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class FileUtil
{
    private static final String TEMP = "TEMP";
    private static final String FILES = "FILES";
    private static final String LOG = "LOG";

    /**
     * Empty files held back until the first file with content has been written; zipFolder creates
     * the list anew and addFileEmptyToZip empties it.
     */
    private static List<PathFileEmpty> listFilesEmpty = null;
    /**
     * True while no file with content has been written to the current zip; addFileToZip clears it
     * after the first such file.
     */
    private static boolean firstFile = false;

    public static File recoverFileFromUri(Context context, String uri, String fileName)
    {
        try
        {
            // Wipes the whole TEMP folder first, so only the file recovered by this call is left
            // in it.
            deleteDir(getScopoTempDir(context));
            File fileTemp = getScopoTempFilesDir(context);
            File file = new File(fileTemp, fileName);
            InputStream is = context.getContentResolver().openInputStream(Uri.parse(uri));
            // The whole content is read into memory before it is written to the new file.
            byte[] fileBytes = IOUtils.toByteArray(is);
            OutputStream os = new FileOutputStream(file);

            os.write(fileBytes);
            os.close();
            is.close();

            return file;
        }
        catch (Exception e)
        {
            // Any failure, such as an unreadable URI, shows a long toast and leads to null.
            Toast.makeText(context, SupportUtil.getMsg(R.string.nao_foi_possivel_recuperar, context), Toast.LENGTH_LONG).show();
            Timber.e(e, e.getMessage());
        }

        return null;
    }

    public static File getScopoTempFilesDir(Context context)
    {
        File dir = new File(getScopoTempDir(context), FILES);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getScopoTempDir(Context context)
    {
        return context.getExternalFilesDir(TEMP);
    }

    public static File getScopoLogDir(Context context)
    {
        File dir = context.getExternalFilesDir(LOG);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Deletes depth first, children before their parent, because File.delete only removes empty
     * directories.
     */
    public static void deleteDir(File dir)
    {
        if (dir.isDirectory())
        {
            for (File file : dir.listFiles())
            {
                deleteDir(file);
            }
        }
        dir.delete();
    }

    /**
     * Appends to DADOS.txt in dir, so repeated calls pile up. Each field is written as a label
     * line, a value line and a blank line. versao and revision are left out when null or empty,
     * and observacao ends the text with no line break. Errors, including a null empresa, login or
     * observacao, are logged and rethrown.
     */
    public static File gravarTxt(String empresa, String login, String versao, String revision, String observacao, File dir) throws Exception
    {
        File file = new File(dir, "DADOS.txt");
        String br = "\r\n";

        try (FileOutputStream fos = new FileOutputStream(file, true))
        {
            // empresa
            fos.write("Empresa: ".getBytes());
            fos.write(br.getBytes());
            fos.write(empresa.getBytes());
            fos.write(br.getBytes());
            fos.write(br.getBytes());

            // login
            fos.write("Login: ".getBytes());
            fos.write(br.getBytes());
            fos.write(login.getBytes());
            fos.write(br.getBytes());
            fos.write(br.getBytes());

            // versao
            if (versao != null && !versao.isEmpty())
            {
                fos.write("Versao: ".getBytes());
                fos.write(br.getBytes());
                fos.write(versao.getBytes());
                fos.write(br.getBytes());
                fos.write(br.getBytes());
            }

            // revision
            if (revision != null && !revision.isEmpty())
            {
                fos.write("Revision: ".getBytes());
                fos.write(br.getBytes());
                fos.write(revision.getBytes());
                fos.write(br.getBytes());
                fos.write(br.getBytes());
            }

            // observacao
            fos.write("Observação: ".getBytes());
            fos.write(br.getBytes());
            fos.write(observacao.getBytes());

            fos.flush();
            fos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Timber.e(e, e.getMessage());
            throw e;
        }

        return file;
    }

    public static void zipFolder(String pathZip, List<File> files) throws Exception
    {
        // A null or empty list creates no zip file at all.
        if (files != null && !files.isEmpty())
        {
            listFilesEmpty = new ArrayList<>();
            FileOutputStream fileOutputStream = new FileOutputStream(pathZip);
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream))
            {
                firstFile = true;
                for (File f : files)
                {
                    if (f.isDirectory())
                    {
                        // Top-level entries start with an empty path, so a folder's files are
                        // named under that folder's own name.
                        addFolderToZip("", f.toString(), zipOutputStream);
                    }
                    else
                    {
                        addFileToZip("", f.toString(), zipOutputStream);
                    }
                }

                // empty files still waiting when no file had content
                addFileEmptyToZip(zipOutputStream);
                zipOutputStream.flush();
            }
        }
    }

    /**
     * Builds each entry prefix from the parent path and this folder's name. For example, a top
     * folder logs holding old/x.txt is handled in these steps: addFolderToZip with an empty path,
     * addFileToZip with logs, addFolderToZip with logs for old, and finally an entry named
     * logs/old/x.txt.
     */
    private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip) throws Exception
    {
        File folder = new File(srcFolder);

        for (String fileName : folder.list())
        {
            if (path.equals(""))
            {
                addFileToZip(folder.getName(), srcFolder + "/" + fileName, zip);
            }
            else
            {
                addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip);
            }
        }
    }

    public static void addFileToZip(String path, String srcFile, ZipOutputStream zip) throws Exception
    {
        File folder = new File(srcFile);

        // Folder contents reach here from addFolderToZip, so a subfolder recurses back into it
        // with the same path.
        if (folder.isDirectory())
        {
            addFolderToZip(path, srcFile, zip);
        }
        else
        {
            byte[] buf = new byte[4096];
            int len;
            FileInputStream in = new FileInputStream(srcFile);

            // empty files met before the first non-empty one are deferred until it has been written
            if (!firstFile || in.available() != 0)
            {
                String name = "";
                if (path != null && !path.isEmpty())
                {
                    name = path + "/" + folder.getName();
                }
                else
                {
                    name = folder.getName();
                }
                zip.putNextEntry(new ZipEntry(name));

                while ((len = in.read(buf)) > 0)
                {
                    zip.write(buf, 0, len);
                }

                // Writes the deferred empty files right after the first file with content. For
                // files a (empty), b (with content) and c (empty), the zip gets b, a, c, because c
                // arrives when firstFile is already false and is written at once.
                if (firstFile)
                {
                    addFileEmptyToZip(zip);
                }

                firstFile = false;
            }
            else
            {
                // Only the path and source are kept; the file is opened but not read here, and
                // addFileEmptyToZip writes it later.
                listFilesEmpty.add(new PathFileEmpty(path, srcFile));
            }
            in.close();
        }
    }

    /**
     * Writes every deferred file under the same naming rule as addFileToZip, then empties the
     * list, so the final call from zipFolder adds nothing when the list was already flushed.
     */
    private static void addFileEmptyToZip(ZipOutputStream zip) throws Exception
    {
        for (PathFileEmpty pathFileEmpty : listFilesEmpty)
        {
            String srcFile = pathFileEmpty.getSrcFile();
            String path = pathFileEmpty.getPath();

            File fileFolder = new File(srcFile);
            byte[] buf = new byte[4096];
            int len;
            FileInputStream in = new FileInputStream(srcFile);

            zip.putNextEntry(new ZipEntry(path.isEmpty() ? fileFolder.getName() : path + "/" + fileFolder.getName()));

            while ((len = in.read(buf)) > 0)
            {
                zip.write(buf, 0, len);
            }
            in.close();
        }

        listFilesEmpty.clear();
    }
}
