package quabedex.base;

/**
 * Sorts lines by their first character: lines starting with '+'
 * go to the positives, all others to the negatives, each without
 * its first character.
 */
final class TabWriterPair implements Sink2 {

    public LineBuffer positives;
    public LineBuffer negatives;
    
    TabWriterPair() {
        
        super();
        this.positives = new LineBuffer();
        this.negatives = new LineBuffer();
    }
    
    @Override
    public final int getCount() {
        
        return 2;
    }

    @Override
    public final void setValue(final String val) {

        // Empty lines are dropped. Any other line loses its first character, whatever that
        // character is.
        if (val.length() > 0) {
            
            if (val.charAt(0) == '+') {

                this.positives.addLine(val.substring(1));
            } else {

                this.negatives.addLine(val.substring(1));
            }
        }
    }
}
