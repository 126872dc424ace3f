package quabedex.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import quabedex.base.misc.DataUtils;

/**
 * Abstract data structure allowing handling of String
 * arrays and lists in homogenuous manner.
 * <p>
 *    <c>LineBuffer</c> itself is based on a 
 *    <c>ListNode</c>.
 * </p>
 * 
 * @see ListNode
 * 
 */
public final class LineBuffer implements Sink2 {
    
    /** head of the list */
    private ListNode head;
    
    /** tail of the list */
    private ListNode tail;
    
    /** cursor to run over the list nodes */
    private ListNode cursor;
    
    /** character set of the file last loaded, <c>null</c> if none was loaded */
    public String encoding;
    
    /** <c>true</c> once the lines were read from a file */
    private boolean loaded;
    
    /**
     * Creates an empty LineBuffer object.
     * 
     */
    public LineBuffer() {
        
        // A null head marks an empty list, and a null cursor means there is nothing to read.
        super();
        
        this.head = null;
        this.tail = null;
        this.cursor = null;    
    }
    
    /**
     * Creates a LineBuffer containing all data
     * as ListNodes from <c>qdl</c>.
     * 
     * @param qdl String data array containing
     *              lines to be stored
     * 
     * @see ListNode
     * 
     */
    public LineBuffer(final String[] qdl) {
        
        super();
        
        this.setAll(qdl);
    }
    
    /**
     * Adds data <c>dataLine</c> to the list.
     * Note: This method is based on {@link LineBuffer#addLine(String) addLine}.
     * 
     * @param dataLine line that shall be added to the list
     * 
     */
    @Override
    public final void setValue(final String dataLine) {
        
        this.addLine(dataLine);
    }
    
    /**
     * Loads a file with path <c>sourceFile</c> to the internal list
     * using the character set <c>encoding</c> and prints the stack trace
     * of any {@link Exception} that occurs.
     * 
     * @param sourceFile file path to be read
     * @param encoding character set to be used
     * 
     * @see ListNode
     * @see #loadFileQuiet(String, String) loadFileQuiet
     * @see #loadFileFiltered(String, String, String) loadFileFiltered
     * 
     */
    public final void loadFile(final String sourceFile,
                               final String encoding) {
        
        try {
            
            this.loadFileFiltered(sourceFile, encoding, null);
            
        } catch (final Exception e) {
            
            // Errors are only printed. Lines read before the failure stay in the list.
            e.printStackTrace();
        }
        
    }
    
    /**
     * Loads a file <c>fi</c> to the internal list
     * using the character set <c>encoding</c>.
     * Exceptions are passed on to the caller.
     * 
     * 
     * @param fi <c>File</c> to be read
     * @param encoding character set to be used
     * 
     * @see ListNode
     * @see #loadFileQuiet(String, String) loadFileQuiet
     * @see #loadFileFiltered(String, String, String) loadFileFiltered
     * @see #loadFile(String, String) loadFile
     * 
     */
    public final void loadFile(final File fi,
                               final String encoding) {
    	
    	// Exceptions from loading are rethrown unchecked, although they are not declared.
    	this.loadFileFiltered(fi.getAbsolutePath(), encoding, null);
    }
    
    /**
     * Loads a file with path <c>sourceFile</c> to the internal list
     * using the character set <c>encoding</c>.
     * Exceptions are passed on to the caller.
     * 
     * @param sourceFile file path to be read
     * @param encoding character set to be used
     * 
     * @see ListNode
     * @see #loadFileFiltered(String, String, String) loadFileFiltered
     * @see #loadFile(String, String) loadFile
     * 
     */
    public final void loadFileQuiet(final String sourceFile, 
                                    final String encoding) {
        
        this.loadFileFiltered(sourceFile, encoding, null);
    }
    
