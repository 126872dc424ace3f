/*
 * Swap pair with kind code 5 that carries group, variant, section and item ids plus three flags.
 * getIdentifier joins group, section and variant without itemId, so 3, 1 and 2 give "id3_1_2".
 */
package quabedex.base;

/**
 * 
 * Paar-Element mit zusammengesetzter Kennung
 * 
 */
public final class SwapPairWithId extends SwapPair {

	public int groupId;
	public int variantId;
	public int sectionId;
	public int itemId;
	
	public boolean flagA;
	public boolean flagB;
	public boolean flagC;
	
    public SwapPairWithId(int a, int b) {
    	super(a, b);
    	kind=5;
    }
    
    public final String getIdentifier(){
    	return "id"+groupId+"_"+sectionId+"_"+variantId;
    }

}
