/*
 * Text cell with kind code 7 that carries one boolean flag, fixed at construction and read through
 * getFlag.
 */
package quabedex.base;

/**
 * Kapselt ein Einzelitem-Element mit Kennzeichen
 * 
 */
public final class FlaggedItem extends TextCell {
	
    private boolean flag;

    public FlaggedItem(int a, int b, String inhalt,boolean flag) {    	
        super(a, b, inhalt);
        this.flag=flag;
        kind=7;
    }
    
    public final boolean getFlag(){
    	return flag;
    }
    
}
