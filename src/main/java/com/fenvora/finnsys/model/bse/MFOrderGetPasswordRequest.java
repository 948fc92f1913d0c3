/*
 * Builds the SOAP 1.2 envelope for the getPassword call under the bsestarmf.in namespace, mapped
 * to XML by Simple. Header and body are created on construction, and a caller sets only the user
 * id and password before serializing.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "soap:Envelope")
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "soap")
        , @Namespace(reference = "http://bsestarmf.in/", prefix = "bses")
})
public class MFOrderGetPasswordRequest {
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

    // aUserId and bPassword start as null and must be set, because Simple treats required elements
    // as mandatory on write. The private PassKey always carries the value assigned here.
    public static class GetPassword {
        @Element(name = "bses:UserId")
        public String aUserId;
        @Element(name = "bses:Password")
        public String bPassword;
        @Element(name = "bses:PassKey")
        private String passKey = "abcd1234";
    }
}
