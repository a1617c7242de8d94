/*
 * Decodes a MaxiCode symbol from a bit matrix: reads the codewords, runs Reed-Solomon correction
 * on the fixed primary block, then on the secondary block as two interleaved halves sized by the
 * mode, and passes the joined data codewords to DecodedBitStreamParser. Checksum and format errors
 * from these steps are rethrown unchecked.
 */
package maxicode;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;

public final class MaxiCodeDecoder {

   private final ReedSolomonDecoder rsDecoder;

    public MaxiCodeDecoder() {
        this.rsDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
    }

    public DecoderResult decode(BitMatrix bits, Map<DecodeHintType,?> hints) {
        try {
            BitMatrixParser parser = new BitMatrixParser(bits);
            byte[] codewords = parser.readCodewords();

            // Primary block: codewords 0-9 are data and 10-19 check symbols; it must be corrected
            // first because it holds the mode.
            this.correctErrors(codewords, 0, 10, 10, 0);
            // Low four bits of the first codeword pick the mode; only 2 to 5 are accepted.
            int mode = codewords[0] & 0xF;

            byte[] datawords;
            switch (mode) {
                case 2:
                case 3:
                case 4:
                    // The secondary block starts at codeword 20 and is corrected as even offsets,
                    // then odd offsets.
                    this.correctErrors(codewords, 20, 84, 40, 1);
                    this.correctErrors(codewords, 20, 84, 40, 2);
                    datawords = new byte[94];
                    break;
                case 5:
                    this.correctErrors(codewords, 20, 68, 56, 1);
                    this.correctErrors(codewords, 20, 68, 56, 2);
                    datawords = new byte[78];
                    break;
                default:
                    throw FormatException.getFormatInstance();
            }

            // Joins the 10 primary data codewords with the secondary data from 20 on, skipping the
            // primary check symbols: 10+84=94 or 10+68=78.
            System.arraycopy(codewords, 0, datawords, 0, 10);
            System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);
            return DecodedBitStreamParser.decode(datawords, mode);
        } catch (ChecksumException | FormatException e) {
            throw sneakyThrow(e);
        }
    }

    private void correctErrors(byte[] codewordBytes, int start, int dataCodewords, int ecCodewords, int mode) throws ChecksumException {
        int codewords = dataCodewords + ecCodewords;
        int divisor = mode == 0?1:2;
        int[] codewordsInts = new int[codewords / divisor];
        int i;
        for( i = 0; i < codewords; ++i) {
            // Mode 0 takes every codeword; mode 1 even offsets, mode 2 odd ones, packed into
            // half-size arrays, e.g. 84+40=124 codewords give 62 ints with 20 check symbols.
            if(mode == 0 || i % 2 == mode - 1) {
                codewordsInts[i / divisor] = codewordBytes[i + start] & 255;
            }
        }

        try {
            this.rsDecoder.decode(codewordsInts, ecCodewords / divisor);
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        }

        // Only data positions are written back; check codewords stay as read.
        for(i = 0; i < dataCodewords; ++i) {
            if(mode == 0 || i % 2 == mode - 1) {
                codewordBytes[i + start] = (byte)codewordsInts[i / divisor];
            }
        }

    }

    // Rethrows checked decoding exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
