/*
 * Works out volume discounts for the basket lines of one session stored in SQLite: it checks
 * whether any discount rule exists, renders the rules as HTML, and writes the discounts into the
 * basket. Aplicar first asks EstaHabilitado, then groups basket lines by matching rule and calls
 * Recalcular to reset each line to its per-product discount. After that it writes a discount for
 * each group whose summed quantity reaches a tier. Rules keep comma-separated id lists and a tier
 * string of "discount;quantity" pairs joined by "|", and oFunc.SumarDescuentosVolumen chooses how
 * a volume percent merges with a product percent.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import net.dortalia.android.R;
import net.dortalia.android.enumeradores.TipoSumaDescuento;

public class DescuentosVolumen
{		
	/**
	 * Returns true only when the first row of descuentos_volumen has a positive iddescuento; an
	 * empty table or a failed query gives false, and the exception is mailed rather than thrown.
	 */
	public static boolean EstaHabilitado(Context oActivity, Funciones oFunc)
	{
		boolean result = false;
		Cursor drow = null;
		
		try  
	    {
			String sql = "select iddescuento>0 as total from descuentos_volumen limit 1";
			SQLiteDatabase oBD = (BaseDatos.GetOpenConexion(oActivity, oFunc.Cuenta)).getReadableDatabase();
			drow = oBD.rawQuery(sql, null);
			
			if (drow.moveToFirst()) 
			{ 
				result = false;
				do 
				{
					// With limit 1 the loop body runs at most once, so the value set here is the
					// final result.
					if (drow.getInt(0) > 0) result = true;
					else result = false;
				} while(drow.moveToNext());
			}
	      
	    } 
	    catch(Exception ex) 
	    {
	        oFunc.SendMail(oFunc.Cuenta, ex);
	    }
		finally
		{
			if (drow != null) drow.close();
		}
	    return result;
	}
	/**
	 * Reads columns by position, so descuentos_volumen must keep the order iddescuento, nombre,
	 * rango, empaques, categorias, tiposprecio; a failure is logged and its message is appended to
	 * the returned HTML instead of being thrown.
	 */
	public static String get(Context oActivity, Funciones oFunc)
	{
		StringBuilder sb = new StringBuilder();
		Cursor drow = null;
		
		sb.append("<p>"); 
		sb.append(oActivity.getString(R.string.DescuentoxVolumenExplicacion)); 
		sb.append("</p>"); 
	    try
	    {
	    	// This instance is used only to resolve price-type names further down.
	    	BaseDatos oBD = new BaseDatos(oActivity, oFunc, oFunc.Cuenta);
	    	String sql = "select * from descuentos_volumen";
	    	SQLiteDatabase db = (BaseDatos.GetOpenConexion(oActivity, oFunc.Cuenta)).getReadableDatabase();
	    	drow = db.rawQuery(sql, null);
	    	if (drow.moveToFirst()) 
	    	{ 
	    		do 
	    		{
	    			int iddescuento = drow.getInt(0);
	    			String nombre = drow.getString(1);
	    			String rango = drow.getString(2);
	    			String empaques = drow.getString(3);
	    			String categorias = drow.getString(4);
	    			String tiposprecio = drow.getString(5);
	    			
	    			// Rows with iddescuento of zero or less are skipped entirely, matching the
	    			// test in EstaHabilitado.
	    			if (iddescuento > 0)
	    			{
	    				if (!oFunc.EsVacio(nombre)) sb.append("<h2>"+nombre+"</h2>");
	    				sb.append("<strong>"+oActivity.getString(R.string.DescuentoxVolumenRango)+"</strong>");    				
	    				if (!oFunc.EsVacio(rango))
	    				{
	    					sb.append("<div style=\"background-color:#EEE;padding:5px;\">");
	    					// Each "|" segment must hold exactly one ";" to be shown. For example,
	    					// "5;10|8;20" yields two paragraphs, with {descuento}=5, {cantidad}=10
	    					// and then 8, 20; malformed segments are silently dropped.
	    					String[] arr_rango = rango.split("\\|");
	    					for(String arr_pos : arr_rango) 
	    					{
	    						String[] arr_pos_pos = arr_pos.split(";");
	    						if (arr_pos_pos.length == 2)
	    						{
	    							String mensaje = oActivity.getString(R.string.DescuentoxVolumenRangoMensaje);
	    							mensaje = mensaje.replace("{descuento}", arr_pos_pos[0]);
	    							mensaje = mensaje.replace("{cantidad}", arr_pos_pos[1]);
	    							sb.append("<p>"+mensaje+"</p>");
	    						}
	    					}
	    					sb.append("</div>");
	    				}
	    				if (!oFunc.EsVacio(empaques))
	    				{
	    					
	    					sb.append("<strong>"+oActivity.getString(R.string.Empaque)+"</strong>");    					
	    					sb.append("<div style=\"background-color:#CCF;padding:5px;\">");
	    					// Each id is resolved to a name by building an Empaques object. The
	    					// trailing ", " is trimmed by the substring, which is safe because
	    					// splitting a non-empty string always yields at least one element.
	    					String[] arr_empaques = empaques.split(",");
	    					StringBuilder sbDato = new StringBuilder();
	    					if (arr_empaques.length > 0)
	    					{
	    						for(String idempaque : arr_empaques) 
		    					{
	    							Empaques oEmpaque = new Empaques(oActivity, oFunc, oFunc.Cuenta, oFunc.FixInt(idempaque));
	    							sbDato.append(oEmpaque.getNombre());
	    							sbDato.append(", ");
		    					}
	    						sb.append(sbDato.substring(0,sbDato.length()-2));
	    					}
	    					sb.append("</div>");
	    				}		
	    				if (!oFunc.EsVacio(categorias))
	    				{
	    					
	    					sb.append("<strong>"+oActivity.getString(R.string.Categorias)+"</strong>");    					
	    					sb.append("<div style=\"background-color:#CCF;padding:5px;\">");
	    					String[] arr_categorias = categorias.split(",");
	    					StringBuilder sbDato = new StringBuilder();
	    					if (arr_categorias.length > 0)
	    					{
	    						for(String idcategoria : arr_categorias) 
		    					{
	    							// Same join-and-trim pattern as for packs, resolving each id
	    							// through a Categoria object.
	    							Categoria oCategoria = new Categoria(oActivity, oFunc, oFunc.Cuenta, oFunc.FixInt(idcategoria), null, null);
	    							sbDato.append(oCategoria.getNombre());
	    							sbDato.append(", ");
		    					}
	    						sb.append(sbDato.substring(0,sbDato.length()-2));
	    					}
	    					sb.append("</div>");
	    				}
	    				if (!oFunc.EsVacio(tiposprecio))
	    				{
	    					
	    					sb.append("<strong>"+oActivity.getString(R.string.TiposClientes)+"</strong>");    					
	    					sb.append("<div style=\"background-color:#CCF;padding:5px;\">");
	    					String[] arr_tiposprecio = tiposprecio.split(",");
	    					StringBuilder sbDato = new StringBuilder();
	    					if (arr_tiposprecio.length > 0)
	    					{
	    						for(String idtipo : arr_tiposprecio) 
		    					{
	    							// Price-type ids are passed as strings, untouched by FixInt.
	    							sbDato.append(oBD.getTipoCliente(idtipo));
	    							sbDato.append(", ");
		    					}
	    						sb.append(sbDato.substring(0,sbDato.length()-2));
	    					}    					
	    					sb.append("</div>");
	    				}	    				
	    			}
	    		} while(drow.moveToNext());
	    	}
	    } 
	    catch(Exception ex) 
	    {
	    	Funciones.CrashlyticsLogException(ex);
	    	sb.append("<p>");
	    	sb.append(ex.getMessage());
	    	sb.append("</p>");
	    }
	    finally
	    {
	    	if (drow != null) drow.close();
	    }
	    return sb.toString();
	}
	/**
	 * Groups the session's basket lines by every volume rule they match, then for each group picks
	 * the first tier its summed quantity reaches and writes that discount into each line. The
	 * online flag, when false, restricts product discounts to rows with solocontado=0. Errors are
	 * mailed and otherwise swallowed.
	 */
	public static void Aplicar(Context oActivity, Funciones oFunc, String sessionid, boolean online)
	{
		ArrayList<Modelo> listaproductos = new ArrayList<>();
		Cursor drow = null;
	    try
	    {
	    	if (EstaHabilitado(oActivity, oFunc)) 
			{
	    		SQLParam oSQLParam = new SQLParam();	    	
	    		Conexion conexion = BaseDatos.GetOpenConexion(oActivity, oFunc.Cuenta);
		    	SQLiteDatabase db = conexion.getWritableDatabase();
		    	// The pack id comes from the basket line when multi-pack or unit selling is on,
		    	// and from the product otherwise.
		    	oSQLParam.SQL = "select ce.idcesta, ce.cantidad, p.idcategoria, " + (oFunc.VentaMultiEmpaque || oFunc.VentaxUnidad ? "ce.idempaque" : "p.idempaque") + " as idempaque, ce.tipoprecio from cestas ce, productos p where ce.idsession=? and ce.idproducto=p.idproducto";
		    	oSQLParam.Params = new String[]{ sessionid };
		    				    	
		    	drow = db.rawQuery(oSQLParam.SQL, oSQLParam.Params);
		    		    	
		    	if (drow.moveToFirst()) 
		    	{ 
		    		do 
		    		{				
		    			String idcategoria = drow.getString(2);
		    			String idempaque = drow.getString(3);
		    			String tipoprecio = drow.getString(4);
		    				    			
		    			SQLParam oSQLParam2 = new SQLParam();
		    			oSQLParam2.SQL = "select iddescuento, rango_array from descuentos_volumen where (empaques_array = ? or empaques_array like ? or empaques_array like ? or empaques_array like ?) and (categorias_array = ? or categorias_array like ? or categorias_array like ? or categorias_array like ?) and (tipoclientes_array = ? or tipoclientes_array like ? or tipoclientes_array like ? or tipoclientes_array like ?)";
		    			// The four patterns per list match an id as the whole list, the first
		    			// item, a middle item or the last item. For example, "3" matches "3",
		    			// "3,7", "1,3,7" and "1,3" but not "13". A rule applies only when pack,
		    			// category and price type all match.
		    			oSQLParam2.Params = new String[]{ idempaque, idempaque + ",%", "%," + idempaque + ",%", "%," + idempaque, idcategoria, idcategoria + ",%", "%," + idcategoria + ",%", "%," + idcategoria, tipoprecio, tipoprecio + ",%", "%," + tipoprecio + ",%", "%," + tipoprecio };
		    				    			
		    			Cursor drow2 = null;
		    			try
		    			{
			    			drow2 = conexion.getReadableDatabase().rawQuery(oSQLParam2.SQL, oSQLParam2.Params);
			    						    			
			    			if (drow2.moveToFirst()) 
					    	{
				    			do 
				    			{			
				    				Modelo oModelo = null;
				    				int pos = 0;
				    				// Finds an existing group for this rule; pos counts the groups
				    				// passed so the match can be written back at the same index.
				    				for (Modelo mo : listaproductos)
				    				{
				    					if (mo.IdDescuento == drow2.getInt(0))
				    					{
				    						oModelo = mo;
				    						break;
				    					}
				    					else
				    					{
				    						pos++;
				    					}
				    				}
				    				
				    				if (oModelo == null)
				    				{		
				    					// A new group starts with this line's id and quantity and
				    					// parses the rule's tiers once.
				    					oModelo = new Modelo();
				    					oModelo.IdDescuento = drow2.getInt(0);
				    					oModelo.IdCestas = new java.util.ArrayList<Long>();
				    					oModelo.IdCestas.add(drow.getLong(0));
				    					oModelo.Rango = drow2.getString(1).split("\\|");
				    					oModelo.Cantidad = drow.getDouble(1);
				    					
				    					listaproductos.add(oModelo);
				    				}
				    				else
				    				{				    					
				    					oModelo.IdCestas.add(drow.getLong(0));
				    					// Quantities add up across lines sharing a rule, so two
				    					// lines of 6 and 5 count as 11 against the tiers; a line
				    					// matching several rules joins several groups.
				    					oModelo.Cantidad = oModelo.Cantidad + drow.getDouble(1);
				    					listaproductos.set(pos, oModelo);
				    				}
				    			} while(drow2.moveToNext());		    		
					    	}
		    			}
		    			finally
		    			{
		    				if (drow2 != null) drow2.close();
		    			}
					} while(drow.moveToNext());
				}
		    	// The grouping cursor is closed here because the variable is reused for the
		    	// per-line queries below; the finally block closes whatever it holds last.
		    	drow.close();
		    	if (listaproductos.size() > 0) // Si existe algún producto se recorre la lista y se obtiene el descuento para esa cantidad actual.
				{
		    		boolean aplicado = false;
		    		// Resets every line to its best per-product discount and clears the
		    		// observation, so each mode below starts from that base.
		    		Recalcular(oActivity, oFunc, sessionid, online);
		    		for (Modelo mo : listaproductos)
					{
						// Tiers are tried in stored order and the loop stops at the first one
						// reached. With "8;20|5;10", a quantity of 25 gets 8 and 15 gets 5; stored
						// as "5;10|8;20", 25 would get 5.
						for (String rango : mo.Rango)
		    			{		    				
		    				String[] arr_rango = rango.split(";");
		    				if (arr_rango.length == 2)
		    				{
		    					double cantidad = oFunc.FixDouble(arr_rango[1]);
		    		
								double descuento = oFunc.FixDouble(arr_rango[0]);
								
								if (mo.Cantidad >= cantidad)
								{
									if (descuento > 0 && mo.IdCestas.size() > 0)
									{
										for (long lngcesta : mo.IdCestas) 
										{
											if (lngcesta > 0)
											{
												// Keeps a positive product discount already on the
												// line and uses the volume percent only where the
												// line has none.
												if (oFunc.SumarDescuentosVolumen.equals(TipoSumaDescuento.SoloProducto)) //SoloProducto
												{
													String[] params = {String.valueOf(descuento), String.valueOf(lngcesta)};
													db.execSQL("update cestas set descuento=case when descuento>0 then descuento else ? end where idcesta=?", params);
													aplicado = true;
												}
												else if (oFunc.SumarDescuentosVolumen.equals(TipoSumaDescuento.SoloVolumen)) //SoloVolumen
												{
													String[] params = {String.valueOf(descuento), String.valueOf(lngcesta)};
													// The volume percent replaces the product discount
													// outright.
													db.execSQL("update cestas set descuento=? where idcesta=?", params);
													aplicado = true;
												}
												else if (oFunc.SumarDescuentosVolumen.equals(TipoSumaDescuento.Sucesiva))
												{
													if (drow != null) drow.close();
													oSQLParam = new SQLParam();
													// Compounds the two percentages as p+v-p*v/100, so a
													// 10% product discount with a 5% volume tier gives
													// 14.5. The left join still returns a row when no
													// product discount applies, with p taken as 0.
													oSQLParam.SQL = "select ifnull(d.porcentaje,0)+" + descuento + "-(ifnull(d.porcentaje,0)*" + descuento + "/100) from cestas c " + 
															"left join descuentos_tipos d on c.idproducto=d.idproducto and c.idempaque=d.idempaque and lower(c.tipoprecio)=lower(d.tipoprecio) and c.cantidad>=d.cantidad and (d.vencimiento is null or d.vencimiento='' or d.vencimiento>=date()) " + (online ? "" : "and d.solocontado=0 ") + 
									    			"where c.idcesta=? " +
													"order by d.cantidad desc limit 1";
													oSQLParam.Params = new String[]{ String.valueOf(lngcesta) };
													
													drow = db.rawQuery(oSQLParam.SQL, oSQLParam.Params);
													if (drow.moveToFirst()) 
											    	{ 
											    		do 
											    		{
											    			String[] params = {String.valueOf(drow.getDouble(0)), String.valueOf(lngcesta)};
															db.execSQL("update cestas set descuento=? where idcesta=?", params);
											    		} while(drow.moveToNext());
											    		aplicado = true;
											    	}
												}
												else if (oFunc.SumarDescuentosVolumen.equals(TipoSumaDescuento.Normal))
												{
													if (drow != null) drow.close();
													oSQLParam = new SQLParam();
													// Adds the two percentages, so 10% and 5% give 15.
													oSQLParam.SQL = "select ifnull(d.porcentaje,0)+" + descuento + " from cestas c " +
													"left join descuentos_tipos d on c.idproducto=d.idproducto and c.idempaque=d.idempaque and lower(c.tipoprecio)=lower(d.tipoprecio) and c.cantidad>=d.cantidad and (d.vencimiento is null or d.vencimiento='' or d.vencimiento>=date()) " + (online ? "" : "and d.solocontado=0 ") + 
									    			"where c.idcesta=? " +
													"order by d.cantidad desc limit 1";
													oSQLParam.Params = new String[]{ String.valueOf(lngcesta) };
													
													drow = db.rawQuery(oSQLParam.SQL, oSQLParam.Params);
													if (drow.moveToFirst()) 
											    	{ 
											    		do 
											    		{
											    			String[] params = {String.valueOf(drow.getDouble(0)), String.valueOf(lngcesta)};
															db.execSQL("update cestas set descuento=? where idcesta=?", params);
											    		} while(drow.moveToNext());
											    		aplicado = true;
											    	}
												}
											}
										}
									}
									// Only the first range reached by the quantity is considered
									break;
								}
		    				}
		    			}
					}
					// The observation is only set when a discount was written; otherwise lines are
					// reset again so no partial state remains.
					if (aplicado)
					{
						Cestas.setObservacion(oActivity, oFunc, sessionid, oActivity.getString(R.string.DescuentoVolumenAplicado));
					}
					else
					{
						Recalcular(oActivity, oFunc, sessionid, online);
					}
				}
				else
				{
					// No rule matched any line, so each line just gets its product discount back.
					Recalcular(oActivity, oFunc, sessionid, online);
				}
			}
	    } 
	    catch(Exception ex) 
	    {
	    	oFunc.SendMail(oFunc.Cuenta, ex);
	    }
	    finally
	    {
	    	if (drow != null) drow.close();
	    }
	}
	/**
	 * Clears the session observation, then sets each basket line's discount to the percent of the
	 * descuentos_tipos row whose product and pack match and whose price type matches
	 * case-insensitively. The row must not be expired (vencimiento null, empty or not before
	 * today), and the line quantity must reach its threshold. The highest such threshold wins, and
	 * 0 is used when none applies. Exceptions are caught and not rethrown.
	 */
	private static void Recalcular(Context oActivity, Funciones oFunc, String sessionid, boolean online)
	{
		Cursor dtcestas = null;
		Cestas.setObservacion(oActivity, oFunc, sessionid, "");
		try
		{			
			SQLParam oSQLParam = new SQLParam();
			SQLiteDatabase db = (BaseDatos.GetOpenConexion(oActivity, oFunc.Cuenta)).getWritableDatabase();
			
			oSQLParam.SQL = "select idcesta, ifnull((select d.porcentaje from descuentos_tipos d " +
							"where c.idproducto=d.idproducto and c.idempaque=d.idempaque and lower(c.tipoprecio)=lower(d.tipoprecio) and c.cantidad>=d.cantidad " + (online ? "" : "and d.solocontado=0 ") + 
							"and  (d.vencimiento is null or d.vencimiento='' or d.vencimiento>=date()) " +
							"order by d.cantidad desc limit 1),0) from cestas c " +
							"where c.idsession=?";
			oSQLParam.Params = new String[]{ sessionid };
			
			dtcestas = db.rawQuery(oSQLParam.SQL, oSQLParam.Params);
	    	
	    	if (dtcestas.moveToFirst()) 
	    	{ 
	    		do 
	    		{
	    			// The id is passed back as the string read from the cursor, and the percent as
	    			// a double converted to text.
	    			String[] params = {String.valueOf(dtcestas.getDouble(1)), dtcestas.getString(0)};
				    db.execSQL("update cestas set descuento=? where idcesta=?", params);
	    		} while(dtcestas.moveToNext());
	    	}
		}
		catch (Exception ex)
		{
			Log.getStackTraceString(ex);
		}
		finally
		{
			if (dtcestas != null) dtcestas.close();
		}
	}
}
