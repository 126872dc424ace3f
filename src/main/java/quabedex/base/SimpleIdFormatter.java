package quabedex.base;

/** resolver that returns its input unchanged */
final class SimpleIdFormatter extends StringResolver {
    
    /** does nothing else than returning its input
     *  @param o string to process
     *  @return <c>o</c> itself
     */
    @Override
    public final String resolve(final String o) {
        
        // Returns null for null input.
        return o;
    }
}
