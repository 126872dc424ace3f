/*
 * Action whose name comes from a NamedExpression resolve call and which reports itself as optional
 * on every call.
 */
package quabedex.base;

final class DelegatingStringVariable extends ActionBase {

	@Override
	public final String getName() {
		return ((NamedExpression)null).resolve(null, null);
	}

	@Override
	public final boolean isOptional() {
		return true;
	}
}
