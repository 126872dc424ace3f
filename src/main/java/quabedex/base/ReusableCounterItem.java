/*
 * Text cell with kind code 3 that tracks current and previous counters; swap calls the base swap,
 * copies current into previous and resets current to 1.
 */
package quabedex.base;

public final class ReusableCounterItem extends TextCell {
	
    public int current;
    public int previous;
    

    public ReusableCounterItem(int entities, int target, String text,int current) {    	
        super(entities, target, text);
        this.current=current;
        this.previous=1;
        kind=3;
    }
    
    @Override
    public final void swap(){
       	super.swap();
        previous=current;
        current=1;
    }
}
