/*
 * Static one-line wrappers over platform graphics calls: a non-italic typeface at a given weight,
 * a software allocator for ImageDecoder so decoded bitmaps are not hardware-backed, and endless
 * looping for an AnimatedImageDrawable.
 */
package app.launcher;

import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;

/** Small graphics helpers. */
public abstract class GraphicsUtils {
	public static Typeface withWeight(Typeface base, int weight) {
		return Typeface.create(base, weight, false);
	}

	public static void useSoftwareAllocator(ImageDecoder decoder) {
		decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
	}

	public static void loopForever(AnimatedImageDrawable drawable) {
		drawable.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
	}
}
