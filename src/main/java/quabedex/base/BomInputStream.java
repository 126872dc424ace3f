package quabedex.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import quabedex.base.misc.DataUtils;

/**
 * Input stream that detects a leading byte order mark (BOM):<br>
 * <ul>
 *      <li> EF BB BF              UTF-8
 *      <li> FE FF                 UTF-16, big endian
 *      <li> FF FE                 UTF-16, little endian
 *      <li> 00 00 FE FF           UTF-32, big endian
 *      <li> FF FE 00 00           UTF-32, little endian
 * </ul>
 * The stream starts at the first byte; {@link #skipBom()} "consumes" the BOM.<br>
 * 
 */
public class BomInputStream extends InputStream
{
    /** the pushback input stream to handle the given stream */
    private final PushbackInputStream pushback;
    
    /** the bom type */
    private final BomType bomType;
    
    /** flag to check weather the BOM has been skipped */
    private boolean bomSkipped = false;
    
    /**
     * Constructor initializes the bom input stream and detects the BOM.
     * 
     * @param in the input stream
     * 
     * @throws IOException
     *          thrown if an I/O error occurs.
     */
    public BomInputStream(final InputStream in)
                    throws IOException
    {
        if (in == null)
        {
            // Rejected explicitly because the constructor reads from the stream at once.
            throw new NullPointerException("invalid input stream: null is not allowed");
        }

        // A pushback size of 4 matches the longest mark and the probe buffer, so unread() of up to
        // 4 bytes always fits.
        pushback = new PushbackInputStream(in, 4); // room for the longest byte order mark

        // read a few BOM bytes
        byte buf[] = new byte[4];
        // n is -1 for an empty stream. A single read may return fewer than 4 bytes, and only the
        // bytes actually read are examined.
        int n = pushback.read(buf);

        // [FF] [FE] [00] [00]
        if (n>=4 && (buf[0] == (byte)0xFF && buf[1] == (byte)0xFE && buf[2] == 0x00 && buf[3] == 0x00))
        {
            // The UTF-32 LE mark is checked before UTF-16 LE because it also starts with FF FE.
            this.bomType = BomType.UTF32_LE;
        }
        // [00] [00] [FE] [FF]
        else if (n>=4 && (buf[0] == 0x00 && buf[1] == 0x00 && buf[2] == (byte)0xFE && buf[3] == (byte)0xFF))
        {
            this.bomType = BomType.UTF32_BE;
        }
        // [EF] [BB] [BF]
        else if (n>=3 && (buf[0] == (byte)0xEF && buf[1] == (byte)0xBB && buf[2] == (byte)0xBF))
        {
            this.bomType = BomType.UTF8;
        }
        // [FF][FE] utf-16LE:
        else if (n>=2 && (buf[0] == (byte)0xFF && buf[1] == (byte)0xFE))
        {
            this.bomType = BomType.UTF16_LE;
        }
        // [FE][FF] utf-16BE:
        else if (n>=2 && (buf[0] == (byte)0xFE && buf[1] == (byte)0xFF))
        {
            this.bomType = BomType.UTF16_BE;
        } 
        // no BOM
        else
        {
            this.bomType = BomType.NONE;
        }

        // unread all read bytes
        if (n > 0)
        {
            // The probed bytes are pushed back so reading starts at the first byte again. Only n
            // bytes are pushed back, and nothing at end of stream.
            pushback.unread(buf, 0, n);
        }
    }
    
    /**
     * Checks if the input stream starts with a UTF-8 BOM.
     * 
     * @return true, if the input stream has a UTF-8 BOM; false
     *         otherwise.
     */
    public final boolean hasBom()
    {
        // This is true only for a UTF-8 mark; UTF-16 and UTF-32 marks give false.
        return (this.bomType != null && !DataUtils.isAnyEmpty(new String[] {this.bomType.charsetName}) 
                        && this.bomType.charsetName.equals(BomType.UTF8.charsetName));
    }
    
    /**
     * Skips the BOM and sets the flag bomSkipped to true.
     * 
     * @return this BomInputStream
     * 
     * @throws IOException 
     *          if an I/O error occurs.
     * 
     */
    public final synchronized BomInputStream skipBom() throws IOException
    {
        if (!this.bomSkipped)
        {
            // Skips as many bytes as the detected mark has, taking them from the pushback buffer.
            // The flag turns repeated calls into no-ops.
            this.pushback.skip(this.bomType.bytes.length);
            this.bomSkipped = true;
        }
        
        return this;
    }
    
    /**
     * Reads a byte from the BOM input stream.
     * 
     * @return the next byte of data, or -1 if the end of the stream is 
     *         reached.
     * 
     * @throws IOException 
     *          if an I/O error occurs.
     */
    @Override
    public int read() throws IOException {
        return pushback.read();
    }
    
    /**
     * Reads some number of bytes from the BOM input stream and stores
     * them into the buffer array b.
     * 
     * @param b the buffer into which the data is read
     * 
     * @return the total number of bytes read into the buffer, or
     *         -1 is there is no more data because the end of
     *         the stream has been reached.
     * 
     * @throws IOException
     *          If the first byte cannot be read for any reason other than
     *          the end of the file, if the input stream has been closed, or
     *          if some other I/O error occurs.
     */
    @Override
    public int read(final byte b[]) throws IOException {
        return pushback.read(b, 0, b.length);
    }
    
    /**
     * Reads up to len bytes of data from the BOM input stream into an 
     * array of bytes. 
     * 
     * @param b the buffer into which the data is read
     * 
     * @param off the start offset in array b at which the data is written
     * 
     * @param len the maximum number of bytes to read
     * 
     * @return the total number of bytes read into the buffer, or
     *         -1 is there is no more data because the end of the
     *         stream has been reached.
     * 
     * @throws IOException
     *          If the first byte cannot be read for any reason other than end of
     *          file, if the input stream has been closed, or if some other I/O
     *          error occurs.
     */
    @Override
    public int read(final byte b[], final int off, final int len) throws IOException {
        return pushback.read(b, off, len);
    }
    
    /**
     * Skips n bytes from the BOM input stream.
     * 
     * @param n the number of bytes to skip
     * 
     * @return the actual number of bytes skipped 
     * 
     * @throws IOException 
     *          if an I/O error occurs.
     */
    @Override
    public long skip(final long n) throws IOException {
        return pushback.skip(n);
    }
    
    /**
     * Returns the number of bytes that can be read from the BOM input stream
     * 
     * @return the number of bytes that can be read from the input stream
     *          without blocking.
     * @throws IOException
     */
    @Override
    public int available() throws IOException {
        return pushback.available();
    }
    
    /**
     * Closes the BOM input stream and releases any system resources
     * associated with the stream.
     * 
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        pushback.close();
    }
    
    /**
     * Marks the current position in the BOM input stream
     * 
     * @param readlimit the maximum limit of bytes that can be read before the mark position becomes invalid
     */
    @Override
    public synchronized void mark(final int readlimit) {
        pushback.mark(readlimit);
    }
    
    /**
     * Repositions the BOM input stream to the last marked position
     * 
     * @throws IOException
     */
    @Override
    public synchronized void reset() throws IOException {
        // PushbackInputStream does not support reset and throws an IOException here.
        pushback.reset();
    }
    
    /**
     * Checks if BOM input stream supports the mark and reset methods.
     * 
     * @return <code>true</code> if this stream type supports the mark and reset methods;
     *         <code>false</code> otherwise
     */
    @Override
    public boolean markSupported() {
        // PushbackInputStream reports false, so mark() has no effect.
        return pushback.markSupported();
    }
}
