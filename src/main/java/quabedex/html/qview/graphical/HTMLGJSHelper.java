package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * La clase abstracta basica para generar los nombres y etiquetas del codigo JavaScript
 */
public abstract class HTMLGJSHelper {
	/**
	 * primer set de etiquetas para valores
	 */
	protected HashMap<Integer, String> checkedImages;
	/**
	 * segundo set de etiquetas para valores
	 */
	protected HashMap<Integer, String> uncheckedImages;
	/**
	 * tercer set de etiquetas
	 */
	protected HashMap<Integer, String> inactiveImages;
	/**
	 * cuarto set de etiquetas
	 */
	protected HashMap<Integer, String> previewImages;
	/**
	 * el nombre del elemento, sufijo de todos los nombres de variables
	 */
	/** suffix of the name of the hidden input */
	protected String inputSuffix;
	/** path of the button images */
	protected String imagePath;
	/**
	 * initIds appends this to every generated name: "q5" gives "q5ID", "lvalues_q5", "checked_q5"
	 * and so on. It has to be set before initIds, or the names contain "null".
	 */
	protected String elementName;
	/**
	 * el prefijo de las etiquetas
	 */
	protected String labelPrefix;
	/**
	 * el valor que indica que el item esta habilitado
	 */
	protected String enabledValue;
	/**
	 * el valor que indica que el item no esta habilitado
	 */
	protected String disabledValue;
	/**
	 * todas las etiquetas agregadas
	 */
	protected LinkedList<ChoiceItem> labels;
	/**
	 * la cantidad de etiquetas
	 */
	protected int labelCount;
	/**
	 * booleano que indica si el grupo acepta seleccion multiple
	 */
	protected boolean multiSelect;
	/**
	 * el evento del raton: mousedown o mouseup
	 */
	protected String mouseEvent;
	/**
	 * codigo adicional del event handler, terminado en ';'
	 */
	protected String eventHandler;
	/**
	 * la cantidad de clases de fila
	 */
	protected int rowClassCount;
	/**
	 * el tipo de grilla: row o cell
	 */
	protected String gridType;
	/**
	 * nombre del ID
	 */
	protected String idName;
	/**
	 * nombre de la variable: etiquetas
	 */
	protected String lvaluesName;
	/**
	 * nombre de la variable: etiquetas especiales
	 */
	protected String slvaluesName;
	/**
	 * nombre de la variable: todos los valores
	 */
	protected String allValuesName;
	/**
	 * nombre de la variable: todos botones IDs
	 */
	protected String allButtonIdsName;
	/**
	 * nombre del boton con chequeo
	 */
	protected String buttonCheckedName;
	/**
	 * nombre del boton no chequeo
	 */
	protected String buttonUncheckedName;
	/**
	 * nombre del boton inactivo
	 */
	protected String buttonInactiveName;
	/**
	 * nombre del boton previo
	 */
	protected String buttonPreviewName;
	/**
	 * nombre para la lista de IDs de imagenes
	 */
	protected String imgIdsName;
	/**
	 * nombre para la lista de IDs de imagenes simples
	 */
	protected String sglImgIdsName;
	/**
	 * nombre de la variable: checked
	 */
	protected String checkedName;
	/**
	 * nombre de la variable: numChecked
	 */
	protected String numCheckedName;
	/**
	 * nombre de la variable modo
	 */
	protected String modeName;
	/**
	 * id de la div qdiv 
	 */
	protected String qdivName;
	/**
	 * variable handleMinNumAnswers
	 */
	protected String handleMinNumAnswersName;
	/**
	 * variable init
	 */
	protected String initName;
	/**
	 * variable startup
	 */
	protected String startupName;
	
