package quabedex.base.json.model;

/**
 * a point [x,y] of a plot answer, as stored in the json value of the open question
 */
public class Coordinates {

	private Double x;
	private Double y;

	public Coordinates() {
	}

	public Coordinates(Double x, Double y) {
		this.x = x;
		this.y = y;
	}

	public Double getX() {
		return x;
	}

	public Double getY() {
		return y;
	}
}
