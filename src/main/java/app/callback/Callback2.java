/*
 * Abstract two-argument callback whose invoke takes both values, returning nothing.
 */
package app.callback;

public abstract class Callback2<P1, P2> {
	public abstract void invoke(P1 param1, P2 param2);
}
