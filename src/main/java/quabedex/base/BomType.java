package quabedex.base;

/**
 * Byte order marks recognized by {@link BomInputStream}.
 */
public enum BomType
{
    NONE(new byte[] {}, null),
    UTF8(new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF}, "UTF-8"),
    UTF16_BE(new byte[] {(byte)0xFE, (byte)0xFF}, "UTF-16BE"),
    UTF16_LE(new byte[] {(byte)0xFF, (byte)0xFE}, "UTF-16LE"),
    UTF32_BE(new byte[] {(byte)0x00, (byte)0x00, (byte)0xFE, (byte)0xFF}, "UTF-32BE"),
    UTF32_LE(new byte[] {(byte)0xFF, (byte)0xFE, (byte)0x00, (byte)0x00}, "UTF-32LE");

    /** the bytes of the mark */
    final byte[] bytes;

    /** the charset the mark stands for, null for NONE */
    final String charsetName;

    private BomType(final byte[] bytes, final String charsetName)
    {
        this.bytes = bytes;
        this.charsetName = charsetName;
    }
}
