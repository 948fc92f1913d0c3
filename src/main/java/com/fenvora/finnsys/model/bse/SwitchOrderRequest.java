/*
 * Builds the SOAP 1.2 envelope for a switch order entry under the bsestarmf.in namespace, mapped
 * to XML by Simple. Its layout follows the lump-sum order request, but it names a from-scheme and
 * a to-scheme and uses SwitchUnits and AllUnitsFlag. Construction creates the header and body, a
 * caller fills the public fields, and the private ones keep their initial values.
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
        @Namespace(reference = "http://bsestarmf.in/", prefix = "bses")
})
public class SwitchOrderRequest {
    @Element(name = "soap:Header")
    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public SwitchOrderBody body = new SwitchOrderBody();

    public static class SwitchOrderBody {
        @Element(name = "bses:switchOrderEntryParam")
        public SwitchOrder object = new SwitchOrder();
    }

    public static class SwitchOrder {
        /**
         * These public fields have no initializer and must be set before serializing, since Simple
         * treats a null required element as an error.
         */
        @Element(name = "bses:TransNo")
        public String bTransNo;
        @Element(name = "bses:UserId")
        public String dUserId;
        @Element(name = "bses:MemberId")
        public String eMemberId;
        @Element(name = "bses:ClientCode")
        public String fClientCode;
        @Element(name = "bses:FromSchemeCd")
        public String gFromSchemeCd;
        /**
         * gToSchemeCd is written as ToSchemeCd, and gFromSchemeCd is written as FromSchemeCd, so
         * each scheme field needs its own value.
         */
        @Element(name = "bses:ToSchemeCd")
        public String gToSchemeCd;
        @Element(name = "bses:FolioNo")
        public String nFolioNo;
        @Element(name = "bses:EUIN")
        public String sEUIN;
        @Element(name = "bses:Password")
        public String xPassword;
        /**
         * OrderVal and SwitchUnits default to empty strings, so a caller can supply just one of
         * them and the other is still written as an empty element.
         */
        @Element(name = "bses:OrderVal")
        public String kOrderVal = "";
        @Element(name = "bses:SwitchUnits")
        public String lSwitchUnits = "";
        @Element(name = "bses:AllUnitsFlag")
        public String mAllUnitsFlag = "N";
        /**
         * Unlike the lump-sum order, BuySell here is private and fixed at "SO", so a caller cannot
         * change it.
         */
        @Element(name = "bses:BuySell")
        private String hBuySell = "SO";
        @Element(name = "bses:IPAdd")
        private String wIPAdd = "";
        @Element(name = "bses:MinRedeem")
        private String uMinRedeem = "N";
        @Element(name = "bses:EUINVal")
        private String tEUINVal = "Y";
        @Element(name = "bses:SubBrCode")
        private String rSubBrCode = "";
        @Element(name = "bses:KYCStatus")
        private String pKYCStatus = "Y";
        @Element(name = "bses:Remarks")
        private String oRemarks = "";
        @Element(name = "bses:DPTxn")
        private String jDPTxn = "P";
        /**
         * BuySellType stays public with a default of "FRESH", the only caller-adjustable field
         * among these defaults.
         */
        @Element(name = "bses:BuySellType")
        public String iBuySellType = "FRESH";
        @Element(name = "bses:OrderId")
        private String cOrderId = "";
        @Element(name = "bses:TransCode")
        private String aTransCode = "NEW";
        @Element(name = "bses:PassKey")
        private String yPassKey = "abcd1234";
    }
}
