/*
 * Sorts USB interfaces so that those with the printer class come before all the others. Interfaces
 * in the same group compare as equal.
 */
package app.core;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbInterface;

import java.util.Comparator;
import java.util.Objects;

/**
 * Orders USB interfaces of the printer class before all others.
 */
public final class PrinterInterfaceFirstComparator implements Comparator<UsbInterface> {

    @Override
    public final int compare(UsbInterface o1, UsbInterface o2) {
        Boolean secondIsPrinter = (o2.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER);
        Boolean firstIsPrinter = (o1.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER);
        // If o1 is a printer and o2 is not, false.compareTo(true) gives -1, so o1 is placed first.
        return Objects.equals(secondIsPrinter, firstIsPrinter) ? 0 : secondIsPrinter.compareTo(firstIsPrinter);
    }
}
