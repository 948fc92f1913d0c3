/*
 * Builds the SOAP 1.2 envelope for an xsip order entry under the bsestarmf.in namespace, for
 * serialization with Simple. Construction creates the header, the body and the xsipOrderEntryParam
 * node. A caller fills the public scheme, client, schedule and credential fields. The private
 * fields carry the fixed values assigned here, such as TransactionCode "NEW" and FrequencyAllowed
 * "1".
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
public class SipOrderRequest {
    @Element(name = "soap:Header")
    @NamespaceList({
            @Namespace(reference = "http://www.w3.org/2005/08/addressing", prefix = "wsa")
    })
    public Header aHeader = new Header();

    @Element(name = "soap:Body")
    public SipOrderBody body = new SipOrderBody();

    public static class SipOrderBody {
        @Element(name = "bses:xsipOrderEntryParam")
        public SipOrder object = new SipOrder();
    }

    public static class SipOrder {
        /**
         * These public String fields start as null and must be set before writing, since required
         * elements cannot be null in Simple.
         */
        @Element(name = "bses:UniqueRefNo")
        public String bUniqueRefNo;
        @Element(name = "bses:SchemeCode")
        public String cSchemeCode;
        @Element(name = "bses:MemberCode")
        public String dMemberCode;
        @Element(name = "bses:ClientCode")
        public String eClientCode;
        @Element(name = "bses:UserId")
        public String fUserId;
        @Element(name = "bses:StartDate")
        public String jStartDate;
        @Element(name = "bses:FrequencyType")
        public String kFrequencyType;
        @Element(name = "bses:InstallmentAmount")
        public String mInstallmentAmount;
        /**
         * This field is a primitive long, so it is never null and is written as decimal text. If a
         * caller leaves it unset, it is sent as 0.
         */
        @Element(name = "bses:NoOfInstallment")
        public long nNoOfInstallment;
        @Element(name = "bses:FolioNo")
        public String pFolioNo;
        @Element(name = "bses:FirstOrderFlag")
        public String qFirstOrderFlag;
        @Element(name = "bses:Euin")
        public String uEuin;
        @Element(name = "bses:Password")
        public String zPassword;
        /**
         * MandateID and Param2 are public but start as empty strings, so leaving them unset writes
         * empty elements instead of failing.
         */
        @Element(name = "bses:MandateID")
        public String sMandateID = "";
        @Element(name = "bses:Param2")
        public String zzzParam2 = "";
        /**
         * From here on, every field except the public ones is private with no accessors in this
         * class, so these initial values go out with each request.
         */
        @Element(name = "bses:FrequencyAllowed")
        private String lFrequencyAllowed = "1";
        @Element(name = "bses:EuinVal")
        private String vEuinVal = "Y";
        @Element(name = "bses:DPC")
        private String wDPC = "N";
        @Element(name = "bses:XsipRegID")
        private String xXsipRegID = "";
        @Element(name = "bses:IPAdd")
        private String yIPAdd = "";
        @Element(name = "bses:PassKey")
        private String zzPassKey = "abcd1234";
        @Element(name = "bses:SubberCode")
        private String tSubberCode = "";
        @Element(name = "bses:Remarks")
        private String oRemarks = "";
        @Element(name = "bses:Brokerage")
        private String rBrokerage = "";
        @Element(name = "bses:InternalRefNo")
        private String gInternalRefNo = "";
        @Element(name = "bses:TransMode")
        private String hTransMode = "P";
        @Element(name = "bses:DpTxnMode")
        private String iDpTxnMode = "P";
        @Element(name = "bses:TransactionCode")
        private String aTransactionCode = "NEW";
        @Element(name = "bses:Param1")
        private String zzzParam1 = "";
        @Element(name = "bses:Param3")
        private String zzzParam3 = "";
    }
}
