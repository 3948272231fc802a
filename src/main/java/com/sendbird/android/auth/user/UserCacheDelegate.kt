package com.sendbird.android.auth.user

import com.sendbird.android.auth.network.commands.ws.LoginInfo

internal interface UserCacheDelegate {
    /**
     * Makes the cached user the current one; false when there is none.
     */
    fun setUserInfoFromCache(): Boolean

    /**
     * Stores what a successful LOGI gave, which setUserInfoFromCache can restore later.
     */
    fun saveLoginInfo(loginInfo: LoginInfo)
}
