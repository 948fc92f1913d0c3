/*
 * Builds a getPassword SOAP 1.2 envelope like the order-service one, but it binds bses to the
 * 2016/01 namespace and adds a MemberId element. The whole tree exists once the object is
 * constructed, and a caller fills three strings before Simple serializes it.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "soap:Envelope")
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "soap")
        , @Namespace(reference = "http://www.bsestarmf.in/2016/01/", prefix = "bses")
})
public class MFUploadServiceGetPasswordRequest {
    @Element(name = "soap:Header")
    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public GetPasswordBody body = new GetPasswordBody();

    public static class GetPasswordBody {
        @Element(name = "bses:getPassword")
        public GetPassword object = new GetPassword();
    }

    // aUserId, bMemberId and cPassword have no defaults and must all be set before writing.
    // PassKey is private and fixed at its initial value.
    public static class GetPassword {
        @Element(name = "bses:UserId")
        public String aUserId;
        @Element(name = "bses:MemberId")
        public String bMemberId;
        @Element(name = "bses:Password")
        public String cPassword;
        @Element(name = "bses:PassKey")
        private String passKey = "abcd1234";
    }
}
