// Stand-in replacing Volley's NetworkImageView (the served Volley 1.0.19 has no ResponseObserver): an ImageView
// that loads its url through the real Volley ImageLoader once it knows its size (at layout, or at once when it
// already has one or takes the picture's size), shows the default image while there is no url or the picture is
// on its way, hands the loaded bitmap to setImageBitmap, shows the error image on failure, and tells a
// ResponseObserver of success or error.
package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;

public class NetworkImageView extends ImageView {

    public interface ResponseObserver {
        void onSuccess();

        void onError();
    }

    private String _url;
    private int _defaultImageId;
    private int _errorImageId;
    private ImageLoader _imageLoader;
    private ImageLoader.ImageContainer _imageContainer;
    private ResponseObserver _observer;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setResponseObserver(ResponseObserver observer) {
        _observer = observer;
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        _url = url;
        _imageLoader = imageLoader;
        load(false);
    }

    public void setDefaultImageResId(int defaultImage) {
        _defaultImageId = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        _errorImageId = errorImage;
    }

    private void load(final boolean inLayout) {
        if (TextUtils.isEmpty(_url)) {
            cancel();
            showDefault();
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        boolean wrapWidth = params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean wrapHeight = params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT;
        // No size yet and none to take from the picture: wait for onLayout
        if (getWidth() == 0 && getHeight() == 0 && !(wrapWidth && wrapHeight)) return;
        // Already showing or fetching this url
        if (_imageContainer != null && _url.equals(_imageContainer.getRequestUrl())) return;

        cancel();
        showDefault();
        _imageContainer = _imageLoader.get(_url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                // A cached picture arrives inside the layout pass: set it after the pass
                if (isImmediate && inLayout) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    if (_observer != null) _observer.onSuccess();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (_errorImageId != 0) setImageResource(_errorImageId);
                if (_observer != null) _observer.onError();
            }
        }, wrapWidth ? 0 : getWidth(), wrapHeight ? 0 : getHeight());
    }

    private void cancel() {
        if (_imageContainer != null) {
            _imageContainer.cancelRequest();
            _imageContainer = null;
        }
    }

    private void showDefault() {
        if (_defaultImageId != 0) {
            setImageResource(_defaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        load(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        cancel();
        setImageBitmap(null);
        super.onDetachedFromWindow();
    }
}
