/*
 * Pair of ints with a kind code (2 here, overwritten by subclasses) that swap exchanges while
 * setting swapped; swapping twice restores the order but leaves swapped true.
 */
package quabedex.base;

/**
 * Klasse zur Swappable-List, Basis-Typ
 * 
 *   
 */
public class SwapPair {
    public int kind;
    public int first;
    public int second;
    public boolean swapped;

    public SwapPair(int a, int b) {    	
        first = a;
        second = b;
        kind = 2;
        swapped = false;
    }    

    public void swap() {
        int temp = first;
        first = second;
        second = temp;
        swapped = true;
    }
}
