package quabedex.base.json.reporting;

/**
 * block that shows one screen
 */
public final class JFinalBlock extends JAbstractBlock {
	private JScreen screen;

	public final void setScreen(JScreen screen) {
		this.screen = screen;
	}
}
