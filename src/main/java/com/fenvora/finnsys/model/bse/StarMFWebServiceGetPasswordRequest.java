/*
 * Builds a SOAP 1.2 envelope whose body element is GetAccessToken, with its parameters under the
 * star namespace, for serialization with Simple. The header, body and Param are created on
 * construction. A caller sets the member id, password and user id, and RequestType and PassKey
 * keep the values assigned here.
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
        , @Namespace(reference = "http://schemas.datacontract.org/2004/07/StarMFWebService", prefix = "star")
})
public class StarMFWebServiceGetPasswordRequest {
    @Element(name = "soap:Header")
    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public GetPasswordBody body = new GetPasswordBody();

    public static class GetPasswordBody {
        /**
         * The class and field are named GetPassword, but the element written is
         * bses:GetAccessToken, because the annotation, not the Java name, decides the XML.
         */
        @Element(name = "bses:GetAccessToken")
        public GetPassword object = new GetPassword();
    }

    public static class GetPassword {
        @Element(name = "bses:Param")
        public Param param = new Param();
    }

    public static class Param {
        @Element(name = "star:MemberId")
        public String aMemberId;
        @Element(name = "star:Password")
        public String cPassword;
        /**
         * RequestType is private and fixed at "MANDATE", so this request always asks for that
         * type.
         */
        @Element(name = "star:RequestType")
        private String dRequestType = "MANDATE";
        @Element(name = "star:PassKey")
        private String bPassKey = "abcd1234";
        /**
         * eUserId, like aMemberId and cPassword, starts as null and must be set before writing.
         */
        @Element(name = "star:UserId")
        public String eUserId;
    }
}
