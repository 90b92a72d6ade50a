/*
 * Declares accessors for named ImageInfo parts such as keys, IV, salt, MAC, digest and
 * certificate. Setters take byte arrays, a password, a name or a version byte and may throw.
 * transform, decode and encode map single bytes or strings, and getBytes takes a short count.
 * isValid, isSealed and isLocked report state, and no call order is declared.
 */
package app.store3;

import app.util.ImageInfo;

public interface Profile {
    ImageInfo getCipherKey();

    void setVersion(byte version) throws Exception;

    boolean isValid();

    byte transform(byte value);

    byte[] getBytes(short count);

    ImageInfo getHeader();

    ImageInfo getBody();

    ImageInfo getFooter();

    ImageInfo getSeal();

    ImageInfo getTrailer();

    boolean isSealed();

    ImageInfo getTag();

    ImageInfo getDigest();

    ImageInfo getMac();

    ImageInfo getSource();

    ImageInfo getSecret();

    ImageInfo getIv();

    ImageInfo getSalt();

    ImageInfo getPrivateKey();

    ImageInfo getPublicKey();

    ImageInfo getBlob();

    ImageInfo getCertificate();

    ImageInfo getChecksum();

    ImageInfo getSignature();

    ImageInfo getHash();

    void setData(byte[] data) throws Exception;

    void setPayload(byte[] data) throws Exception;

    void setPassword(String password) throws Exception;

    void setName(String name) throws Exception;

    void setNonce(byte[] data) throws Exception;

    void reset();

    String decode(String value);

    String encode(String value);

    boolean isLocked();
}
