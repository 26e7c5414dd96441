package pt.telnotec.accesscontrolapp.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.Arrays;
import java.util.Collection;

/**
 * The barcode scanner's camera screen, held in portrait by its manifest entry.
 */
public class CaptureActivityPortrait extends CaptureActivity {

    /** The formats scanned: the tickets' and accreditations' linear barcodes and 2D codes. */
    public static final Collection<String> BARCODE_FORMATS = Arrays.asList("CODE_39", "CODE_93",
            "CODE_128", "ITF", "CODABAR", "EAN_8", "EAN_13", "UPC_A", "UPC_E", "QR_CODE", "DATA_MATRIX",
            "PDF_417", "AZTEC");
}
