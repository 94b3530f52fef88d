/*
 * Abstract one-argument callback; subclasses supply what invoke does.
 */
package app.callback;

public abstract class Callback1<P> {
	public abstract void invoke(P param);
}
