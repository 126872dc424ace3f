/*
 * Swap pair with no extra data, marked with kind code 4.
 */
package quabedex.base;

/**
 * Klasse zur Swappable-List
 * 
 *   
 */
final class PlainSwapPair extends SwapPair {

    public PlainSwapPair(int a, int b) {    	
    	super(a,b);
        kind = 4;
    }    
}
