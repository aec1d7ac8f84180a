/*
 * Builds a payment receipt PDF for a company and opens it in a PDF viewer. Generar calls
 * Locations.set with a collect label and the transaction id, then opens Pedidos and finishes the
 * current activity. When asked to and enabled, it first shows a dialog whose accept action also
 * starts crear. crear prepares the output folder and writes the PDF on a worker thread: a header,
 * a three-column receipt table, the total, any credit balance and signature lines. The worker
 * passes the file and any error flag in a Message to HandlerDocument, which opens the file or
 * shows the error.
 */
package net.dortalia.android.funciones;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BarcodeQRCode;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import net.dortalia.android.Pedidos;
import net.dortalia.android.R;

public class ReciboPago {
	/**
	 * A receipt is produced only through the dialog branch, so a false PedirDatos or a false
	 * funciones.GenerarRecibo skips the PDF and just navigates.
	 */
	public static void Generar(Activity activity, Funciones funciones, Empresas empresas, String CurrencyCxP,
							   BigDecimal SaldoFavor, String idTransaccion, String idCobros, boolean PedirDatos) {
		Locations.set(activity, funciones, empresas.getIdEmpresa(),  activity.getString(R.string.Cobrar) + ": Id Transacción: " + idTransaccion);

		// One Intent serves both branches, carrying reset extras: company 0, empty session,
		// selection 0, cobrar false and no selected invoices.
		Intent intent= new Intent(activity.getBaseContext(), Pedidos.class);
		Bundle mBundle = new Bundle();
		mBundle.putLong("idempresa", 0);
		mBundle.putString("idsession", "");
		mBundle.putInt("seleccion", 0);
		mBundle.putBoolean("cobrar", false);
		mBundle.putString("seleccionfacturas", "");
		intent.putExtras(mBundle);

		if (PedirDatos && funciones.GenerarRecibo) {
			funciones.AlertDialogGo(activity.getString(R.string.NombreApp), activity.getString(R.string.GenerarReciboMensaje), R.string.Aceptar, 0, 0,
					(dialog, which) -> {
						dialog.dismiss();
						dialog.cancel();

						activity.startActivity(intent);
						activity.finish();

						crear(activity.getBaseContext(), funciones, funciones.Cuenta,
								activity.getString(R.string.ReciboPago) + " " + empresas.getNombre().toLowerCase() + " " + idTransaccion,
								idTransaccion, empresas, idCobros, funciones.MonedaBase, CurrencyCxP, SaldoFavor);
					}, null, null);
		} else {
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * Nombre becomes the file name, while Reference (the transaction id) feeds PdfHelper, the QR
	 * link and the lookup of collected documents.
	 */
	private static void crear(Context context, Funciones funciones, Cuentas cuenta, String Nombre, String Reference,
							  Empresas empresa, String idCobros, String CurrencyLocal, String CurrencyCxP, BigDecimal SaldoFavor) {

		// getExternalFilesDir returns null when external storage is unavailable, and the internal
		// files folder is used instead. A failed mkdir here only alerts, because the subfolder
		// check below stops the run.
		File directorio = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
		if (directorio == null) directorio = context.getFilesDir();
		else if (!directorio.exists() && !directorio.mkdir()) {
			funciones.AlertDialog(context.getString(R.string.ErrorReciboDirectorio));
			Funciones.CrashlyticsLogException(context.getString(R.string.ErrorCarpetaDocumentos));
		}

		// The receipts go into a subfolder of that directory; if it cannot be created, nothing is
		// generated and no thread starts.
		File archivodir = new File(directorio, context.getString(R.string.CarpetaDocumentos));
		if (!archivodir.exists() && !archivodir.mkdir()) {
			funciones.AlertDialog(context.getString(R.string.ErrorReciboDirectorio));
			Funciones.CrashlyticsLogException(context.getString(R.string.ErrorCarpetaDocumentos));
			return;
		}

		// The handler is built on the calling thread, so handleMessage runs there after the worker
		// finishes.
		final HandlerDocument handleDocument = new HandlerDocument(context, funciones);
		new Thread(() -> {
			// The message is obtained before the try, so the catch block can mark it with the
			// error.
			Message mensaje = handleDocument.obtainMessage();
			Document document = null;
			File file = null;
			try {
				// The name is cleaned, capped at 100 characters and trimmed; FileOutputStream
				// overwrites an existing receipt with the same name.
				file = new File(archivodir, funciones.MaxCaracter(funciones.removeCaracteresExtranos(Nombre), 100).trim() + ".pdf");
				document = new Document();
				PdfWriter.getInstance(document, new FileOutputStream(file));

				PdfHelper pdfHelper = new PdfHelper(context, funciones, cuenta, Reference);
				// Any PageSize value other than "A4" gives Letter.
				if (!funciones.PageSize.equals("A4")) document.setPageSize(PageSize.LETTER);
				else document.setPageSize(PageSize.A4);
				document.open();
				document.addCreator(context.getString(R.string.NombreApp));
				document.addSubject(context.getString(R.string.ReciboPago) + " " + empresa.getNombre());
				document.addTitle(context.getString(R.string.ReciboPago));
				if (!funciones.EsVacio(pdfHelper.empresaNombre)) document.addAuthor(pdfHelper.empresaNombre);

				//Pagos (Depositos)
				BigDecimal monto = BigDecimal.ZERO;
				int[] widths = {20, 20, 20, 20, 20};
				PdfPTable tablapagos = new PdfPTable(5);
				// The payment table and the monto sum are filled only when idCobros is non-empty;
				// otherwise monto stays zero and the total prints as zero.
				if (!funciones.EsVacio(idCobros)) {
					tablapagos.setWidthPercentage(100.0f);
					tablapagos.setWidths(widths);
					tablapagos.setSpacingBefore(0);
					tablapagos.setSpacingAfter(0);
					tablapagos.setHeaderRows(1);
					tablapagos.addCell(pdfHelper.setCellHeader("Forma", PdfHelper.fontNormalBold));
					tablapagos.addCell(pdfHelper.setCellHeader("Banco", PdfHelper.fontNormalBold));
					tablapagos.addCell(pdfHelper.setCellHeader("Fecha", PdfHelper.fontNormalBold));
					tablapagos.addCell(pdfHelper.setCellHeader("Numero", PdfHelper.fontNormalBold));
					tablapagos.addCell(pdfHelper.setCellHeader("Monto", PdfHelper.fontNormalBold, Element.ALIGN_RIGHT));

					List<Transacciones> transacciones = Transacciones.get(context, funciones, idCobros);
					for (Transacciones transaccion : transacciones) {
						tablapagos.addCell(pdfHelper.setCell(transaccion.Tipo + (transaccion.EsDeposito ? " en Depósito" : ""), PdfHelper.fontSmall));
						tablapagos.addCell(pdfHelper.setCell(transaccion.Banco, PdfHelper.fontSmall));
						tablapagos.addCell(pdfHelper.setCell(funciones.FormatFecha(transaccion.Fecha), PdfHelper.fontSmall));
						// A cheque or reference number of "0" is printed as a blank cell.
						tablapagos.addCell(pdfHelper.setCell(transaccion.Numero.equals("0") ? "" : transaccion.Numero, PdfHelper.fontSmall));

						Paragraph parrafo = new Paragraph();
						// A base-currency amount is added as it is. A foreign amount is shown in
						// bold, with a second line converted by dividing by Rate at the dividend's
						// scale, HALF_EVEN. For example, 100.00 at rate 3 gives 33.33, and that
						// converted figure is what enters monto. A zero Rate throws
						// ArithmeticException, which lands in the catch below.
						if (transaccion.Currency.equalsIgnoreCase(funciones.MonedaBase)) {
							parrafo.add(pdfHelper.setText(transaccion.Currency + " " + funciones.FormatNumber(transaccion.Monto), PdfHelper.fontSmall, Element.ALIGN_RIGHT));
							monto = monto.add(transaccion.Monto);
						} else {
							parrafo.add(pdfHelper.setText(transaccion.Currency + " " + funciones.FormatNumber(transaccion.Monto), PdfHelper.fontNormalBold, Element.ALIGN_RIGHT));
							parrafo.add(pdfHelper.setText(funciones.MonedaBase + " " + funciones.FormatNumber(transaccion.Monto.divide(transaccion.Rate, RoundingMode.HALF_EVEN)), PdfHelper.fontSmall, Element.ALIGN_RIGHT));

							monto = monto.add(transaccion.Monto.divide(transaccion.Rate, RoundingMode.HALF_EVEN));
						}
						tablapagos.addCell(pdfHelper.setCell(parrafo,1));
					}
				}

				//Decimales
				long decimales = 0;
				long enteros;
				// Splits the total rounded to cents into its integer and cent parts. For example,
				// 1234.5 becomes "1234.50", giving enteros 1234 and decimales 50.
				String[] regex = String.valueOf(monto.setScale(2, RoundingMode.HALF_EVEN)).split("\\.");
				if (regex.length != 2) {
					enteros = funciones.FixLong(regex[0]);
				} else {
					enteros = funciones.FixLong(regex[0]);
					decimales = funciones.FixLong(regex[1]);
				}

				PdfPCell cell1area = new PdfPCell();
				cell1area.setColspan(2);
				cell1area.setBorder(PdfPCell.NO_BORDER);
				cell1area.setPadding(10);
				cell1area.addElement(pdfHelper.setText("", PdfHelper.fontNormal));

				// The PdfHelper header goes first, above the receipt table.
				document.add(pdfHelper.getEncabezado());

				// Columns are label (30), value (60) and a narrow image column (10).
				PdfPTable tablarecibo = new PdfPTable(3);
				tablarecibo.setWidthPercentage(100.0f);
				tablarecibo.setWidths(new int[]{30, 60, 10});
				tablarecibo.setSpacingBefore(10);

				tablarecibo.addCell(pdfHelper.setCell("HEMOS RECIBIDO DE:", PdfHelper.fontNormalBold));
				tablarecibo.addCell(pdfHelper.setCell(empresa.getNombre() + " - " + empresa.getRif(), PdfHelper.fontNormal));

				// The image cell spans three rows, so each of the next two rows needs only a label
				// and a value cell to stay aligned.
				PdfPCell celdaQR = new PdfPCell();
				celdaQR.setRowspan(3);
				celdaQR.setBorder(PdfPCell.NO_BORDER);
				celdaQR.setPadding(0);

				if (!funciones.EsVacio(idCobros)) {
					// With collections, the cell holds a 150×150 QR code of the account URL plus a
					// viewpay query carrying Reference, captioned in small gray text.
					BarcodeQRCode qrcode = new BarcodeQRCode(cuenta.getUrl() + "/home.aspx?option=viewpay&idf=" + Reference,150, 150, null);
					Paragraph qrCaption = new Paragraph();
					qrCaption.setAlignment(Element.ALIGN_CENTER);
					qrCaption.setFont(new Font(Font.FontFamily.HELVETICA, 6, Font.NORMAL, BaseColor.GRAY));
					qrCaption.add("Código de validación");
					celdaQR.addElement(qrcode.getImage());
					celdaQR.addElement(qrCaption);
				} else {
					//Logo
					Image logoQR = null;
					// Without collections, the app's shield drawable is re-encoded as PNG bytes so
					// iText can load it; on any failure the cell stays empty.
					try {
						BitmapDrawable icon = (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.shieldblue, null);
						if (icon != null) {
							Bitmap bitmap = icon.getBitmap();
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
							logoQR = Image.getInstance(stream.toByteArray());
							stream.close();
						}
					} catch (Exception ex) {
						Log.getStackTraceString(ex);
					}
					if (logoQR != null) celdaQR.addElement(logoQR);
				}

				tablarecibo.addCell(celdaQR);
				tablarecibo.addCell(pdfHelper.setCell("LA CANTIDAD DE:", PdfHelper.fontNormalBold));


				// Only the integer part is converted to words.
				String numerosalida = new NumerosToLetras().convertir(enteros);

				String decimalesalida;
				// Cents are written as a fraction, so 1234.50 ends in " con 50/100", and a whole
				// amount ends in " exactos". With zero units and some cents, "CERO" is put before
				// " con".
				if (decimales != 0) decimalesalida = (enteros == 0 ? "CERO" : "") + " con " + decimales + "/100";
				else decimalesalida = " exactos";

				numerosalida = numerosalida + decimalesalida;

				// If the words part came out empty, the text starts with the suffix, and the
				// numeric amount with the local currency code is used instead.
				if (numerosalida.startsWith(" con") || numerosalida.startsWith(" exactos"))
					numerosalida = CurrencyLocal + " " + funciones.FormatNumber(monto);

				tablarecibo.addCell(pdfHelper.setCell(numerosalida.toUpperCase(), PdfHelper.fontNormal));

				tablarecibo.addCell(pdfHelper.setCell("CORRESPONDIENTE A:", PdfHelper.fontNormalBold));

				// Lists each document collected under Reference as "documento numero", joined by
				// ", ".
				List<PedidosxCobrar> cobrados = PedidosAbonos.getListaCobrados(context, funciones, Reference);
				StringBuilder CxP = new StringBuilder();
				for (PedidosxCobrar item : cobrados) {
					CxP.append(item.getDocumento()).append(" ").append(item.getNumero()).append(", ");
				}

				// This drops the trailing ", ". When no document was collected, an empty cell
				// keeps the row complete.
				if (CxP.length() > 2)
					tablarecibo.addCell(pdfHelper.setCell(CxP.substring(0, CxP.length() - 2), PdfHelper.fontSmall));
				else
					tablarecibo.addCell(pdfHelper.setCell("", PdfHelper.fontSmall));

				// With collections, a full-width "PAGADO CON:" heading is followed by a shaded
				// cell, bordered top and bottom, that nests the payment table across all three
				// columns.
				if (!funciones.EsVacio(idCobros)) {
					PdfPCell cellSubTitulo = pdfHelper.setCell("PAGADO CON:", PdfHelper.fontNormalBold);
					cellSubTitulo.setColspan(3);
					cellSubTitulo.setBorder(PdfPCell.NO_BORDER);
					cellSubTitulo.setPaddingBottom(20f);
					tablarecibo.addCell(cellSubTitulo);

					PdfPCell cellHeader = new PdfPCell();
					cellHeader.setColspan(3);
					cellHeader.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
					cellHeader.setBorderWidthBottom(1);
					cellHeader.setBorderWidthTop(1);
					cellHeader.setBackgroundColor(new BaseColor(10, 10, 10, 30));
					cellHeader.addElement(tablapagos);
					tablarecibo.addCell(cellHeader);
				}

				document.add(tablarecibo);

				tablarecibo.addCell(cell1area);

				// The total uses the same monto summed in the payment table, labeled with the base
				// currency passed in as CurrencyLocal.
				Paragraph parrafoTotal = pdfHelper.setText("TOTAL PAGADO: " + CurrencyLocal + " " + funciones.FormatNumber(monto), PdfHelper.fontTituloBold, Element.ALIGN_RIGHT);
				parrafoTotal.setSpacingBefore(30);
				parrafoTotal.setSpacingAfter(10);
				document.add(parrafoTotal);

				// A credit balance is printed only when it is strictly positive, in the payable's
				// currency; null, zero or negative values are skipped.
				if (SaldoFavor != null && SaldoFavor.compareTo(BigDecimal.ZERO) > 0) {
					document.add(pdfHelper.setText("SALDO A FAVOR: " + CurrencyCxP + " " + funciones.FormatNumber(SaldoFavor), PdfHelper.fontSubTituloBold, Element.ALIGN_RIGHT));
				}

				Paragraph parrafoRecibidoPor = pdfHelper.setText("RECIBIDO POR: " + cuenta.getNombreCompleto().toUpperCase(), PdfHelper.fontNormalBold, Element.ALIGN_RIGHT);
				parrafoRecibidoPor.setSpacingBefore(40);
				parrafoRecibidoPor.setSpacingAfter(10);
				document.add(parrafoRecibidoPor);
				document.add(pdfHelper.setText("Fecha: " + funciones.FechaHoraHoy(), PdfHelper.fontNormalBold, Element.ALIGN_RIGHT));
			} catch (Exception ex) {
				// The error is mailed and logged, and the message is flagged with tieneError for
				// the handler. If the document is already open, the exception text and every stack
				// frame are written into the PDF itself. An exception thrown before open adds
				// nothing to the file.
				funciones.SendMail(cuenta, ex);
				Funciones.CrashlyticsLogException(ex);

				mensaje.getData().putBoolean("tieneError", true);
				mensaje.getData().putString("message", ex.getMessage());

				if (document != null) {
					if (document.isOpen()) {
						try {
							document.add(new Paragraph("Message: " + ex.getMessage(), PdfHelper.fontError));
							document.add(new Paragraph("LocalizedMessage: " + ex.getLocalizedMessage(), PdfHelper.fontError));

							if (ex.getStackTrace().length > 0) {
								document.add(new Paragraph("getStackTrace: ", PdfHelper.fontTituloBold));
								for (int i = 0; i < ex.getStackTrace().length; i++) {
									document.add(new Paragraph(i + " getFileName: " + ex.getStackTrace()[i].getFileName(), PdfHelper.fontError));
									document.add(new Paragraph(i + " getClassName: " + ex.getStackTrace()[i].getClassName(), PdfHelper.fontError));
									document.add(new Paragraph(i + " getLineNumber: " + ex.getStackTrace()[i].getLineNumber(), PdfHelper.fontError));
									document.add(new Paragraph(i + " getMethodName: " + ex.getStackTrace()[i].getMethodName(), PdfHelper.fontError));
									document.add(new Paragraph("--------------------------------------------------------", PdfHelper.fontTituloBold));
								}
							}
						} catch (DocumentException e) {
							e.printStackTrace();
						}
					}
				}
			} finally {
				// Closing in finally writes out the PDF on both success and failure.
				if (document != null) document.close();
			}
			// obj stays null if the failure came before the File was built; the handler's
			// instanceof check then skips opening.
			mensaje.obj = file;
			handleDocument.sendMessage(mensaje);
		}).start();
	}

	/**
	 * Runs on the thread that created it and gets the generated File in obj plus an error flag and
	 * message in the data Bundle.
	 */
	private static class HandlerDocument extends Handler {
		final Funciones funciones;
		final Context context;

		public HandlerDocument(Context context, Funciones funciones) {
			this.funciones = funciones;
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Uri uri;
			if (msg.obj instanceof File) {
				File file = (File) msg.obj;
				if (file.exists()) {
					// A content URI under the authority packageName + ".funciones.Provider" lets
					// the viewer read the app-private file, given the read-permission flag.
					// FLAG_ACTIVITY_NEW_TASK is required because the context may not be an
					// Activity.
					uri = Provider.getUriForFile(context, context.getPackageName() + ".funciones.Provider", file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(uri, "application/pdf");

					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						try {
							Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader"));
							intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							context.startActivity(intent2);
							funciones.AlertDialog(R.string.DescargarLectorPDF);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							funciones.AlertDialog(context.getString(R.string.PlayStoreNoInstalado) + "\n\n" + e.getMessage());
						}
					}
				}
			}

			if (msg.getData() != null) {
				Bundle mBundle = msg.getData();
				boolean tieneError = mBundle.getBoolean("tieneError");
				String message = mBundle.getString("message");
				// A missing tieneError key reads as false, so only the worker's catch path shows
				// the short message.
				if (tieneError) funciones.MensajeCorto(context, message);
			}
		}
	}
}