    /**
     * Loads a file with path <c>sourceFile</c> to the internal list
     * using the character set <c>encoding</c> and
     * filters the read lines by <c>regex</c> when not empty
     * or simply reads the data otherwise.
     * <p>
     * An encoding containing <c>utf-</c> skips a leading byte order mark;
     * without an encoding <c>ISO8859_1</c> is used.
     * </p>
     * 
     * @param sourceFile file path to be read
     * @param encoding character set to be used
     * @param regex format check
     * 
     * @see ListNode
     * @see #loadFileQuiet(String, String) loadFileQuiet
     * @see #loadFile(String, String) loadFile
     * 
     */
    public final void loadFileFiltered(final String sourceFile,
                                       final String encoding,
                                       final String regex) {
        
        try {
            
            BufferedReader lreader;
            
            if (encoding != null) {
                // Any encoding containing "utf-", ignoring case, strips whatever mark is detected,
                // even one that does not match the encoding.
                if (encoding.toLowerCase().contains("utf-")) {
                    final BomInputStream bis = 
                            new BomInputStream(new FileInputStream(sourceFile));
                    bis.skipBom();

                    lreader = new BufferedReader(new InputStreamReader(bis, encoding));

                } else {
                    lreader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), encoding));
                }
            } else {
                lreader = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), "ISO8859_1"));
            }
            
            // This is true when regex is null or empty, and then every line is kept.
            final boolean f_filtered = DataUtils.isAnyEmpty(new String[] {regex});
            String dataLine;

            while ((dataLine = lreader.readLine()) != null) {

                // matches() requires the whole line to match the regex.
                if (f_filtered || dataLine.matches(regex)) {
                
                    this.addLine(dataLine);
                }
            }
            lreader.close();
            // Lines are appended to the existing content, not replacing it. The encoding and the
            // loaded flag change only after the whole file has been read.
            this.encoding = encoding;
            this.loaded = true;
            
        } catch (final Throwable t) {
            
            // Checked exceptions leave undeclared. Callers must catch Exception or Throwable,
            // because the compiler rejects a catch clause for an IOException that is never
            // declared.
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Writes the current list to the file with path <c>sourceFile</c>
     * (replacing its content) using the character set <c>encoding</c> and
     * sends any {@link Exception Exceptions} to a given
     * <c>ConsoleWriter</c> object.
     * 
     * @param sourceFile file path to be written
     * @param encoding character set to be used
     * @param console ConsoleWriter for <c>I/O</c> exceptions
     * 
     * @see ListNode
     * 
     */
    public final void loadFileHandled(final String sourceFile, 
                                      final String encoding, 
                                      final ConsoleWriter console) {
        
        try {

            this.writeFile(sourceFile, false, encoding);

        } catch (final Exception e) {

            console.writeObject(e);
        }
    }
    
    /**
     * Stores the current list to a file with path <c>filePath</c>
     * and prints the stack trace of any {@link Exception} that occurs.
     * 
     * @param filePath path of output file
     * 
     * @see ListNode
     * 
     */
    public final void saveFileQuiet(final String filePath) {
        
        try {

            this.writeFile(filePath, false, null);

        } catch (final Exception e) {
            
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the current list to an output file <c>fi</c>.
     * 
     * @param fi <c>File</c> to be written
     * @see ListNode
     * @see #saveFile(String) saveFile
     */
    public final void saveFile(final File fi) {
        
        this.writeFile(fi.getAbsolutePath(), false, null);
    }
    
    /**
     * Stores the current list to an output file <c>filePath</c>.
     * 
     * @param filePath path of output file
     * @see ListNode
     * @see #saveFile(File) saveFile
     */
    public final void saveFile(final String filePath) {
        
        this.writeFile(filePath, false, null);
    }
    
    /**
     * Stores the current list to an output file <c>filePath</c>
     * encoded using character set <c>encoding</c>.
     * 
     * @param filePath path of output file
     * @param encoding character set to be used
     * @see ListNode
     * @see #loadFile(String, String) loadFile
     * @see #loadFileFiltered(String, String, String) loadFileFiltered
     */
    public final void saveFileEncoded(final String filePath, final String encoding) {
        
        this.writeFile(filePath, false, encoding);
    }
    
    /**
     * Appends data of the current list to an output file <c>fi</c>.
     * 
     * @param fi <c>File</c> to be appended
     * @see ListNode
     * @see #saveFile(String) saveFile
     * @see #loadFile(String, String) loadFile
     * @see #loadFileFiltered(String, String, String) loadFileFiltered
     */
    public final void appendFile(final File fi) {
        
        this.writeFile(fi.getAbsolutePath(), true, null);
    }
    
    /**
     * Appends data of the current list to an output file <c>fi</c>
     * encoded using character set <c>encoding</c>.
     * 
     * @param fi <c>File</c> to be appended
     * @param encoding character set to be used
     * @see ListNode
     * @see #saveFile(String) saveFile
     */
    public final void appendFile(final File fi, final String encoding) {
        
        this.writeFile(fi.getAbsolutePath(), true, encoding);
    }
    
    /**
     * Writes the current list to an output file <c>filePath</c>
     * encoded using character set <c>encoding</c>
     * (<c>ISO8859_1</c> if <c>null</c>), one line per entry.
     * <p>
     * For <c>UTF-8</c> a byte order mark is written, unless
     * data is appended to an existing file.
     * </p>
     * 
     * @param filePath path of output file
     * @param encoding character set to be used
     * @param append append to a file if <c>true</c>,
     *               create a new file otherwise
     * @see ListNode
     * @see #saveFileEncoded(String, String) saveFileEncoded
     * @see #loadFile(String, String) loadFile
     * @see #loadFileFiltered(String, String, String) loadFileFiltered
     */
    private void writeFile(final String filePath, 
            				    final boolean append, 
            				    final String encoding) {
        
        try {
            
            String lencoding = encoding;
            
            if (lencoding == null) {

                lencoding = "ISO8859_1";
            }

            // checked before the stream creates the file
            final boolean fileExisted = new File(filePath).exists();

            final OutputStreamWriter owriter = 
                          new OutputStreamWriter(new FileOutputStream(filePath, append), lencoding);

            // Only the exact name "UTF-8", ignoring case, gets a byte order mark.
            if (lencoding.equalsIgnoreCase("UTF-8")) {
                
            	boolean doWriteBOM = true;
                if (append) {
                    // The mark is omitted only when appending to a file that already existed.
                    // Appending to a new file still writes one.
                    if (fileExisted) {
                    	doWriteBOM = false;
                    }
                }
                
                if(doWriteBOM) {

                    owriter.write("\uFEFF");
                }
            }

            String line;
            for (ListNode node = this.head; node != null; node = node.next) {

                line = node.value;
                // Every line, including the last, ends in "\n" on every platform.
                line += "\n";

                owriter.write(line, 0, line.length());
            }

            owriter.close();
            
        } catch (final Throwable t) {
            
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Adds a given data line to the internal list.
     * 
     * @param dataLine data item that shall be added 
     *                 to the list
     * @see ListNode
     */
    public final void addLine(final String dataLine) {
        
        // Adding never moves the cursor. Once next() has run past the end, new lines are seen only
        // after rewind().
        if (this.head == null) {
            
            this.head = new ListNode(this, dataLine);
            this.tail = this.head;
            
        } else {
            
            // tail.next is always null, so append() adds the node directly without walking the
            // list.
            this.tail.append(dataLine);
            this.tail = this.tail.next;
        }
    }
    
    /**
     * Adds given data lines to the internal list.
     * 
     * @param sg data items that shall be added 
     *           to the list
     */
    public final void addAll(final List<String> sg) {
        
        for(final String s: sg) {
            
            this.addLine(s);
        }
    }
    
    /**
     * Adds the entire data of the <c>qdl</c> to the current list.
     * 
     * @param qdl LineBuffer containing data lines that shall
     *            be added to the current list
     */
    public final void addAll(final LineBuffer qdl) {
        
        // This moves qdl's cursor to its end.
        qdl.rewind();
        while (qdl.hasNext()) {
            
            this.addLine(qdl.next());
        }
    }

    /**
     * Resets the list.
     * <p>After a call to <c>rewind()</c> list entires
     * will be returned from {@link #next() next()} starting
     * with the first data item.</p>
     */
    public final void rewind() {
        
        this.cursor = this.head;
    }
    
    /**
     * Checks if {@link #next() next()} has
     * another line to return.
     * 
     * @return <c>true</c> if the cursor points to a line,
     *         <c>false</c> otherwise
     * 
     * @see #next()
     */
    public final boolean hasNext() {
        
        // The cursor is null both after the last line and on a freshly built or filled buffer, so
        // rewind() must come before the first next().
        if (this.cursor != null) {
            
            return true;
        }
        return false;
    }
    
    /**
     * Checks if the internal list is empty.
     * 
     * @return <c>true</c> if list is empty,
     *         <c>false</c> otherwise
     * 
     * @see #count()
     */
    public final boolean isEmpty() {
        
        // count() leaves the cursor at the end, so any iteration in progress is lost.
        if (this.count() == 0) {
            
            return true;
        }
        return false;
        
    }
    
    /**
     * Checks if the lines were read from a file.
     * 
     * @return <c>true</c> after a successful load,
     *         <c>false</c> for a list built in memory
     * 
     * @see #loadFileFiltered(String, String, String) loadFileFiltered
     */
    public final boolean isLoaded() {
        
        return this.loaded;
    }
    
    /**
     * Returns the next line from the list and moves the cursor on;
     * to be called after a call to <c>rewind()</c>.
     * 
     * @return next data line, <c>null</c> if there is none
     */
    public final String next() {
        
        String line = null;
        
        if (this.hasNext()) {
            line = this.cursor.value;
            this.cursor = this.cursor.next;
        }
        return line;
    }
    
    /**
     * Returns the first line of the list; <c>i</c> is not used.
     * 
     * @param i desired line
     * @return first stored line
     */
    public final String getLine(final int i) {
        
        // The index is ignored, and the cursor is left after the first line.
        this.rewind();
        return this.next();
    }
    
    /**
     * Returns the number of <c>ListNode</c> objects 
     * currently stored in the list.
     * 
     * @return number of lines stored
     * 
     * @see #hasNext()
     * @see #next()
     * @see ListNode
     */
    public final int count() {
        
        int sum = 0;
        // This walks the whole list and leaves the cursor at the end (null).
        this.rewind();
        
        while (this.hasNext()) {
            
            this.next();
            sum++;
        }
        return sum;
    }

    /**
     * Checks if list contains data item <c>subString</c>.
     * 
     * @param subString desired item
     * @return <c>true</c> if found, <c>false</c> otherwise
     * 
     */
    public final boolean contains(final String subString) {

        boolean found = false;
        
        if (this.head != null) {
            
            // Compares whole values with equals(); a partial match does not count.
            found = this.head.contains(subString);
        }
        return found;
    }

    /**
     * Applies the substitutions defined by <c>tpl</c>
     * one after another, starting with the current list.
     * 
     * @param tpl instance of <c>TemplateData</c> that contains
     *            the substitutions as name and value
     * @return list with all substitutions applied,
     *         an empty list if <c>tpl</c> holds none
     * 
     * @see AesDecryptAction#replaceInList(LineBuffer, String, String)
     * @see ColumnFormatter
     * 
     */
    public final LineBuffer filterBy(final TemplateData tpl) {
        
        LineBuffer source = this;
        LineBuffer lines = new LineBuffer();
        final List<ColumnFormatter> formatters = new LinkedList<ColumnFormatter>();
        
        // Without a root nothing is collected, and the result is a new empty list, not a copy.
        if (tpl.root != null) {
            
            tpl.root.collect(formatters);
        }
        
        // Each replacement works on the result of the previous one, in the order collected.
        for (final ColumnFormatter q: formatters) {
            
            lines = AesDecryptAction.replaceInList(source, 
                                                   q.getName(), 
                                                   q.getValue().toString());
            source = lines;
        }
        return lines;
    }
    
    /**
     * Always returns 0.
     * 
     */
    @Override
    public final int getCount() {
        
        return 0;
    }
    
    /**
     * Converts the internal list to a string array.
     * 
     * @return String array containing all data lines of
     *          the current LineBuffer object
     * 
     */
    public final String[] toArray() {
        
        final String[] res = new String[this.count()];
        int i = 0;
        this.rewind();
        
        while (this.hasNext()) {
            
            res[i] = this.next();
            i++;
        }
        return res;
    }
    
    /**
     * Converts the internal list to <code> List&lt;String&gt; </code>.
     * 
     * @return <code> List&lt;String&gt; </code> containing all data lines of
     *          the current LineBuffer object
     * 
     */
    public final List<String> toList() {
        
        final List<String> res = new LinkedList<String>();
        this.rewind();
        
        while (this.hasNext()) {
            
            res.add(this.next());
        }
        return res;
    }
    
    /**
     * Prints every line of the list to the <c>PrintWriter</c>.
     *
     * @param pw <c>PrintWriter</c> that shall be written
     * 
     */
    public final void printTo(final PrintWriter pw) {
        
        for (ListNode node = this.head; node != null; node = node.next) {
            
            pw.println(node.value);
        }
    }
    
    /**
     * Bulk dump of an entire list containing
     * all stored lines to a string.
     *
     * @return <c>String</c> containing all lines of the list
     * 
     */
    @Override
    public final String toString() {
        
        final StringBuilder sb = new StringBuilder();
        String line;
        
        for (ListNode node = this.head; node != null; node = node.next) {
            
            line = node.value;
            
            // There is no trailing newline, unlike writeFile().
            sb.append(line);
            
            if (node.next != null) {

                sb.append("\n");
            }
        }
        return sb.toString();
    }
    
    /**
     * Splits the lines into columns and returns them as rows.
     * <p>
     * A new column starts after <c>size</c> lines or after each
     * line whose position is in <c>ol</c>.
     * </p>
     * 
     * @param size maximal number of lines per column
     * @param ol positions after which a new column starts
     * @param cols number of empty cells used as filler for missing entries
     * @return rows of the resulting matrix
     * 
     * @see ListNode
     * 
     */
    public final LineBuffer[] splitIntoColumns(final int size, 
                                               final Set<Integer> ol,
                                               final int cols) {
        
        
        final List<LineBuffer> coll = new LinkedList<LineBuffer>();
        
        // cr is the 1-based position for the next line in the current column, mi the tallest
        // column and i the 1-based overall line index.
        int cr = 1;
        int mi = 1;
        int i = 1;
        LineBuffer qdl = new LineBuffer();
        
        coll.add(qdl);
        
        this.rewind();
        while (this.hasNext()) {
            
            qdl.addLine(this.next());
            
            if (cr > mi) {
                
                mi = cr;
            }
            cr++;
            
            // A full column always starts a new one, but only if more lines follow. Positions in
            // ol count only while the column is not full.
            if (cr > size) {
                
                if (this.hasNext()) {
                    
                    qdl = new LineBuffer();
                    coll.add(qdl);
                    cr = 1;
                }
            } else {
                
                // A position in ol that is the last line leaves an empty trailing column, which is
                // filled with filler cells.
                if (ol.contains(Integer.valueOf(i))) {
                    
                    qdl = new LineBuffer();
                    coll.add(qdl);
                    cr = 1;
                }
            }
            i++;
        }

        for (LineBuffer seg: coll) {
            
            // Columns were filled with addLine(), which leaves the cursor null, so they must be
            // rewound before being read with next().
            seg.rewind();
        }
        final StringBuilder sb = new StringBuilder();
        for (int k=0; k<cols; ++k) {
            sb.append("<td></td>");
        }
        
        final String filler = sb.toString();
        final List<LineBuffer> matrix = new LinkedList<LineBuffer>();
        // Rows are built from the columns. With 5 lines, size 2 and no ol, the columns are
        // [1,2],[3,4],[5], giving rows [1,3,5] and [2,4,filler]. An empty list still gives one row
        // holding one filler.
        for (i=0; i<mi; ++i) {
            
            qdl = new LineBuffer();
            matrix.add(qdl);
            
            for (int j=0; j<coll.size(); ++j) {
                
                String elem = filler;
                LineBuffer ts = coll.get(j);
                if (ts.hasNext()) {

                    elem = ts.next();
                }
                qdl.addLine(elem);
            }
        }
        final LineBuffer[] restab = new LineBuffer[matrix.size()];
        final Iterator<LineBuffer> it = matrix.iterator();
        i = matrix.size();
        for (int k=0; k<i; ++k) {
            
            restab[k] = it.next();
        }
        return restab;
    }
    
    /** initializes a fields from array (constructor alternative)
     * @param qdl array containing element reference(s)
     */
    private void setAll(final String[] qdl) {
        
        this.head = null;
        this.cursor = null;
        this.tail = null;
        
        String line;
        for (int i=0; i<qdl.length; ++i) {
            
            line = qdl[i];
            this.addLine(line);
        }
    }

    /** rethrows any throwable without declaring checked exceptions */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        
        // The cast to T is erased, so the original throwable is thrown unchanged. The return type
        // lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
