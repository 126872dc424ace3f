package quabedex.html.qview;

/**
 * Die Aufzaehlungen des HTML-Renderers.
 */
public class HTMLTools {

	/**
	 * HTML-CSS Klassen.
	 *
	 *
	 */
	public static enum CSSClass {
	    /**
	     * Kein Attribut
	     */
		NONE,
		CHECKABLE,
		/**
		 * Text Eingabefeld
		 */
		TEXTQ,
		/**
		 * Offenes Textfeld
		 */
		OPENQ,
		/**
		 * Numerisches Eingabefeld
		 */
		NUMQ,
		/**
		 * Passwort Eingabefeld
		 */
		PASSWDQ,
		/**
		 * Single Choice Aufgabenkoerpertype
		 */
		SINGLEQ,
		/**
		 * Multi Choice Aufgabenkoerpertype
		 */
		MULTIQ,
		/**
		 * WB Grid Aufgabenkoerpertype
		 */
		SINGLEGRIDQ,
		/**
		 * NB Grid Aufgabenkoerpertype
		 */
		MULTIGRIDQ,
		/**
		 * Slider Aufgabenkoerpertype
		 */
		SLIDERQ,
		/**
		 * Name der Aufgabe
		 */
		QNAME,
		/**
		 * Text der Aufgabe
		 */
		QTEXT,
		/**
		 * Ueberschrift
		 */
		QTITLE,
		/**
		 * Fehlermeldung
		 */
		QERROR,
		/**
		 * Anfang Grid Tabelle
		 */
		QHEADTABLE,
		/**
		 * Rest Grid Tabelle
		 */
		QTABLE,
		/**
		 * Grid labels
		 */
		QLABELTEXTCELL,
		/**
		 * item Texte in der Ueberschrift
		 */
		QITEMTEXTCELL,
		/**
		 * Grid Zellen
		 */
		QRIGHTITEMTEXTCELL,
		/**
		 * Zellen welche als fehlerhaft angemarkt werden.
		 */
		QGRIDERRORCELL,
		/**
		 * Abstaende im Grid
		 */
		QGRIDSPACING,
		/**
		 * unter dem Grid
		 */
		QGRIDFOOTER,
		/**
		 * ueber dem Grid
		 */
		QGRIDHEADER,
		/**
		 * anchor Text
		 */
		QANCHORTEXT,
		/**
		 * Buchbares Label
		 */
		QTEXTLABELCELL,
		/**
		 * Kasten um ein Label
		 */
		QTEXTITEMCELL,
		/**
		 * normales Label
		 */
		QVLABELCELL,
		/**
		 * Buttons
		 */
		QBUTTONCELL,
		/**
		 * Tabellenzelle bei offenen Fragen.
		 */
		QOPENCELL,
		/**
		 * Memofelder, welches zu einer offenen Eingabe gehoeren.
		 */
		QOPENFIELD,
		/**
		 * Help Text
		 */
		QHELPTEXT,
		/**
		 * Help Text ueber der Aufgabe
		 */
		QPREHELPTEXT,
		/**
		 * Help text unter der Aufgabe
		 */
		QPOSTHELPTEXT,
		/**
		 * Help text ueber einem Interviewer Eingabefeld.
		 */
		QPREINTERVIEWERHELPTEXT,
		/**
		 * Help text unter einem Interviewer Eingabefeld.
		 */
		QPOSTINTERVIEWERHELPTEXT,
		/**
		 * Dies Markiert das obere Label bei offenen Feldern in der Filter zeile.
		 */
		QLABELOPEN,
		/**
		 * Table wo alles gruppiert wird.
		 */
		QSCREEN,
		/**
		 * Zelle, die aus mehreren Rows bestehen kann.
		 */
		QSCREENCELL,
		/**
		 * Zeile in einer Tabelle.
		 */
		QSCREENROW,
		QSELECT,
		/**
		 * Klasse des Beschreibungstextes eines Sliders auf der linken Seite.
		 */
		QSLIDERLEFTLABELCELL,
		/**
		 * Klasse des Beschreibungstextes eines Sliders auf der rechten Seite.
		 */
		QSLIDERRIGHTLABELCELL,
		/**
		 * Umschliessendes Element zur Anpassung der Zeilenbreite.
		 */
		QROWCLASS,
	    /**
	     * markiert die Celle, auf welcher der Cursor gerade steht.
	     * Indem man ueber ein Element dieser Klasse hovered, wird die gesamte Zeile markiert.
	     */
		QHIGHLIGHT,
	    /**
	     * Container fuer Slider-Haendchen und Text.
	     */
	    QSLIDERCELL,
	    /**
	     * Zelle, hinter welche bei verschobenen Slidern das Icon mit dem Rest angezeigt wird.
	     */
	    QSLIDERREST,
	    /**
	     * Zelle, auf welcher bei verschobenen Slidern die Summe der Items angezeigt wird.
	     */
	    QSLIDERSUM,
	    QSLIDERMOVED,
	    QSLIDERMOVEDINDICATOR,
	    QSLIDERSTATECELL,
	    QSLIDERUNSPECIFYBUTTONCELL,
	    QSLIDERUNSPECIFYTEXTCELL,

	    /**
	     * Zelle fuer die Sliderwerte; etwa wie eine grid header cell.
	     */
	    QSLIDERVALUECELL,

	    QCOLSEPARATOR,
	    /**
	     * numerisches Eingabefeld
	     */
	    NUMINPUT,
	    /**
	     * fehlerhafte Eingabe im Eingabefeld
	     */
	    NUMERROR,
	    /**
	     * das Attribut fuer die transposed Questions (GNumQuestion)
	     */
	    TRANSPOSED,

	    /**
	     * Upload Question
	     */
	    UPLOADQ,
		;

	}

	/**
	 * html-Tags.
	 *
	 *
	 */
	public static enum HTMLTag {
		SPAN,
		DIV,
		;

	}

	/**
	 * Die Fragetypen einer Single Fragen.
	 *
	 *
	 */
	public static enum SingleQType {
	    DEFAULT,
	    GRAPHICAL,
	}

	/**
	 * Die Fragetypen einer Multi Fragen.
	 *
	 *
	 */
	public static enum MultiQType {
	    DEFAULT,
	    GRAPHICAL,
	    PACKAGING,
		DECISIONLAB,
	}

	/**
	 * Die Fragetypen einer num Frage.
	 *
	 *
	 */
	public static enum NumQType {
	    DEFAULT,
	    GNUMQ,
	    SLIDER,
	    RANKING,
	}

	/**
	 * Der Fragetypen einer Single-Grid Frage.
	 *
	 *
	 */
	public static enum SingleGridQType {
	    DEFAULT,
	    GRAPHICAL,
	}

	/**
	 * Der Fragetypen eine Multi-Grid Frage.
	 *
	 *
	 */
	public static enum MultiGridQType {
	    DEFAULT,
	    GRAPHICAL,
	}
}
