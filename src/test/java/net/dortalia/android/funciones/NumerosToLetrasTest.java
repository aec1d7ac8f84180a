package net.dortalia.android.funciones;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The receipt's amount in words ("LA CANTIDAD DE: ... exactos"). */
public class NumerosToLetrasTest {
    private final NumerosToLetras letras = new NumerosToLetras();

    @Test
    public void wholeAmountsAreWrittenInSpanish() {
        // Zero is "": the receipt then writes "CERO con ..." or the digits itself.
        assertEquals("", letras.convertir(0));
        // Nothing follows the words but " exactos" or " con 50/100", so a final one is "uno".
        assertEquals("uno", letras.convertir(1));
        assertEquals("veintiuno", letras.convertir(21));
        assertEquals("cien", letras.convertir(100));
        assertEquals("ciento uno", letras.convertir(101));
        assertEquals("mil", letras.convertir(1000));
        assertEquals("veintiún mil ciento dieciséis", letras.convertir(21116));
        assertEquals("un millón", letras.convertir(1000000));
        assertEquals("treinta y un millones cien mil treinta y uno", letras.convertir(31100031));
        assertEquals("dos millones trescientos cuarenta y cinco mil seiscientos setenta y ocho", letras.convertir(2345678));
    }
}
