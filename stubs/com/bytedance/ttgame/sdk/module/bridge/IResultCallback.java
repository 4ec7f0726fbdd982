// Stand-in for the host SDK's IResultCallback (its maker's, not served): a bridge call's reply.
package com.bytedance.ttgame.sdk.module.bridge;

import java.util.HashMap;

public interface IResultCallback {
    void onSuccess(HashMap data);

    void onFailed(HashMap error);
}
