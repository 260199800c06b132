package de.pelronex.picontrol.Classes.Converter;

import de.pelronex.picontrol.MainActivity;
import de.pelronex.picontrol.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * ConverterManager
 *
 * Contains methods to convert values to String.
 * For example KB in TB etc.
 */
public class ConverterManager {

    /**
     * Conversion from byte to 1024 byte to ... to TB
     * @param bytes
     * @param bit
     * @return
     */
    public static String Byte(double bytes, boolean bit) {
        // DecimalFormat() follows the default locale, so decimal and grouping separators depend on
        // the device; the value always shows exactly two fraction digits.
        DecimalFormat formatter = new DecimalFormat();
        formatter.setDecimalSeparatorAlwaysShown(true);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        String unit = "";

        // With bit false the value is a count of bits, divided by 8 before a unit is chosen, e.g.
        // 1600 becomes 200 and prints as 200.00 Byte.
        if (!bit)
            bytes = bytes / 8;

        // the next unit is used from 1000 of the current unit on
        if (bytes < 1024) {
            unit = " Byte";
        } else if (bytes < 1024 * 1000) {
            // Divisors are powers of 1024 while the thresholds use 1000 of a unit, e.g. 1500
            // prints as 1.46 KB and 1,023,999 as 1000.00 KB.
            bytes = bytes / 1024;
            unit = " KB";
        } else if (bytes < (long) 1024 * 1024 * 1000) {
            bytes = bytes / (1024 * 1024);
            unit = " MB";
        } else if (bytes < (long) 1024 * 1024 * 1024 * 1000) {
            bytes = bytes / (1024 * 1024 * 1024);
            unit = " GB";
        } else if (bytes < (long) 1024 * 1024 * 1024 * 1024 * 1000) {
            bytes = bytes / ((long) 1024 * 1024 * 1024 * 1024);
            unit = " TB";
        } else {
            // From 1000 TB on, the raw double is returned without unit or rounding, in
            // Double.toString form such as 1.2E15.
            return "" + bytes;
        }
        String output = formatter.format(bytes);
        output += unit;
        return output;
    }

    /**
     * Conversion from bit to 1000 to ... to TBit
     * @param bits
     * @param bit
     * @return
     */
    public static String Bit(double bits, boolean bit) {
        DecimalFormat formatter = new DecimalFormat();
        formatter.setDecimalSeparatorAlwaysShown(true);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        String unit = "";

        // With bit false the value is a count of bytes, multiplied by 8 before a unit is chosen.
        if (!bit)
            bits = bits * 8;

        // Bit units step by 1000, e.g. 1500 prints as 1.50 KBit.
        if (bits < 1000) {
            unit = " Bit";
        } else if (bits < 1000 * 1000) {
            bits = bits / 1000;
            unit = " KBit";
        } else if (bits < 1000 * 1000 * 1000) {
            bits = bits / (1000 * 1000);
            unit = " MBit";
        } else if (bits < (long) 1000 * 1000 * 1000 * 1000) {
            bits = bits / (1000 * 1000 * 1000);
            unit = " GBit";
        } else if (bits < (long) 1000 * 1000 * 1000 * 1000 * 1000) {
            bits = bits / ((long) 1000 * 1000 * 1000 * 1000);
            unit = " TBit";
        } else {
            return "" + bits;
        }
        String bitsReturn = formatter.format(bits);
        bitsReturn += unit;
        return bitsReturn;
    }

    /**
     * Conversion from UNIX time to german date
     * @param time
     * @return
     */
    public static String Date(int time) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        // The 1000L literal makes the multiplication happen in long; an int product would overflow
        // for any time past about 24.8 days. Formatting uses the device's default time zone.
        return formatter.format(time * 1000L);
    }

    /**
     * Conversion from UNIX time to german time
     * @param time
     * @return
     */
    public static String Time(int time) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.GERMAN);
        return formatter.format(time * 1000L);
    }

    /**
     * Conversion from UNIX time to german date + time
     * @param time
     * @return
     */
    public static String DateTime(int time) {
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN);
        return formatter.format(time * 1000L);
    }

    /**
     * Conversion from UNIX time to custom format
     * @param time
     * @param format
     * @return
     */
    public static String CustomTime(int time, String format) {
        // A pattern SimpleDateFormat cannot parse throws IllegalArgumentException; Locale.GERMAN
        // gives German month and day names for text fields.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.GERMAN);
        return formatter.format(time * 1000L);
    }

    /**
     * If the device language is German, the value is shown in the German number format
     * @param doubleInt
     * @return
     */
    public static String DotComma(double doubleInt) {
        String output = "";
        // Only the language part is checked, so any German-language locale takes the German path.
        String currentLanguage = Locale.getDefault().getLanguage();
        if (currentLanguage.equals("de")) {
            NumberFormat nf = NumberFormat.getInstance(Locale.GERMAN);
            try {
                output = nf.format(NumberFormat.getInstance(Locale.ENGLISH).parse(String.valueOf(doubleInt)));
            } catch (ParseException e) {
                e.printStackTrace();
                output = String.valueOf(doubleInt);
            }
        } else {
            output = String.valueOf(doubleInt);
        }
        return output;
    }

    /**
     * Get process status in string, unknown states are returned unchanged
     * @param input
     * @return
     */
    public static String ProcessStatus(String input) {
        String output = input;
        // Only the first character decides, so "S+" and "Ss" both map to sleep; an empty input
        // throws StringIndexOutOfBoundsException and null throws NullPointerException.
        switch (input.substring(0,1)) {
            case "D":
                output = MainActivity.getInstance().getResources().getString(R.string.uninterruptible);
                break;
            case "R":
                output = MainActivity.getInstance().getResources().getString(R.string.running);
                break;
            case "S":
                output = MainActivity.getInstance().getResources().getString(R.string.sleep);
                break;
            case "T":
                output = MainActivity.getInstance().getResources().getString(R.string.stopped);
                break;
            case "Z":
                output = MainActivity.getInstance().getResources().getString(R.string.zombie);
                break;
        }
        return output;
    }
}
