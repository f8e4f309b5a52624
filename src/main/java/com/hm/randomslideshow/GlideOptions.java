package com.hm.randomslideshow;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options type, which GlideRequests stores for its requests.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
