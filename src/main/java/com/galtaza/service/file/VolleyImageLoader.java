package com.galtaza.service.file;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Loads images by URL through Volley's ImageLoader, which keeps them in the given memory cache.
 * Must be called on the main thread; results arrive there too.
 */
public class VolleyImageLoader {

    public interface ImageLoadListener {
        void onStart();

        /**
         * Called at once (isImmediate true; the bitmap is null unless cached) and again when the
         * image arrives.
         */
        void onResponse(VolleyImageResponse response, boolean isImmediate);

        void onErrorResponse(VolleyError error);
    }

    /**
     * One load: its bitmap once there, and a way to cancel it.
     */
    public static class VolleyImageResponse {
        protected ImageLoader.ImageContainer container;

        public Bitmap getBitmap() {
            return container == null ? null : container.getBitmap();
        }

        public void cancelRequest() {
            if (container != null) {
                container.cancelRequest();
            }
        }
    }

    protected ImageLoader imageLoader;

    public VolleyImageLoader(RequestQueue queue, ImageLoader.ImageCache cache) {
        imageLoader = new ImageLoader(queue, cache);
    }

    /**
     * A listener that shows the loaded image in the view.
     */
    public static ImageLoadListener getImageListener(final ImageView view) {
        return new ImageLoadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(VolleyImageResponse response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    public VolleyImageResponse loadImage(String url, final ImageLoadListener listener) {
        final VolleyImageResponse response = new VolleyImageResponse();
        listener.onStart();
        response.container = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                response.container = container;
                listener.onResponse(response, isImmediate);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onErrorResponse(error);
            }
        });
        return response;
    }
}
