/*
 * Checks ConverterManager's formatting: byte and bit units with US grouping, the decimal comma
 * under a German locale, and an unknown process status that comes back unchanged.
 */
package de.pelronex.picontrol.Classes.Converter;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

public class ConverterManagerTest {
    /**
     * JUnit creates a new instance for each test, so this holds the default from before that test.
     * The After method puts it back, because Locale.setDefault changes the whole JVM.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void byteAndBitPickTheirUnits() {
        Locale.setDefault(Locale.US);
        assertEquals("1,023.00 Byte", ConverterManager.Byte(1023, true));
        // the next unit starts at 1000 of the current one, divided by 1024
        assertEquals("1,000.00 KB", ConverterManager.Byte(1023999, true));
        // 1024000 / 1024 = 1000 KB reaches the threshold, and 1000 / 1024 ≈ 0.977 gives "0.98 MB".
        // 1023999 / 1024 ≈ 999.999 stays in KB and only rounds to "1,000.00".
        assertEquals("0.98 MB", ConverterManager.Byte(1024000, true));
        assertEquals("2.79 GB", ConverterManager.Byte(3000000000d, true));
        // Bits step by 1000: 1500 / 1000 = 1.50 KBit. With the flag false, 1600 bits / 8 = 200
        // Byte, and 200 bytes × 8 = 1600 bits = 1.60 KBit.
        assertEquals("1.50 KBit", ConverterManager.Bit(1500, true));
        assertEquals("999.00 Bit", ConverterManager.Bit(999, true));
        // with the flag false the value is in the other unit: bits become bytes, bytes bits
        assertEquals("200.00 Byte", ConverterManager.Byte(1600, false));
        assertEquals("1.60 KBit", ConverterManager.Bit(200, false));
    }

    @Test
    public void germanDevicesShowADecimalComma() {
        Locale.setDefault(Locale.GERMANY);
        assertEquals("2,5", ConverterManager.DotComma(2.5));
    }

    @Test
    public void unknownProcessStatusStaysAsItIs() {
        assertEquals("I<", ConverterManager.ProcessStatus("I<"));
    }
}
