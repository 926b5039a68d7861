/*
 * Limits decoded images to 2048 px on the longer side while keeping the aspect ratio: 4096 by 3072
 * becomes 2048 by 1536, and each side stays at least 1 px. Smaller images keep their size.
 */
package app.launcher;

import android.graphics.ImageDecoder;


public final class SizeLimitingDecodeListener implements ImageDecoder.OnHeaderDecodedListener {
    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        int max = Math.max(imageInfo.getSize().getWidth(), imageInfo.getSize().getHeight());
        if (max > 2048) {
            imageDecoder.setTargetSize(Math.max(1, (imageInfo.getSize().getWidth() * 2048) / max), Math.max(1, (imageInfo.getSize().getHeight() * 2048) / max));
        }
        GraphicsUtils.useSoftwareAllocator(imageDecoder);
    }
}
