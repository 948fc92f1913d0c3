/*
 * Builds the SOAP 1.2 envelope for a lump-sum order entry, which the Simple XML framework turns
 * into XML. The whole tree is created by field initializers, so no node is null once the object
 * exists: Envelope, then Header and Body, then orderEntryParam, then its fields. A caller fills
 * the public fields of body.object and hands the root to a Simple serializer. The private fields
 * keep the values assigned here, because this class offers no way to change them.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Element names carry their prefixes as literal text, and they resolve only because the list below
 * declares soap and bses on the root element.
 */
@Root(name = "soap:Envelope")
@NamespaceList({
        @Namespace(reference = "http://www.w3.org/2003/05/soap-envelope", prefix = "soap")
        ,@Namespace(reference = "http://bsestarmf.in/", prefix = "bses")
})
public class LumpSumOrderRequest {
    @Element(name = "soap:Header")
    @NamespaceList({
            // The wsa prefix is declared on soap:Header itself, so it is in scope only inside the
            // header.
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public LumpSumOrderBody body = new LumpSumOrderBody();

    public static class LumpSumOrderBody {
        @Element(name = "bses:orderEntryParam")
        public LumpSumOrder object = new LumpSumOrder();
    }

    public static class LumpSumOrder {
        @Element(name = "bses:TransNo")
        public String bTransNo;
        @Element(name = "bses:UserID")
        public String dUserId;
        @Element(name = "bses:MemberId")
        public String eMemberId;
        @Element(name = "bses:ClientCode")
        public String fClientCode;
        @Element(name = "bses:SchemeCd")
        public String gSchemeCode;
        @Element(name = "bses:BuySell")
        public String hBuySell;
        @Element(name = "bses:FolioNo")
        public String nFolioNo;
        @Element(name = "bses:EUIN")
        public String sEUIN;
        @Element(name = "bses:Password")
        public String xPassword;
        /**
         * OrderVal and Qty both start as empty strings, so a caller can fill only one of them and
         * the other is still written as an empty element.
         */
        @Element(name = "bses:OrderVal")
        public String kOrderVal = "";
        @Element(name = "bses:Qty")
        public String lQty = "";
        @Element(name = "bses:AllRedeem")
        public String mAllRedeem = "N";

        @Element(name = "bses:Param3")
        public String zbParam3 = "";
        /**
         * Fields from here on are private and have no accessors in this class, so each request
         * sends these initial values, for example DPC "N" and TransCode "NEW".
         */
        @Element(name = "bses:IPAdd")
        private String wIPAdd = "";
        @Element(name = "bses:DPC")
        private String vDPC = "N";
        @Element(name = "bses:MinRedeem")
        private String uMinRedeem = "N";
        @Element(name = "bses:EUINVal")
        private String tEUINVal = "Y";
        @Element(name = "bses:SubBrCode")
        private String rSubBrCode = "";
        @Element(name = "bses:RefNo")
        private String qRefNo = "";
        @Element(name = "bses:KYCStatus")
        private String pKYCStatus = "Y";
        @Element(name = "bses:Remarks")
        private String oRemarks = "";
        @Element(name = "bses:DPTxn")
        private String jDPTxn = "P";
        /**
         * BuySellType is public among the private defaults, so a caller may replace "FRESH" before
         * serializing.
         */
        @Element(name = "bses:BuySellType")
        public String iBuySellType = "FRESH";
        @Element(name = "bses:OrderId")
        private String cOrderId = "";
        @Element(name = "bses:TransCode")
        private String aTransCode = "NEW";
        @Element(name = "bses:PassKey")
        private String yPassKey = "abcd1234";
        @Element(name = "bses:Parma1")
        private String zParma1 = "";
        @Element(name = "bses:Param2")
        private String zaParam2 = "";
    }
}
