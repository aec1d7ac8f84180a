// Stand-in for the account server (test and local use only): the files it serves besides text —
// placeholder JPEGs of one solid colour, a minimal one-page PDF, and the double gzip of the data.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

final class Documentos {

    private Documentos() {
    }

    /** A square JPEG filled with one colour given as "#RRGGBB" (grey if unreadable). */
    static byte[] jpeg(String color, int lado) throws IOException {
        int rgb;
        try {
            rgb = Integer.parseInt(color.replace("#", "").trim(), 16);
        } catch (NumberFormatException e) {
            rgb = 0x9E9E9E;
        }
        BufferedImage imagen = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < lado; y++) {
            for (int x = 0; x < lado; x++) {
                imagen.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        if (!ImageIO.write(imagen, "jpg", salida)) {
            throw new IOException("sin escritor JPEG");
        }
        return salida.toByteArray();
    }

    /** gzip of gzip of the UTF-8 text: the body of /data/data13.gz. */
    static byte[] gzipDoble(String texto) throws IOException {
        return gzip(gzip(texto.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] gzip(byte[] datos) throws IOException {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(salida)) {
            gz.write(datos);
        }
        return salida.toByteArray();
    }

    /** A one-page PDF (Letter, Helvetica 11) with the lines given, written by hand. */
    static byte[] pdf(String titulo, List<String> lineas) {
        StringBuilder contenido = new StringBuilder("BT /F1 16 Tf 50 740 Td ").append(literal(titulo)).append(" Tj");
        contenido.append(" /F1 11 Tf 0 -28 Td");
        int n = 0;
        for (String linea : lineas) {
            if (n++ > 0) {
                contenido.append(" 0 -15 Td");
            }
            contenido.append(' ').append(literal(linea)).append(" Tj");
            if (n >= 44) {
                break;
            }
        }
        contenido.append(" ET");
        byte[] flujo = contenido.toString().getBytes(StandardCharsets.ISO_8859_1);

        List<String> objetos = new ArrayList<>();
        objetos.add("<< /Type /Catalog /Pages 2 0 R >>");
        objetos.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objetos.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>");
        objetos.add("<< /Length " + flujo.length + " >>\nstream\n" + new String(flujo, StandardCharsets.ISO_8859_1) + "\nendstream");
        objetos.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> posiciones = new ArrayList<>();
        for (int i = 0; i < objetos.size(); i++) {
            posiciones.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objetos.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objetos.size() + 1).append("\n0000000000 65535 f \n");
        for (int p : posiciones) {
            pdf.append(String.format("%010d 00000 n \n", p));
        }
        pdf.append("trailer\n<< /Size ").append(objetos.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        // Every character is one byte in ISO-8859-1, so the offsets above are byte offsets.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String literal(String texto) {
        StringBuilder sb = new StringBuilder("(");
        for (char c : texto.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c > 0xff) {
                sb.append('?');
            } else {
                sb.append(c);
            }
        }
        return sb.append(')').toString();
    }
}
