/*
 * Abstract two-argument function whose invoke returns a result of type R.
 */
package app.callback;

public abstract class Function2<R, P1, P2> {
	public abstract R invoke(P1 param1, P2 param2);
}