	/** Inicializacion de esta clase.
	 */
	protected final void initIds() {
		// Resets the label list, mouse event and grid type. A later call drops labels already
		// added, and addLabel adds to the list created here.
		this.labels = new LinkedList<ChoiceItem>();
		this.mouseEvent = "";
		this.gridType = "";
		
		this.idName = this.elementName + "ID";
		this.lvaluesName = "lvalues_" + this.elementName;
		this.slvaluesName = "slvalues_" + this.elementName;
		this.allValuesName = "allValues_" + this.elementName;
		this.allButtonIdsName = "allButtonIDs_" + this.elementName;
		this.buttonCheckedName = "Button_Checked_" + this.elementName;
		this.buttonUncheckedName = "Button_Unchecked_" + this.elementName;
		this.buttonInactiveName = "Button_Inactive_" + this.elementName;
		this.buttonPreviewName = "Button_Preview_" + this.elementName;
		this.imgIdsName = "ImgIds_" + this.elementName;
		this.sglImgIdsName = "SglImgIds_" + this.elementName;
		this.checkedName = "checked_" + this.elementName;
		this.numCheckedName = "numChecked_" + this.elementName;
		this.modeName = "mode_" + this.elementName;
		String colorsName = "colors_" + this.elementName;
		this.qdivName = "qdiv_" + this.elementName;
		this.handleMinNumAnswersName = "handleMinNumAnswers_" + this.elementName;
		this.initName = "init_" + this.elementName;
		this.startupName = "startup_" + this.elementName;
	}
	
	/** Agrega una etiqueta normal
	 *  @param text El texto a agregar.
	 *  @param value El valor para la etiqueta agregada
	 *  @param onOrOff El estado de la etiqueta
	 */
	protected final void addLabel(String text, int value, boolean onOrOff) {
		addLabel(text, value, onOrOff, LabelType.NORMAL);
	}

	/** Agrega una etiqueta
	 *  @param text El texto a agregar.
	 *  @param value El valor para la etiqueta agregada
	 *  @param onOrOff El estado de la etiqueta
	 *  @param sglValue El tipo de la etiqueta
	 */
	protected final void addLabel(String text, int value, boolean onOrOff, LabelType sglValue) {
		// Labels keep insertion order.
		this.labels.add(new ChoiceItem(value, text, sglValue, onOrOff));
	}
	
	/** Especifica si se acepta seleccion multiple.
	 *  @param ms Especifica si se acepta seleccion multiple
	 */
	protected final void setMultiSelect(boolean ms) {
		this.multiSelect = ms;
	}
	
	/** Especifica el evento del raton: mouseup si el texto lo contiene, si no mousedown.
	 * @param al El texto del evento
	 */
	protected final void setMouseEvent(String al) {
		// Defaults to mousedown. Text containing "mouseup" in any case, such as "onMouseUp",
		// selects mouseup. null gives mousedown.
		this.mouseEvent = "mousedown";
		if (al != null && al.toLowerCase().contains("mouseup")) {
			this.mouseEvent = "mouseup";
		}
	}
	
	/** Especifica el codigo adicional del event handler
	 * @param event La funcion del event handler
	 */
	protected final void setEventHandler(String event) {
		this.eventHandler = event;
		// null becomes empty. Text longer than one character gets a trailing ';' if it lacks one,
		// so "go()" becomes "go();", while a single character stays as it is.
		if (this.eventHandler == null) {
			this.eventHandler = "";
		}
		if (this.eventHandler.length() > 1 && !this.eventHandler.endsWith(";")) {
			this.eventHandler += ";";
		}
	}
	
	/** Especifica el prefijo de las etiquetas
	 * @param prefix El texto de prefijo
	 */
	protected final void setLabelPrefix(String prefix) {
		this.labelPrefix = prefix;
	}
	
	/** Especifica la cantidad de clases de fila
	 * @param count El numero de classes de fila
	 */
	protected final void setRowClassCount(int count) {
		this.rowClassCount = count;
	}
	
	/** Especifica el tipo de la grilla a usar: fila o celda
	 * @param gridType El tipo de grilla
	 */
	protected final void setGridType(String gridType) {
		if (gridType == null) {
			gridType = "";
		}
		// Only the exact, case-sensitive "row" is kept. Anything else, null included, becomes
		// "cell".
		this.gridType = gridType.equals("row") ? gridType : "cell";
	}

		

	/**
	 * NORMAL is the type addLabel uses when none is given.
	 */
	public static enum LabelType {
		NORMAL,
		SINGLE
	}
}
