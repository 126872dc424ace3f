package quabedex.base;

/**
 * Kapselt ein Element einer QuestionItemList ab, das als numerische Angabe dient
 * 
 *        
 */
public final class NumericItem extends TextCell {

	private int rank;

    public NumericItem(int num, int rang, String inhalt, int rank) {   	
        // The first cell value is always 0 and rang becomes the second; rank is kept separately.
        super(0,rang, inhalt);
        this.rank=rank;
        kind=1;
    }
    
    public final int getRank(){
    	return rank;
    }

}
