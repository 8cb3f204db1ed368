/*
 * Stores privacy consent in private preferences, tied to the current notice version.
 */
package com.cymedor.android

import android.content.Context

private const val PRIVACY_VERSION = "2026-05-28-android-notice-1"

class PrivacyConsentStore(context: Context) {
  private val preferences = context.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE)
  /**
   * A stored version that differs from the constant reads as not accepted, so changing the
   * constant asks users again.
   */
  fun isAccepted() = preferences.getString("accepted_version", null) == PRIVACY_VERSION

  fun accept() = preferences.edit()
    .putString("accepted_version", PRIVACY_VERSION)
    .putLong("accepted_at", System.currentTimeMillis())
    .commit()
}
