/*
 * Builds a SOAP 1.2 MandateDetails query with Simple, using three prefixes: soap for the envelope,
 * bses for the operation and star for the parameter fields. The Body, MandateDetails and Param
 * nodes are all created on construction. A caller sets the client code, password, member code and
 * end date, while the start date and mandate id stay at their defaults.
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
public class StarMFMandateDetailsRequest {
    @Element(name = "soap:Header")
    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public MandateDetailsBody body = new MandateDetailsBody();

    public static class MandateDetailsBody {
        @Element(name = "bses:MandateDetails")
        public MandateDetails object = new MandateDetails();
    }

    public static class MandateDetails {
        @Element(name = "bses:Param")
        public Param param = new Param();
    }

    // Every child of Param uses the star prefix, which is declared only on the root, so this class
    // serializes correctly only as part of this envelope.
    public static class Param {
        @Element(name = "star:ClientCode")
        public String aClientCode;
        @Element(name = "star:EncryptedPassword")
        public String bPassword;
        /**
         * FromDate is private and fixed at "01/01/2000", so the query range always starts there,
         * and MandateId is always sent empty.
         */
        @Element(name = "star:FromDate")
        private String cFromDate = "01/01/2000";
        @Element(name = "star:MandateId")
        private String dMandateId = "";
        @Element(name = "star:MemberCode")
        public String eMemberCode;
        /**
         * fToDate has no default and must be set before serializing, in the same dd/MM/yyyy-shaped
         * text that FromDate uses.
         */
        @Element(name = "star:ToDate")
        public String fToDate;
    }
}
