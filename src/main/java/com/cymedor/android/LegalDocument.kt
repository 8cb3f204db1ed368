/*
 * Lists each legal document with its display title, bundled asset path and web address.
 */
package com.cymedor.android

enum class LegalDocument(val title: String, val asset: String, val url: String) {
  PRIVACY("隐私政策", "legal/privacy-policy.txt", "https://app.vendor.example/privacy-policy/"),
  TERMS("服务条款", "legal/terms-of-service.txt", "https://app.vendor.example/terms-of-service/")
}
