package com.bradania.check.store

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Verifies a Play purchase signature: SHA1withRSA over the raw JSON with a
 * base64 X.509 public key. Any failure yields false.
 */
public object PlaySignature {
    public fun verify(
        base64PublicKey: String,
        signedData: String,
        signature: String,
    ): Boolean =
        runCatching {
            val key =
                KeyFactory
                    .getInstance("RSA")
                    .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey.trim())))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(signedData.toByteArray())
                verify(Base64.getDecoder().decode(signature.trim()))
            }
        }.getOrDefault(false)
}
