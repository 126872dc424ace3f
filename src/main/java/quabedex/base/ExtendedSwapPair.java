/*
 * Swap pair with kind code 10 that carries one extra integer alongside its two values.
 */
package quabedex.base;

/**
 * 
 * Paar-Element mit zusaetzlichem Wert
 * 
 */
final class ExtendedSwapPair extends SwapPair {
	
	public int extra;
	
	ExtendedSwapPair(int l,int r,int extra){
		super(l, r);
		kind=10;
		this.extra=extra;
	}

}
