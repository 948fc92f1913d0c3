/*
 * Maps a customer creation request to XML with the Simple XML framework: serializing writes an
 * NMFIIService root holding one service_request element built from the nested ServiceRequest, and
 * each annotated field becomes a child element under its given name. ServiceRequest has no
 * accessors, so callers fill its public fields directly and attach it through setRequest before
 * serializing. When an instance is built in code, private fields go out with their initial values.
 * @Element is required by default in Simple XML, so writing fails if any field without an
 * initializer is still null.
 */
package com.fenvora.finnsys.model.nse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * This root name is shared with the purchase, redemption and switch requests in this package; only
 * the child elements differ.
 */
@Root(name = "NMFIIService")
public class CreateCustomerRequest {

    /**
     * Required by default, so serializing with request still null fails; setRequest must run
     * first.
     */
    @Element(name = "service_request")
    private ServiceRequest request;

    public ServiceRequest getRequest() {
        return request;
    }

    public void setRequest(ServiceRequest request) {
        this.request = request;
    }

    /**
     * Extends NseRequest; any annotated fields declared there are written into the same
     * service_request element as these.
     */
    public static class ServiceRequest extends NseRequest {
        /**
         * An empty-string default like this one makes the element appear with no text, instead of
         * causing a null error on write.
         */
        @Element(name = "title")
        private String title = "";

        @Element(name = "mfu_can")
        private String mfuCan = "";

        @Element(name = "dp_id")
        private String dpId = "";

        // If Minor or Guardian
        @Element(name = "dob")
        public String dob = "";

        /**
         * These fields have no initializer and must be set before writing: investorName, addr1,
         * addr2, city, state, pincode, email, taxStatus, occupation, bankName, branchName,
         * branchAddr1, accNo, accountType, ifscCode, mobileNo, mobileRelation, emailRelation,
         * holdingNature and pan.
         */
        @Element(name = "inv_name")
        public String investorName;

        @Element(name = "father_name")
        private String fatherName = "";

        @Element(name = "mother_name")
        private String motherName = "";

        @Element(name = "addr1")
        public String addr1;

        @Element(name = "addr2")
        public String addr2;

        /**
         * addr3 is private with no accessor, like the phone and fax fields below. For objects
         * built in code, these go out empty.
         */
        @Element(name = "addr3")
        private String addr3 = "";

        @Element(name = "city")
        public String city;

        @Element(name = "state")
        public String state;

        @Element(name = "pincode")
        public String pincode;

        @Element(name = "res_phone")
        private String resPhone = "";

        @Element(name = "off_phone")
        private String offPhone = "";

        @Element(name = "res_fax")
        private String resFax = "";

        @Element(name = "off_fax")
        private String offFax = "";

        @Element(name = "email")
        public String email;

        @Element(name = "tax_status")
        public String taxStatus;

        @Element(name = "occupation")
        public String occupation;

        @Element(name = "bank_name")
        public String bankName;

        @Element(name = "branch_name")
        public String branchName;

        @Element(name = "branch_addr1")
        public String branchAddr1;

        /**
         * Of the branch details, only bank name, branch name and the first branch address line are
         * public; the other branch fields stay empty.
         */
        @Element(name = "branch_addr2")
        private String branchAddr2 = "";

        @Element(name = "branch_addr3")
        private String branchAddr3 = "";

        @Element(name = "branch_city")
        private String branchCity = "";

        @Element(name = "branch_pincode")
        private String branchPincode = "";

        @Element(name = "branch_country")
        private String branchCountry = "";

        @Element(name = "acc_no")
        public String accNo;

        @Element(name = "acc_type")
        public String accountType;

        @Element(name = "ifsc_code")
        public String ifscCode;

        /**
         * The nri fields are public with empty defaults, so they are optional: left alone, they
         * serialize as empty elements.
         */
        @Element(name = "nri_addr1")
        public String nriAddr1 = "";

        @Element(name = "nri_addr2")
        public String nriAddr2 = "";

        /**
         * nriAddr3 is the only private nri field and stays empty.
         */
        @Element(name = "nri_addr3")
        private String nriAddr3 = "";

        @Element(name = "nri_city")
        public String nriCity = "";

        @Element(name = "nri_state")
        public String nriState = "";

        @Element(name = "nri_pincode")
        public String nriPincode = "";

        @Element(name = "nri_country")
        public String nriCountry = "";

        @Element(name = "mobile_no")
        public String mobileNo;

        @Element(name = "mobile_relation")
        public String mobileRelation;

        @Element(name = "email_relation")
        public String emailRelation;

        /**
         * Nominee fields default to empty. In the nominee 1 group only type, name, pan, relation
         * and percent are public; its date of birth, address, city, state, pincode and guardian
         * fields stay empty.
         */
        @Element(name = "nominee_opted")
        public String nomineeOpted = "";

        @Element(name = "no_of_nominee")
        public String noOfNominee = "";

        @Element(name = "nominee1_type")
        public String nominee1Type = "";

        @Element(name = "nominee1_name")
        public String nominee1Name = "";

        @Element(name = "nominee1_dob")
        private String nominee1Dob = "";

        /**
         * The element name is nom1_pan, not nominee1_pan like its neighbours. Renaming the field
         * leaves the XML unchanged, but editing the annotation does not.
         */
        @Element(name = "nom1_pan")
        public String nominee1Pan = "";

        @Element(name = "nominee1_relation")
        public String nominee1Relation = "";

        @Element(name = "nominee1_percent")
        public String nominee1Percent = "";

        @Element(name = "nominee1_addr1")
        private String nominee1Addr1 = "";

        @Element(name = "nominee1_addr2")
        private String nominee1Addr2 = "";

