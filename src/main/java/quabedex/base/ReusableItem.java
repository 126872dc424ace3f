/*
 * Text cell with kind code 11 whose swap calls the base swap, copies current into previous and
 * resets current to 1.
 */
package quabedex.base;

public final class ReusableItem extends TextCell {
	
    public int current;
    public int previous;
    
    public ReusableItem(int a, int b, String text,int current) {    	
        super(a, b, text);
        this.current=current;
        this.previous=1;
        kind=11;
    }
    
    @Override
    public final void swap(){
       	super.swap();
        previous=current;
        current=1;
    }
}
