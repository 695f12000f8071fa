/**
 * MD5 for the API signatures (SignedRequest.md5Hex): reset, update(byte[],int,int), doFinal(byte[],int).
 */
public class Md5Digest extends org.bouncycastle.crypto.digests.MD5Digest {
}
