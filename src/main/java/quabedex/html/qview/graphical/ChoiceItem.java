package quabedex.html.qview.graphical;

import quabedex.html.qview.graphical.HTMLGJSHelper.LabelType;

/**
 * Un boton de una pregunta grafica: valor, id de la imagen, tipo y estado.
 */
final class ChoiceItem {
	/** valor de la etiqueta */
	final int value;
	/** id del elemento (imagen) en la pagina */
	final String id;
	final LabelType labelType;
	final boolean checked;

	ChoiceItem(int value, String id, LabelType labelType, boolean checked) {
		this.value = value;
		this.id = id;
		this.labelType = labelType;
		this.checked = checked;
	}
}
