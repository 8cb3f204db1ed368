/*
 * Stand-in for the NetEase captcha SDK (com.netease.nis.captcha), which can't be had here. It holds
 * only the members the login screen calls: validate() answers the configured listener at once with
 * a fresh non-blank token, as a passed check would. No check is shown and nothing is sent anywhere.
 */
package com.netease.nis.captcha

import android.content.Context
import java.util.UUID

/** Receives the token of a passed check. */
interface CaptchaListener {
    fun onValidate(validate: String)
}

class CaptchaConfiguration private constructor(val captchaId: String, val listener: CaptchaListener?) {
    class Builder {
        private var captchaId = ""
        private var listener: CaptchaListener? = null
        fun captchaId(value: String) = apply { captchaId = value }
        fun listener(value: CaptchaListener) = apply { listener = value }
        fun build(context: Context) = CaptchaConfiguration(captchaId, listener)
    }
}

class Captcha private constructor() {
    private var configuration: CaptchaConfiguration? = null

    fun init(configuration: CaptchaConfiguration) {
        this.configuration = configuration
    }

    fun validate() {
        configuration?.listener?.onValidate(UUID.randomUUID().toString())
    }

    fun destroy() {
        configuration = null
    }

    companion object {
        private val instance = Captcha()

        @JvmStatic
        fun getInstance() = instance
    }
}
