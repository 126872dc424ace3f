package quabedex.base.json.model.http;

import java.io.Serializable;

/**
 * JSON-Antwort einer API-Anfrage: Erfolg, Meldung, Daten und (bei seitenweisen Listen) die Gesamtzahl.
 */
public class ResponseFrame implements Serializable {
	private static final long serialVersionUID = -6021796215375630458L;

	private boolean success;
	private String msg;
	private Object data;
	private Integer total;

	/** Fehler- bzw. Textantwort */
	public ResponseFrame(String message) {
		this.success = false;
		this.msg = message;
	}

	public ResponseFrame(boolean success) {
		this.success = success;
	}

	/** erfolgreiche Antwort mit Daten */
	public ResponseFrame(Object data) {
		this.success = true;
		this.data = data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}
}
