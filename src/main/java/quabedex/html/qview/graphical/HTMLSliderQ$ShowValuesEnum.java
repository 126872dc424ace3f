package quabedex.html.qview.graphical;

/** Las posibles representaciones de los valores para un slider visual
 */
enum HTMLSliderQ$ShowValuesEnum {
	/**
	 * no mostrar el valor
	 */
	NONE,
	/**
	 * poner valor a la izquierda
	 */
	LEFT,
	/**
	 * poner valor a la derecha
	 */
	RIGHT,
	/**
	 * poner valor a AMBOS LADOS
	 */
	BOTH,
	/**
	 * poner valor a la posicion de slider
	 */
	SLIDER
}
