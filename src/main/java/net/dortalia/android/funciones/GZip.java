/*
 * Decompresses a gzip file into a text file under funciones.PathGZip, named after the account's
 * subdomain, then reads that file back as UTF-8 and returns its text. decompress creates the
 * directory if needed and copies the data in 1024-byte chunks. It then calls getStringFromFile,
 * which reads the file through convertStreamToString and schedules it for deletion when the JVM
 * exits.
 */
package net.dortalia.android.funciones;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import net.dortalia.android.App;
import net.dortalia.android.R;

public class GZip {

    public static String decompress(final Funciones funciones, final String path) throws Exception {

        final File directory = new File(funciones.PathGZip);
        if (!directory.exists()) {
            // mkdir creates only the last path level, so a missing parent directory also ends in
            // the write-permission error.
            if (!directory.mkdir()) {
                throw new Exception(App.GlobalContext.get().getString(R.string.ErrorPermisoEscritura));
            }
        }

        // The name depends only on the subdomain, so each call for the same account truncates and
        // overwrites the previous output.
        final String outputPath = funciones.PathGZip + funciones.Cuenta.getSubDominio() + "_data.txt";

        FileInputStream fileIn = null;
        GZIPInputStream gZIPInputStream = null;
        FileOutputStream fout = null;

        try {

            fileIn = new FileInputStream(path);
            gZIPInputStream = new GZIPInputStream(fileIn);
            fout = new FileOutputStream(outputPath);

            final byte[] buffer = new byte[1024];
            int n;
            while ((n = gZIPInputStream.read(buffer)) != -1) {
                fout.write(buffer, 0, n);
            }

            // The streams are closed before reading so all bytes are written to the file; closing
            // them again in finally does nothing for these stream types.
            fout.close();
            gZIPInputStream.close();
            fileIn.close();

            return getStringFromFile(outputPath);

        } finally {

            if (fout != null) {
                fout.close();
            }
            if (gZIPInputStream != null) {
                gZIPInputStream.close();
            }
            if (fileIn != null) {
                fileIn.close();
            }

        }

    }

    private static String convertStreamToString(final InputStream is) throws Exception {

        final BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        final StringBuilder sb = new StringBuilder();

        String line;

        // readLine drops line terminators and each line gets "\n", so "a\r\nb" becomes "a\nb\n"
        // and an empty file gives "".
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }

        reader.close();

        return sb.toString();
    }

    private static String getStringFromFile(final String filePath) throws Exception {

        final File fl = new File(filePath);
        // The error text is returned instead of throwing only when the output file is missing.
        String ret = App.GlobalContext.get().getString(R.string.ErrorSincronizarFalloGzip);

        if (fl.exists()) {
            final FileInputStream fin = new FileInputStream(fl);
            ret = convertStreamToString(fin);
            fin.close();
            fl.deleteOnExit();
        }

        return ret;
    }

}
