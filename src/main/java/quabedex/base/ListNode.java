package quabedex.base;

/**
 * Represents an entry in a list of {@link LineBuffer}
 * by holding pointer to the next node.
 * 
 * @see LineBuffer
 * 
 */
final class ListNode {
   
    /** LineBuffer this node belongs to */
    private LineBuffer owner;
    
    /** reference to elements' content */
    String value;
    
    /** next element in the list */
    ListNode next;
    
    /**
     * Creates ListNode object that stores an element <c>value</c> within a String
     * for LineBuffer <c>lb</c>. 
     * 
     * @param lb owner LineBuffer object 
     */
    ListNode(final LineBuffer lb, final String elementValue) {
        
        super();
        
        // The owner is handed on to every node appended after this one.
        this.owner = lb;
        this.next = null;
        
        this.value = elementValue;
    }

    /**
     * Appends a new element at the end of the list
     * with content <c>dataLine</c>.
     * 
     * @param dataLine new element to be appended
     */
    public final void append(final String dataLine) {
        
        if (this.next != null) {
            
            // Recursion depth equals the number of following nodes. LineBuffer calls this on the
            // tail, so it takes one step.
            this.next.append(dataLine);
        } else {
            
            this.next = new ListNode(this.owner, dataLine);
        }
    }
    
    /**
     * Checks if <code>String</code> <c>subString</c>
     * equals this element or one of the following ones.
     * 
     * @param subString reference to desired match
     * @return <c>true</c> if found, <c>false</c> otherwise
     * 
     */
    public final boolean contains(final String subString) {
        
        boolean found = false;
        
        // This compares with equals() and recurses once per node, so the depth grows with the list
        // length.
        if (this.value.equals(subString)) {
            
            found = true;
        } else {
            
            if (this.next != null) {
                
                found = this.next.contains(subString);
            }
        }
        return found;
    }
}
