/*
 * Gives callers a single provider, the router, which wraps every ring SDK adapter.
 */
package com.lantaza.s1;

import android.content.Context;

final class RingHeartRateProviderFactory {
    private RingHeartRateProviderFactory() {
    }

    static RingHeartRateProvider create(Context context, RingHeartRateProvider.Listener listener) {
        return new RingHeartRateProviderRouter(context, listener);
    }
}