        @Element(name = "nominee1_addr3")
        private String nominee1Addr3 = "";

        @Element(name = "nominee1_city")
        private String nominee1City = "";

        @Element(name = "nominee1_state")
        private String nominee1State = "";

        @Element(name = "nominee1_pincode")
        private String nominee1Pincode = "";

        @Element(name = "nominee1_guard_name")
        private String nominee1GuardName = "";

        @Element(name = "nominee1_guard_pan")
        private String nominee1GuardPan = "";

        /**
         * All nominee 2 and nominee 3 fields are private, so an object built in code can carry
         * details for only one nominee.
         */
        @Element(name = "nominee2_type")
        private String nominee2Type = "";

        @Element(name = "nominee2_name")
        private String nominee2Name = "";

        @Element(name = "nominee2_dob")
        private String nominee2Dob = "";

        @Element(name = "nominee2_relation")
        private String nominee2Relation = "";

        @Element(name = "nominee2_percent")
        private String nominee2Percent = "";

        @Element(name = "nominee2_guard_name")
        private String nominee2GuardName = "";

        @Element(name = "nominee2_guard_pan")
        private String nominee2GuardPan = "";

        @Element(name = "nominee3_type")
        private String nominee3Type = "";

        @Element(name = "nominee3_name")
        private String nominee3Name = "";

        @Element(name = "nominee3_dob")
        private String nominee3Dob = "";

        @Element(name = "nominee3_relation")
        private String nominee3Relation = "";

        @Element(name = "nominee3_percent")
        private String nominee3Percent = "";

        @Element(name = "nominee3_guard_name")
        private String nominee3GuardName = "";

        @Element(name = "nominee3_guard_pan")
        private String nominee3GuardPan = "";

        /**
         * Fixed value D on every request built in code, since the field is private and has no
         * setter.
         */
        @Element(name = "process_mode")
        private String processMode = "D";

        /**
         * iin_conf_flag goes out as N here, whereas the purchase, redemption and switch requests
         * send Y for the same element.
         */
        @Element(name = "iin_conf_flag")
        private String iinConfirmationFlag = "N";

        @Element(name = "hold_nature")
        public String holdingNature;

        // Required if there are two or three
        @Element(name = "jh1_name")
        public String jh1Name = "";

        /**
         * Joint holder fields default to empty, so a request with a single holder can leave them
         * untouched. Each holder's name, pan, valid pan, email, mobile, exemption and kyc are
         * public.
         */
        @Element(name = "jh1_pan")
        public String jh1Pan = "";

        @Element(name = "jh1_valid_pan")
        public String jh1ValidPan = "";

        @Element(name = "jh1_email")
        public String jh1Email = "";

        @Element(name = "jh1_mobile_no")
        public String jh1MobileNo = "";

        @Element(name = "jh1_exemption")
        public String jh1Exemption = "";

        @Element(name = "jh1_kyc")
        public String jh1Kyc = "";

        @Element(name = "jh2_name")
        public String jh2Name = "";

        @Element(name = "jh2_pan")
        public String jh2Pan = "";

        @Element(name = "jh2_valid_pan")
        public String jh2ValidPan = "";

        @Element(name = "jh2_email")
        public String jh2Email = "";

        @Element(name = "jh2_mobile_no")
        public String jh2MobileNo = "";

        @Element(name = "jh2_exemption")
        public String jh2Exemption = "";

        @Element(name = "jh2_kyc")
        public String jh2Kyc = "";

        /**
         * pan has no default and so must be set. The valid_pan, exemption, kyc, trxn_acceptance
         * and country fields after it are private constants: Y, N, Y, ALL and IND.
         */
        @Element(name = "pan")
        public String pan;

        @Element(name = "valid_pan")
        private String validPan = "Y";

        @Element(name = "exemption")
        private String exemption = "N";

        @Element(name = "exempt_category")
        private String exemptCategory = "";

        @Element(name = "exempt_ref_no")
        private String exemptReferenceNo = "";

        @Element(name = "kyc")
        private String kyc = "Y";

        @Element(name = "trxn_acceptance")
        private String trxnAcceptance = "ALL";

        @Element(name = "country")
        private String country = "IND";

        /**
         * Each joint holder's exemption category, reference number and date of birth are private
         * and stay empty, even when the public jh1 and jh2 fields are filled.
         */
        @Element(name = "jh1_exempt_category")
        private String jh1ExemptCategory = "";

        @Element(name = "jh1_exempt_ref_no")
        private String jh1ExemptRefNo = "";

        @Element(name = "jh1_dob")
        private String jh1Dob = "";

        @Element(name = "jh2_exempt_category")
        private String jh2ExemptCategory = "";

        @Element(name = "jh2_exempt_ref_no")
        private String jh2ExemptRefNo = "";

        @Element(name = "jh2_dob")
        private String jh2Dob = "";

        // If Minor or Guardian
        @Element(name = "guard_name")
        public String guardianName = "";

        /**
         * Guardian pan, valid pan, exemption and kyc are public with empty defaults. The guardian
         * exemption category, pan reference number and date of birth below are private and stay
         * empty.
         */
        @Element(name = "guard_pan")
        public String guardianPan = "";

        @Element(name = "guard_valid_pan")
        public String guardianValidPan = "";

        @Element(name = "guard_exemption")
        public String guardianExemption = "";

        @Element(name = "guard_exempt_category")
        private String guardianExemptCategory = "";

        @Element(name = "guard_pan_ref_no")
        private String guardianPanRefNo = "";

        @Element(name = "guard_dob")
        private String guardianDob = "";

        @Element(name = "guard_kyc")
        public String guardianKyc = "";
    }
}
