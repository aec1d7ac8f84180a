/*
 * Builds the pieces of an iText payment-receipt PDF: shared fonts, borderless or header-styled
 * cells, paragraphs and a two-column header table. Each string passes through
 * Funciones.FixNullString before it goes into a Paragraph, and the constructor reads the company
 * name from the account the same way. A caller creates one helper per document with its reference
 * and adds the returned tables, cells and paragraphs to its own document.
 */
package net.dortalia.android.funciones;

import android.content.Context;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;

import java.io.File;

import net.dortalia.android.R;

/**
 * Fonts, cells and header shared by the PDF documents (payment receipt).
 */
public class PdfHelper {

	/**
	 * These Font objects are static and shared by every document, so changing one through its
	 * setters changes it everywhere it is used.
	 */
	public static final Font fontTituloBold = new Font(Font.FontFamily.HELVETICA, 16, Font.BOLD, BaseColor.BLACK);
	public static final Font fontSubTituloBold = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD, BaseColor.BLACK);
	public static final Font fontNormalBold = new Font(Font.FontFamily.HELVETICA, 10, Font.BOLD, BaseColor.BLACK);
	public static final Font fontNormal = new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL, BaseColor.BLACK);
	public static final Font fontSmall = new Font(Font.FontFamily.HELVETICA, 8, Font.NORMAL, BaseColor.DARK_GRAY);
	public static final Font fontError = new Font(Font.FontFamily.HELVETICA, 10, Font.NORMAL, BaseColor.RED);

	/**
	 * Public and not final, so a caller may replace the name before calling getEncabezado, which
	 * reads it only at that moment.
	 */
	public String empresaNombre;
	private final Context context;
	private final Funciones f;
	private final Cuentas cuenta;
	private final String reference;

	public PdfHelper(Context context, Funciones funciones, Cuentas cuenta, String reference) {
		this.context = context;
		this.f = funciones;
		this.cuenta = cuenta;
		this.reference = reference;
		this.empresaNombre = f.FixNullString(cuenta.getEmpresa());
	}

	/**
	 * The account's logo (when it was downloaded), the company name and the document title with its
	 * reference.
	 */
	public PdfPTable getEncabezado() {
		// Two relative columns, logo 30 and title block 70, across 100% of the available width.
		PdfPTable tabla = new PdfPTable(2);
		tabla.setWidthPercentage(100.0f);
		// If setWidths throws, the error is only logged and the table keeps equal column widths.
		try {
			tabla.setWidths(new int[]{30, 70});
		} catch (Exception ex) {
			Funciones.CrashlyticsLogException(ex);
		}

		PdfPCell celdaLogo = new PdfPCell();
		celdaLogo.setBorder(Rectangle.NO_BORDER);
		// The path is PathIMG, then the account's subdomain, then "_logo.jpg". When the file is
		// missing the cell stays empty but is still added, so the title remains in the second
		// column.
		File logo = new File(f.PathIMG + cuenta.getSubDominio() + "_logo.jpg");
		if (logo.exists()) {
			try {
				Image imagen = Image.getInstance(logo.getAbsolutePath());
				// scaleToFit keeps the aspect ratio inside 120 by 60 points, so a 240x60 image
				// becomes 120x30.
				imagen.scaleToFit(120, 60);
				celdaLogo.addElement(imagen);
			} catch (Exception ex) {
				Funciones.CrashlyticsLogException(ex);
			}
		}
		tabla.addCell(celdaLogo);

		PdfPCell celdaTitulo = new PdfPCell();
		celdaTitulo.setBorder(Rectangle.BOTTOM);
		celdaTitulo.addElement(setText(empresaNombre, fontSubTituloBold, Element.ALIGN_RIGHT));
		// The title is the localized ReciboPago string in upper case.
		celdaTitulo.addElement(setText(context.getString(R.string.ReciboPago).toUpperCase(), fontTituloBold, Element.ALIGN_RIGHT));
		celdaTitulo.addElement(setText("Ref. " + reference, fontSmall, Element.ALIGN_RIGHT));
		tabla.addCell(celdaTitulo);
		return tabla;
	}

	public PdfPCell setCell(String texto, Font font) {
		PdfPCell cell = new PdfPCell();
		cell.setBorder(Rectangle.NO_BORDER);
		cell.addElement(new Paragraph(f.FixNullString(texto), font));
		return cell;
	}

	/**
	 * A borderless cell holding the paragraph, spanning the given number of columns.
	 */
	public PdfPCell setCell(Paragraph parrafo, int columnas) {
		PdfPCell cell = new PdfPCell();
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setColspan(columnas);
		cell.addElement(parrafo);
		return cell;
	}

	public PdfPCell setCellHeader(String texto, Font font) {
		// Defaults to left alignment.
		return setCellHeader(texto, font, Element.ALIGN_LEFT);
	}

	public PdfPCell setCellHeader(String texto, Font font, int alineacion) {
		PdfPCell cell = new PdfPCell();
		cell.setBorder(Rectangle.BOTTOM);
		// The gray background and bottom border set header cells apart from the borderless cells
		// made by setCell.
		cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
		cell.addElement(setText(texto, font, alineacion));
		return cell;
	}

	public Paragraph setText(String texto, Font font) {
		return new Paragraph(f.FixNullString(texto), font);
	}

	public Paragraph setText(String texto, Font font, int alineacion) {
		Paragraph parrafo = setText(texto, font);
		parrafo.setAlignment(alineacion);
		return parrafo;
	}
}
