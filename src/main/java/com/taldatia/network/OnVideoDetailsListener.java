/*
 * Callbacks for retrieved VideoDetails or a failed retrieval.
 */
package com.taldatia.network;

import com.taldatia.entity.VideoDetails;

public abstract class OnVideoDetailsListener {
	public abstract void onDetailsRetrieved(VideoDetails vd);
	public abstract void onFail();
}
