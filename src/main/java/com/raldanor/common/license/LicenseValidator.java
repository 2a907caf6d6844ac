package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Properties;

/**
 * LicenseValidator is a utility class to verify the signature of a license
 * against the EF public key.
 */

public class LicenseValidator
        extends LicenseValidationBase {
    /**
     * Default constructor.
     */
    public LicenseValidator() {
        // Do Nothing
    }

    /**
     * Validate a license according to its official signature, stored in the
     * <code>signature</code> property.
     *
     * @param properties The non-null properties of a license.
     * @throws IllegalArgumentException If either <code>properties</code> or
     *                                  the signature are <code>null</code>
     * @throws SignatureValidationException
     */
    public void validate(Properties properties) throws SignatureValidationException {
        if (properties == null) {
            throw new IllegalArgumentException("Null properties");
        }
        // The signature is removed from the caller's Properties before packing, so it is not part
        // of the verified data. The caller's object is changed.
        String signature = properties.getProperty("signature");
        if (Utils.isVoid(signature)) {
            throw new IllegalArgumentException("Null signature");
        }
        properties.remove("signature");
        validate(properties, signature);
    }

    /**
     * Packs the properties with LicenseUtil.pack and checks the Base64 signature against the
     * shared public key.
     */
    public void validate(Properties properties, String signature) throws SignatureValidationException {
        if (properties == null) {
            throw new IllegalArgumentException("Null properties");
        }
        if (Utils.isVoid(signature)) {
            throw new IllegalArgumentException("Null signature");
        }
        doValidate(LicenseUtil.pack(properties), signature);
    }

    public void validate(License license) throws LicenseValidationException {
        if (license == null) {
            throw new IllegalArgumentException("Null license");
        }
        // Get all properties including product and release
        Properties props = license.getProperties();
        // Product and release from the license group are added before the check, so they are
        // covered by the signature.
        props.setProperty("product", license.getLicenseGroup().getProduct());
        props.setProperty("release", license.getLicenseGroup().getRelease());
        try {
            validate(props);
        } catch (SignatureValidationException sve) {
            // Only the message is kept; the signature exception is not chained as the cause.
            throw new LicenseValidationException(sve.getMessage(), license);
        }
    }

    private void doValidate(byte[] packedObject, String signature) throws SignatureValidationException {
        try {
            // Create the signing algorithm
            Signature itsSignature = createSignature(packedObject);

            // Test the entire sign
            boolean isVerified = itsSignature.verify(LicenseUtil.base64ToBytes(signature));

            // Reset the signature engine
            itsSignature.initVerify(getPublicKey());
            // The result was captured before initVerify reset the engine, so the reset does not
            // affect it.
            if (!isVerified) {
                throw new SignatureValidationException("Signature is not valid!");
            }
        } catch (NoSuchAlgorithmException nsae) {
            throw new SignatureValidationException("Signature validation error: bad algorithm", nsae);
        } catch (InvalidKeyException ike) {
            throw new SignatureValidationException("Signature validation error: bad key", ike);
        } catch (SignatureException se) {
            throw new SignatureValidationException("Signature validation error: corrupt signature", se);
        }
    }

    /**
     * Creates a new engine on every call, initialised with the public key and fed the packed
     * bytes; the caller only has to call verify.
     */
    private Signature createSignature(byte[] packedObject)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        //
        // Create and initialize the Signature engine
        //
        Signature signature = Signature.getInstance(LicenseUtil.getSigningAlgorithm());
        signature.initVerify(getPublicKey());
        //
        // Feed the packed license data to be verified
        //
        signature.update(packedObject);
        return signature;
    }

}
