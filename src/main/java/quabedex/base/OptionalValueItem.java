package quabedex.base;

/**
 * 
 * Kapselt ein Einzelitem-Element mit optionalem Wert
 * 
 */
public final class OptionalValueItem extends TextCell {
	
	private String text2;
    private Integer value;
    private boolean required;

    public OptionalValueItem(int a, int b, String text1, String text2,Integer value,boolean required) {    	
        super(a, b, text1);        
        this.text2=text2;
        this.value=value;
        this.required=required;
        // Kind code 6 marks this item type.
        kind=6;
    }
    
    public final String getText2(){
    	return text2;
    }
    
    /**
     * true, wenn zum Item eine offene Angabe (Variablenname in text2) gehoert
     */
    public final boolean hasOpenValue(){
    	return text2 != null;
    }
    
    public final boolean hasValue(){
    	// A null value means none was given; getValue then returns 0, so use this to tell an
    	// explicit 0 from no value.
    	return ((value==null)) ? false : true;
    }
    
    /**
     * Wenn kein value gesetzt wurde liefert 0
     */
    public final int getValue(){
    	return (value==null) ? 0: value;   
    }
    
    public final boolean isRequired(){
    	return required;
    }
    
}
