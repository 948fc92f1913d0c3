package com.fenvora.finnsys.model.nse;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The root element is NMFIIService. service_request carries the header, and each ChildTransaction
 * follows as a childtrans element.
 */
@Root(name = "NMFIIService")
public class PurchaseTransactionRequest {
    @Element(name = "service_request")
    private ServiceRequest request;

    /**
     * The list is inline, so each ChildTransaction is written directly under NMFIIService with no
     * wrapper element. A null list fails serialization, while an empty list writes no childtrans
     * elements.
     */
    @ElementList(inline = true)
    private List<ChildTransaction> transactions;

    public ServiceRequest getRequest() {
        return request;
    }

    public void setRequest(ServiceRequest request) {
        this.request = request;
    }

    public List<ChildTransaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<ChildTransaction> transactions) {
        this.transactions = transactions;
    }

    /**
     * Unlike the customer request, this does not extend NseRequest, so every field sent is
     * declared here.
     */
    public static class ServiceRequest {
        @Element(name = "appln_id")
        public String applicationId;

        // REQUIRED: Broker/Sub-Broker/RM arn code or Beehive internal code allocated for user.
        @Element(name = "broker_code")
        public String brokerCode;

        @Element(name = "euin")
        public String euin;

        @Element(name = "poa")
        private String poa = "N";

        /**
         * Nothing here derives this from transactions; the caller sets it. For example, two
         * childtrans entries would need "2".
         */
        @Element(name = "trans_count")
        public String transactionCount;

        @Element(name = "trxn_acceptance")
        private String transactionAcceptance = "ALL";

        @Element(name = "ac_no")
        public String accountNumber;

        @Element(name = "dp_id")
        private String dpId = "";

        @Element(name = "euin_opted")
        private String euinOpted = "Y";

        @Element(name = "trxn_execution")
        private String transactionExecution = "";

        @Element(name = "remarks")
        private String remarks = "";

        @Element(name = "payment_mode")
        public String paymentMode;

        @Element(name = "sub_trxn_type")
        public String subTransactionType;

        @Element(name = "iin")
        public String iin;

        // REQUIRED: From instruments need to collect from investor.
        @Element(name = "instrm_bank")
        public String instrumentBank = "";

        // Required.
        @Element(name = "bank")
        public String bankCode;

        @Element(name = "instrm_ac_no")
        private String instrumentAccountNumber = "";

        @Element(name = "instrm_no")
        private String instrumentNumber = "";

        /**
         * This has no default and must be set. It is a string, so formatting the rupee figure is
         * left to the caller.
         */
        @Element(name = "instrm_amount")
        public String instrumentAmount;

        @Element(name = "instrm_date")
        private String instrumentDate = "";

        @Element(name = "instrm_branch")
        private String instrumentBranch = "";

        @Element(name = "instrm_charges")
        private String instrumentCharges = "";

        @Element(name = "micr")
        private String micr = "";

        @Element(name = "rtgs_code")
        private String rtgsCode = "";

        @Element(name = "neft_ifsc")
        private String neftIfsc = "";

        @Element(name = "advisory_charge")
        private String advisoryCharge = "";

        @Element(name = "dd_charge")
        private String ddCharge = "";

        @Element(name = "cheque_deposit_mode")
        private String chequeDepositMode = "";

        // REQUIRED: Needs to be collected from investor.
        @Element(name = "ifsc_code")
        public String ifscCode;

        /**
         * umrn is public and defaults to "", so payments without a mandate send an empty umrn.
         */
        @Element(name = "umrn")
        public String umrn = "";

        /**
         * debit_amount_type, nominee_flag and no_of_nominee are fixed at M, N and 0 with no
         * setter.
         */
        @Element(name = "debit_amount_type")
        private String debitAmountType = "M";

        @Element(name = "nominee_flag")
        private String nomineeFlag = "N";

        @Element(name = "no_of_nominee")
        private String nomineeNumber = "0";

        // Required.
        @Element(name = "password")
        public String password;

        @Element(name = "iin_conf_flag")
        private String iinConfFlag = "Y";

        /**
         * sip_* fields default to "". sip_micr_no and sip_ifsc_code are private, so they are
         * always sent empty.
         */
        @Element(name = "sip_bank")
        public String sipBank = "";

        @Element(name = "sip_branch")
        public String sipBranch = "";

        @Element(name = "sip_micr_no")
        private String sipMicrNum = "";

        @Element(name = "sip_ifsc_code")
        private String sipIfscCode = "";

        @Element(name = "sip_acc_no")
        public String sipAccountNumber = "";

        @Element(name = "sip_ac_type")
        public String sipAccountType = "";

        @Element(name = "sip_paymech")
        public String sipPaymech = "";

        @Element(name = "ach_amt")
        public String achAmount = "";

        // In DD/MM/YYYY format (Inclusive of both dates given).
        @Element(name = "ach_fromdate")
        public String achFromDate = "";

        // In DD/MM/YYYY format (Inclusive of both dates given).
        @Element(name = "ach_enddate")
        public String achEndDate = "";

        /**
         * until_cancelled is fixed at Y with no setter, even when ach_enddate is given.
         */
        @Element(name = "until_cancelled")
        private String untilCancelled = "Y";

        @Element(name = "trxn_initiator")
        private String transactionInitiator = "";

        /**
         * Defaults to "", so an empty billdesk_bank element is sent when it is not set.
         */
        @Element(name = "billdesk_bank")
        public String billDeskBankCode = "";

        // Required: When payment link enabled to be "Y"
        @Element(name = "Return_paymnt_flag")
        public String returnPaymentLink = "N";

        /**
         * Element names are case-sensitive wire names. Return_paymnt_flag and Client_callback_url
         * must keep their capitals and spelling.
         */
        @Element(name = "Client_callback_url")
        public String clientUrl = "";

        @Element(name = "sub_broker_code")
        private String subBrokerCode = "";

        @Element(name = "sub_broker_arn_code")
        private String subBrokerArn = "";

        // NOTE: Must be required.
        @Element(name = "demat_user")
        private String dematUser = "N";
    }

    /**
     * folio has no initialiser. Set it to "" for a new folio rather than leaving it null, which
     * Simple XML rejects on write.
     */
    @Root(name = "childtrans")
    public static class ChildTransaction {
        // REQUIRED: AMC scheme code associated with the selected scheme.
        @Element(name = "amc")
        public String amc;

        // NOTE: Folio number can be sent blank when new folio is created.
        @Element(name = "folio")
        public String folio;

        // REQUIRED: Product code of the scheme along with the plan and sub option type in new member structure.
        @Element(name = "product_code")
        public String productCode;

        // REQUIRED: In amount (rupees) and exclusive of agency commission.
        @Element(name = "amount")
        public String amount;

        // REQUIRED: Type of divident D for dividend or R for reinvestment only applicable for growth option in standard mutual funds.
        @Element(name = "reinvest")
        public String reinvestFlag;

        // REQUIRED: Stating date of the SIP to be registered, format should be in DD/MM/YYYY. However, if requirement is for 1st available installment then keep it blank.
        @Element(name = "sip_from_date")
        public String sipFromDate = "";

        // REQUIRED: Ending date of the SIP to be registered, format should be in DD/MM/YYYY. If sip period is perpetual then leave it blank.
        @Element(name = "sip_end_date")
        public String sipEndDate = "";

        // REQUIRED: SIP/Purchase frequency.
        @Element(name = "sip_freq")
        public String sipFrequency = "";

        // REQUIRED: SIP amount per installment.
        @Element(name = "sip_amount")
        public String sipAmount = "";

        // REQUIRED: Any one from SIPDAYS master.
        @Element(name = "sip_period_day")
        public String sipPeriodDay = "";

        // REQUIRED: Send Y if SIP should continue from end date to perpetuity or send N.
        @Element(name = "perpetual_flag")
        public String perpetualFlag = "";
    }
}
