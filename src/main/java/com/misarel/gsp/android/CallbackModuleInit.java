package com.misarel.gsp.android;

import com.misarel.gsp.android.base.GspErrorCode;

/**
 * Told of each module's initialisation by GspEnvironment.init, then of the whole.
 */
public interface CallbackModuleInit {
    void onMoudleComplete(GspEnvironment.GspModuleId module, GspErrorCode code, String messsage);

    void onAllMoudleComplete(GspErrorCode code, String messsage);
}
