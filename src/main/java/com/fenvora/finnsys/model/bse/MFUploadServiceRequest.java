/*
 * Builds the SOAP 1.2 envelope for the MFAPI call under the 2016/01 bses namespace, with Simple
 * mapping the fields to XML. Construction creates the header and body, and a caller supplies all
 * four payload values.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@Root(name = "soap:Envelope")
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "soap")
        ,
        @Namespace(reference = "http://www.bsestarmf.in/2016/01/", prefix = "bses")
})
public class MFUploadServiceRequest {
    @Element(name = "soap:Header")
    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public MFUploadServiceBody body = new MFUploadServiceBody();

    public static class MFUploadServiceBody {
        @Element(name = "bses:MFAPI")
        public MFUploadService object = new MFUploadService();
    }

    // None of the four fields has a default, so each must be assigned before serializing.
    // cPassword is written under the element name EncryptedPassword, whatever the field is called.
    public static class MFUploadService {
        @Element(name = "bses:Flag")
        public String aFlag;
        @Element(name = "bses:UserId")
        public String bUserId;
        @Element(name = "bses:EncryptedPassword")
        public String cPassword;
        @Element(name = "bses:param")
        public String param;
    }
}
