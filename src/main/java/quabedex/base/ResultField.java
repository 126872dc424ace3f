package quabedex.base;

/**
 * marks an open question whose field shows a computed result instead of taking input
 */
public interface ResultField {
}
