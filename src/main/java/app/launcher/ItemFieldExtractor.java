package app.launcher;

import java.util.function.Function;

/** Reads the scroll value of a viewport state. */
public final class ItemFieldExtractor implements Function {
	@Override
	public final Object apply(Object o) {
		// Any argument that is not a ViewportState throws ClassCastException.
		ViewportState viewState = (ViewportState) o;
		return viewState.scroll;
	}
}
